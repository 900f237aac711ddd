/*
 * Stand-in for the host platform: queues bills for voucher building. Each bill queued is one store
 * object of "ai_dapwritebill" (bill type, bill id, operation); a bill already queued for that
 * operation is not queued twice.
 */
package kd.bos.ext.fi.ai;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class DapBuildVoucherCommonUtil {

    public enum executeType {
        INSERTWRITE
    }

    private DapBuildVoucherCommonUtil() {
    }

    public static void executeWriteBillDBOperation(String billType, String operation, List<Long> billIds, executeType type) {
        for (Long billId : billIds) {
            QFilter same = new QFilter("billtype", "=", billType).and("billid", "=", billId).and("operation", "=", operation);
            if (Store.find("ai_dapwritebill", same).isEmpty()) {
                DynamicObject queued = Store.newObject("ai_dapwritebill");
                queued.set("billtype", billType);
                queued.set("billid", billId);
                queued.set("operation", operation);
                Store.save(queued);
            }
        }
    }
}
