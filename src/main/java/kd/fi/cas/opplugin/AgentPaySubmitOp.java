/*
 * Runs the submit operation for agent pay bills (entity cas_agentpaybill): it declares the fields
 * to load, registers the submit validators, prepares each bill before and inside the transaction,
 * and writes the result back to the source documents afterwards. The hooks share no state of their
 * own. They pass data only through the bills themselves, so values set in an earlier stage are
 * what later stages read. Before the transaction, refund amounts, book dates and entry pay status
 * are filled in. Inside the transaction, the save service runs and then currency, fee and
 * unmatched amounts are derived per bill and per entry. After commit, each bill is routed to
 * either a realtime or a batch write-back.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cas.business.helper.AgentFillPropHelper;
import kd.fi.cas.business.opservice.factory.AgentPayBillFactory;
import kd.fi.cas.business.opservice.helper.AgentPayServiceHelper;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.enums.FeePayerEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.AgentBillVirtualValidator;
import kd.fi.cas.validator.AgentCrossSubmitValidator;
import kd.fi.cas.validator.AgentPayBillSaveOrSubmitValidator;
import kd.fi.cas.validator.AgentPayBillSubmitAndBeforeValidator;
import kd.fi.cas.validator.AgentPayBillSubmitValidator;
import kd.fi.cas.validator.AgentPayBillWriteValidator;
import kd.fi.cas.validator.AgentPayDiffEmptyValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;
import kd.fi.cas.validator.PayeeTypeEnableValidator;
import kd.fi.cas.validator.PaymentDynamicValidator;
import kd.fi.cas.validator.agent.AgentAccountCashValidator;
import kd.fi.cas.validator.agent.AgentBillEntrustExcessValidator;
import kd.fi.cas.validator.agent.AgentBillRepayExcessValidator;
import kd.fi.cas.validator.agent.AgentDcepSubmitValidator;
import kd.fi.cas.validator.agent.AgentRepayValidator;
import kd.fi.cas.validator.common.AccountUseOrgValidator;
import kd.fi.cas.validator.common.SealedOrgValidator;
import kd.fi.cas.validator.common.TxLockValidator;
import kd.fi.cas.validator.settletype.AgentBillSettleTypeValidator;

public class AgentPaySubmitOp extends AbstractOperationServicePlugIn {


    /**
     * Declares the fields the operation must load so the hooks below can read them. That covers
     * header fields such as sourcebilltype, settletype and payeracctbank, the refund totals,
     * exchange data and book-date fields, and every property of the entry collection.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> lst = e.getFieldKeys();
        lst.add("payee");
        lst.add("payeracctbank");
        lst.add("settletype");
        lst.add("delegorg");
        lst.add("sourcebilltype");
        lst.add("paymentchannel");
        lst.add("businesstype");

        // Adds every property of the entry collection generically. The explicit entry keys below
        // name particular fields on top of this list.
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_agentpaybill", "entry"));

        //选择器中的所有字段
        lst.addAll(AgentPayServiceHelper.getSelector());
        lst.add("entry.e_encryptamount");//加密金额
        lst.add("entry.e_refundamt");//退款金额
        lst.add("entry.e_remainrefundamt");//剩余退款金额
        lst.add("entry.e_originalagententryid");//原代付单明细id
        lst.add("entry.seq");

        lst.add("sourcetype");
        lst.add("totalrefundedamt");
        lst.add("totalremainrefundamt");
        lst.add("localrefundedamt");
        lst.add("localremainrefundamt");
        lst.add("payquotation");
        lst.add("exchangerate");
        lst.add("entry.payee");
        lst.add("payeetypelist");
        lst.add("payeetype");
        lst.add("isrepay");
        lst.add("bookdate");
        lst.add("profitcenter");
        lst.add("entry.e_bookdate");
        lst.add("entry.paystatus");
        lst.add("entry.e_cprofitcenter");
    }

    /**
     * Runs before beginOperationTransaction, so the refund amounts, reset book dates and entry pay
     * status set here already exist when the transaction stage derives its amounts.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        //预先计算退款相关金额
        String billentity = "cas_agentpaybill";
        // The entity name is passed so the refund helper knows which bill type the data entities
        // belong to.
        RefundHelper.setSomeRefundAmtFields(e.getDataEntities(), billentity);
        //设置记账日期
        BookDateHelper.resetBookDate(e.getDataEntities());
        //填充明细支付状态
        AgentPayBillHelper.fillEntryPayStatus(e.getDataEntities(), BeBillStatusEnum.OP);
    }


    /**
     * Processes every bill in order. The save service runs first, then payment-side currency
     * fields, fee defaults and unmatched amounts are derived from the values it leaves on the
     * bill.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] agentPayBillDts = e.getDataEntities();
        for (DynamicObject info : agentPayBillDts) {
            //单据来源
            String sourceBillType = info.getString("sourcebilltype");

            // Runs the save service on the bill before any of the derived fields below are
            // computed, so those computations see the values it leaves behind.
            AgentPayBillFactory.getSaveService().process(info);
            // 相同币种 付款金额 <---> 付款本位币金额
            if (!info.getBoolean("isdiffcur")) {
                //单据头付款币别
                DynamicObjectHelper.setValueId(info, "dpcurrency", info.get("currency"));
                // For a same-currency bill the payment-side fields simply mirror the bill's own
                // currency, rate and amounts, and there is no exchange loss, so lossamt is forced
                // to zero.
                info.set("dpexchangerate", info.get("exchangerate"));
                info.set("dpamt", info.get("payamount"));
                info.set("dplocalamt", info.get("localamt"));
                info.set("lossamt", BigDecimal.ZERO);
            }

            /*手续费支付币别、支付账号，如果非收款方支付，默认如下*/
            if (!FeePayerEnum.REC.getValue().equals(info.getString("feepayer"))) {
                // These defaults only fill fields that are still empty, so a fee account or fee
                // currency the user chose is kept. When the payee bears the fee, both fields are
                // left as they are.
                DynamicObjectHelper.setValueIfAbsent(info, "feeactbank", info.get("payeracctbank"));
                DynamicObjectHelper.setValueIdIfAbsent(info, "feecurrency", info.get("currency"));
            }

            //结算方式为现金时清空手续费账号
            if (BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))) {
                // This runs after the defaulting above, so a cash settlement always ends with no
                // fee account, even one just copied from payeracctbank.
                info.set("feeactbank", null);
            }

            String billStatus = info.getString("billstatus");
            boolean isDiffCur = info.getBoolean("isdiffcur");
            // dpamt is read after the mirroring above, so for a same-currency bill it equals
            // payamount at this point.
            BigDecimal payAmount = info.getBigDecimal("dpamt");
            BigDecimal fee = info.getBigDecimal("fee");
            BigDecimal matchAmount = info.getBigDecimal("matchamount");
            //单据状态为D时，对未匹配金额进行特殊处理
            if ("D".equalsIgnoreCase(billStatus)) {
                if (isDiffCur) {  //外币-未匹配金额=付款金额+手续费-匹配金额
                    // Example for a foreign-currency draft: dpamt 100, fee 2, matchamount 30 gives
                    // unmatchamount 100 + 2 - 30 = 72.
                    info.set("unmatchamount", payAmount.add(fee).subtract(matchAmount));
                } else { //本币-未匹配金额=实际付款金额-匹配金额
                    BigDecimal actPayAmount = info.getBigDecimal("actpayamount");
                    // Example for a same-currency draft: actpayamount 98, matchamount 30 gives
                    // unmatchamount 68. Here the fee is not added.
                    info.set("unmatchamount", actPayAmount.subtract(matchAmount));
                }
            } else { //未匹配金额=付款金额-匹配金额
                // Example for any other status: dpamt 100, matchamount 30 gives unmatchamount 70,
                // whatever the currency.
                info.set("unmatchamount", payAmount.subtract(matchAmount));
            }

            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                BigDecimal amount = row.getBigDecimal("e_amount");
                //金额为0，不设置未匹配金额
                if (BigDecimal.ZERO.compareTo(amount) != 0) {
                    BigDecimal entryMatchAmount = row.getBigDecimal("entrymatchamount");
                    // A missing entry match amount is treated as zero, so an unmatched entry gets
                    // its full amount.
                    entryMatchAmount = null == entryMatchAmount ? BigDecimal.ZERO : entryMatchAmount;
                    row.set("entryunmatchamount", amount.subtract(entryMatchAmount));
                }

                //来源不是repay时，原明细id为空则取本明细id
                if (!"repay".equals(sourceBillType)) {
                    // For bills whose source is not repay, an entry without an original entry id
                    // is linked to itself. Repay-sourced entries keep whatever original entry id
                    // they already carry.
                    long eOriginalAgentEntryId = row.getLong("e_originalagententryid");
                    if (EmptyUtil.isEmpty(eOriginalAgentEntryId)) {
                        row.set("e_originalagententryid", row.get("id"));
                    }
                }
            }
            // This receives the whole data entity array rather than the current bill, and it is
            // called once per iteration of the outer loop.
            AgentFillPropHelper.setDefaultProviceCity(e.getDataEntities());
        }
    }

    /**
     * Registers the checks that submitted bills must pass. The list covers sealed organizations,
     * currency, cross-submit, account, settle type, repay and entrust limits, payee type, locks
     * and write-back to the source system.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SealedOrgValidator());  // 封存组织校验

        e.addValidator(new AgentPayDiffEmptyValidator());
        e.addValidator(new PaymentDynamicValidator());
        e.addValidator(new AgentCrossSubmitValidator());
        e.addValidator(new AgentPayBillSubmitValidator());
        e.addValidator(new AgentBillVirtualValidator());
        e.getValidators().add(new OrgFinishinitValidator());
        e.getValidators().add(new TxLockValidator());
        e.addValidator(new AgentPayBillSaveOrSubmitValidator());   //保存、提交校验
        // The write-back check is built for the SUBMITVALIDATE step, separate from the SUBMIT
        // write-back performed after commit.
        e.addValidator(new AgentPayBillWriteValidator(WriteBackOperateEnum.SUBMITVALIDATE));   //业务系统回写校验
        e.addValidator(new AgentDcepSubmitValidator());
        e.addValidator(new AgentAccountCashValidator());
        e.addValidator(new AgentPayBillSubmitAndBeforeValidator());
        e.addValidator(new PayeeTypeEnableValidator("cas_agentpaybill"));
        e.addValidator(new AgentRepayValidator());
        //结算方式校验
        e.addValidator(new AgentBillSettleTypeValidator());
        e.addValidator(new AgentBillEntrustExcessValidator());
        e.addValidator(new AgentBillRepayExcessValidator());
        e.addValidator(new AccountUseOrgValidator());
    }


    /**
     * 提交后回写源单，fr_glreim_paybill 来源走实时回写任务，其余批量回写
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the transaction commits. Bills whose source type is fr_glreim_paybill each
        // get a realtime write-back task, and all other bills are collected and written back
        // together in one batch call.
        List<DynamicObject> bills = new ArrayList<>(10);
        for (DynamicObject info : e.getDataEntities()) {
            String sourceBillType = info.getString("sourcebilltype");
            if ("fr_glreim_paybill".equals(sourceBillType)) {
                WriteBackTaskHelper.addRealtimeTask(info, sourceBillType, WriteBackOperateEnum.SUBMIT, AgentWriteBackConsumer.class);
            } else {
                bills.add(info);
            }
        }
        // The batch call is made even when every bill went the realtime route, in which case the
        // list is empty.
        WriteBackServiceImpl.getInstance().batchWrite(bills, WriteBackOperateEnum.SUBMIT, AgentWriteBackConsumer.class);
    }
}
