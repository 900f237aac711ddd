/*
 * Specializes the shared excess-amount check for receipt bills by supplying the fields to load,
 * the amount field "actrecamt" and the error texts. getSourceIds decides what a bill's sources
 * are: source entry ids for a virtual receipt split from another receipt, and source bill ids
 * otherwise. getOtherTargetBillMap and getSourceBillMap both key their lookups on those ids. The
 * first gathers, for each bill in the batch, the other receipts that draw on the same sources,
 * from the database and from the batch. The second loads source receipt entries directly in the
 * virtual case and leaves every other case to the base class.
 */
package kd.fi.cas.validator.rec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.info.ExcessValidInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.common.ExcessValidator;

import org.apache.commons.collections.CollectionUtils;

public class RecExcessValidator extends ExcessValidator {

    @Override
    public Set<String> preparePropertys() {
        // Extends the parent's field set; getSourceIds and the filters below read these fields
        // from the batch bills, so dropping one breaks those reads.
        Set<String> propertys = super.preparePropertys();
        propertys.add("id");
        propertys.add("sourcebilltype");// 源单单据类型
        propertys.add("sourcebillid");// 源单ID
        propertys.add("actrecamt");
        propertys.add("currency.id");
        propertys.add("hotaccount");
        propertys.add("hotedrecvid");
        propertys.add("entry.e_sourcebillid");// 源单ID
        propertys.add("entry.e_sourcebillentryid");//源单分录ID
        propertys.add("isvirtual");// 是否虚拟单据
        return propertys;
    }

    @Override
    public String getAmtKey() {
        return "actrecamt";
    }

    @Override
    public String getAmtValidMsg(Set<DynamicObject> sourceBills, Set<DynamicObject> allTargetBills,
                                 BigDecimal sourceAmtSum, BigDecimal targetAmtSum) {
        // 如果拆分后的所有虚拟收款单都是分录源单的
        if (allTargetBills.stream()
                .allMatch(d -> d.getBoolean("isvirtual") && "cas_recbill".equals(d.getString("sourcebilltype")))) {
            // The entry-level text is used only when every target is virtual and sourced from a
            // receipt; its source objects are then the entry rows queried in getSourceBillMap,
            // which carry billno and entry.seq.
            String msg = ResManager.loadKDString(
                    "收款单“%1$s”收款金额（%2$s）超过源单“%3$s”第“%4$s”行分录的实收金额（%5$s），请检查。", "CAS-E-755524",
                    "fi-cas-opplugin");
            List<String> billNos = allTargetBills.stream().map(d -> d.getString("billno")).collect(Collectors.toList());
            // Only one element of the source set is named in the message; with several source
            // entries, which one depends on set iteration.
            DynamicObject sourceBillEntry = sourceBills.iterator().next();
            return String.format(msg, String.join("，", billNos), targetAmtSum.toPlainString(),
                    sourceBillEntry.getString("billno"), sourceBillEntry.getInt("entry.seq"),
                    sourceAmtSum.toPlainString());
        }

        // Any other mix of targets gets the bill-level message, formatted by the base class.
        String msg = ResManager.loadKDString("收款单“%1$s”收款金额之和（%2$s）超过源单“%3$s”收款金额（%4$s），请检查。", "CAS-E-137887",
                "fi-cas-opplugin");
        return formatMsg(sourceBills, allTargetBills, sourceAmtSum, targetAmtSum, msg);
    }

    @Override
    public String getCurrencyValidMsg(Set<DynamicObject> sourceBills, DynamicObject targetBill) {
        String msg = ResManager.loadKDString("收款单的收款币种不等于源单“%1$s”收款币种，请检查。", "CAS-E-216486", "fi-cas-opplugin");

        // A set, so a source number repeated across entries is shown once.
        Set<String> sourceBillNos =
            sourceBills.stream().map(sourceBill -> sourceBill.getString("billno")).collect(Collectors.toSet());
        return String.format(msg, String.join("，", sourceBillNos));
    }

    @Override
    public Map<Long, Set<DynamicObject>> getOtherTargetBillMap(List<ExtendedDataEntity> targetExDataList) {

        // Collects candidate rows from up to three queries; a bill can come back once per matching
        // entry and from more than one query, which the toMap merge further down collapses to one
        // object per id.
        List<DynamicObject> allDbTargetBills = new ArrayList<>(targetExDataList.size());
        // Bills here use head or entry source bill ids, so they are matched on bill-id columns;
        // virtual receipt-sourced bills are handled separately on entry ids.
        List<DynamicObject> noVirtualrecBillList = targetExDataList.stream().map(ExtendedDataEntity::getDataEntity)
                .filter(d -> !d.getBoolean("isvirtual") || !"cas_recbill".equals(d.getString("sourcebilltype")))
                .collect(Collectors.toList());

        if (!noVirtualrecBillList.isEmpty()) {
            Set<Long> noVirtualSourceIds = noVirtualrecBillList.stream().map(this::getSourceIds).flatMap(Collection::stream).collect(Collectors.toSet());
            // Head-level match: receipts whose header sourcebillid is one of the ids.
            QFilter filter = new QFilter("sourcebillid", "in", noVirtualSourceIds);
            DynamicObjectCollection headDbTargetBills =
                QueryServiceHelper.query("cas_recbill",
                    "id,billno,isvirtual,actrecamt,sourcebilltype,sourcebillid,currency.id,entry.e_sourcebillid,entry.e_sourcebillentryid",
                    filter.toArray());

            // Entry-level match: receipts that name the same source only on an entry line.
            QFilter filter1 = new QFilter("entry.e_sourcebillid", "in", noVirtualSourceIds);
            DynamicObjectCollection entrySourceTargets =
                QueryServiceHelper.query("cas_recbill",
                    "id,billno,isvirtual,actrecamt,sourcebilltype,sourcebillid,currency.id,entry.e_sourcebillid,entry.e_sourcebillentryid",
                    filter1.toArray());

            allDbTargetBills.addAll(headDbTargetBills);
            allDbTargetBills.addAll(entrySourceTargets);
        }

        List<DynamicObject> virtualRecBillList = targetExDataList.stream().map(ExtendedDataEntity::getDataEntity)
                .filter(d -> d.getBoolean("isvirtual") && "cas_recbill".equals(d.getString("sourcebilltype")))
                .collect(Collectors.toList());
        if (!virtualRecBillList.isEmpty()) {
            // For virtual bills getSourceIds returns source entry ids, so the query filters on
            // e_sourcebillentryid instead of bill ids.
            Set<Long> sourceEntryIds = virtualRecBillList.stream().flatMap(v -> this.getSourceIds(v).stream()).collect(Collectors.toSet());
            QFilter sourceEntryFilter = new QFilter("entry.e_sourcebillentryid", "in", sourceEntryIds);
            DynamicObjectCollection virtualSourceTargets =
                    QueryServiceHelper.query("cas_recbill",
                            "id,billno,isvirtual,actrecamt,sourcebilltype,sourcebillid,currency.id,entry.e_sourcebillid,entry.e_sourcebillentryid",
                            sourceEntryFilter.toArray());

            allDbTargetBills.addAll(virtualSourceTargets);
        }

        List<DynamicObject> recBillList =
            targetExDataList.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());

        Map<Long, Set<DynamicObject>> otherTargetBillMap = new HashMap<>(targetExDataList.size());
        for (DynamicObject thisRecBill : recBillList) {

            // Recomputed per bill so each bill's candidate set is limited to its own sources, not
            // the whole batch's.
            Set<Long> sourceIds = getSourceIds(thisRecBill);

            // 与当前单据源单类型相同的其他收款单
            String sourceBillType = thisRecBill.getString("sourcebilltype") ;
            // Excludes the bill itself by id and any receipt whose source type differs, so a
            // shared id number from another source type is not counted.
            Predicate<DynamicObject> sameSourceFilter =
                t -> t.getString("sourcebilltype").equals(sourceBillType) && t.getLong("id") != thisRecBill.getLong("id");
            // The match rule follows the current bill: for a virtual receipt-sourced bill with
            // source ids {101, 102}, a row with e_sourcebillentryid 102 matches; otherwise a row
            // matches on its header or entry source bill id.
            Predicate<DynamicObject> sourceIdFilter = t -> {
                if (thisRecBill.getBoolean("isvirtual") && "cas_recbill".equals(sourceBillType)) {
                    return sourceIds.contains(t.getLong("entry.e_sourcebillentryid")) ;
                }
                return sourceIds.contains(t.getLong("sourcebillid"))
                        || sourceIds.contains(t.getLong("entry.e_sourcebillid")) ;
            } ;
            //按照源单、源单分录、源单类型、id 过滤 去重
            Map<Long, DynamicObject> dbOtherTargetMap = allDbTargetBills.stream()
                    .filter(sameSourceFilter.and(sourceIdFilter))
                    .collect(Collectors.toMap(t -> t.getLong("id"), t -> t, (t1, t2) -> t1));
            // Holds the stored copies for now; batch copies replace them below.
            Set<DynamicObject> otherRecBills = new HashSet<>(dbOtherTargetMap.values());

            // 其他同批次单据
            Set<DynamicObject> sameBatchTargetBills = recBillList.stream()
                    .filter(sameSourceFilter.and(t -> CollectionUtils.containsAny(sourceIds, getSourceIds(t))))
                    .collect(Collectors.toSet());

            // 其他单据有，同批次单据也有，则以同批次单据为主
            for (DynamicObject sameBatchRecBill : sameBatchTargetBills) {
                // A bill present in both the database and the batch is kept as its batch object,
                // so the values being submitted, not the stored ones, are used.
                otherRecBills.removeIf(t -> t.getLong("id") == sameBatchRecBill.getLong("id"));
                otherRecBills.add(sameBatchRecBill);
            }

            // Every batch bill gets an entry, an empty set when no other receipt shares its
            // sources.
            otherTargetBillMap.put(thisRecBill.getLong("id"), otherRecBills);
        }

        return otherTargetBillMap;
    }

    @Override
    public Map<Long, Set<DynamicObject>> getSourceBillMap(List<ExtendedDataEntity> exTargetDataList, ExcessValidInfo sourceInfo, String sourceBillType) {
        // Special handling applies only to receipt sources with at least one virtual bill in the
        // batch; all other cases go straight to the base class.
        if ("cas_recbill".equals(sourceBillType)) {
            List<DynamicObject> virtualRecBillList =
                    exTargetDataList.stream().map(ExtendedDataEntity::getDataEntity).filter(d -> d.getBoolean("isvirtual")).collect(Collectors.toList());
            if (!virtualRecBillList.isEmpty()) {
                Set<Long> virtualSourceEntryIds = virtualRecBillList.stream().map(this::getSourceIds)
                        .flatMap(Collection::stream).collect(Collectors.toSet());
                // Loads the source receipt entries, aliasing the entry amount e_actamt as
                // actrecamt so the amount key from getAmtKey reads the entry amount; entry.seq
                // feeds the entry-level message.
                DynamicObjectCollection sourceRecEntrys = QueryServiceHelper.query(
                        "cas_recbill",
                        "id,billno,currency.id,entry.id,entry.e_actamt as actrecamt,entry.seq",
                        new QFilter("entry.id", "in", virtualSourceEntryIds).toArray());

                Map<Long, Set<DynamicObject>> sourceBillMap = new HashMap<>(exTargetDataList.size());
                for (DynamicObject virtualRecBill : virtualRecBillList) {
                    Set<Long> sourceEntryIds = getSourceIds(virtualRecBill);
                    // Picks, for one virtual bill, the entry rows whose entry.id is among its
                    // source entry ids; a bill with no matches gets an empty set.
                    Set<DynamicObject> currentSourceEntrys = sourceRecEntrys.stream().filter(s -> sourceEntryIds.contains(s.getLong("entry.id")))
                            .collect(Collectors.toSet()) ;
                    sourceBillMap.put(virtualRecBill.getLong("id"), currentSourceEntrys);
                }
                // Non-virtual bills in the same batch still need their header sources, so they go
                // to the base lookup and are merged; keys are bill ids, so the two parts do not
                // collide.
                List<ExtendedDataEntity> noVirtualRecBillList =
                        exTargetDataList.stream().filter(d -> !d.getDataEntity().getBoolean("isvirtual")).collect(Collectors.toList());
                if (!noVirtualRecBillList.isEmpty()) {
                    sourceBillMap.putAll(super.getSourceBillMap(noVirtualRecBillList, sourceInfo, sourceBillType));
                }
                return sourceBillMap;
            }
        }

        return super.getSourceBillMap(exTargetDataList, sourceInfo, sourceBillType);

    }

    /**
     * 获取源单id
     */
    @Override
    public Set<Long> getSourceIds(DynamicObject tarBill) {
        // Three cases, tried in order: virtual receipt-sourced bills, bills with hotedrecvid and
        // no hotaccount, then all others.
        String sourcebilltype = tarBill.getString("sourcebilltype");
        if ("cas_recbill".equals(sourcebilltype) && tarBill.getBoolean("isvirtual")) {
            // Entry source entry ids that EmptyUtil counts as empty are dropped, and the set
            // removes repeats.
            return tarBill.getDynamicObjectCollection("entry")
                    .stream()
                    .map(e -> e.getLong("e_sourcebillentryid"))
                    .filter(EmptyUtil::isNoEmpty)
                    .collect(Collectors.toSet());
        }

        Set<Long> sourceIds = new HashSet<>(10);
        if (EmptyUtil.isNoEmpty(tarBill.getLong("hotedrecvid"))
                && EmptyUtil.isEmpty(tarBill.getString("hotaccount"))) {
            // Only hotedrecvid is returned here; the header and entry source ids are not read in
            // this case.
            sourceIds.add(tarBill.getLong("hotedrecvid"));
            return sourceIds;
        }

        long sourcebillid = tarBill.getLong("sourcebillid");
        if (EmptyUtil.isNoEmpty(sourcebillid)) {
            sourceIds.add(sourcebillid);
        }
        DynamicObjectCollection entryList = tarBill.getDynamicObjectCollection("entry");
        // Header id and entry ids are merged into one set; a header sourcebillid 5 with entries
        // pointing to 5 and 7 yields {5, 7}.
        Set<Long> entrySourceIds =
                entryList.stream()
                        .filter(e -> EmptyUtil.isNoEmpty(e.getLong("e_sourcebillid")))
                        .map(e -> e.getLong("e_sourcebillid"))
                        .collect(Collectors.toSet());
        sourceIds.addAll(entrySourceIds);
        return sourceIds;
    }

}
