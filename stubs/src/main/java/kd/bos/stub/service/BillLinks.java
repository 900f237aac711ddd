/*
 * Stand-in for the host platform: bill links (source bill -> target bill), kept in the database
 * table T_BOTP_BillTracker, where an entity is named by its table id (T_BOTP_TableDefine). A bill
 * made by a push carries its sources in the entry "billhead_lk" (rows: "sbillentity", "sbillid");
 * when such a bill is saved, its links are written.
 */
package kd.bos.stub.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.stub.Store;

public final class BillLinks {

    public static final String LINK_ENTRY = "billhead_lk";
    private static final DBRoute ROUTE = DBRoute.of("botp");

    static {
        Store.addSaveListener(BillLinks::onSave);
    }

    private BillLinks() {
    }

    /** Makes sure links of pushed bills are written when they are saved. */
    public static void listen() {
        // the static block registers the listener once
    }

    private static void onSave(DynamicObject bill) {
        if (!bill.containsProperty(LINK_ENTRY)) {
            return;
        }
        for (DynamicObject link : bill.getDynamicObjectCollection(LINK_ENTRY)) {
            link(link.getString("sbillentity"), link.getLong("sbillid"), bill.getDataEntityType().getName(),
                    DynamicObject.toLong(bill.getPkValue()));
        }
    }

    public static long tableId(String entity) {
        String storedAs = Store.storedAs(entity);
        Long id = DB.query(ROUTE, "select FTableId from T_BOTP_TableDefine where FEntityNumber = ?", new Object[] {storedAs},
                rs -> rs.next() ? rs.getLong(1) : null);
        if (id == null) {
            id = Store.nextId();
            DB.execute(ROUTE, "insert into T_BOTP_TableDefine (FTableId, FEntityNumber) values (?, ?)", new Object[] {id, storedAs});
        }
        return id;
    }

    public static void link(String sourceEntity, long sourceId, String targetEntity, long targetId) {
        long sourceTable = tableId(sourceEntity);
        long targetTable = tableId(targetEntity);
        Object[] key = {sourceTable, sourceId, targetTable, targetId};
        boolean known = DB.query(ROUTE, "select 1 from T_BOTP_BillTracker where FSTableId = ? and FSBillId = ? and FTTableId = ? and FTBillId = ?",
                key, rs -> rs.next());
        if (!known) {
            DB.execute(ROUTE, "insert into T_BOTP_BillTracker (FID, FSTableId, FSBillId, FTTableId, FTBillId) values (?, ?, ?, ?, ?)",
                    new Object[] {Store.nextId(), sourceTable, sourceId, targetTable, targetId});
        }
    }

    /** The source bills of those bills of the entity: source entity -> source bill ids. */
    public static Map<String, Set<Long>> sources(String entity, Long[] billIds) {
        Map<String, Set<Long>> sources = new LinkedHashMap<>();
        List<Object> params = new ArrayList<>();
        params.add(tableId(entity));
        StringBuilder marks = new StringBuilder();
        for (Long billId : billIds) {
            marks.append(marks.length() == 0 ? "?" : ", ?");
            params.add(billId);
        }
        if (billIds.length == 0) {
            return sources;
        }
        DB.query(ROUTE, "select d.FEntityNumber, t.FSBillId from T_BOTP_BillTracker t join T_BOTP_TableDefine d on d.FTableId = t.FSTableId"
                + " where t.FTTableId = ? and t.FTBillId in (" + marks + ") order by t.FID", params.toArray(), rs -> {
                    while (rs.next()) {
                        sources.computeIfAbsent(rs.getString(1), k -> new LinkedHashSet<>()).add(rs.getLong(2));
                    }
                    return null;
                });
        return sources;
    }
}
