/*
 * Reverses cash management initialization. For each record it clears the finish flag and current
 * period and de-initializes the balance account through CasBankJournalHelper. It then deletes the
 * affected orgs' journal balances, final checkout records and balance adjustments, and finally
 * saves the records. onPreparePropertys loads the init fields and entry fields these steps need.
 * The validator is bound to cas_cashmgtinit before the base class adds its own validators.
 */
package kd.fi.cas.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.validator.CashMgtInitAntiInitValidator;

/**
 * 现金管理初始化反初始化
 */
public class CashMgtInitAntiInitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("startperiod");
        fieldKeys.add("entrycash");
        fieldKeys.add("entrybank");
        fieldKeys.add("creator");
        fieldKeys.add("createtime");
        fieldKeys.add("currentperiod");
        fieldKeys.add("isfinishinit");
        fieldKeys.add("cash_accountcash");
        fieldKeys.add("cash_currency");
        fieldKeys.add("cash_balance");
        fieldKeys.add("bank_accountbank");
        fieldKeys.add("bank_currency");
        fieldKeys.add("bank_journalbalance");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // A set, so several records for the same org cause only one round of deletes.
        Set<Long> orgIds = new HashSet(e.getDataEntities().length);
        for (DynamicObject cashMgtInit : e.getDataEntities()) {
            // 0 is written to clear the finish flag.
            cashMgtInit.set("isfinishinit", 0);
            cashMgtInit.set("currentperiod", null);
            // Each record must have an org loaded; a null org would throw here.
            long orgId = cashMgtInit.getDynamicObject("org").getLong("id");
            orgIds.add(orgId);
            CasBankJournalHelper.deInitBalanceAccount(cashMgtInit);
        }
        // Skips all deletes when there are no records.
        if (orgIds.size() > 0) {
            QFilter[] filters = {new QFilter("org", "in", orgIds)};


            //删除余额
            Set<Long> balanceIds = new HashSet(10);
            // Balance IDs are collected first, then deleted by entity type.
            try (DataSet ds = QueryServiceHelper.queryDataSet("cashMgtInitAntiOpQuery1", "cas_journalbalance", "id", filters, null)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    balanceIds.add(row.getLong("id"));
                }
            }
            if (balanceIds.size() > 0) {
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cas_journalbalance"), balanceIds.toArray(new Long[0]));
            }

            //删除结账记录
            Set<Long> finalCheckoutIds = new HashSet(10);
            try (DataSet ds = QueryServiceHelper.queryDataSet("cashMgtInitAntiOpQuery2", "cas_finalcheckout", "id", filters, null)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    finalCheckoutIds.add(row.getLong("id"));
                }
            }
            if (finalCheckoutIds.size() > 0) {
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cas_finalcheckout"), finalCheckoutIds.toArray(new Long[0]));
            }

            //删除余额调整表
            DeleteServiceHelper.delete("cas_balanceadjust", filters);
        }
        // Saving after the deletes persists the cleared flag and period on every record.
        SaveServiceHelper.save(e.getDataEntities());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        CashMgtInitAntiInitValidator v = new CashMgtInitAntiInitValidator();
        // Sets the entity key that binds the validator to cas_cashmgtinit records.
        v.setEntityKey("cas_cashmgtinit");
        e.addValidator(v);
        super.onAddValidators(e);
    }
}
