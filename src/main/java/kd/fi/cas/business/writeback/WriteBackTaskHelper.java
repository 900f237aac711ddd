/*
 * Real-time write-back tasks: a task names a bill (or carries it as its "info" / "infos"
 * parameter), the source entity it writes back to, the operation and the consumer. Real-time tasks
 * run at once through WriteBackServiceImpl, so they see the bills as the operation leaves them. A
 * task sent back by a payment schedule also carries the schedule's return options.
 */
package kd.fi.cas.business.writeback;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.info.WriteBackTaskInfo;

public class WriteBackTaskHelper {

    private WriteBackTaskHelper() {
    }

    public static void addRealtimeTask(DynamicObject bill, String sourceEntity, WriteBackOperateEnum op,
            Class<? extends AbstractWriteBackConsumer> consumer) {
        addRealtimeTask(bill, sourceEntity, op, consumer, null);
    }

    /** Writes one bill back to its bills of the source entity now. */
    public static void addRealtimeTask(DynamicObject bill, String sourceEntity, WriteBackOperateEnum op,
            Class<? extends AbstractWriteBackConsumer> consumer, Map<String, Object> param) {
        DynamicObject info = param != null && param.get("info") instanceof DynamicObject ? (DynamicObject) param.get("info") : bill;
        WriteBackServiceImpl.getInstance().write(Collections.singletonList(info), sourceEntity, op,
                WriteBackServiceImpl.newConsumer(consumer), false);
    }

    /** Writes the bills (or the "infos" parameter, when given) back to their bills of the source entity now. */
    public static void batchAddRealtimeTask(DynamicObject[] bills, String sourceEntity, WriteBackOperateEnum op,
            Class<? extends AbstractWriteBackConsumer> consumer, Map<String, Object> param) {
        DynamicObject[] infos = param != null && param.get("infos") instanceof DynamicObject[] ? (DynamicObject[]) param.get("infos") : bills;
        WriteBackServiceImpl.getInstance().write(Arrays.asList(infos), sourceEntity, op,
                WriteBackServiceImpl.newConsumer(consumer), false);
    }

    /** Runs each task now; a task without its bill in "info" works on the stored bill. */
    public static void batchAddRealtimeTaskList(List<WriteBackTaskInfo> taskInfos, WriteBackOperateEnum op,
            Class<? extends AbstractWriteBackConsumer> consumer) {
        if (taskInfos == null) {
            return;
        }
        AbstractWriteBackConsumer wbConsumer = WriteBackServiceImpl.newConsumer(consumer);
        for (WriteBackTaskInfo task : taskInfos) {
            Map<String, Object> param = task.getParam();
            DynamicObject bill = param != null && param.get("info") instanceof DynamicObject ? (DynamicObject) param.get("info")
                    : BusinessDataServiceHelper.loadSingle(task.getBillId(), task.getDataEntity());
            if (bill == null) {
                continue;
            }
            WriteBackServiceImpl.getInstance().write(Collections.singletonList(bill), task.getSourceEntity(), op, wbConsumer, false);
            WriteBackServiceImpl.getInstance().dealPayScheBack(task.getIsPayScheBack(), task.getDelPayApplyBillIds());
        }
    }
}
