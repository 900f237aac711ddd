/*
 * Hands out the operation loggers of receipt bills by operation: "recOp" logs the confirmation of
 * receipt. Each entry names the bill, its org and the amount received.
 */
package kd.fi.cas.business.service.oplog;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.fi.cas.business.service.oplog.recoplog.IRecBillOpLog;
import kd.fi.cas.helper.AppLogHelper;
import kd.fi.cas.helper.DynamicObjectHelper;

public class OpLogFactory {

    /**
     * Any opType other than "recOp", null included, throws IllegalArgumentException; the logger
     * returned is a lambda with no state, so it can be reused.
     */
    public IRecBillOpLog getRecBillOpLogImpl(String opType) {
        if ("recOp".equals(opType)) {
            // The two positional placeholders of the description are filled in log with the bill
            // number and then the amount.
            return recBills -> log(recBills, "rec", "收款", "单据%1$s收款%2$s。");
        }
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("没有操作%s的操作日志。", "OpLogFactory_2", "fi-cas-business"), opType));
    }

    private static void log(DynamicObject[] recBills, String opKey, String opName, String desc) {
        // Null or empty input writes nothing and skips the log service call.
        if (recBills == null || recBills.length == 0) {
            return;
        }
        List<AppLogInfo> logs = new ArrayList<>(recBills.length);
        for (DynamicObject bill : recBills) {
            // toPlainString keeps the amount out of exponent form, so 1E+3 is logged as 1000.
            logs.add(AppLogHelper.createAppLog("cas_recbill", DynamicObjectHelper.getPk(bill, "org"), opKey,
                    AppLogHelper.buildMultiLangBridge(opName, "OpLogFactory_0", "fi-cas-business"),
                    AppLogHelper.buildMultiLangBridge(desc, "OpLogFactory_1", "fi-cas-business"),
                    new Object[]{bill.getString("billno"), bill.getBigDecimal("actrecamt").toPlainString()}));
        }
        // All entries go to the log service in one batch call.
        LogServiceHelper.addBatchLog(logs);
    }
}
