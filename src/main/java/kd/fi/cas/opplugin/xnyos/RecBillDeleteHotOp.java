/*
 * On deleting receipt bills, it handles the hot copies in a non-main tenant that holds the
 * license. The main tenant, or a missing license, skips everything. The selected bills are passed
 * to ReceivingDeleteOp.dealChangeHotData and deleted from cas_recbill by id. The bills they name
 * in sourcebillid are then reloaded. Each source bill goes through
 * RecBillOverAmountHelper.getWriteBackVad with RECEIVE, gets a cleared hotaccount and billstatus
 * "E", and is passed to dealRecChangeBill. All source bills are saved together.
 */
package kd.fi.cas.opplugin.xnyos;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.xnyos.XnyosLicenseCheck;
import kd.fi.cas.opplugin.ReceivingDeleteOp;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

public class RecBillDeleteHotOp extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(RecBillDeleteHotOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("hotaccount");
        fieldKeys.add("receivingtype");
        fieldKeys.add("sourcebillid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        if(!XnyosLicenseCheck.checkLicense()) {
            return;
        }
        logger.info("RecBillDeleteHotOp.beforeExecuteOperationTransaction开始执行");
        // Only the tenant of the current login is checked; in the main tenant the plugin returns
        // before touching any bill.
        boolean mainTenant = BillTransXnyosCommon.isMainTenant(BillTransXnyosCommon.getLoginTenant());
        if(mainTenant){
            logger.info("当前为主租户，不执行此插件逻辑");
            return;
        }
        DynamicObject[] targetHotBills = e.getDataEntities();
        logger.info("RecBillDeleteHotOp.targetHotBills大小为:{}",targetHotBills.length);
        if(targetHotBills.length > 0){
            // A Set, so several hot bills sharing one source bill load and update that source
            // once.
            Set<Long> targetHotSSourceIds = Arrays.stream(targetHotBills).map(o->o.getLong("sourcebillid")).collect(Collectors.toSet());
            new ReceivingDeleteOp().dealChangeHotData(targetHotBills);
            Set<Long> ids = Arrays.stream(targetHotBills).map(o -> o.getLong("id")).collect(Collectors.toSet());
            // Deletes the selected bills by id in this pre-transaction hook.
            DeleteServiceHelper.delete("cas_recbill", new QFilter[] { new QFilter("id", "in", ids) });
            //更新热数据源头单据
            DynamicObject[] targetOriginalBills = BusinessDataServiceHelper.load("cas_recbill", "id,billno,billstatus,hotaccount,receivingtype,sourcebillid,entry,entry.e_corebilltype,entry.e_corebillno",
                    new QFilter[]{new QFilter("id", "in", targetHotSSourceIds)});
            for (DynamicObject targetOriginalBill : targetOriginalBills) {
                RecBillOverAmountHelper.getWriteBackVad(targetOriginalBill, WriteBackOperateEnum.RECEIVE, false);
                // hotaccount is set to a single space, not an empty string.
                targetOriginalBill.set("hotaccount"," ");
                targetOriginalBill.set("billstatus","E");
                new ReceivingDeleteOp().dealRecChangeBill(targetOriginalBill);
            }
            // All source bills are saved in one call, after every one has been changed.
            SaveServiceHelper.save(targetOriginalBills);
        }
        logger.info("RecBillDeleteHotOp.beforeExecuteOperationTransaction执行结束");
    }
}
