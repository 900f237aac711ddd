/*
 * Writes the amounts of cash bills (payment, receipt, agent payment, ...) back to the bills they
 * come from, as configured in cas_writebackconfig: one configuration per source entity
 * (sourceentity) and bill entity (targetentity) names
 *   srcentry      the source entry whose rows the bills link to (blank: the source header),
 *   srcamtfield   the source amount the bills may take up (blank: no check),
 *   srclockfield  the source field holding the amounts of linked bills not yet finished,
 *   srcwritefield the source field holding the amounts of linked finished (paid/received) bills,
 *   tgtamtfield   the bill's amount (a row field for entry links, a header field for header links).
 * A bill links by its sourcebilltype and, for entry links, its rows' source bill and row ids (the
 * consumer names those fields: e_sourcebillid and e_sourcebillentryid, on agent pay bills
 * sourcebillid and sourceentryid; for header links, its sourcebillid). With no configuration
 * nothing is written.
 * Each write recomputes the locked and written amounts of the touched source bills from every bill
 * linked to them in the store, with the bills of the running operation counted as that operation
 * leaves them (see AbstractWriteBackConsumer), so repeating a write changes nothing.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.writeback.AbstractWriteBackConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.util.EmptyUtil;

public class WriteBackServiceImpl {

    public static final String CONFIG_ENTITY = "cas_writebackconfig";

    private static final WriteBackServiceImpl INSTANCE = new WriteBackServiceImpl();

    public static WriteBackServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 批量回写来源单据
     *
     * @param bills    bills of one entity; each writes back to the source of its sourcebilltype
     * @param op       the operation the bills go through
     * @param consumer the consumer class of the bills
     */
    public void batchWrite(Collection<DynamicObject> bills, WriteBackOperateEnum op, Class<? extends AbstractWriteBackConsumer> consumer) {
        write(bills, null, op, newConsumer(consumer), false);
    }

    /**
     * 按配置回写，附带付款排程退回参数（isPayScheBack, delPayApplyBillIds, ...）
     */
    public void payBillBatchWriteBackByConfig(DynamicObject[] bills, WriteBackOperateEnum op, AbstractWriteBackConsumer consumer,
            Map<String, Object> paramMap) {
        write(Arrays.asList(bills), null, op, consumer, false);
        dealPayScheBack(paramMap == null ? null : paramMap.get("isPayScheBack"), paramMap == null ? null : paramMap.get("delPayApplyBillIds"));
    }

    /**
     * 回写校验
     *
     * @return a message when the bill may not go through the operation, else null
     */
    public String validate(DynamicObject bill, WriteBackOperateEnum op, Class<? extends AbstractWriteBackConsumer> consumer,
            String sourceBillType, OperateOption option) {
        if (bill == null || EmptyUtil.isEmpty(sourceBillType) || op == WriteBackOperateEnum.DELETEVALIDATE
                || op == WriteBackOperateEnum.CHARGEBACKVALIDATE) {
            return null;
        }
        String target = bill.getDataEntityType().getName();
        DynamicObject config = getConfig(sourceBillType, target);
        if (config == null) {
            return null;
        }
        AbstractWriteBackConsumer wbConsumer = newConsumer(consumer);
        List<Link> own = links(bill, config, sourceBillType, wbConsumer, false);
        if (own.isEmpty()) {
            return null;
        }
        Set<Long> sourceIds = new LinkedHashSet<>();
        own.forEach(link -> sourceIds.add(link.billId));
        Map<Long, DynamicObject> sources = loadSources(sourceBillType, sourceIds);
        StringBuilder msg = new StringBuilder();
        for (Long sourceId : sourceIds) {
            if (!sources.containsKey(sourceId)) {
                msg.append(String.format(ResManager.loadKDString("单据%3$s的源单（%1$s，id %2$s）已不存在。", "WriteBackServiceImpl_0", "fi-cas-business"), sourceBillType, sourceId,
                        bill.getString("billno")));
            }
        }
        String amtField = config.getString("srcamtfield");
        if (msg.length() > 0 || EmptyUtil.isEmpty(amtField)) {
            return msg.length() == 0 ? null : msg.toString().trim();
        }
        Map<Long, BigDecimal[]> others = sums(config, sourceBillType, target, sourceIds, new ArrayList<>(0),
                bill.getLong("id"), op, wbConsumer, false);
        Map<Long, BigDecimal> ownSums = new HashMap<>();
        own.forEach(link -> ownSums.merge(link.key, link.amount, BigDecimal::add));
        for (Map.Entry<Long, BigDecimal> ownSum : ownSums.entrySet()) {
            DynamicObject source = sources.get(linkBill(own, ownSum.getKey()));
            DynamicObject holder = findHolder(source, config, ownSum.getKey());
            if (holder == null) {
                msg.append(String.format(ResManager.loadKDString("单据%2$s的源单分录（id %1$s）已不存在。", "WriteBackServiceImpl_1", "fi-cas-business"), ownSum.getKey(), bill.getString("billno")));
                continue;
            }
            BigDecimal[] other = others.getOrDefault(ownSum.getKey(), new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            BigDecimal available = holder.getBigDecimal(amtField).subtract(other[0]).subtract(other[1]);
            if (ownSum.getValue().compareTo(available) > 0) {
                msg.append(String.format(ResManager.loadKDString("单据%2$s的金额%1$s超过源单%4$s的剩余可用金额%3$s。", "WriteBackServiceImpl_2", "fi-cas-business"),
                        ownSum.getValue().stripTrailingZeros().toPlainString(), bill.getString("billno"),
                        available.stripTrailingZeros().toPlainString(), source.getString("billno")));
            }
        }
        return msg.length() == 0 ? null : msg.toString().trim();
    }

    /**
     * Writes bills back to their sources. With sourceEntity null each bill goes to its own
     * sourcebilltype; with core true the rows link to their core bills (e_corebilltype,
     * e_corebillid, e_corebillentryid) instead.
     */
    public void write(Collection<DynamicObject> bills, String sourceEntity, WriteBackOperateEnum op,
            AbstractWriteBackConsumer consumer, boolean core) {
        if (bills == null || bills.isEmpty()) {
            return;
        }
        Map<String, List<DynamicObject>> byPair = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            String target = bill.getDataEntityType().getName();
            Set<String> sourceTypes = new LinkedHashSet<>();
            if (sourceEntity != null) {
                sourceTypes.add(sourceEntity);
            } else if (core) {
                bill.getDynamicObjectCollection(consumer.getEntryKey()).forEach(row -> sourceTypes.add(row.getString("e_corebilltype")));
            } else {
                sourceTypes.add(bill.getString("sourcebilltype"));
            }
            for (String source : sourceTypes) {
                if (EmptyUtil.isNoEmpty(source)) {
                    byPair.computeIfAbsent(source + ";" + target, k -> new ArrayList<>()).add(bill);
                }
            }
        }
        for (Map.Entry<String, List<DynamicObject>> pair : byPair.entrySet()) {
            String[] names = pair.getKey().split(";");
            DynamicObject config = getConfig(names[0], names[1]);
            if (config != null) {
                recompute(config, names[0], names[1], pair.getValue(), op, consumer, core);
            }
        }
    }

    /**
     * The part of the bill's amounts that its source (core with core true) bills can no longer take:
     * per source row, what the bill links to it beyond the row's amount (srcamtfield) less what the
     * other bills linked to that row take up.
     */
    public BigDecimal overAmount(DynamicObject bill, AbstractWriteBackConsumer consumer, boolean core) {
        BigDecimal over = BigDecimal.ZERO;
        String target = bill.getDataEntityType().getName();
        Set<String> sourceTypes = new LinkedHashSet<>();
        if (core) {
            bill.getDynamicObjectCollection(consumer.getEntryKey()).forEach(row -> sourceTypes.add(row.getString("e_corebilltype")));
        } else {
            sourceTypes.add(bill.getString("sourcebilltype"));
        }
        for (String source : sourceTypes) {
            DynamicObject config = EmptyUtil.isEmpty(source) ? null : getConfig(source, target);
            if (config == null || EmptyUtil.isEmpty(config.getString("srcamtfield"))) {
                continue;
            }
            List<Link> own = links(bill, config, source, consumer, core);
            Set<Long> sourceIds = new LinkedHashSet<>();
            own.forEach(link -> sourceIds.add(link.billId));
            Map<Long, DynamicObject> sources = loadSources(source, sourceIds);
            Map<Long, BigDecimal[]> others = sums(config, source, target, sourceIds, new ArrayList<>(0), bill.getLong("id"),
                    WriteBackOperateEnum.SAVE, consumer, core);
            Map<Long, BigDecimal> ownSums = new HashMap<>();
            own.forEach(link -> ownSums.merge(link.key, link.amount, BigDecimal::add));
            for (Map.Entry<Long, BigDecimal> ownSum : ownSums.entrySet()) {
                DynamicObject holder = findHolder(sources.get(linkBill(own, ownSum.getKey())), config, ownSum.getKey());
                if (holder == null) {
                    continue;
                }
                BigDecimal[] other = others.getOrDefault(ownSum.getKey(), new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                BigDecimal available = holder.getBigDecimal(config.getString("srcamtfield")).subtract(other[0]).subtract(other[1]);
                over = over.add(ownSum.getValue().subtract(available.max(BigDecimal.ZERO)).max(BigDecimal.ZERO));
            }
        }
        return over;
    }

    /** The configuration for a source entity and a bill entity, or null. */
    public DynamicObject getConfig(String sourceEntity, String targetEntity) {
        DynamicObject[] configs = BusinessDataServiceHelper.load(CONFIG_ENTITY,
                "id,sourceentity,targetentity,srcentry,srcamtfield,srclockfield,srcwritefield,tgtamtfield",
                new QFilter[]{new QFilter("sourceentity.number", "=", sourceEntity), new QFilter("targetentity.number", "=", targetEntity)});
        return configs.length == 0 ? null : configs[0];
    }

    private void recompute(DynamicObject config, String source, String target, List<DynamicObject> batch,
            WriteBackOperateEnum op, AbstractWriteBackConsumer consumer, boolean core) {
        Set<Long> sourceIds = new LinkedHashSet<>();
        for (DynamicObject bill : batch) {
            links(bill, config, source, consumer, core).forEach(link -> sourceIds.add(link.billId));
            DynamicObject stored = bill.getLong("id") == 0L ? null : BusinessDataServiceHelper.loadSingle(bill.getPkValue(), target);
            if (stored != null) {
                links(stored, config, source, consumer, core).forEach(link -> sourceIds.add(link.billId));
            }
        }
        if (sourceIds.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> sources = loadSources(source, sourceIds);
        Map<Long, BigDecimal[]> sums = sums(config, source, target, sourceIds, batch, 0L, op, consumer, core);
        String lockField = config.getString("srclockfield");
        String writeField = config.getString("srcwritefield");
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject sourceBill : sources.values()) {
            List<DynamicObject> holders = EmptyUtil.isEmpty(config.getString("srcentry"))
                    ? java.util.Collections.singletonList(sourceBill) : sourceBill.getDynamicObjectCollection(config.getString("srcentry"));
            for (DynamicObject holder : holders) {
                BigDecimal[] sum = sums.getOrDefault(holder.getLong("id"), new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                if (EmptyUtil.isNoEmpty(lockField)) {
                    holder.set(lockField, sum[0]);
                }
                if (EmptyUtil.isNoEmpty(writeField)) {
                    holder.set(writeField, sum[1]);
                }
            }
            changed.add(sourceBill);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Source holder (source bill or row) id to {pending amount, finished amount} over every bill
     * linked to the given sources: the stored ones, with the batch bills in place of their stored
     * copies, leaving out the bill excludeId.
     */
    private Map<Long, BigDecimal[]> sums(DynamicObject config, String source, String target, Set<Long> sourceIds,
            List<DynamicObject> batch, long excludeId, WriteBackOperateEnum op, AbstractWriteBackConsumer consumer, boolean core) {
        Map<Long, BigDecimal[]> sums = new HashMap<>();
        Set<Long> batchIds = new LinkedHashSet<>();
        batch.forEach(bill -> batchIds.add(bill.getLong("id")));
        QFilter filter = core ? new QFilter(consumer.getEntryKey() + ".e_corebilltype", "=", source)
                : new QFilter("sourcebilltype", "=", source);
        List<DynamicObject> counted = new ArrayList<>();
        Object[] storedIds = Arrays.stream(BusinessDataServiceHelper.load(target, "id", new QFilter[]{filter}))
                .map(DynamicObject::getPkValue).toArray();
        for (DynamicObject stored : BusinessDataServiceHelper.load(storedIds, EntityMetadataCache.getDataEntityType(target))) {
            long id = stored.getLong("id");
            if (id != excludeId && !batchIds.contains(id)) {
                counted.add(stored);
            }
        }
        int storedCount = counted.size();
        counted.addAll(batch);
        for (int i = 0; i < counted.size(); i++) {
            DynamicObject bill = counted.get(i);
            boolean inBatch = i >= storedCount;
            if (consumer.isReleased(bill, op, inBatch)) {
                continue;
            }
            int slot = consumer.isFinished(bill, op, inBatch) ? 1 : 0;
            for (Link link : links(bill, config, source, consumer, core)) {
                if (sourceIds.contains(link.billId)) {
                    BigDecimal[] sum = sums.computeIfAbsent(link.key, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                    sum[slot] = sum[slot].add(link.amount);
                }
            }
        }
        return sums;
    }

    /** The links of a bill to bills of the source entity. */
    private List<Link> links(DynamicObject bill, DynamicObject config, String source, AbstractWriteBackConsumer consumer, boolean core) {
        List<Link> links = new ArrayList<>();
        boolean entryLevel = EmptyUtil.isNoEmpty(config.getString("srcentry"));
        String amountKey = config.getString("tgtamtfield");
        if (!core && !source.equals(bill.getString("sourcebilltype"))) {
            return links;
        }
        if (!entryLevel && !core) {
            long billId = bill.getLong("sourcebillid");
            if (billId != 0L) {
                String key = EmptyUtil.isEmpty(amountKey) ? consumer.getHeaderAmountKey() : amountKey;
                links.add(new Link(billId, billId, bill.getBigDecimal(key)));
            }
            return links;
        }
        String key = EmptyUtil.isEmpty(amountKey) ? consumer.getEntryAmountKey() : amountKey;
        for (DynamicObject row : bill.getDynamicObjectCollection(consumer.getEntryKey())) {
            if (core && !source.equals(row.getString("e_corebilltype"))) {
                continue;
            }
            long billId = core ? row.getLong("e_corebillid") : row.getLong(consumer.getEntrySourceBillIdKey());
            if (billId == 0L && !core) {
                billId = bill.getLong("sourcebillid");
            }
            long rowId = core ? row.getLong("e_corebillentryid") : row.getLong(consumer.getEntrySourceEntryIdKey());
            long linkKey = entryLevel ? rowId : billId;
            if (billId != 0L && linkKey != 0L) {
                links.add(new Link(billId, linkKey, row.getBigDecimal(key)));
            }
        }
        return links;
    }

    private Map<Long, DynamicObject> loadSources(String source, Set<Long> ids) {
        Map<Long, DynamicObject> sources = new LinkedHashMap<>();
        for (DynamicObject sourceBill : BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(source))) {
            sources.put(sourceBill.getLong("id"), sourceBill);
        }
        return sources;
    }

    private static long linkBill(List<Link> links, long key) {
        return links.stream().filter(link -> link.key == key).findFirst().map(link -> link.billId).orElse(0L);
    }

    private static DynamicObject findHolder(DynamicObject source, DynamicObject config, long key) {
        if (source == null) {
            return null;
        }
        String entry = config.getString("srcentry");
        if (EmptyUtil.isEmpty(entry)) {
            return source;
        }
        return source.getDynamicObjectCollection(entry).stream().filter(row -> row.getLong("id") == key).findFirst().orElse(null);
    }

    /**
     * A payment schedule sending bills back to their payment applications: the applications named
     * in delPayApplyBillIds (comma separated) are no longer needed and are deleted.
     */
    public void dealPayScheBack(Object isPayScheBack, Object delPayApplyBillIds) {
        if (!("true".equals(String.valueOf(isPayScheBack)) || "1".equals(String.valueOf(isPayScheBack)))
                || EmptyUtil.isEmpty(delPayApplyBillIds)) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        for (String id : String.valueOf(delPayApplyBillIds).split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        if (!ids.isEmpty() && QueryServiceHelper.exists("cas_payapplybill", new QFilter[]{new QFilter("id", "in", ids)})) {
            DeleteServiceHelper.delete("cas_payapplybill", new QFilter[]{new QFilter("id", "in", ids)});
        }
    }

    /** A new consumer of the class. */
    public static AbstractWriteBackConsumer newConsumer(Class<? extends AbstractWriteBackConsumer> consumer) {
        try {
            return consumer.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("反写消费者%1$s无法创建：%2$s", "WriteBackServiceImpl_3", "fi-cas-business"),
                    consumer.getName(), e.getMessage()));
        }
    }

    /** A bill's link to one source bill (or source row, keyed by key) with the amount it carries. */
    private static final class Link {
        private final long billId;
        private final long key;
        private final BigDecimal amount;

        private Link(long billId, long key, BigDecimal amount) {
            this.billId = billId;
            this.key = key;
            this.amount = amount == null ? BigDecimal.ZERO : amount;
        }
    }
}
