/*
 * Runs as the save operation of a payment application bill: it widens the loaded fields, can block
 * a split of one payment-detail entry, fills payee data before the bill is written, and registers
 * the checks that must pass first. The platform calls onPreparePropertys to load fields and
 * onAddValidators to gate the operation, then beginOperationTransaction inside the transaction.
 * The split block reads the option variable entryPkValue and uses a conditional update to check
 * that the entry still has pay status 'C'. Only after that do the refund/repay initialisation and
 * payee fill steps run on all data entities.
 */
package kd.fi.cas.opplugin.payapply;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.PayApplyHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.validator.AmountPrecisionValidator;
import kd.fi.cas.validator.QuotationEntryOpValidator;
import kd.fi.cas.validator.common.SealedOrgValidator;
import kd.fi.cas.validator.payapply.PayApplyAmountValidator;
import kd.fi.cas.validator.payapply.PayApplyEntryValidator;
import kd.fi.cas.validator.payapply.PayApplyIsFreezeValidator;
import kd.fi.cas.validator.payapply.PayApplySaveValidator;

public class PayApplySaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys of the cas_payinfo entry take the form entry.field, e.g.
        // cas_payinfo.entry_quotation, so that each column is loaded on that entry rather than on
        // the header.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_quotation"));
        // 申请人处理
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_applyid"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_payee"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_payeeid"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_payeename"));
        // 账号处理
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_payeeaccbanknum"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_payeebank"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_recinstitutioncode"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_recinstitutionname"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_accountname"));
        // Adds every property the helper returns for the cas_payapplyentry entry of
        // cas_payapplybill; keys that overlap the ones above are passed on as given.
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_payapplybill", "cas_payapplyentry"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        Map<String, String> variables = this.getOption().getVariables();
        // The split check runs only when the caller set entryPkValue. A key present with a null
        // value skips the lookup and leaves fid null, so the check is skipped too.
        if (variables.containsKey("entryPkValue")) {
            String entryPkValue = getOption().getVariableValue("entryPkValue");
            Long fid = null;
            if (entryPkValue != null) {
                // Finds the header fid that owns the given entry id. Long.valueOf throws
                // NumberFormatException when the value is not numeric.
                fid = DB.query(DBRouteConst.cas, "select fid from t_cas_payinfoentry where fentryid = ?",
                    new Object[] {Long.valueOf(entryPkValue)}, new ResultSetHandler<Long>() {
                    @Override
                    public Long handle(ResultSet rs) throws Exception {
                        // Returns the first row's fid, or null when no row matches, so an unknown
                        // entry id skips the check without error.
                        if (rs.next()) {
                            return rs.getLong("fid");
                        }
                        return null;
                    }
                });
            }
            if (fid != null) {
                // The flastmodifytime write serves as a conditional check: the row is counted only
                // while fpaystatus is still 'C'.
                String sql = "update t_cas_payinfoentry set flastmodifytime = ? where fpaystatus = 'C' and fentryid = ?";
                int[] result =
                    DB.executeBatch(DBRouteConst.cas, sql,
                        Collections.singletonList(new Object[] {new Date(), Long.valueOf(entryPkValue)}));
                // A batch of one parameter set yields one count. Anything other than exactly 1,
                // e.g. 0 because the status has moved off 'C', aborts the save with the business
                // error.
                if (result.length < 1 || result[0] != 1) {
                    throw new KDBizException(
                        ResManager.loadKDString("所选“付款明细”已完成“排款”或者“下推付款”，不允许拆分。",
                            "PayApplySaveOp_0", "fi-cas-opplugin"));
                }
            }
        }

        // These steps run on every entity, whether the split check passed or was skipped, inside
        // the operation transaction and before the bill is written.
        DynamicObject[] dataEntities = e.getDataEntities();
        // 初始化表头退票金额和冲还金额
        RefundHelper.initHeadRefundAndRepay(dataEntities);
        PayApplyHelper.fillPayeeBaseData(dataEntities);
        PayApplyHelper.fillPayeeBankData(dataEntities);
        PayApplyHelper.fillPayee(dataEntities);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Validators are added in this order. SealedOrgValidator goes through addValidator, while
        // the rest are appended to the list directly.
        e.addValidator(new SealedOrgValidator());
        e.getValidators().add(new PayApplySaveValidator());
        e.getValidators().add(new PayApplyAmountValidator());
        e.getValidators().add(new QuotationEntryOpValidator());
        e.getValidators().add(new PayApplyEntryValidator());
        e.getValidators().add(new PayApplyIsFreezeValidator());
        // Amount precision is checked only for the fields returned by getCheckFields, with null as
        // the second argument.
        e.getValidators().add(new AmountPrecisionValidator(getCheckFields(), null));
    }

    /**
     * Builds a map from field key to localized error text; here it holds only payeeamount,
     * reported when the amount exceeds the maximum. It uses an anonymous HashMap subclass with an
     * instance initializer, so each call creates a new map.
     */
    private HashMap<String, String> getCheckFields() {
        return new HashMap<String, String>() {
            {
                // 收款金额
                put("payeeamount", ResManager.loadKDString("收款金额超过最大值。", "PayApplySaveOp_4", "fi-cas-opplugin"));
            }
        };
    }
}
