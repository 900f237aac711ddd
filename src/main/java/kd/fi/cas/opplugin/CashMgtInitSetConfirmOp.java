/*
 * Applies a confirmed cash-management initialization setting to the stored init records of the
 * selected organizations after the operation transaction ends. It queries existing cas_cashmgtinit
 * rows for those orgs and collects three batches of SQL parameters while reading the result. The
 * header update is queued for every matched record. Journal and statement deletion, and zeroing of
 * bank-entry totals, are queued only when the stored start period differs from the new one. The
 * batches run in a fixed order once the DataSet is closed.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.util.EmptyUtil;

public class CashMgtInitSetConfirmOp extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // Only the first entity is read. Its org collection supplies the keys for the lookup, and
        // an empty entity array would fail here.
        DynamicObject newCashMgtInitInfo = e.getDataEntities()[0];
        DynamicObjectCollection orgs = newCashMgtInitInfo.getDynamicObjectCollection("org");
        List<Object> orgPks = new ArrayList<>();
        for (DynamicObject org : orgs) {
            // Takes the property at index 2 of each org entry as the key passed to the "in"
            // filter.
            orgPks.add(org.getLong(2));
        }
        QFilter[] filters = new QFilter[]{new QFilter("org","in",orgPks)};
        //查询原有的初始化记录及起始期间
        List<Object[]> deleteParams = new ArrayList<>(orgPks.size());
        List<Object[]> updateParams = new ArrayList<>(orgPks.size());
        List<Object[]> updateEntryBanks = new ArrayList<>(16);
        // Try-with-resources closes the DataSet before any of the batch writes below run.
        try (DataSet ds = QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "cas_cashmgtinit", "id,org,startperiod", filters, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                long id=row.getLong("id");//单据主键
                // The org comes from the row; the other values come from the confirmed entity, so every
                // matched record receives the same period type, start period, currency and rate table.
                long orgid = row.getLong("org");
                long periodtypeid = newCashMgtInitInfo.getDynamicObject("periodtype").getLong("id");
                long startperiodid = newCashMgtInitInfo.getDynamicObject("startperiod").getLong("id");
                long standardcurrencyid = newCashMgtInitInfo.getDynamicObject("standardcurrency").getLong("id");
                long exratetableid = newCashMgtInitInfo.getDynamicObject("exratetable").getLong("id");
                // Cleanup applies only to records whose stored start period EmptyUtil treats as
                // present. Other records get just the header update.
                if(EmptyUtil.isNoEmpty(row.getLong("startperiod"))){
                    //判断正式数据的期间是否变更
                    long oldperiodid = row.getLong("startperiod");
                    // Example: stored start period 100 and new start period 200 queue a delete for
                    // the org and a zeroing of the bank-entry amounts for this record's id. Equal
                    // ids queue neither.
                    if(startperiodid!=oldperiodid){
                        SqlParameter[] params = new SqlParameter[1];
                        // The delete key is the org id of the matched record, and one
                        // parameter set is queued per changed record.
                        params[0] = new SqlParameter(":forgid", Types.BIGINT, orgid);
                        deleteParams.add(params);

                        SqlParameter[] setParams=new SqlParameter[4];
                        // Parameters bind in array order, so debit, credit, balance and then fid
                        // must line up with the placeholders of the bank-entry update.
                        setParams[0]= new SqlParameter(":fjournaldebit",Types.DECIMAL,new BigDecimal(0));
                        setParams[1]=new SqlParameter(":fjournalcredit",Types.DECIMAL,new BigDecimal(0));
                        setParams[2]=new SqlParameter(":fjournalbalance",Types.DECIMAL,new BigDecimal(0));
                        setParams[3]=new SqlParameter(":fid",Types.BIGINT,id);
                        updateEntryBanks.add(setParams);
                    }

                }
                // Array order matches the four SET placeholders followed by the fid placeholder of
                // the header update.
                SqlParameter[] params = new SqlParameter[5];
                params[0] =new SqlParameter(":fperiodtypeid", Types.BIGINT, periodtypeid);
                params[1] =new SqlParameter(":fstartperiodid", Types.BIGINT, startperiodid);
                params[2] =new SqlParameter(":fstacurrencyid", Types.BIGINT, standardcurrencyid);
                params[3] =new SqlParameter(":fexratetableid", Types.BIGINT, exratetableid);
                params[4] =new SqlParameter(":fid", Types.BIGINT, id);
                updateParams.add(params);
            }
        }

        // Both deletes reuse the same parameter list and remove only rows with fperiodid = 0 for
        // the queued orgs, journal first and then statement.
        if(deleteParams.size()>0){
            String deljournalsql = "delete from t_cas_bankjournal where forgid = ? and fperiodid = 0 ";
            DB.executeBatch(DBRouteConst.cas, deljournalsql,
                    deleteParams);
            String delstatementsql = "delete from t_cas_bankstatement where forgid = ? and fperiodid = 0 ";
            DB.executeBatch(DBRouteConst.cas, delstatementsql,
                    deleteParams);
        }

        // Skipped when the query matched no existing init record for the orgs.
        if(updateParams.size()>0){
            String strsql=" update T_CAS_CashMgtInit set fperiodtypeid = ?,fstartperiodid = ? ,fstacurrencyid = ?,fexratetableid = ? where fid = ?";
            DB.executeBatch(DBRouteConst.cas, strsql, updateParams);
        }

        if(updateEntryBanks.size()>0){
            // Resets journal debit, credit and balance to zero on the bank entries of each record
            // whose start period changed.
            String strsql=" update T_CAS_CashMgtInitBank set fjournaldebit = ?,fjournalcredit = ? ,fjournalbalance = ? where fid = ?";
            DB.executeBatch(DBRouteConst.cas, strsql, updateEntryBanks);
        }

    }

}
