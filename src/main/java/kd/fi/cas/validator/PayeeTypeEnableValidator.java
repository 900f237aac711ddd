/*
 * Checks whether the payee or payer base data on cash bills has been disabled. The constructor
 * sets the bill kind from the entity number and reads the skip settings once. validate loads all
 * referenced payee or payer objects in a single call, keyed by id. It then runs checkEnable on
 * each bill, or on each entry row for agent pay bills. A disabled party gives an error, unless
 * skipping is on and the bill has a source. In that case it gives only a warning when the bill is
 * operated from the page, and nothing at all otherwise.
 */
package kd.fi.cas.validator;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.helper.RecAndPayEr;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.opplugin.helper.BillOperateHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收付款方基础资料启用状态的校验
 * 收付款类型不为空，收付款方不为空，类型为组织、供应商、客户或人员，且基础资料是禁用状态时报错
 * 开启跳过校验时，存在源单类型或特定来源类型的单据，不报错，前台操作时给出警告
 */
public class PayeeTypeEnableValidator extends AbstractValidator {

    private final static Log logger = LogFactory.getLog(PayeeTypeEnableValidator.class);

    /** 实体标识 */
    private String entityNumber;

    /** 是否为付款单 */
    private boolean isPayBill;

    /** 是否为收款单 */
    private boolean isRecBill;

    /** 是否跳过来源单据的启用状态校验 */
    private boolean skipCheck;


    private String extendSourceType;

    /**
     * Any entity number other than the pay or receipt bill leaves both flags false, so validate
     * asks RecAndPayEr for "agent" data.
     */
    public PayeeTypeEnableValidator(String entityNumber){
        this.entityNumber = entityNumber;
        this.isPayBill = "cas_paybill".equals(entityNumber);
        this.isRecBill = "cas_recbill".equals(entityNumber);
        // Both settings are stored in fields at construction, so they stay fixed for the life of
        // this validator instance.
        this.skipCheck = ExtendConfigHelper.skipEnableDataCheck();
        // 跳过校验的来源类型
        this.extendSourceType = ExtendConfigHelper.getExtendConfigValue("fi.cas.basedata.enable.skip.sourcetype");

    }

    @Override
    public void validate() {

        boolean isFromView = BillOperateHelper.isFromView(this.getOption());
        // The flag is true only when the option variable is present and equals exactly "true". If
        // the variable is absent, the flag is false.
        boolean showWarnMsg =  this.getOption().containsVariable("showwarnmsg")? "true".equals(this.getOption().getVariableValue("showwarnmsg")) : false;


        // The map holds one object per base data id. Ids that are not in it are skipped by
        // checkEnable without any message.
        Map<Long, DynamicObject> idAndObj = RecAndPayEr.getRecAndPayEr(isPayBill ? "pay" : (isRecBill ? "rec" : "agent"), this.dataEntities);

        // Only these four base data types are checked. Any other payee type passes.
        Set<String>  stringSet = Stream.of(new String[]{"bos_org","bd_supplier","bd_customer","bos_user"}).collect(Collectors.toSet());



        for (ExtendedDataEntity dataEntity : dataEntities) {

            DynamicObject info = dataEntity.getDataEntity();

            // 源单类型
            String sourceBillType = info.getString("sourcebilltype");
            // 来源类型
            String sourceType = info.getString("sourcetype");
            // Pay bills check the payee fields and receipt bills check the payer fields.
            if(isPayBill || isRecBill){
                // 类型
                String payeeType = isPayBill ? info.getString("payeetype") : info.getString("payertype");
                // ID
                Long payeeId = isPayBill ? info.getLong("payee") : info.getLong("payer");

                checkEnable(dataEntity, payeeType, payeeId,idAndObj,stringSet,sourceBillType,sourceType, isFromView,showWarnMsg);

            }else if("cas_agentpaybill".equals(entityNumber)){
                DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
                if(!entry.isEmpty()) {
                    entry.forEach(e -> {
                        String payeeType1 = "bos_user";
                        // The type comes from the bill header, so every entry row shares it. It
                        // falls back to bos_user when the header value is empty.
                        String payertypePre = info.getString("payeetype");
                        if (EmptyUtil.isNoEmpty(payertypePre)) {
                            payeeType1 = payertypePre;
                        }
                        DynamicObject payee = e.getDynamicObject("payee");
                        if (EmptyUtil.isNoEmpty(payee)) {
                            checkEnable(dataEntity, payeeType1, payee.getLong("id"), idAndObj, stringSet, sourceBillType,sourceType, isFromView,showWarnMsg);
                        }

                    });
                }

            }

        }
    }

    /**
     * 启用状态校验
     * @param payeeType 类型
     * @param payeeId    ID
     */
    private void checkEnable(ExtendedDataEntity dataEntity, String payeeType, Long payeeId,Map<Long, DynamicObject> idAndObj, Set<String>  stringSet,String sourceBillType, String sourceType, boolean isFromView,boolean showWarnMsg) {

        // The method returns silently unless the type and id are both set and the id was loaded.
        // It also returns when the type is not one of the four checked types.
        if (!(CasHelper.isNotEmpty(payeeType) && CasHelper.isNotEmpty(payeeId) && !idAndObj.isEmpty() && idAndObj.containsKey(payeeId))) {
            return;
        }else if(!stringSet.contains(payeeType)){
            return;
        }

        DynamicObject dynamicObject = idAndObj.get(payeeId);

        String name = dynamicObject.getString("name");
        // 启用状态，如果是禁用状态则报错
        // 开启跳过校验，且源单类型不为空或来源类型在配置中时，不报错
        if(this.skipCheck && ( EmptyUtil.isNotEmpty(sourceBillType) || this.sourceTypeEnable(sourceType) ) && !dynamicObject.getBoolean("enable")){
            // A warning is added only for page operations that ask for it. Back-end calls and
            // pages that have already confirmed are just logged and pass.
            if(isFromView && showWarnMsg){
                // 前台页面操作，打一个警告
                String msg = ResManager.loadKDString("收款方“%1$s”在基础资料中已经被禁用，请确认是否继续提交付款。", "CAS-W-666331", "fi-cas-opplugin", new Object[0]);

                // The default text names the payee. Receipt bills switch to the payer wording.
                if(isRecBill){
                    msg = ResManager.loadKDString("付款方“%1$s”在基础资料中已经被禁用，请确认是否继续提交收款。", "CAS-C-414773", "fi-cas-opplugin", new Object[0]);
                }

                this.addWarningMessage(dataEntity, String.format(msg, name));
            }else{
                logger.info("收款方基础资料已经被禁用，页面已确认或从后台触发，这里跳过校验");
            }

        }else if (!dynamicObject.getBoolean("enable")) {

            String msg = ResManager.loadKDString("收款方“%1$s”在基础资料中已经被禁用，请检查。", "CAS-W-270623", "fi-cas-opplugin", new Object[0]);

            if(isRecBill){
                msg = ResManager.loadKDString("付款方“%1$s”在基础资料中已经被禁用，请检查。", "CAS-N-128137", "fi-cas-opplugin", new Object[0]);
            }

            this.addErrorMessage(dataEntity, String.format(msg, name));
        }
    }



    /**
     * 来源类型是否在配置的跳过校验来源类型中
     */
    private boolean sourceTypeEnable(String sourceType) {

        if(EmptyUtil.isEmpty(sourceType)){
            return false;
        }
        if(EmptyUtil.isEmpty(this.extendSourceType)){
            return false;
        }

        // The configured value is split on commas and each item is compared whole. A value of
        // "ab,cd" therefore matches "ab" and "cd" only.
        return Stream.of(this.extendSourceType.split(",")).map(String::trim).anyMatch(sourceType::equals);
    }
}
