/*
 * Stand-in for the host platform: writes business log entries into the store, as objects of the
 * entity "bos_log_business" (so the run's output shows them).
 */
package kd.bos.servicehelper.log;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.stub.Store;

public final class LogServiceHelper {

    private LogServiceHelper() {
    }

    public static void addBatchLog(List<AppLogInfo> logs) {
        for (AppLogInfo log : logs) {
            DynamicObject entry = Store.newObject("bos_log_business");
            entry.set("user", log.getUserID());
            entry.set("org", log.getOrgID());
            entry.set("bizapp", log.getBizAppID());
            entry.set("bizobj", log.getBizObjID());
            entry.set("opname", log.getOpName());
            entry.set("opdescription", log.getOpDescription());
            entry.set("optime", log.getOpTime() == null ? new Date() : log.getOpTime());
            entry.set("clienttype", log.getClientType());
            entry.set("clientip", log.getClientIP());
            Store.save(entry);
        }
    }
}
