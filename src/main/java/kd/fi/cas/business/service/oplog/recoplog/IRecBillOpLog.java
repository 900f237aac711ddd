/*
 * Operation log of receipt bills: one business log entry per bill an operation went through.
 */
package kd.fi.cas.business.service.oplog.recoplog;

import kd.bos.dataentity.entity.DynamicObject;

public interface IRecBillOpLog {

    /** 记录收款操作日志 */
    void doRecOpLog(DynamicObject[] recBills);
}
