/*
 * Looks up AR/AP settlement records (ar_settlerecord, ap_settlerecord) for bills. A settlement
 * record settles one main bill (mainbillentity, mainbillid on the header) against assistant bills
 * (entry rows: e_asstbillentity, e_asstbillid). A bill can sit on either side, so each lookup
 * comes in a "main" and an "asst" form; an extra filter narrows the records (e.g. isvoucher).
 */
package kd.fi.cas.arap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApSettleRecordCheck {

    private ArApSettleRecordCheck() {
    }

    /** Ids of the bills that are the main bill of a settlement record. */
    public static List<Long> getBillIdsByMain(String settleEntity, String billEntity, Object[] billIds, QFilter otherFilter) {
        return query(settleEntity, "mainbillid", mainFilter(billEntity, billIds), otherFilter);
    }

    /** Ids of the bills that are an assistant bill of a settlement record. */
    public static List<Long> getBillIdsByAsst(String settleEntity, String billEntity, Object[] billIds, QFilter otherFilter) {
        return query(settleEntity, "entry.e_asstbillid", asstFilter(billEntity, billIds), otherFilter);
    }

    /** Whether any of the bills is the main bill of a settlement record. */
    public static boolean isExistsSettlesByMain(String settleEntity, String billEntity, Object[] billIds, QFilter otherFilter) {
        return !getBillIdsByMain(settleEntity, billEntity, billIds, otherFilter).isEmpty();
    }

    /** Whether any of the bills is an assistant bill of a settlement record. */
    public static boolean isExistsSettlesByAsst(String settleEntity, String billEntity, Object[] billIds, QFilter otherFilter) {
        return !getBillIdsByAsst(settleEntity, billEntity, billIds, otherFilter).isEmpty();
    }

    private static QFilter mainFilter(String billEntity, Object[] billIds) {
        return new QFilter("mainbillentity", "=", billEntity).and("mainbillid", "in", ids(billIds));
    }

    private static QFilter asstFilter(String billEntity, Object[] billIds) {
        return new QFilter("entry.e_asstbillentity", "=", billEntity).and("entry.e_asstbillid", "in", ids(billIds));
    }

    private static List<Long> query(String settleEntity, String idField, QFilter filter, QFilter otherFilter) {
        Set<Long> found = new LinkedHashSet<>();
        QFilter[] filters = otherFilter == null ? new QFilter[]{filter} : new QFilter[]{filter, otherFilter};
        for (DynamicObject row : QueryServiceHelper.query(settleEntity, idField + " billid", filters)) {
            found.add(row.getLong("billid"));
        }
        return new ArrayList<>(found);
    }

    private static List<Long> ids(Object[] billIds) {
        List<Long> ids = new ArrayList<>();
        if (billIds != null) {
            Arrays.stream(billIds).filter(id -> id != null).forEach(id -> ids.add(Long.valueOf(id.toString())));
        }
        return ids;
    }
}
