/*
 * Handles deletion of receipt change bills by restoring each source receipt's status, releasing
 * locked drafts and removing the bill-tracking link to the source. beginOperationTransaction
 * writes the status back and loads the full change bills into recChgBillsFromDB.
 * endOperationTransaction later narrows that array to the bills actually deleted and releases
 * their drafts. The draft helper is rolled back if the operation fails, and the tracker rows are
 * deleted only after the transaction completes.
 */
package kd.fi.cas.opplugin.recchg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.validator.ReceivingBillDeleteValidator;

/**
 * 收款变更单删除操作
 */
public class RecbillchangeDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * One helper instance per plugin, so the drafts it releases in endOperationTransaction are the
     * ones it can undo in rollbackOperation.
     */
    private DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
    /**
     * Filled in beginOperationTransaction and filtered in endOperationTransaction, so begin must
     * run before end.
     */
    private DynamicObject[] recChgBillsFromDB;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("sourcebillid");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("bbillstatus");
        fieldKeys.add("billstatus");
        // Draft entry fields are loaded so the delete validator and draft handling can read the
        // linked drafts and their amounts.
        fieldKeys.add("isdelete");
        fieldKeys.add("id");
        fieldKeys.add("draftbill");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("settletype");
        fieldKeys.add("txt_description");
        fieldKeys.add("txt_description_tag");
        fieldKeys.add("cas_draftinfo");
        fieldKeys.add("cas_draftinfo.transamount");
        fieldKeys.add("cas_draftinfo.draftbilllogid");
        fieldKeys.add("cas_draftinfo.draftbillinfo");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        ReceivingBillDeleteValidator validator = new ReceivingBillDeleteValidator();
        // Reuses the receipt delete checks and points them at the change bill entity.
        validator.setEntityKey("cas_recchgbill");
        e.addValidator(validator);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        DynamicObject[] recDatas = new DynamicObject[datas.length];
        int i = 0;
        for (DynamicObject data : datas) {
            // Loads each source bill by id under its own entity type, and overwrites its status
            // with the status saved on the change bill in bbillstatus.
            recDatas[i] =  BusinessDataServiceHelper.loadSingle(data.get("sourcebillid"), data.getString("sourcebilltype"));
            recDatas[i].set("billstatus",data.get("bbillstatus"));
            i++;
        }
        // Skips the save when no bills were passed in.
        if(i > 0){
            SaveServiceHelper.save(recDatas);
        }
        List<Long> pks = Arrays.stream(datas).map(data -> data.getLong("id")).collect(Collectors.toList());
        // Loads the complete change bills, draft entries included, before deletion removes them
        // from the database.
        recChgBillsFromDB = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType("cas_recbill_change"));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] recBills = e.getDataEntities();
        // 取实际执行删除的单据
        Set<Long> pks = Arrays.stream(recBills).map(data -> data.getLong("id"))
                .collect(Collectors.toSet());
        // Bills rejected during the operation are absent from the data entities here. Filtering by
        // id, e.g. loaded 1, 2, 3 and deleted 1, 3, leaves only 1 and 3 for draft release.
        recChgBillsFromDB = Arrays.stream(recChgBillsFromDB)
                .filter(v -> pks.contains(v.getLong("id")))
                .collect(Collectors.toList())
                .toArray(new DynamicObject[0]);

        // 维护票据数据
        draftLockServiceHelper.releaseDrafts(recChgBillsFromDB);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e){
        DynamicObject[] datas = e.getDataEntities();
        for(DynamicObject data : datas){
            Long id = data.getLong("id");
            Long sourceBillId = data.getLong("sourcebillid");
            //删除关联关系
            deleteRation(sourceBillId,id);
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        // Reverts the draft changes made by this helper instance when the operation rolls back.
        draftLockServiceHelper.rollback();
    }


    /**
     * Deletes the tracker row linking the source bill to this change bill. Both ids are bound as
     * BIGINT, the java.sql.Types value -5.
     */
    private static void deleteRation(Long sourceBillId ,Long id){
        String sql = "";
        List<SqlParameter> params = new ArrayList<>();
        sql = "delete from T_BOTP_BillTracker where FSBillId= ? and FTBillId= ?";
        params.add(new SqlParameter(":FSBillId", -5, sourceBillId));
        params.add(new SqlParameter(":FTBillId", -5, id));
        DB.execute(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]));
    }

}
