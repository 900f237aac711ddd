/*
 * Runs the submit operation for payment bills (cas_paybill). onPreparePropertys lists the fields
 * the later steps read, and onAddValidators registers the checks a bill must pass.
 * beforeExecuteOperationTransaction refreshes refund amounts, entry amounts, audit parameters,
 * book dates and payee English names. beginOperationTransaction then computes settlement totals,
 * settlement status and match amounts on every bill. After that it groups bills by sourcebilltype
 * to lock amounts or queue write-backs to the source bills, and it writes back letter-of-credit
 * and arrival data. afterExecuteOperationTransaction handles fr_glreim_paybill sources only after
 * the transaction commits, so all state passes between the hooks through the bill objects
 * themselves.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.arap.ArApPaymentHelper;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.business.helper.LinkagePaymentHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.business.opservice.helper.PaymentServiceHelper;
import kd.fi.cas.business.opservice.impl.BillPropertyValueHandle;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.PaymentSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.FeePayerEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.PayAndRecFillTypeHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.payment.PaymentPayHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.AccountFreezeSubmitValidator;
import kd.fi.cas.validator.MainTransferValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.PayeeTypeEnableValidator;
import kd.fi.cas.validator.PaymentBeforeSubmitValidator;
import kd.fi.cas.validator.PaymentBeiValidator;
import kd.fi.cas.validator.PaymentBillEndorseSaveValidator;
import kd.fi.cas.validator.PaymentBillIsFreezeValidator;
import kd.fi.cas.validator.PaymentBillSubmitValidator;
import kd.fi.cas.validator.PaymentCashSubmitValidator;
import kd.fi.cas.validator.PaymentCrossSubmitValidator;
import kd.fi.cas.validator.PaymentDynamicValidator;
import kd.fi.cas.validator.PaymentSynSaveValidator;
import kd.fi.cas.validator.QuotationOpPayOrAgentValidator;
import kd.fi.cas.validator.RecPayDimConsistencyValidator;
import kd.fi.cas.validator.common.AccountUseOrgValidator;
import kd.fi.cas.validator.common.SealedOrgValidator;
import kd.fi.cas.validator.common.TxLockValidator;
import kd.fi.cas.validator.pay.PayAccountCashValidator;
import kd.fi.cas.validator.pay.PayBillExcessValidator;
import kd.fi.cas.validator.pay.PayBillScmcValidator;
import kd.fi.cas.validator.pay.PaymentDcepSubmitValidator;
import kd.fi.cas.validator.paymentbill.PaymentCrossTranValidator;
import kd.fi.cas.validator.paymentbill.PaymentDiffPayEmptyValidator;
import kd.fi.cas.validator.paymentbill.PaymentLCOpenValidator;
import kd.fi.cas.validator.paymentbill.PaymentSaveValidator;
import kd.fi.cas.validator.paymentbill.PaymentTypeValidator;
import kd.fi.cas.validator.settletype.PayBillSettleTypeValidator;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class PaymentSubmitOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(PaymentSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The shared helper fills the common keys into the same list that the extra keys below are
        // appended to. A field read in the hooks below, such as exchangerate, payquotation or
        // payeetype, must be listed here to be loaded on the bill.
        PaymentServiceHelper.addFieldKeys(e.getFieldKeys());
        List<String> fieldKeys = e.getFieldKeys();
        // 额外字段
        fieldKeys.add("totalrefundedamt");
        fieldKeys.add("totalremainrefundamt");
        fieldKeys.add("localrefundedamt");
        fieldKeys.add("localremainrefundamt");
        fieldKeys.add("payquotation");
        fieldKeys.add("exchangerate");
        fieldKeys.add("cprofitcenter");
        fieldKeys.add("entry.e_encryptamount");
        fieldKeys.add("entry.e_refundamt");
        fieldKeys.add("entry.e_remainrefundamt");
        fieldKeys.add("entry.e_dpamt");
        fieldKeys.add("entry.e_profitcenter");
        fieldKeys.add("auditparam");
        //是否跨币种付款
        fieldKeys.add("iscrosspay");
        //收款方类型
        fieldKeys.add("payeetype");
        //申报类型
        fieldKeys.add("declaretype");
        //入账日期填充
        fieldKeys.add("bookdate");
        //交易分类码
        fieldKeys.add("tradecode");
        //跨行类型
        fieldKeys.add("crosstrantype");
        //关联业务编号
        fieldKeys.add("entry.e_corebillid");
        fieldKeys.add("entry.e_corebillentryid");
        fieldKeys.add("entry.paydimension");
        fieldKeys.add("entry.wbs");
        fieldKeys.add("entry.project");
        fieldKeys.add("entry.e_material");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Every check here is attached to this submit operation, and failing bills are rejected
        // before the transaction hooks. The steps below can therefore assume that the bills they
        // receive have passed all of these checks.
        super.onAddValidators(e);
        e.addValidator(new SealedOrgValidator());
        e.addValidator(new AccountFreezeSubmitValidator());
        e.addValidator(new PaymentBeforeSubmitValidator());
        e.addValidator(new PaymentLCOpenValidator());
        e.getValidators().add(new PaymentDiffPayEmptyValidator());
        e.addValidator(new PaymentSaveValidator());
        e.addValidator(new PaymentBillSubmitValidator());
        e.addValidator(new PayeeTypeEnableValidator("cas_paybill"));
        e.addValidator(new PaymentBillEndorseSaveValidator());
        e.addValidator(new PaymentCrossTranValidator());
        e.getValidators().add(new PaymentDynamicValidator());
        e.getValidators().add(new PaymentCrossSubmitValidator());
        e.getValidators().add(new PaymentCashSubmitValidator());
        e.getValidators().add(new PaymentSynSaveValidator());
        e.getValidators().add(new OrgFinishinitValidator());
        e.getValidators().add(new PaymentBeiValidator());
        e.getValidators().add(new QuotationOpPayOrAgentValidator());

        e.getValidators().add(new PaymentTypeValidator());
        e.addValidator(new PaymentBillIsFreezeValidator());
        e.addValidator(new PayBillWriteValidator(WriteBackOperateEnum.SUBMITVALIDATE));//付款单提交校验
        e.getValidators().add(new TxLockValidator());
        e.getValidators().add(new MainTransferValidator());
        e.getValidators().add(new PaymentDcepSubmitValidator());//数字人民币付款校验
        e.getValidators().add(new PayAccountCashValidator());//付款账户校验
        e.getValidators().add(new PayBillScmcValidator());
        //结算方式校验
        e.addValidator(new PayBillSettleTypeValidator());
        e.addValidator(new PayBillExcessValidator());
        //账户使用组织校验
        e.addValidator(new AccountUseOrgValidator());
        e.addValidator(new RecPayDimConsistencyValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Refund amount fields are set for the whole batch at once, before the per-bill loop
        // adjusts entry amounts.
        RefundHelper.setSomeRefundAmtFields(e.getDataEntities(),"cas_paybill");

        DynamicObject[] payBills = e.getDataEntities();
        for (DynamicObject payBill : payBills) {
            // Runs for every bill, while the audit parameter is updated only when the payee type
            // is bd_supplier, compared case-insensitively.
            PaymentPayHelper.updateEntryDpAmt(payBill);
            String payType = payBill.getString("payeetype");
            if ("bd_supplier".equalsIgnoreCase(payType)){
                PaymentPayHelper.updateAuditParam(payBill);
            }
          }

        //更新入账日期
        BookDateHelper.resetBookDate(payBills);
        PayBillCrossHelper.updatePayeeEnNameIfEmpty(payBills);
    }

    /**
     * 所有单据先执行通用处理，
     * 再按 sourcebilltype 分组执行对应来源单据的特殊处理
     * （应收单 ar_finarbill、应付单 ap_finapbill 锁定金额，其他来源走对应的反写）
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Grouping happens before commonProcess, which does not change sourcebilltype, so the
        // groups stay valid. Bills with an empty sourcebilltype are left out of the map and get
        // only the common processing.
        Map<String, List<DynamicObject>> dataGroup = Arrays.stream(dataEntities).parallel()
                .filter(d -> EmptyUtil.isNoEmpty(d.getString("sourcebilltype")))
                .collect(Collectors.groupingBy(d -> d.getString("sourcebilltype")));
        // Settlement totals, status and match fields are computed on every bill before any
        // source-specific lock or write-back runs.
        Arrays.stream(dataEntities).forEach(paybill -> commonProcess(paybill));
        // The cross-transfer map is built once for the whole batch, keyed by a Long id, and then
        // looked up per bill when the transaction code is set.
        Map<Long, Boolean> crossTranTypeMap = PaymentFillPropHelper.getCrossTranTypeMap(dataEntities);
        for (DynamicObject info : dataEntities) {
            PayAndRecFillTypeHelper.fillpayMentBillEntryType(info);
            PaymentFillPropHelper.setTransactionCode(info, crossTranTypeMap);
            LinkagePaymentHelper.setPayBillInnerAccountInfo(info);
        }
        PaymentFillPropHelper.setDefaultProvinceAndCity(dataEntities);
        // Source-specific handling is skipped entirely when no bill carries a source bill type;
        // otherwise each group is handled once with all its bills.
        if (EmptyUtil.isNoEmpty(dataGroup)) {
            for (Map.Entry<String, List<DynamicObject>> data : dataGroup.entrySet()) {
                specialProcess(data.getKey(), data.getValue());
            }
        }
        // 写回信用证及到单信息
        PayBillHepler.writeBackLetterCredit("submit", true, this.getOption(), dataEntities);
        PayBillHepler.writeBackArrival(this.getOption(), dataEntities);
    }

    /**
     * 通用处理：汇总结算金额、设置结算状态及核销信息
     */
    private void commonProcess(DynamicObject payBill) {
        // 结算金额
        DynamicObjectCollection entryColl = payBill.getDynamicObjectCollection("entry");
        // The exchange rate and quotation convert each entry's unsettled amount to base currency,
        // rounded to the base currency's amtprecision.
        BigDecimal exchangeRate = payBill.getBigDecimal("exchangerate");
        BigDecimal settledamt = BigDecimal.ZERO;
        BigDecimal settledlocalamt = BigDecimal.ZERO;
        BigDecimal unsettledamt = BigDecimal.ZERO;
        BigDecimal unsettledlocalamtAll = BigDecimal.ZERO;
        int round = payBill.getDynamicObject("basecurrency").getInt("amtprecision");
        String quotation = payBill.getString("payquotation");
        // Worked example for one entry: payable 100, locked 20 and settled 30 give an unlocked
        // amount of 80 and an unsettled amount of 70. The header totals then become settled 30 and
        // unsettled 70. The header settled base amount sums the stored e_settledlocalamt, while
        // the unsettled base amount sums the freshly converted values.
        for (DynamicObject entry : entryColl) {
            BigDecimal ePayableAmt = entry.getBigDecimal("e_payableamt");
            BigDecimal eLockamt = entry.getBigDecimal("e_lockamt");
            BigDecimal eSettledamt = entry.getBigDecimal("e_settledamt");
            //未锁定金额 = 应付金额 - 锁定金额
            DynamicObjectHelper.setValueIfAbsent(entry, "e_unlockAmt", ePayableAmt.subtract(eLockamt));
            //未结算金额
            DynamicObjectHelper.setValueIfAbsent(entry,"e_unsettledamt", ePayableAmt.subtract(eSettledamt));
            //未结算本位币金额
            BigDecimal unsettledlocalamt = QuotationHelper.callToCurrency(ePayableAmt.subtract(eSettledamt), exchangeRate, quotation, round);
            DynamicObjectHelper.setValueIfAbsent(entry, "e_unsettledlocalamt", unsettledlocalamt);
            //结算金额
            settledamt = settledamt.add(entry.getBigDecimal("e_settledamt"));
            //结算本位币金额
            settledlocalamt = settledlocalamt.add(entry.getBigDecimal("e_settledlocalamt"));
            //未结算金额
            unsettledamt = unsettledamt.add(ePayableAmt.subtract(eSettledamt));
            //未结算金额本币
            unsettledlocalamtAll = unsettledlocalamtAll.add(unsettledlocalamt);
        }
        //设置结算金额字段
        payBill.set("settleamount", settledamt);
        payBill.set("settleamountbase", settledlocalamt);
        payBill.set("unsettleamount", unsettledamt);
        payBill.set("unsettleamountbase", unsettledlocalamtAll);
        //设置结算状态
        if (settledamt.compareTo(BigDecimal.ZERO) > 0 && unsettledamt.compareTo(BigDecimal.ZERO) == 0) {
            payBill.set("settlestatus", "settled");
        }
        if (settledamt.compareTo(BigDecimal.ZERO) > 0 && unsettledamt.compareTo(BigDecimal.ZERO) > 0) {
            payBill.set("settlestatus", "partsettle");
        }
        if (settledamt.compareTo(BigDecimal.ZERO) == 0 && unsettledamt.compareTo(BigDecimal.ZERO) > 0) {
            payBill.set("settlestatus", "unsettle");
        }

        // 来源单据编号超长时截断
        String sourcebillnumber = payBill.getString("sourcebillnumber");
        // Numbers longer than 255 characters are cut to their first 252 characters and "..." is
        // appended, so the stored value is exactly 255 long.
        if(StringUtils.isNotEmpty(sourcebillnumber) && sourcebillnumber.length()>255){
        	sourcebillnumber = sourcebillnumber.substring(0, 252)+"...";
        	payBill.set("sourcebillnumber", sourcebillnumber);
        }
        
        // The instance is not kept, so only what its constructor does to payBill has any effect.
        new BillPropertyValueHandle(payBill);
        // Match info is computed after the settlement fields are set on this bill.
        dealMatchInfo(payBill);
        //结算方式为现金时，清空费用承担银行账户
        boolean isCash = BaseDataHelper.isSettleTypeCash(payBill.getDynamicObject("settletype"));
        if (isCash) {
            payBill.set("feeactbank",null);
        }

    }

    /**
     * 特殊操作(sourcebilltype)
     * 1、应收应付的锁定金额
     * 2、付款申请、转账申请、到单的反写
     * 3、其他业务的锁定金额及反写
     */
    private void specialProcess(String sourceBillType, List<DynamicObject> infos) {
        // Called once per sourcebilltype group. ar_finarbill and ap_finapbill only lock entry
        // amounts, while cas_payapplybill, cas_transferapply and lc_arrival queue real-time
        // write-back tasks. fr_glreim_paybill is deliberately left for
        // afterExecuteOperationTransaction. Any other type both locks amounts and runs a batch
        // SUBMIT write-back through PaymentSaveOrSubmitWriteBackConsumer.
        switch (sourceBillType) {
            case "ar_finarbill":
            case "ap_finapbill":
                ArApPaymentHelper.lockEntryAmt(infos, sourceBillType);
                break;
            case "cas_payapplybill":
            case "cas_transferapply":
            case "lc_arrival":
                writeBackSourceBill(sourceBillType, infos);
                break;
            case "fr_glreim_paybill":  // 在事务提交后写回
                break;
            default:
                // 锁定金额
                ArApPaymentHelper.lockEntryAmt(sourceBillType, infos);
                WriteBackServiceImpl.getInstance().batchWrite(infos, WriteBackOperateEnum.SUBMIT, PaymentSaveOrSubmitWriteBackConsumer.class);
                break;
        }
    }

    /**
     * 写回
     *cas_payapplybill 单据为 付款申请单
     *cas_transferapply 单据为 转账申请单
     *lc_arrival 为 到单
     */
    private void writeBackSourceBill(String sourceBillType, List<DynamicObject> infos) {
        // Payment apply bills are queued as one batch task whose "infos" parameter holds the same
        // array that is passed as the task's bills. Each bill then also writes back arrival data.
        // Transfer applies and arrivals instead get one task per bill, with the bill under "info".
        if ("cas_payapplybill".equals(sourceBillType)) {
            Map<String, Object> param = new HashMap<>();
            DynamicObject[] billArrary = infos.toArray(new DynamicObject[]{});
            param.put("infos", billArrary);
            WriteBackTaskHelper.batchAddRealtimeTask(billArrary, "cas_payapplybill", WriteBackOperateEnum.SUBMIT, PaymentSaveOrSubmitWriteBackConsumer.class,param);
            for (DynamicObject info : infos) {
                PayBillHepler.payApplyBillWriteBackArrival(info, WriteBackOperateEnum.SUBMIT, PaymentSaveOrSubmitWriteBackConsumer.class);
            }
        } else {
            for (DynamicObject info : infos) {
                Map<String, Object> param = new HashMap<>(1);
                param.put("info", info);
                WriteBackTaskHelper.addRealtimeTask(info, sourceBillType, WriteBackOperateEnum.SUBMIT, PaymentSaveOrSubmitWriteBackConsumer.class, param);
            }
        }
    }

    /**
     * Sets relateotherflow, clears payee bank data where needed and pre-fills the receive-side and
     * pay-side match amounts. AutoMatchHelper then finalizes the pay-side fields and the match
     * flag.
     */
    private void dealMatchInfo(DynamicObject paymentBill){
        String payeeType = paymentBill.getString("payeetype");
        Long payerId = paymentBill.getDynamicObject("org").getLong("id");
        Long payeeId = paymentBill.getLong("payee");
        String sourceBillType = paymentBill.getString("sourcebilltype");
        // relateotherflow can only be true when the payee is an organization, that organization is
        // the paying org itself and the source is not fca_transupbill. In that case the org's
        // cs1047 parameter decides the value, and every other bill gets FALSE.
        if ("bos_org".equals(payeeType) && payeeId.compareTo(payerId) == 0
             && !"fca_transupbill".equals(sourceBillType)) {
            // 收款方为付款组织本身时，关联其他流程取参数 cs1047
            boolean cs1047 = SystemParameterHelper.getParameterBoolean(paymentBill.getDynamicObject("org").getLong("id"), "cs1047");
            paymentBill.set("relateotherflow", cs1047);
        } else {
            paymentBill.set("relateotherflow",Boolean.FALSE);
        }
        // 收款方类型为其他时清空收款银行
        if (AsstActTypeEnum.OTHER.getValue().equals(payeeType)) {
            paymentBill.set("payeeacctbank",null);
        }
        // These steps run only when nothing is matched on the receive side. Example: dpamt 1000
        // and fee 5 give an unmatched receive amount of 995 when the receiver bears the fee, and
        // 1000 otherwise.
        BigDecimal matchAmtRec = paymentBill.getBigDecimal("matchamountrec");
        if (BigDecimal.ZERO.compareTo(matchAmtRec) == 0) {
            paymentBill.set("matchamountrec", BigDecimal.ZERO);

            BigDecimal unmatchRec = paymentBill.getBigDecimal("dpamt");
            String feepayer = paymentBill.getString("feepayer");

            if (FeePayerEnum.REC.getValue().equals(feepayer)) {
                BigDecimal fee = paymentBill.getBigDecimal("fee");
                unmatchRec = unmatchRec.subtract(fee);
            }
            paymentBill.set("unmatchamountrec", unmatchRec);
        }
        // Bills from bei_intelpay count as fully matched on the pay side. The flag becomes "1"
        // when no other flow is related. With a related flow it becomes "2" only if the unmatched
        // receive amount is positive, and otherwise it stays unchanged.
        if (EmptyUtil.isNoEmpty(sourceBillType) && "bei_intelpay".equals(sourceBillType)) {
            // 来源单据为 bei_intelpay 时，付款方直接视为全部核销
            paymentBill.set("matchamountpay", paymentBill.getBigDecimal("totalpayamt"));
            paymentBill.set("unmatchamountpay", BigDecimal.ZERO);
            BigDecimal unMatchAmountRec = paymentBill.getBigDecimal("unmatchamountrec");
            if (!paymentBill.getBoolean("relateotherflow")) {
                paymentBill.set("matchflag", AutoMatchFlagEnum.ALL.getValue());
            } else if( BigDecimal.ZERO.compareTo(unMatchAmountRec) < 0 ){
                paymentBill.set("matchflag", AutoMatchFlagEnum.SOME.getValue());
            }
        } else if (kd.fi.cas.util.StringUtils.isEmpty(paymentBill.getString("matchflag"))
                || AutoMatchFlagEnum.NONE.getValue().equals(paymentBill.getString("matchflag"))
                || AutoMatchFlagEnum.NONEED.getValue().equals(paymentBill.getString("matchflag"))) {
            // This branch covers bills whose match flag is empty, NONE or NONEED. The pay side
            // starts unmatched, and the fee is added unless the receiver bears it: dpamt 1000 with
            // fee 5 gives 1005. Only an empty flag is changed, to NONE.
            paymentBill.set("matchamountpay", BigDecimal.ZERO);
            String feepayerSubmit = paymentBill.getString("feepayer");
            BigDecimal unmatchPaySubmit = paymentBill.getBigDecimal("dpamt");
            if (!FeePayerEnum.REC.getValue().equals(feepayerSubmit)) {
                unmatchPaySubmit = unmatchPaySubmit.add(paymentBill.getBigDecimal("fee"));
            }
            paymentBill.set("unmatchamountpay", unmatchPaySubmit);
            if (StringUtils.isEmpty(paymentBill.getString("matchflag"))) {
                paymentBill.set("matchflag", AutoMatchFlagEnum.NONE.getValue());
            }
        }
        // Whatever was pre-filled above is passed in with zero as the first amount.
        // initMatchAmount then overwrites matchamountpay, unmatchamountpay, matchflag and
        // matchflagmsg with the helper's result.
        Map<String, Object> tMatchResult = AutoMatchHelper.getMatchAmount(BigDecimal.ZERO, paymentBill.getBigDecimal("matchamountpay"), paymentBill.getBigDecimal("unmatchamountpay"),
                paymentBill.getBoolean("relateotherflow"), paymentBill.getBigDecimal("matchamountrec"), paymentBill.getBigDecimal("unmatchamountrec"));
        AutoMatchHelper.initMatchAmount(paymentBill, tMatchResult, "matchamountpay", "unmatchamountpay", "matchflag", "matchflagmsg");
    }

    /**
     * 来源为 fr_glreim_paybill 的付款单在事务提交后写回
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Only fr_glreim_paybill bills are handled here, matching the empty case in
        // specialProcess. Their task is queued after commit with PaymentDisposeConsumer and no
        // parameter map.
        for(DynamicObject paymentBill : e.getDataEntities()) {
            String sourceBillType = paymentBill.getString("sourcebilltype");
            if("fr_glreim_paybill".equals(sourceBillType)) {
                WriteBackTaskHelper.addRealtimeTask(paymentBill, sourceBillType, WriteBackOperateEnum.SUBMIT, PaymentDisposeConsumer.class);
            }
        }
    }

}
