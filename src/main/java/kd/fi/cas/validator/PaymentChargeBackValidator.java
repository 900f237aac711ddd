/*
 * Checks whether each payment bill may be charged back (退单). The bill's status must first be in
 * the org's cs108 parameter set. The bill then must not have an entrusted payment with a non-zero
 * amount. The remaining checks hand submitted or audited bills to the unsubmit or unaudit service,
 * reject some source bill types, and finally ask the write-back service about the source document.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.opservice.factory.PaymentBillFactory;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.errorcode.EBErrorCode;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单退单校验
 */
public class PaymentChargeBackValidator extends AbstractValidator{

    @Override
    public void validate() throws KDBizException{
        // One instance provides every standard message used in the loop.
        EBErrorCode ebErrorCode = new EBErrorCode();
        for(ExtendedDataEntity dataEntity : this.dataEntities){
            DynamicObject info = dataEntity.getDataEntity();
            // The bill's org must be set; its primary key is cast to long for the parameter
            // lookup.
            long orgId = (long) info.getDynamicObject("org").getPkValue();
            // Read once per bill for that bill's own org.
            Set<String> cs108 = SystemParameterHelper.getParameterComboxs(orgId, "cs108");
            String billStatus = info.getString("billstatus");
            //单据状态不在参数cs108允许退单的范围内
            if(!cs108.contains(billStatus)){
                // A status that fails this test stops all further checks for this bill.
                addErrorMessage(dataEntity,ebErrorCode.BACK_STATUS_ERROR().getMessage());
            }else if(EmptyUtil.isNoEmpty(info.get("entrustorg")) && info.getBigDecimal("entrustamt").compareTo(BigDecimal.ZERO) != 0 ){
                //	如果发生委托付款单则不允许退单
                String entrustMsg = ResManager.loadKDString("单据%s已生成委托付款单，不允许操作退单，请取消委托或将委托付款单退单后再操作。",
                        "PaymentChargeBackValidator_1","fi-cas-opplugin", new Object[0]);
                // Puts the bill number into the %s of the message.
                addErrorMessage(dataEntity,String.format(entrustMsg,info.getString("billno")));
            }else{
                // Only SUBMIT and AUDIT statuses go to a service's validate. Other statuses
                // allowed by cs108 go straight to the source checks.
                if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
                    // 校验已提交单据
                    PaymentBillFactory.getUnSubmitService().validate(info);
                } else if(BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                    // 校验已审核单据
                    PaymentBillFactory.getUnAuditService().validate(info);
                }
                // The three source checks below are independent. A bill with an empty source still
                // goes on to write-back validation.
                String sourcebilltype = info.getString("sourcebilltype");
                //无来源单据不允许操作
                if(CasHelper.isEmpty(sourcebilltype)){
                    addErrorMessage(dataEntity,ebErrorCode.BACK_NO_LINK().getMessage());
                }
                //来源为收款单不允许操作
                if("cas_recbill".equals(sourcebilltype)){
                    addErrorMessage(dataEntity,ebErrorCode.BACK_NO_CASREC().getMessage());
                }
                //来源为bei_intelpay的单据不允许退单
                if("bei_intelpay".equals(sourcebilltype)){
                    addErrorMessage(dataEntity,ebErrorCode.BACK_NO_BEI_INTELPAY().getMessage());
                }
                OperateOption option = this.getOption();
                // Passes the source bill type and the current operation option. Any non-empty
                // message that comes back is added through addMessage.
                String msg = WriteBackServiceImpl.getInstance().validate(info, WriteBackOperateEnum.CHARGEBACKVALIDATE, PaymentDisposeConsumer.class, info.getString("sourcebilltype"), option);
                if(EmptyUtil.isNoEmpty(msg)){
                    addMessage(dataEntity, msg);
                }
            }
        }
    }
}
