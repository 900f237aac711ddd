/*
 * Bill links (BOTP) between cashier bills and the bills they come from or lead to, and pushes
 * (conversions) of bills. Links are rows of the platform's link table T_BOTP_BillTracker (source
 * table id and bill id, target table id and bill id), an entity being named there by its table id
 * in T_BOTP_TableDefine. A bill that is to be linked to its sources when it is saved carries them
 * in its link entry "billhead_lk" (rows: sbillentity, sbillid), as pushed bills do.
 */
package kd.fi.cas.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class CasBotpHelper {

    private static final DBRoute BOTP = DBRoute.basedata;
    private static final String LINK_ENTRY = "billhead_lk";

    // ---- link table access ----

    private static Long findTableId(DBRoute route, String entity) {
        return DB.query(route, "select FTableId from T_BOTP_TableDefine where FEntityNumber = ?", new Object[]{entity},
                rs -> rs.next() ? rs.getLong(1) : null);
    }

    private static long tableId(DBRoute route, String entity) {
        Long id = findTableId(route, entity);
        if (id == null) {
            id = DB.genGlobalLongId();
            DB.execute(route, "insert into T_BOTP_TableDefine (FTableId, FEntityNumber) values (?, ?)", new Object[]{id, entity});
        }
        return id;
    }

    private static void link(DBRoute route, String srcEntity, long srcId, String targetEntity, long targetId) {
        Object[] key = {tableId(route, srcEntity), srcId, tableId(route, targetEntity), targetId};
        boolean known = DB.query(route, "select 1 from T_BOTP_BillTracker where FSTableId = ? and FSBillId = ? and FTTableId = ? and FTBillId = ?",
                key, rs -> rs.next());
        if (!known) {
            DB.execute(route, "insert into T_BOTP_BillTracker (FID, FSTableId, FSBillId, FTTableId, FTBillId) values (?, ?, ?, ?, ?)",
                    new Object[]{DB.genGlobalLongId(), key[0], srcId, key[2], targetId});
        }
    }

    /** Links from (toTargets) or to the given bills of the entity: bill id -> other entity -> other bill ids. */
    private static Map<Long, Map<String, Set<Long>>> links(String entity, Collection<Long> ids, boolean toTargets) {
        Map<Long, Map<String, Set<Long>>> result = new LinkedHashMap<>();
        Long tableId = findTableId(BOTP, entity);
        if (tableId == null || ids.isEmpty()) {
            return result;
        }
        String own = toTargets ? "S" : "T";
        String other = toTargets ? "T" : "S";
        List<Object> params = new ArrayList<>();
        params.add(tableId);
        params.addAll(ids);
        String marks = String.join(",", Collections.nCopies(ids.size(), "?"));
        String sql = "select t.F" + own + "BillId, d.FEntityNumber, t.F" + other + "BillId from T_BOTP_BillTracker t"
                + " join T_BOTP_TableDefine d on d.FTableId = t.F" + other + "TableId"
                + " where t.F" + own + "TableId = ? and t.F" + own + "BillId in (" + marks + ") order by t.FID";
        DB.query(BOTP, sql, params.toArray(), rs -> {
            while (rs.next()) {
                result.computeIfAbsent(rs.getLong(1), k -> new LinkedHashMap<>())
                        .computeIfAbsent(rs.getString(2), k -> new LinkedHashSet<>()).add(rs.getLong(3));
            }
            return null;
        });
        return result;
    }

    /**
     * Deletes the links between bill id and bills of the entity (only those of ids, when given),
     * in either direction.
     */
    private static void unlink(DBRoute route, String entity, Long[] ids, long id) {
        Long tableId = findTableId(route, entity);
        if (tableId == null) {
            return;
        }
        for (String[] side : new String[][]{{"S", "T"}, {"T", "S"}}) {
            List<Object> params = new ArrayList<>(Arrays.asList(tableId, id));
            String sql = "delete from T_BOTP_BillTracker where F" + side[0] + "TableId = ? and F" + side[1] + "BillId = ?";
            if (ids != null && ids.length > 0) {
                sql += " and F" + side[0] + "BillId in (" + String.join(",", Collections.nCopies(ids.length, "?")) + ")";
                params.addAll(Arrays.asList(ids));
            }
            DB.execute(route, sql, params.toArray());
        }
    }

    // ---- saving and deleting links ----

    public static void saveRelation(String srcEntity, long srcId, String targetEntity, long targetId) {
        link(BOTP, srcEntity, srcId, targetEntity, targetId);
    }

    public static void saveRelation(String srcEntity, Collection<Long> srcIds, String targetEntity, Long targetId) {
        if (srcIds != null) {
            for (Long srcId : srcIds) {
                link(BOTP, srcEntity, srcId, targetEntity, targetId);
            }
        }
    }

    public static void saveRelation(DBRoute route, DynamicObject srcBill, DynamicObject targetBill) {
        link(route, srcBill.getDataEntityType().getName(), DynamicObjectHelper.toId(srcBill.getPkValue()),
                targetBill.getDataEntityType().getName(), DynamicObjectHelper.toId(targetBill.getPkValue()));
    }

    public static void saveRelation(DBRoute route, String srcEntity, long srcId, String targetEntity, Collection<Long> targetIds) {
        for (Long targetId : targetIds) {
            link(route, srcEntity, srcId, targetEntity, targetId);
        }
    }

    /** Links each (saved) bill to the sources listed in its link entry. */
    public static void saveRelation(DynamicObject[] targetBills) {
        for (DynamicObject target : targetBills) {
            for (DynamicObject source : target.getDynamicObjectCollection(LINK_ENTRY)) {
                link(BOTP, source.getString("sbillentity"), source.getLong("sbillid"),
                        target.getDataEntityType().getName(), DynamicObjectHelper.toId(target.getPkValue()));
            }
        }
    }

    /** Deletes the links between the bill and any bill of the given entities. */
    public static void deleteRation(Object billId, String[] entities) {
        for (String entity : entities) {
            unlink(BOTP, entity, null, DynamicObjectHelper.toId(billId));
        }
    }

    /** Deletes the links between bill id and the bills of the entity (all of them when ids is empty). */
    public static void deleteRation(String entity, Long[] ids, long id) {
        unlink(BOTP, entity, ids, id);
    }

    public static void deleteRation(DBRoute route, String entity, Long[] ids, long id) {
        unlink(route, entity, ids, id);
    }

    // ---- reading links ----

    public static Set<Long> getSrcBillByDestBill(long destId, String destEntity, String srcEntity) {
        return links(destEntity, Collections.singleton(destId), false)
                .getOrDefault(destId, Collections.emptyMap()).getOrDefault(srcEntity, new HashSet<>());
    }

    public static Set<Long> getDestBillBySrcBill(String srcEntity, long srcId, String destEntity) {
        return links(srcEntity, Collections.singleton(srcId), true)
                .getOrDefault(srcId, Collections.emptyMap()).getOrDefault(destEntity, new HashSet<>());
    }

    /** The bills of targetEntity each source bill directly leads to, for the sources that lead to any. */
    public static Map<Long, Set<Long>> getDirtTargetBillIds(String srcEntity, String targetEntity, Collection<Long> srcIds) {
        Map<Long, Set<Long>> result = new HashMap<>();
        links(srcEntity, srcIds, true).forEach((srcId, targets) -> {
            if (targets.containsKey(targetEntity)) {
                result.put(srcId, targets.get(targetEntity));
            }
        });
        return result;
    }

    /**
     * The bills each source bill leads to, directly or (with indirect) also through the bills in
     * between, kept to the target entities given (all when none are given): source id -> target
     * entity -> target ids. Source entry ids are not used: links are kept per bill.
     */
    public static Map<Long, Map<String, Set<Long>>> getTargetBillIdMap(String srcEntity, Collection<Long> srcIds,
            Collection<?> srcEntryIds, Set<String> targetEntities, boolean indirect) {
        Map<Long, Map<String, Set<Long>>> result = new LinkedHashMap<>();
        for (Long srcId : srcIds) {
            Map<String, Set<Long>> found = new LinkedHashMap<>();
            Deque<Object[]> queue = new ArrayDeque<>();
            Set<String> seen = new HashSet<>();
            queue.add(new Object[]{srcEntity, srcId});
            while (!queue.isEmpty()) {
                Object[] bill = queue.poll();
                links((String) bill[0], Collections.singleton((Long) bill[1]), true)
                        .getOrDefault((Long) bill[1], Collections.emptyMap()).forEach((entity, ids) -> {
                    for (Long id : ids) {
                        if (!seen.add(entity + "#" + id)) {
                            continue;
                        }
                        if (targetEntities == null || targetEntities.isEmpty() || targetEntities.contains(entity)) {
                            found.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(id);
                        }
                        if (indirect) {
                            queue.add(new Object[]{entity, id});
                        }
                    }
                });
            }
            if (!found.isEmpty()) {
                result.put(srcId, found);
            }
        }
        return result;
    }

    public static Map<Long, Map<String, Set<Long>>> getAllTargetBillIdsIncludeIndirect(String srcEntity,
            Set<String> targetEntities, Collection<Long> srcIds) {
        return getTargetBillIdMap(srcEntity, srcIds, null, targetEntities, true);
    }

    /** The receipts among the given ones that lead to a draft trade bill (cdm_drafttradebill). */
    public static Set<Long> getDestCdmRecBillSet(Long[] recBillIds) {
        return new HashSet<>(getDirtTargetBillIds("cas_recbill", "cdm_drafttradebill", Arrays.asList(recBillIds)).keySet());
    }

    /**
     * Adds to the bill's link entry the bills of srcEntity that its entries come from (the bill
     * whose srcEntry row is an entry's e_sourcebillentryid), and its header source of that entity.
     */
    public static void linkSourceRow(DynamicObject bill, String srcEntity, String srcEntry) {
        Set<Long> srcIds = new LinkedHashSet<>();
        if (srcEntity.equals(bill.getString("sourcebilltype")) && bill.getLong("sourcebillid") != 0) {
            srcIds.add(bill.getLong("sourcebillid"));
        }
        for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
            long rowId = entry.getLong("e_sourcebillentryid");
            if (rowId != 0) {
                for (DynamicObject src : QueryServiceHelper.query(srcEntity, "id",
                        new QFilter[]{new QFilter(srcEntry + ".id", "=", rowId)})) {
                    srcIds.add(src.getLong("id"));
                }
            }
        }
        Set<Long> linked = new HashSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(LINK_ENTRY)) {
            if (srcEntity.equals(row.getString("sbillentity"))) {
                linked.add(row.getLong("sbillid"));
            }
        }
        for (Long srcId : srcIds) {
            if (linked.add(srcId)) {
                DynamicObject row = bill.getDynamicObjectCollection(LINK_ENTRY).addNew();
                row.set("sbillentity", srcEntity);
                row.set("sbillid", srcId);
            }
        }
    }

    // ---- pushes ----

    /** Pushes the bills to the target entity by its conversion rule; the target bills are not saved. */
    public static DynamicObject[] pushs(DynamicObject[] bills, String targetEntity) {
        if (bills == null || bills.length == 0) {
            return new DynamicObject[0];
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(bills[0].getDataEntityType().getName());
        args.setTargetEntityNumber(targetEntity);
        List<ListSelectedRow> rows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            rows.add(new ListSelectedRow(bill.getPkValue()));
        }
        args.setSelectedRows(rows);
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        return result.loadTargetDataObjects(BusinessDataReader::loadRefence,
                EntityMetadataCache.getDataEntityType(targetEntity)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] push(DynamicObject bill, String targetEntity) {
        return pushs(new DynamicObject[]{bill}, targetEntity);
    }

    /**
     * Pushes the selected bills (bill id -> selected rows of entryKey; none: the whole bill) by the
     * rule and saves the target bills.
     */
    public static ConvertOperationResult pushAndSave(String ruleId, Map<Object, Set<Object>> billEntryIds,
            String srcEntity, String entryKey, String targetEntity) {
        PushArgs args = new PushArgs();
        args.setRuleId(ruleId);
        args.setSourceEntityNumber(srcEntity);
        args.setTargetEntityNumber(targetEntity);
        List<ListSelectedRow> rows = new ArrayList<>();
        billEntryIds.forEach((pk, entryIds) -> {
            if (entryIds == null || entryIds.isEmpty()) {
                rows.add(new ListSelectedRow(pk));
            }
            for (Object entryId : entryIds == null ? new ArrayList<>(0) : entryIds) {
                ListSelectedRow row = new ListSelectedRow(pk);
                row.setEntryEntityKey(entryKey);
                row.setEntryPrimaryKeyValue(entryId);
                rows.add(row);
            }
        });
        args.setSelectedRows(rows);
        return ConvertServiceHelper.pushAndSave(args);
    }

    /** Checks that the source entity can be pushed to each target entity (an enabled rule exists). */
    public static void checkpush(String srcEntity, String[] targetEntities) {
        for (String target : targetEntities) {
            boolean exists = QueryServiceHelper.exists("botp_crlist", new QFilter[]{
                    new QFilter("sourceentitynumber", "=", srcEntity),
                    new QFilter("targetentitynumber", "=", target), new QFilter("enabled", "=", "1")});
            if (!exists) {
                throw new KDBizException(String.format(ResManager.loadKDString("不存在从%1$s到%2$s的已启用转换规则。",
                        "CasBotpHelper_0", "fi-cas-business"), srcEntity, target));
            }
        }
    }
}
