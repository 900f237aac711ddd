/*
 * Handles the submit operation for receiving bills ("cas_recbill"). It registers the submit
 * validators and lists the fields the later hooks read. Before the transaction, it fills entry
 * types and links repayment-bill source rows. Inside the transaction, it recomputes each bill's
 * settled and unsettled totals and its settlement status, tidies header and entry fields, resolves
 * the payer bank account and resets the book date. At the end of the transaction, it writes back
 * to source bills. After the transaction, it runs the over-amount write-back. Messages collected
 * by ReceivingTypeValidator reach the result through the shared errorInfo list, which
 * onReturnOperation drains.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.business.arap.ArApRecHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.opservice.impl.BillPropertyValueHandle;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.RecBillSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.PayAndRecFillTypeHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.util.CheckUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.FormUtils;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.OrgFinishinitValidator;
import kd.fi.cas.validator.PayeeTypeEnableValidator;
import kd.fi.cas.validator.RecBillInnerAccountValidator;
import kd.fi.cas.validator.RecPayDimConsistencyValidator;
import kd.fi.cas.validator.ReceivingBillSubmitValidator;
import kd.fi.cas.validator.common.AccountUseOrgValidator;
import kd.fi.cas.validator.common.SealedOrgValidator;
import kd.fi.cas.validator.common.TxLockValidator;
import kd.fi.cas.validator.rec.RecBillWriteBackValidator;
import kd.fi.cas.validator.rec.RecExcessValidator;
import kd.fi.cas.validator.rec.ReceivingAccountCashValidator;
import kd.fi.cas.validator.rec.ReceivingDcepSubmitValidator;
import kd.fi.cas.validator.receivingbill.RecAutoRenoteValidator;
import kd.fi.cas.validator.receivingbill.ReceivingTypeValidator;
import kd.fi.cas.validator.settletype.RecBillSettleTypeValidator;

public class ReceivingBillSubmitOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(ReceivingBillSubmitOp.class);

    /**
     * Shared between hooks: onAddValidators hands this list to ReceivingTypeValidator, and
     * onReturnOperation copies every entry it holds into the operation result; the capacity of 5
     * is only an initial sizing hint.
     */
    private List<OperateErrorInfo> errorInfo = new ArrayList(5);

    /**
     * 操作校验
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SealedOrgValidator());
        // 提交校验
        ReceivingBillSubmitValidator validator = new ReceivingBillSubmitValidator();
        // Binds the submit validator to the receiving bill entity key.
        validator.setEntityKey("cas_recbill");
        e.addValidator(validator);
        e.addValidator(new PayeeTypeEnableValidator("cas_recbill"));
        e.getValidators().add(new OrgFinishinitValidator());
        // Passing errorInfo lets this validator record messages that are added to the operation
        // result later in onReturnOperation.
        e.getValidators().add(new ReceivingTypeValidator(errorInfo));
        e.getValidators().add(new RecBillInnerAccountValidator());
        //锁账校验
        e.getValidators().add(new TxLockValidator());
        e.getValidators().add(new ReceivingDcepSubmitValidator());
        e.addValidator(new ReceivingAccountCashValidator());
        // 自动转出不能操作报错校验
        e.addValidator(new RecAutoRenoteValidator());
        // 反写校验
        e.addValidator(new RecBillWriteBackValidator(WriteBackOperateEnum.SUBMITVALIDATE));
        // 结算方式校验
        e.addValidator(new RecBillSettleTypeValidator());
        // 剩余多余金额不能为负数；
        e.addValidator(new RecExcessValidator());
        //账户所属组织校验
        e.addValidator(new AccountUseOrgValidator());
        //校验收付维度是否一致
        e.addValidator(new RecPayDimConsistencyValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only properties named in this list are sure to be loaded onto the data entities, so
        // every field read by the later hooks must appear here.
        List<String> lst = e.getFieldKeys();
        lst.add("billstatus");
        lst.add("biztype");
        lst.add("sourcebilltype");
        lst.add("billno");
        lst.add("bizdate");
        lst.add("receivingtype");
        lst.add("payertype");
        lst.add("org");
        lst.add("org.id");
        lst.add("currency");
        lst.add("exchangerate");
        lst.add("exratetable");
        lst.add("exratedate");
        lst.add("actrecamt");
        lst.add("localamt");
        lst.add("accountbank");
        lst.add("accountcash");
        lst.add("settletype");
        lst.add("payeebank");
        lst.add("payeraccformid");
        lst.add("payertype");
        lst.add("payeracctbank");
        lst.add("isagent");
        lst.add("sourcebillid");
        lst.add("sourcebillnumber");
        lst.add("payer");
        lst.add("payername");
        lst.add("itempayertype");
        lst.add("itempayer");
        lst.add("payeracctbanknum");
        lst.add("openorg");
        lst.add("payeraccformid");
        lst.add("isvirtual");
        // 营收单分录
        lst.add("entry");
        lst.add("e_sourcebillentryid");
        lst.add("e_actamt");
        lst.add("e_localamt");
        lst.add("realreccompany");
        lst.add("currency.amtprecision");
        lst.add("sourcetype");

        lst.add("e_lockAmt");//锁定金额
        lst.add("e_unlockAmt");//未锁定金额
        lst.add("e_unsettledamt");//未结算金额
        lst.add("e_receivableamt");//应收金额
        lst.add("e_sourcebillid");//源单id
        lst.add("e_corebilltype");//核心单据类型
        lst.add("confirmlogo");//确定核销标识

        lst.add("e_settleorg");//收款组织
        lst.add("txt_description");//摘要
        lst.add("confirmlogo");//确定核销标识
        // Adds the whole property set of the "entry" collection, which covers entry fields read
        // later that are not listed one by one, such as e_settledamt.
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry"));
        lst.add("entry.entry_lk");
        //手续费
        lst.add("fee");
        //待结算本位币金额
        lst.add("e_unsettledlocalamt");
        //报价方式
        lst.add("quotation");
        //本位币
        lst.add("basecurrency");
        lst.add("inneraccount");//内部账户
        lst.add("settlestatus");
        //未结算金额
        lst.add("unsettleamount");
        //未结算本位币金额
        lst.add("unsettleamountbase");
        lst.add("settleamount");
        lst.add("settleamountbase");
        lst.add("e_settledlocalamt");//已结算本位币金额
        lst.add("relateotherflow");//是否关联其它业务流程

        lst.add("org");

        lst.add("matchamountpay");
        lst.add("unmatchamountpay");
        lst.add("matchamountrec");
        lst.add("unmatchamountrec");
        lst.add("matchflag");
        lst.add("matchflagmsg");

        lst.add("multireceivingtype");
        lst.add("e_receivingtype");
        lst.add("businesstype");
        lst.add("transbillid");

        lst.add("businesstype");
        lst.add("accountcash");
        lst.add("isagent");

        lst.add("bookdate");//记账日期
        //利润中心字段
        lst.add("cprofitcenter");
        lst.add("refunddetailid");
        lst.add("payeedate");//用款日期
        lst.add("sourcebillid");
        lst.add("settletnumber");
        lst.add("redvirtual");
        lst.add("isfromwriteoff");

        lst.add("payernumber");
        lst.add("entry.e_corebillid");       //  源单单据id
        lst.add("entry.e_corebillentryid"); //源单单据分录id
        lst.add("entry.recdimension"); //核销维度
        lst.add("entry.wbs");//WBS
        lst.add("entry.project");//项目
        lst.add("entry.e_material"); //物料
    }

    /**
     * 操作事务开启之前处理
     * @param e 操作执行参数
     */
    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 查询需要关联还款单源单的单据
        final List<DynamicObject> needLinkErBills = RecBillHepler.getRecBillsNeedLinkErSource(e.getDataEntities());
        for (final DynamicObject recbill : e.getDataEntities()) {
            // 补录分录类型
            PayAndRecFillTypeHelper.fillReceBillEntryType(recbill);
            // 关联还款单源单分录
            if (needLinkErBills.contains(recbill)) {
                // Links the bill's rows to rows of the "repaymententry" entry of er_repaymentbill
                // before the transaction starts, so the link is part of the data that is then
                // saved.
                CasBotpHelper.linkSourceRow(recbill, "er_repaymentbill", "repaymententry");
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        for (DynamicObject info : infos) {
            DynamicObject settleType = info.getDynamicObject("settletype");
            BigDecimal exchangeRate = info.getBigDecimal("exchangerate");
            //调用换算
            int round = info.getDynamicObject("basecurrency").getInt("amtprecision");
            String quotation = info.getString("quotation");
            // 结算方式为现金时清空银行账户
            if (BaseDataHelper.isSettleTypeCash(settleType)) {
                // For a cash settlement type, any bank account is cleared, so only a cash account
                // remains on the bill.
                info.set("accountbank", null);
            }
            // Entry rows with an empty e_actamt are removed first, so they neither take part in
            // the totals below nor receive a default settle org.
            FormUtils.deleteEmptyRows(info, "entry", new String[]{"e_actamt"});

            //已结算原币金额
            BigDecimal settledamt = BigDecimal.ZERO;
            //已结算本位币金额
            BigDecimal settledlocalamt = BigDecimal.ZERO;
            //未结算原币金额
            BigDecimal unsettledamt = BigDecimal.ZERO;
            //未结算本位币金额
            BigDecimal unsettledlocalamtAll = BigDecimal.ZERO;
            DynamicObjectCollection entryColl = info.getDynamicObjectCollection("entry");
            String entityName = info.getDataEntityType().getName();
            //变更单不需要计算核销结算信息
            if (!"cas_recbill_change".equals(entityName)) {
                for (DynamicObject entry : entryColl) {
                    BigDecimal e_receivableamt = entry.getBigDecimal("e_receivableamt");
                    BigDecimal e_lockamt = entry.getBigDecimal("e_lockamt");
                    BigDecimal e_settledamt = entry.getBigDecimal("e_settledamt");
                    //未锁定原币金额
                    DynamicObjectHelper.setValueIfAbsent(entry,"e_unlockAmt", e_receivableamt.subtract(e_lockamt));
                    //未结算原币金额
                    DynamicObjectHelper.setValueIfAbsent(entry,"e_unsettledamt", e_receivableamt.subtract(e_settledamt));
                    //待结算本位币金额
                    BigDecimal unsettledlocalamt = QuotationHelper.callToCurrency(e_receivableamt.subtract(e_settledamt), exchangeRate, quotation, round);
                    DynamicObjectHelper.setValueIfAbsent(entry,"e_unsettledlocalamt", unsettledlocalamt);
                    //已结算原币金额
                    settledamt=settledamt.add(entry.getBigDecimal("e_settledamt"));
                    //已结算本位币金额
                    settledlocalamt=settledlocalamt.add(entry.getBigDecimal("e_settledlocalamt"));
                    //未结算原币金额
                    unsettledamt=unsettledamt.add(e_receivableamt.subtract(e_settledamt));
                    //未结算本位币金额
                    unsettledlocalamtAll = unsettledlocalamtAll.add(unsettledlocalamt);
                }
                //处理营收单保存后待结算金额
                info.set("unsettleamount", unsettledamt);
                //未结算本位币金额
                info.set("unsettleamountbase", unsettledlocalamtAll);
                //已结算原币金额
                info.set("settleamount", settledamt);
                // The local-currency settled total is the sum of the entries' stored
                // e_settledlocalamt; it is not converted here.
                info.set("settleamountbase", settledlocalamt);
            }
            //已结算，全部结算了.剩余没有了
            if (settledamt.compareTo(BigDecimal.ZERO) > 0 && unsettledamt.compareTo(BigDecimal.ZERO) == 0) {
                // Status rules, traced: settled 1000 with unsettled 0 gives "settled"; settled 400
                // with unsettled 600 gives "partsettle"; settled 0 with unsettled 1000 gives
                // "unsettle".
                info.set("settlestatus", "settled");
            }
            //部分结算有剩余
            if (settledamt.compareTo(BigDecimal.ZERO) > 0 && unsettledamt.compareTo(BigDecimal.ZERO) > 0) {
                info.set("settlestatus", "partsettle");
            }

            //未结算没有结算,全部都在
            if (settledamt.compareTo(BigDecimal.ZERO) == 0 && unsettledamt.compareTo(BigDecimal.ZERO) != 0) {
                // When both totals are zero, none of the three rules applies and settlestatus
                // keeps its previous value.
                info.set("settlestatus", "unsettle");
            }

            // 锁定应收单分录金额
            ArApRecHelper.lockEntryAmtForArBill(info);

            // 源单据编号过长错误问题
            String sourcebillnumber = info.getString("sourcebillnumber");
            // A number longer than 255 characters keeps its first 252 characters plus "...", for
            // exactly 255. For example, 300 characters become 255.
            if (StringUtils.isNotEmpty(sourcebillnumber) && sourcebillnumber.length() > 255) {
                sourcebillnumber = sourcebillnumber.substring(0, 252) + "...";
                info.set("sourcebillnumber", sourcebillnumber);
            }

            // The payer account number is passed through CheckUtils.bankNumberCheck and its result
            // is written back to the bill.
            DynamicObjectHelper.setValue(info, "payeracctbanknum", CheckUtils.bankNumberCheck(info.getString("payeracctbanknum")));

            //分录收款组织为空时取单据头的业务单元openorg
            for (DynamicObject entry : entryColl) {
                // Rows without a settle org inherit the header's openorg; this runs after empty
                // rows were deleted, so only the surviving rows are filled.
                if (CasHelper.isEmpty(entry.get("e_settleorg"))) {
                    entry.set("e_settleorg", info.getDynamicObject("openorg"));
                }
            }

            //付款人银行账户为空时，按付款人和付款账号匹配银行账户
            long payerAcctBank = info.getLong("payeracctbank");
            // The payer bank account is looked up only when the bill has none. It needs both a
            // payer and an account number, and it matches bd_accountbanks on company equal to the
            // payer id and on the account number.
            if (CasHelper.isEmpty(payerAcctBank)) {
                long payer = info.getLong("payer");
                String payerAcctBankNum = info.getString("payeracctbanknum");
                if (CasHelper.isNotEmpty(payer) && CasHelper.isNotEmpty(payerAcctBankNum)) {
                    Map<Object, DynamicObject> bankAccount = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", new QFilter[]{new QFilter("company", "=", payer), new QFilter("bankaccountnumber", "=", payerAcctBankNum)});
                    if ((bankAccount != null && bankAccount.size() > 0)) {
                        info.set("payeraccformid", "bd_accountbanks");
                        // On a match, the form id is set to bd_accountbanks and the first key of
                        // the returned map becomes the account; if several accounts match, the
                        // map's iteration order decides which one is used.
                        info.set("payeracctbank", bankAccount.keySet().iterator().next());
                    }
                }
            }
            // The new instance is not kept, so any effect on the bill happens inside the
            // constructor.
            new BillPropertyValueHandle(info);
            // Runs the matching-information handling for the bill; the matchamount and matchflag
            // fields it may use are loaded in onPreparePropertys.
            RecBillHepler.dealMatchInfo(info);
            // 摘要长度处理
            DynamicObjectHelper.subStringPropMaxLenth(info,"txt_description");
        }
        //重置记账日期
        BookDateHelper.resetBookDate(infos);
    }



    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Only bills with a non-empty sourcebilltype are written back. They are gathered so that
        // one batch call covers them all.
        List<DynamicObject> writeBackBills = Arrays.stream(e.getDataEntities())
                .filter(d -> EmptyUtil.isNoEmpty(d.getString("sourcebilltype")))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(writeBackBills)) {
            // The write-back uses the SUBMIT operation with RecBillSaveOrSubmitWriteBackConsumer,
            // and it runs at the end of the transaction, together with the bill's own changes.
            WriteBackServiceImpl.getInstance().batchWrite(writeBackBills, WriteBackOperateEnum.SUBMIT,
                    RecBillSaveOrSubmitWriteBackConsumer.class);
        }
    }

    /**
     * @param e 操作执行参数
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        for (DynamicObject info : e.getDataEntities()) {
            // The over-amount write-back runs per bill with the SUBMIT operation and a false flag,
            // once the transaction has finished.
            RecBillOverAmountHelper.writeBackOp(info, WriteBackOperateEnum.SUBMIT,false);
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // 添加错误提示信息
        super.onReturnOperation(e);
        // Copies every message gathered in errorInfo by ReceivingTypeValidator into the operation
        // result.
        for (OperateErrorInfo operateErrorInfo : errorInfo) {
            e.getOperationResult().addErrorInfo(operateErrorInfo);
        }
    }
}
