/*
 * Validates payment bills on save or submit for payment scheduling. PayScheHelper first sets each
 * bill's iswaitsche flag, and an option variable records that this initialization ran. Only bills
 * that wait for scheduling and carry a settlement number are then checked. A credit-opening
 * settlement type is refused. For bills pushed from a payment application, the source
 * application's payment rows are reloaded, and any draft or credit settlement that has a number is
 * refused.
 */
package kd.fi.cas.validator.paymentbill;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.paysche.PayScheHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 排程下推校验，校验是否需要排程可以放在这里
 */
public class PaymentPayScheSaveOrSubmitValidator extends AbstractValidator {



    @Override
    public void validate() {

        // Set before initIsWaitSche, so the option handed to that helper already carries
        // isInitIsWaitSche.
        getOption().setVariableValue("isInitIsWaitSche","true");

        List<DynamicObject> payBills = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());

        PayScheHelper.initIsWaitSche(payBills,getOption());

        for(ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity() ;
            String sourceBillType = info.getString("sourcebilltype");
            // Read after initIsWaitSche, so this is the value that helper set on the bill.
            boolean isWaitSche =  info.getBoolean("iswaitsche");
            /** 开启排程，且选了结算号
             *     选了信用证且开启排程，不允许下推排程，请清空信用证结算号后再下推
             **/
            if(isWaitSche) {
                Object settleNumber = info.getString("settletnumber");
                // getSettlementtype returns an empty string when settletype is absent, and that
                // never equals the CREDITOPEN value, so such bills fall through to the
                // source-application branch.
                if(SettleMentTypeEnum.CREDITOPEN.getValue().equals(getSettlementtype(info)) && EmptyUtil.isNoEmpty(settleNumber)) {
                    String msg = ResManager.loadKDString("选信用证后不允许下推排程，请去掉信用证结算号后重新下推。", "PaymentPayScheSaveOrSubmitValidator_2", "fi-cas-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, msg);
                }else if("cas_payapplybill".equals(sourceBillType) && EmptyUtil.isNoEmpty(settleNumber)) {
                    //此为排程下推的付款单
                    Long id = info.getDynamicObjectCollection("entry").get(0).getLong("e_sourcebillid");
                    // The source application id comes from the first entry row only. The query
                    // loads just the settlement type and settlement number of its cas_payinfo
                    // rows.
                    DynamicObject casPayApplyBill = BusinessDataServiceHelper.loadSingle(id, "cas_payapplybill"
                            ,"cas_payinfo.entry_settlementtype,cas_payinfo.entry_settletnumber");
                    DynamicObjectCollection doc = casPayApplyBill.getDynamicObjectCollection("cas_payinfo");

                    // A business or bank settlement type with a settlement number counts as a
                    // selected draft. The draft and credit checks run independently, so one bill
                    // can get both messages.
                    boolean checkDraft = doc.stream().anyMatch(entry ->
                            (SettleMentTypeEnum.BUSINESS.getValue().equals(entry.getString("entry_settlementtype.settlementtype")) || SettleMentTypeEnum.BANK.getValue().equals(entry.getString("entry_settlementtype.settlementtype")))
                                    && EmptyUtil.isNoEmpty(entry.getString("entry_settletnumber"))
                    );
                    if(checkDraft) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("付款申请选票后不支持下推付款，请去掉票据后重新下推。","PaymentPayScheSaveOrSubmitValidator_0", "fi-cas-opplugin", new Object[0]));
                    }
                    boolean checkCredit = doc.stream().anyMatch(entry ->
                            SettleMentTypeEnum.CREDIT.getValue().equals(entry.getString("entry_settlementtype.settlementtype")) && EmptyUtil.isNoEmpty(entry.getString("entry_settletnumber"))
                    );
                    if(checkCredit) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("付款申请结算方式类别为信用证到单时，不支持关联到单处理下推付款，请去掉结算号后重新下推。","PaymentPayScheSaveOrSubmitValidator_1", "fi-cas-opplugin", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * Returns the settlementtype of the bill's settletype, or an empty string when none is set.
     */
    private String getSettlementtype(DynamicObject payBill) {
        DynamicObject settletype = payBill.getDynamicObject("settletype");
        if(settletype == null) {
            return "";
        }
        return settletype.getString("settlementtype");
    }
}
