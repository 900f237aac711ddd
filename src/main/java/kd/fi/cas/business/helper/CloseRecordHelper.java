package kd.fi.cas.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Period close records (cas_closerecord) of an org.
 */
public class CloseRecordHelper {

    /** Deletes the org's close records of the period. */
    public static void deleteRecord(long orgId, long periodId) {
        DeleteServiceHelper.delete("cas_closerecord",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("period", "=", periodId)});
    }
}
