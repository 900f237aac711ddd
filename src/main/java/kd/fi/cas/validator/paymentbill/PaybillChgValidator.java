/*
 * Checks whether a single payment bill or agent payment bill may start a payment-information
 * change, and records at most one error per run. It reads the status, match flag and change status
 * from the entity, and gets the org's allowed-status set from system parameter cs195. It then runs
 * rules for the bill type that reload entrust fields from storage and look at the operation key,
 * paypushchg or recpushchg. Each rule returns on its first failure, so the final check, which
 * queries cas_paychgbill for an open change bill, is reached only when all earlier rules pass.
 */
package kd.fi.cas.validator.paymentbill;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.ChangeStatusEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class PaybillChgValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(PaybillChgValidator.class);

    @Override
    public void validate() {

        // An empty selection produces no error at all; every check below reads only
        // dataEntities[0].
        if (EmptyUtil.isEmpty(this.dataEntities)) {
            return;
        }
        String operateKey =this.getOperateKey();

        // Selecting several bills aborts the whole operation with an exception instead of marking
        // each entity, because every later rule looks only at the first one.
        if (this.dataEntities.length > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("请选择单条数据进行支付信息变更。", "PaymentBillList_10", "fi-cas-formplugin", new Object[0])));
        }
        // The entity type name decides which branch applies; a type matching neither enum value
        // goes straight to the change-status check.
        String entryName = this.dataEntities[0].getDataEntity().getDataEntityType().getName();
        DynamicObject dataEntity = this.dataEntities[0].getDataEntity();
        Long id = dataEntity.getLong("id");
        Long orgId = dataEntity.getDynamicObject("org").getLong("id");
        String billstatus = dataEntity.getString("billstatus");
        String matchFlag = dataEntity.getString("matchflag");
        String changestatus = dataEntity.getString("changestatus");
        DynamicObject paymentBill;
        // Read once and used by both branches: a bill passes only if its billstatus string is in
        // this set, so an empty set blocks every bill.
        Set<String> cs195 = SystemParameterHelper.getParameterComboxs(orgId, "cs195");
        // 只有匹配状态为无匹配或无需匹配的单据才允许发起支付信息变更

        if (SourceBillTypeEnum.PAYBILL.getValue().equals(entryName)) {
            // Only the NONE or NONEED match flags pass; any other value, including null, fails
            // because equals is called on the enum side.
            if (!AutoMatchFlagEnum.NONE.getValue().equals(matchFlag)
                    && !AutoMatchFlagEnum.NONEED.getValue().equals(matchFlag)) {
                addErrorMessage(this.dataEntities[0], ResManager.loadKDString("已匹配的单据，不允许发起变更。",
                        "PaymentBillList_50", "fi-cas-formplugin", new Object[0]));
                return;
            }
            //1、单据状态不满足系统参数的允许发起变更的单据状态，不允许发起变更。
            if (!cs195.contains(billstatus)) {
                addErrorMessage(this.dataEntities[0],
                        ResManager.loadKDString(
                                "根据系统参数允许发起变更的单据状态配置，您所选单据的单据状态不允许进行支付信息变更。",
                                "PaymentBillList_11",
                                "fi-cas-formplugin", new Object[0]));
                return;
            }
            // Entrust fields come from a fresh load of cas_paybill by id; if nothing is found, the
            // entrust and applyorg rules are skipped.
            paymentBill = BusinessDataServiceHelper.loadSingle("cas_paybill", "id,billno,entrustorg,applyorg,entrustamt",
                    new QFilter[]{new QFilter("id", "=", id)});


            if (!EmptyUtil.isEmpty(paymentBill)) {
            // 委托付款的单据：付款信息变更不允许；已下推有效委托付款单（委托金额不为0）时不允许收款信息变更
                if (!EmptyUtil.isEmpty(paymentBill.get("entrustorg"))) {

                    // For an entrusted bill the pay-side change is refused outright, while every
                    // other operation key falls through to the amount test below.
                    if ("paypushchg".equals(operateKey)) {
                        String msg = ResManager.loadKDString("委托付款上游单据，不允许进行付款信息变更。", "PaybillChgValidator_5", "fi-cas-opplugin", new Object[0]);

                        this.addErrorMessage(this.dataEntities[0],msg);
                        return;
                    }else{

                        // compareTo ignores scale, so an entrustamt of 0.00 counts as zero and
                        // passes, while 0.01 blocks the change and the message shows the bill
                        // number.
                        if (paymentBill.getBigDecimal("entrustamt").compareTo(BigDecimal.ZERO) != 0) {
                            String msgFmt = ResManager.loadKDString("单据%s已下推有效的委托付款单，不允许进行收款信息变更。", "PaybillChgValidator_3", "fi-cas-opplugin", new Object[0]);
                            this.addErrorMessage(this.dataEntities[0], String.format(msgFmt, paymentBill.getString("billno")));
                            return;
                        }
                    }
                }
                // 委托付款的付款处理单不允许进行收款信息变更
                if (!EmptyUtil.isEmpty(paymentBill.get("applyorg"))&&"recpushchg".equals(operateKey))
                   {
                // This rule runs whether or not the bill is entrusted: any applyorg value blocks
                // only the receive-side operation recpushchg.
                String msg = ResManager.loadKDString("委托付款的付款处理单，不允许变更收款信息。", "PaybillChgValidator_1", "fi-cas-opplugin", new Object[0]);
                this.addErrorMessage(this.dataEntities[0], msg);
                return;
            }
            }

        }
        // Agent payment bills skip the match-flag rule and use the same cs195 set, but with their
        // own failure message.
        if (SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(entryName)) {
            //1、单据状态不满足系统参数的允许发起变更的单据状态，不允许发起变更。
            if (!cs195.contains(billstatus)) {
                addErrorMessage(this.dataEntities[0],
                        ResManager.loadKDString("支付信息变更发起失败，失败原因：单据状态不满足发起变更条件。满足系统参数“允许发起变更的单据状态”的才允许发起变更。",
                                "AgentPayBillList_25", "fi-cas-opplugin", new Object[0]));
                return;
            }

            // Loaded by primary key from the agent bill entity; here delegorg, not entrustorg,
            // marks an entrusted bill.
            paymentBill = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
                    SourceBillTypeEnum.AGENTPAYBILL.getValue(), "id,billno,delegorg,applyorg,entrustamt");

                // 委托付款的代发单：付款信息变更不允许；已下推有效委托代发单（委托金额不为0）时不允许收款信息变更

                if(EmptyUtil.isNoEmpty(paymentBill.get("delegorg"))) {
                    if ("paypushchg".equals(operateKey)) {

                        String msgFmt = ResManager.loadKDString("委托付款上游单据，不允许进行付款信息变更。", "PaybillChgValidator_5", "fi-cas-opplugin", new Object[0]);
                        this.addErrorMessage(this.dataEntities[0], msgFmt);
                        return;
                    }else{

                        // Same zero test as the payment bill branch: a nonzero entrustamt blocks
                        // every operation other than paypushchg.
                        if (paymentBill.getBigDecimal("entrustamt").compareTo(BigDecimal.ZERO) != 0) {
                            String fmt = ResManager.loadKDString("单据%s已下推有效的委托代发单，不允许进行收款信息变更。", "PaybillChgValidator_4", "fi-cas-opplugin", new Object[0]);
                            this.addErrorMessage(this.dataEntities[0], String.format(fmt, paymentBill.getString("billno")));
                            return;
                        }
                    }
                }
                // 委托付款的代发处理单不允许进行收款信息变更
                if (!EmptyUtil.isEmpty(paymentBill.get("applyorg"))&&"recpushchg".equals(operateKey)) {
                    String msg = ResManager.loadKDString("委托付款的代发处理单，不允许变更收款信息。", "PaybillChgValidator_2", "fi-cas-opplugin", new Object[0]);
                    this.addErrorMessage(this.dataEntities[0], msg);
                    return;
                }
        }
        // 单据如果是变更中，不允许发起变更
        if (ChangeStatusEnum.CHANGING.getValue().equals(changestatus)) {
            QFilter qFilter = new QFilter("sourcetype","=",entryName);
            qFilter.and("sourcebillid","=",id);
            // Only change bills whose iscashconfirm is stored as "0" count as still open.
            qFilter.and("iscashconfirm","=","0");
            DynamicObject[] entrys = BusinessDataServiceHelper.load("cas_paychgbill", "id,billno,applyuser,iscashconfirm", new QFilter[] {qFilter});
            if (EmptyUtil.isNoEmpty(entrys)) {
                // If several open change bills match, only the first one returned is named, with
                // its number and the applicant's name.
                String billno = entrys[0].getString("billno");
                String applyuser = entrys[0].getDynamicObject("applyuser").getString("name");
                this.addErrorMessage(this.dataEntities[0], String.format(ResManager.loadKDString("该单据正在进行收付款信息变更流程中，请等待该单据（编号：%1$s；变更人：%2$s）完成变更后再次发起变更。", "AgentPayBillList_24", "fi-cas-formplugin", new Object[0]),billno,applyuser));

            }else {
                // When no open change bill is found, the bill is still rejected, but with a
                // message that names no change bill.
                this.addErrorMessage(this.dataEntities[0], String.format(ResManager.loadKDString("该单据正在变更支付信息流程中，无法再次变更。", "PayBillIsChangingValidator_0", "fi-cas-opplugin", new Object[0])));
            }
        }

    }


}
