/*
 * Rejects a target bill when the amounts of all target bills linked to the same source bills
 * exceed the source amount total, or when its currency differs from a source bill's currency.
 * validate keeps only bills whose "sourceType->entityKey" route is registered, that have source
 * ids and that pass checkOtherCondition. It then loads sibling target bills once for the whole
 * batch through getOtherTargetBillMap, and loads source bills once per source type through
 * getSourceBillMap. The overridable getters, hooks and message builders let subclasses run the
 * same flow on other entities, and preparePropertys uses those getters so the loaded fields match
 * what validate reads.
 */
package kd.fi.cas.validator.common;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.info.ExcessValidInfo;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p> 超额支付/收款校验器
 */
public class ExcessValidator extends AbstractValidator {

    /**
     * 校验信息注册 key：目标单的源单类型->目标单类型
     */
    private static final Map<String, ExcessValidInfo> validateRouteInfo = new HashMap<String, ExcessValidInfo>() {
        {
            // The key joins the source bill type and the target entity key with "->". The value
            // names the source amount field and source currency field that are queried and
            // compared. A bill whose route is missing here is skipped entirely.
            this.put("cas_recbill->cas_paybill", new ExcessValidInfo("actrecamt", "currency.id"));
            this.put("cas_claimcenterbill->cas_recbill", new ExcessValidInfo("reamount", "currency.id"));
            this.put("bei_transdetail->cas_recbill", new ExcessValidInfo("creditamount", "currency.id"));
            this.put("bei_transdetail_cas->cas_recbill", new ExcessValidInfo("creditamount", "currency.id"));
            this.put("bei_intelrec->cas_recbill", new ExcessValidInfo("creditamount", "currency.id"));
            this.put("cas_recbill->cas_recbill", new ExcessValidInfo("actrecamt", "currency.id"));
            this.put("cas_paybill->cas_paybill", new ExcessValidInfo("actpayamt", "currency.id"));
            this.put("repay->cas_agentpaybill", new ExcessValidInfo("payamount", "currency.id"));
        }
    };

    @Override
    public Set<String> preparePropertys() {
        // validate reads these fields, and getOtherTargetBillMap joins this whole set into its
        // select list, so any key added here also becomes a queried column on the target entity.
        Set<String> propertys = super.preparePropertys();
        propertys.add("id");
        propertys.add("billno");
        propertys.add(getSourceBillTypeKey());
        propertys.add(getSourceBillIdKey());
        propertys.add(getCurrencyKey());
        propertys.add(getAmtKey());

        return propertys;
    }

    @Override
    public void validate() {
        String entityKey = getEntityKey();
        String sourceBillTypeKey = getSourceBillTypeKey();
        // A bill is checked only if its route is registered, getSourceIds returns at least one id
        // and checkOtherCondition accepts it. If no bill qualifies, no query runs.
        List<ExtendedDataEntity> validList = Arrays.stream(this.dataEntities)
                .filter(d -> validateRouteInfo.containsKey(d.getDataEntity().getString(sourceBillTypeKey) + "->" + entityKey)
                        && EmptyUtil.isNoEmpty(getSourceIds(d.getDataEntity())) && checkOtherCondition(d.getDataEntity()))
                .collect(Collectors.toList());
        if (validList.isEmpty()) {
            return;
        }

        // Sibling target bills are loaded for the whole batch before grouping and are keyed by
        // target id. Each set excludes the bill itself and holds only bills with the same source
        // type.
        Map<Long, Set<DynamicObject>> otherTargetBillMap = ExcessValidator.this.getOtherTargetBillMap(validList);
        // Grouping by source type lets getSourceBillMap query each source entity once, using the
        // route info for that type.
        Map<String, List<ExtendedDataEntity>> extendDataMap =
                validList.stream().collect(Collectors.groupingBy(d -> d.getDataEntity().getString(sourceBillTypeKey)));
        for(Map.Entry<String, List<ExtendedDataEntity>> sourceTypeWithBills : extendDataMap.entrySet()) {
            String sourceBillType = sourceTypeWithBills.getKey();
            List<ExtendedDataEntity> extendedDataList = sourceTypeWithBills.getValue();
            ExcessValidInfo sourceInfo = validateRouteInfo.get(sourceBillType + "->" + entityKey);
            Map<Long, Set<DynamicObject>> sourceBillMap = getSourceBillMap(extendedDataList, sourceInfo, sourceBillType);

            for(ExtendedDataEntity dataEntity : extendedDataList) {
                DynamicObject targetBill = dataEntity.getDataEntity();
                // A target whose source ids match no stored source bill gets an empty set and is
                // skipped, so neither the currency check nor the amount check runs for it.
                Set<DynamicObject> curSourceBills = sourceBillMap.get(targetBill.getLong("id"));
                if (CollectionUtils.isEmpty(curSourceBills)) {
                    continue;
                }

                // 源单金额之和
                BigDecimal sourceAmtSum = curSourceBills.stream().map(s -> s.getBigDecimal(sourceInfo.getSourceAmtKey())).reduce(BigDecimal.ZERO, BigDecimal::add);

                // 同一源单下所有目标单（含当前单）的金额之和
                Set<DynamicObject> otherTargetBills = otherTargetBillMap.get(targetBill.getLong("id"));
                // The current bill's amount is added on top because its own row is excluded from
                // the sibling set. For example, with source 1000, siblings 600 and 300 and current
                // 200, the total is 1100 and the bill fails.
                BigDecimal allTargetAmtSum = otherTargetBills.stream()
                        .map(o -> o.getBigDecimal(getAmtKey())).reduce(BigDecimal.ZERO, BigDecimal::add).add(targetBill.getBigDecimal(getAmtKey()));

                for(DynamicObject sourceBill : curSourceBills) {
                    // The first mismatching source bill triggers a single currency error and stops
                    // the loop. The message still lists every linked source bill number, not only
                    // the mismatching one.
                    if (targetBill.getLong(getCurrencyKey()) != sourceBill.getLong(sourceInfo.getSourceCurrencyKey())) {
                        this.addErrorMessage(dataEntity, getCurrencyValidMsg(curSourceBills, targetBill));
                        break;
                    }
                }
                // Equal totals pass; only a strict excess is reported. This error can be added
                // alongside a currency error for the same bill.
                if (allTargetAmtSum.compareTo(sourceAmtSum) > 0) {
                    // The message lists every bill counted in the total, so the current bill is
                    // added to a copy, which leaves the shared map entry unchanged.
                    Set<DynamicObject> allTargetBills = new HashSet<>(otherTargetBills);
                    allTargetBills.add(targetBill);
                    this.addErrorMessage(dataEntity, getAmtValidMsg(curSourceBills, allTargetBills, sourceAmtSum, allTargetAmtSum));
                }
            }
        }
    }

    /**
     * Maps the stored source type to the entity queried in getSourceBillMap. The route lookup in
     * validate always uses the untransformed value.
     */
    public String transformSourceBillType(String sourceBillType) {
        return sourceBillType;
    }

    /**
     * 单据额外校验条件，不满足时该单据不参与校验
     */
    public boolean checkOtherCondition(DynamicObject targetBill) {
        return true;
    }

    /**
     * 过滤同一源单下不参与校验的目标单
     */
    public boolean targetCondition(DynamicObject targetBill) {
        // Applied only to sibling bills, both database rows and batch bills, and never to the bill
        // being validated.
        return true;
    }

    public String getSourceBillTypeKey() {
        return "sourcebilltype";
    }

    public String getSourceBillIdKey() {
        return "sourcebillid";
    }

    public String getCurrencyKey() {
        return "currency.id";
    }

    public String getAmtKey() {
        // Read from the current bill and from every sibling. Subclasses for other target entities
        // override it together with getCurrencyKey and the routes.
        return "actpayamt";
    }

    public Set<Long> getSourceIds(DynamicObject tarBill) {
        // Reads a single source id. Values that EmptyUtil treats as empty are dropped, which
        // leaves an empty set and keeps the bill out of validation. Overrides may return several
        // ids.
        return Stream.of(tarBill.getLong(getSourceBillIdKey())).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
    }

    public String getAmtValidMsg(Set<DynamicObject> sourceBills, Set<DynamicObject> allTargetBills, BigDecimal sourceAmtSum, BigDecimal targetAmtSum) {
        // formatMsg fills the placeholders in order: target bill numbers, target total, source
        // bill numbers, source total.
        String msg = ResManager.loadKDString("付款单“%1$s”付款金额之和（%2$s）超过源单“%3$s”收款金额（%4$s），请检查。", "CAS-E-113233",
                "fi-cas-opplugin");
        return formatMsg(sourceBills, allTargetBills, sourceAmtSum, targetAmtSum, msg);
    }

    public String getCurrencyValidMsg(Set<DynamicObject> sourceBills, DynamicObject targetBill) {
        String msg = ResManager.loadKDString("付款单的付款币种不等于源单“%1$s”的收款币种，请检查。", "CAS-E-326547",
                "fi-cas-opplugin");
        Set<String> sourceBillNos = sourceBills.stream().map(a -> a.getString("billno")).collect(Collectors.toSet());
        // Bill numbers come from a set, so their order in the message is not fixed.
        return String.format(msg, String.join("，", sourceBillNos));
    }

    /**
     * 获取关联的所有源单
     */
    public Map<Long, Set<DynamicObject>> getSourceBillMap(List<ExtendedDataEntity> exTargetDataList, ExcessValidInfo sourceInfo, String sourceBillType) {
        // 所有的源单ids
        Set<Long> allSourceIds = exTargetDataList.stream()
                .map(d -> this.getSourceIds(d.getDataEntity())).flatMap(Collection::stream).collect(Collectors.toSet());
        // Only id, bill number and the route's amount and currency fields are loaded, in one query
        // covering all source ids of this source-type group.
        String sourceSelectFields = String.join(",",
                "id", "billno", sourceInfo.getSourceAmtKey(), sourceInfo.getSourceCurrencyKey());
        DynamicObjectCollection sourceBills = QueryServiceHelper.query(this.transformSourceBillType(sourceBillType), sourceSelectFields,
                new QFilter("id", "in", allSourceIds).toArray());

        // Each target filters the one shared query result by its own ids. The toMap merge keeps
        // the first row when an id repeats, so a source bill is counted once per target.
        Map<Long, Set<DynamicObject>> sourceBillMap = new HashMap<>(exTargetDataList.size());
        for(ExtendedDataEntity extendedDataEntity : exTargetDataList) {
            DynamicObject targetBill = extendedDataEntity.getDataEntity();

            Set<Long> sourceIds = getSourceIds(targetBill);
            // key：源单id，合并重复的源单
            Map<Long, DynamicObject> currentSourceBillMap = sourceBills.stream()
                    .filter(s -> sourceIds.contains(s.getLong("id"))).collect(Collectors.toMap(s -> s.getLong("id"), s -> s, (v1, v2) -> v1));
            sourceBillMap.put(targetBill.getLong("id"), new HashSet<>(currentSourceBillMap.values()));
        }

        return sourceBillMap;
    }

    /**
     * 查询同一源单下的其他目标单（与当前校验的目标单为同一个源单类型）
     */
    public Map<Long, Set<DynamicObject>> getOtherTargetBillMap(List<ExtendedDataEntity> targetExDataList) {
        List<DynamicObject> targetBillList = targetExDataList.stream()
                .map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        Set<Long> allSourceIds = targetBillList.stream().map(this::getSourceIds).flatMap(Collection::stream).collect(Collectors.toSet());
        // Reusing preparePropertys gives the sibling rows the same id, billno, source, currency
        // and amount fields that validate reads.
        String selectFields = String.join(",", this.preparePropertys());
        // One query fetches every stored target bill that points to any source id in the batch,
        // including the batch bills' own stored rows.
        DynamicObjectCollection dbTargetBills = QueryServiceHelper.query(this.getEntityKey(),
                selectFields, new QFilter(this.getSourceBillIdKey(), "in", allSourceIds).toArray());

        Map<Long, Set<DynamicObject>> otherTargetBillMap = new HashMap<>(targetExDataList.size());
        for(DynamicObject thisTargetBill : targetBillList) {
            Set<Long> thisSourceIds = getSourceIds(thisTargetBill);
            String thisSourceType = thisTargetBill.getString(this.getSourceBillTypeKey());
            // A sibling must point to one of this bill's source ids, share its source type, pass
            // targetCondition and have a different id, so a bill never counts itself.
            Predicate<DynamicObject> sameSourceFilter = t -> thisSourceIds.contains(t.getLong(this.getSourceBillIdKey()))
                    && Objects.equals(thisSourceType, t.getString(this.getSourceBillTypeKey()))
                    && this.targetCondition(t) && t.getLong("id") != thisTargetBill.getLong("id");
            // 同一源单下的目标单，key：目标单id，合并重复的目标单
            Map<Long, DynamicObject> otherTargetMap = dbTargetBills.stream()
                    .filter(sameSourceFilter).collect(Collectors.toMap(t -> t.getLong("id"), t -> t, (t1, t2) -> t1));
            Set<DynamicObject> otherTargetBills = new HashSet<>(otherTargetMap.values());
            // Bills in the same batch replace their database rows, because the stored rows still
            // hold values from before this save. For example, bill B stored with 500 but saved now
            // with 300 counts as 300. Batch bills not yet stored are added as well.
            Set<DynamicObject> sameBatchTargetBills = targetBillList.stream().filter(sameSourceFilter).collect(Collectors.toSet());
            for (DynamicObject sameBatchTargetBill : sameBatchTargetBills) {
                otherTargetBills.removeIf(t -> t.getLong("id") == sameBatchTargetBill.getLong("id"));
                otherTargetBills.add(sameBatchTargetBill);
            }
            // 同一批保存的目标单的数据不能从数据库中获取，会取之前的没保存过的数据
            otherTargetBillMap.put(thisTargetBill.getLong("id"), otherTargetBills);
        }

        return otherTargetBillMap;
    }

    protected String formatMsg(Set<DynamicObject> sourceBills, Set<DynamicObject> allTargetBills, BigDecimal sourceAmtSum, BigDecimal targetAmtSum, String msg) {
        // The four arguments follow the message placeholders. toPlainString keeps large or small
        // amounts out of exponent notation.
        Set<String> sourceBillNos = sourceBills.stream().map(s -> s.getString("billno")).collect(Collectors.toSet());
        Set<String> targetBillNos = allTargetBills.stream().map(a -> a.getString("billno")).collect(Collectors.toSet());
        return String.format(msg, String.join("，", targetBillNos), targetAmtSum.toPlainString(),
                String.join("，", sourceBillNos), sourceAmtSum.toPlainString());
    }
}
