/*
 * Matches one payment bill with one selected bank transaction detail. Before the transaction it
 * locks the bill by writing a fresh version into T_CAS_PaymentBill_e with a conditional update. It
 * also takes a mutex on the detail id, and records both locks in the option variables
 * db_lock_pay_id and detail_lock_id. Inside the transaction it updates the bill from amounts
 * passed as option variables, saves it, optionally books the bank journal, checks that the detail
 * is still pending, and registers a commit listener. The listener releases both locks when the
 * transaction ends and, only on commit, calls the auto-match service and stores a match log; the
 * return and rollback hooks also release the locks on failure.
 */
package kd.fi.cas.opplugin.payment;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.business.opservice.factory.PaymentBillFactory;
import kd.fi.cas.business.opservice.impl.CasPaymentManualBookImpl;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.enums.ReceredtypeEnum;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.param.AutoMatchInfoParam;
import kd.fi.cas.payment.MatchDetailAmount;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.pay.PayMatchDetailAmtValidator;

/**
 * 将付款单与选中的交易明细进行关联匹配的操作插件
 */
public class PayMatchDetailAmtOp extends AbstractOperationServicePlugIn {

    /**
     * Manual-booking service from the factory, cast to the concrete implementation. Its selector
     * supplies the fields to load, and its process method books the journal.
     */
    private final CasPaymentManualBookImpl paymentManualBook =
        (CasPaymentManualBookImpl)PaymentBillFactory.getManualBookService();

    /** 版本号，作为并发控制校验 */
    private String version;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // A set removes duplicates between the service's selector and the extra fields before they
        // are added.
        Set<String> selectors = new HashSet<>(paymentManualBook.getSelector());
        selectors.add("iscommitbe");
        selectors.add("unmatchamountpay");
        selectors.add("lossamt");
        selectors.add("bookdate");
        selectors.add("unmatchamountrec");
        fieldKeys.addAll(selectors);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PayMatchDetailAmtValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        try {
            // Only entities[0] is locked and matched; any further entities are not touched here or
            // in beginOperationTransaction.
            DynamicObject payBill = entities[0];
            // 通过版本号锁定付款单，防止并发匹配
            String sql =
                "UPDATE T_CAS_PaymentBill_e set fversion=?, fispreflag='1' where fversion=' ' and fmatchflag = '0' and fispreflag='0' and fid=?";
            // The new global id becomes the lock token. The update succeeds only if the bill has a
            // blank version, is unmatched and is not pre-flagged, and it sets fispreflag to '1'.
            // The token is kept in the field so that releaseMatchLock clears only a lock this
            // instance set.
            String version = String.valueOf(DB.genGlobalLongId());
            this.version = version;
            Object[] params = new Object[] {version, payBill.getLong("id")};
            int update = DB.update(DBRouteConst.cas, sql, params);
            // Zero rows means another match holds the bill or the bill is no longer unmatched.
            if (update < 1) {
                throw new KDBizException(
                    ResManager.loadKDString("所选付款单已经在匹配中，请稍后重试。", "PayMatchDetailAmtOp_1", "fi-cas-opplugin"));
            }
            // Recorded only after the update succeeded, so the release code touches the row only
            // when this call locked it.
            this.getOption().setVariableValue("db_lock_pay_id", payBill.getString("id"));

            // 选中交易明细加锁 防止多批单据匹配相同明细
            String detailId = this.getOption().getVariableValue("detailId", "");
            if (EmptyUtil.isNoEmpty(detailId)) {
                // The single id is wrapped in a list because the mutex helper works in batches.
                // The result is keyed by that same id, and a missing key counts as not acquired.
                List<String> transDetailIds = Stream.of(detailId).collect(Collectors.toList());
                Map<String, Boolean> request =
                    MutexServiceHelper.batchRequest(transDetailIds, "bei_intelpay", "batchWork_bench");
                if (!request.getOrDefault(detailId, false)) {
                    throw new KDBizException(ResManager.loadKDString("所选交易明细已经在匹配业务单据中，请稍后再试。",
                        "PayMatchDetailAmtValidator_5", "fi-cas-opplugin"));
                }
                this.getOption().setVariableValue("detail_lock_id", detailId);
            }
        } catch (Exception ex) {
            // Any failure, including the two business errors above, marks the result failed and is
            // rethrown as a KDBizException carrying only its message. A bill lock already taken
            // stays recorded in db_lock_pay_id, so onReturnOperation releases it.
            this.getOperationResult().setSuccess(false);
            throw new KDBizException(ex.getMessage());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] entities = args.getDataEntities();
        DynamicObject payBill = entities[0];
        OperateOption option = this.getOption();
        // detailId must be present and numeric here; parseLong throws otherwise.
        Long detailId = Long.parseLong(option.getVariableValue("detailId"));
        // 查询选中的交易明细
        QFilter[] filters = new QFilter("id", "=", detailId).toArray();
        // 修改付款单信息
        String paydate = option.getVariableValue("paydate", "");
        Long orgId = DynamicObjectHelper.getPk(payBill, "org");
        // realpayamt, agreedrate and fee must be numeric strings; new BigDecimal throws on a
        // malformed value. paydate defaults to empty and is parsed with the pattern yyyy-MM-dd
        // HH:mm:ss.
        MatchDetailAmount detailAmountParams = new MatchDetailAmount.Builder()
            .setPayAmt(new BigDecimal(option.getVariableValue("realpayamt")))
            .setAgreedRate(new BigDecimal(option.getVariableValue("agreedrate")))
            .setPayDate(DateUtils.stringToDate(paydate, "yyyy-MM-dd HH:mm:ss"))
            .setFee(new BigDecimal(option.getVariableValue("fee"))).build();
        PaymentFillPropHelper.changePayBillInfo(payBill, detailAmountParams);
        // The bill is saved with the changed values before the optional journal booking runs on
        // the same entities.
        SaveServiceHelper.save(entities);
        // 是否生成银行日记账
        if (CasBankJournalHelper.considerBillBookJournal(orgId)) {
            paymentManualBook.process(entities);
        }
        // The detail is read after the bill save. A receredtype other than pending throws inside
        // this transaction, so the bill changes are not kept.
        DynamicObject transDetail = QueryServiceHelper.queryOne("bei_transdetail_cas",
            "id,billno,debitamount,bankcheckflag,bizdate,receredtype", filters);
        if (!ReceredtypeEnum.Pending.getValue().equals(transDetail.getString("receredtype"))) {
            String message = ResManager.loadKDString("所选交易明细已确认，请重新选择。", "PayMatchDetailAmtValidator_4", "fi-cas-opplugin");
            throw new KDBizException(message);
        }
        // The matching work is deferred to the listener, so the match service runs only after the
        // transaction ends.
        TX.addCommitListener(new PayMatchDetailAmtCommitListener(payBill, transDetail));
    }

    /** 提交监听器 */
    private class PayMatchDetailAmtCommitListener implements CommitListener {
        private final DynamicObject payBill;
        private final DynamicObject transDetail;

        /** 构造方法 */
        public PayMatchDetailAmtCommitListener(DynamicObject payBill, DynamicObject transDetail) {
            this.payBill = payBill;
            this.transDetail = transDetail;
        }

        /**
         * Runs when the transaction ends either way. The match is dispatched only if the
         * transaction committed; the locks are always released afterwards.
         */
        @Override
        public void onEnded(boolean rollbacked) {
            try {
                if (!rollbacked) {
                    // 调用自动匹配服务
                    BigDecimal debitamount = transDetail.getBigDecimal("debitamount");
                    AutoMatchInfoParam autoMatchInfoParam = new AutoMatchInfoParam("bei_intelpay",
                        transDetail.getString("billno"), transDetail.getLong("id"), "cas_paybill",
                        payBill.getString("billno"), payBill.getLong("id"), 0L, DynamicObjectHelper.getPk(payBill, "currency"),
                        "", debitamount, transDetail.getString("bankcheckflag"), transDetail.getDate("bizdate"),
                        String.valueOf(DB.genGlobalLongId()), debitamount.compareTo(BigDecimal.ZERO) >= 0 ? "pay" : "rec");
                    // A new global id is generated for each match request, and the single parameter is
                    // wrapped in a list for the batch-style service.
                    List<AutoMatchInfoParam> matchInfoParams = Stream.of(autoMatchInfoParam).collect(Collectors.toList());

                    // Calls the tmc/bei AutoMatchHelperService excute method with the hand-match way
                    // value. Because this runs after commit, a failure here leaves the saved bill
                    // changes in place.
                    DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute",
                        new Object[] {matchInfoParams, ReceredWayEnum.HANDMATCH.getValue(), null, true, null});
                    // 保存匹配日志
                    CasFlowConfirmLogHelper.saveMatchLog(matchInfoParams, ReceredWayEnum.HANDMATCH.getValue());
                }
            } finally {
                releaseMatchLock();
            }
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        releaseLock();
        IOperationResult result = e.getOperationResult();
        // On failure both locks are released here as well, since the commit listener exists only
        // once beginOperationTransaction has reached its end.
        if (result != null && !result.isSuccess()) {
            this.releaseMatchLock();
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // Rollback releases both kinds of lock. releaseMatchLock may then run again from the
        // commit listener, where the bill update matches no row once the version has been reset.
        releaseLock();
        this.releaseMatchLock();
    }

    private void releaseLock() {
        String lockedPayId = this.getOption().getVariableValue("matchdetailamt_lock_id", "");
        if (EmptyUtil.isNoEmpty(lockedPayId)) {
            MutexServiceHelper.release(lockedPayId, "cas_paybill", "matchdetailamt");
            this.getOption().removeVariable("matchdetailamt_lock_id");
        }
    }

    protected void releaseMatchLock() {
        // Resets the bill only while it still carries this instance's version token and the
        // pre-flag, so a lock held by another match is left alone. When db_lock_pay_id is empty,
        // no update runs at all.
        String sql = "UPDATE T_CAS_PaymentBill_e set fversion=' ',fispreflag='0' where fversion=? and fispreflag='1' and fid=?";
        String payId = this.getOption().getVariableValue("db_lock_pay_id", "");
        if (EmptyUtil.isNoEmpty(payId)) {
            Object[] params = new Object[] {version, Long.parseLong(payId)};
            DB.update(DBRouteConst.cas, sql, params);
        }
        // The detail mutex is released in the same batch form in which it was requested.
        String detailId = this.getOption().getVariableValue("detail_lock_id", "");
        if (EmptyUtil.isNoEmpty(detailId)) {
            List<String> detailIds = Stream.of(detailId).collect(Collectors.toList());
            MutexServiceHelper.batchRelease(detailIds, "bei_intelpay", "batchWork_bench");
        }
    }

}
