/*
 * Narrows a batch of bills to those that some bank bill points back to through sourcebillid, where
 * that bank bill has billstatus C and a payment state of TS or TF. The two methods differ only in
 * where the state field sits: on the bank bill header, or inside an entry, named through the entry
 * property. Both map bill id to entity, run one query for matching bank bills, and keep only the
 * map entries whose id came back in sourcebillid.
 */
package kd.fi.cas.opplugin.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.StringUtils;

/**
 * 同步银行状态处理类
 */
public class SyncBankBillStatusHelper {

    public static List<ExtendedDataEntity> filterByBankBill(List<ExtendedDataEntity> dataEntities, String bankBillEntityName, String bankPayStateProp) {
        if (dataEntities != null && !dataEntities.isEmpty()) {
            // Collectors.toMap throws IllegalStateException when two entities share an id, so each
            // bill must appear once in the input.
            final Map<Long, ExtendedDataEntity> billIdEntityMap = dataEntities.stream().collect(Collectors.toMap(data -> {
                return data.getDataEntity().getLong("id");
            }, Function.identity()));
            final QFilter beiBillQfilter = new QFilter("sourcebillid", "in", billIdEntityMap.keySet())
                    .and(bankPayStateProp, "in", new String[]{"TS", "TF"}).and("billstatus", "=", "C");
            final DynamicObjectCollection bankBills = QueryServiceHelper.query(bankBillEntityName, "id, sourcebillid",
                    beiBillQfilter.toArray());
            final Set<Long> existsPayBillIdSet = bankBills.stream().map(o -> o.getLong("sourcebillid")).collect(Collectors.toSet());
            // Removing through the entry set edits the map itself; a bill matched by several bank
            // bills is still kept once, since the returned ids form a set.
            billIdEntityMap.entrySet().removeIf(entry -> !existsPayBillIdSet.contains(entry.getKey()));
            return new ArrayList<>(billIdEntityMap.values());
        } else {
            // Null or empty input is returned unchanged and no query runs.
            return dataEntities;
        }
    }

    public static List<ExtendedDataEntity> filterByBankBillEntry(List<ExtendedDataEntity> dataEntities, String bankBillEntityName,
                                                                 String bankBillEntryProp, String bankBillEntryStateProp) {
       if (dataEntities != null && !dataEntities.isEmpty()) {
            // Same keying rule as above: a duplicate id in the input throws.
            final Map<Long, ExtendedDataEntity> billIdEntityMap = dataEntities.stream().collect(Collectors.toMap(data -> {
                return data.getDataEntity().getLong("id");
            }, Function.identity()));
            final QFilter beiBillQfilter = new QFilter("sourcebillid", "in", billIdEntityMap.keySet())
                    .and(StringUtils.joinKeyString(".", bankBillEntryProp, bankBillEntryStateProp), "in",
                    new String[]{"TS", "TF"}).and("billstatus", "=", "C");
            final DynamicObjectCollection bankBills = QueryServiceHelper.query(bankBillEntityName, "id, sourcebillid",
                    beiBillQfilter.toArray());
            final Set<Long> existsPayBillIdSet = bankBills.stream().map(o -> o.getLong("sourcebillid")).collect(Collectors.toSet());
           billIdEntityMap.entrySet().removeIf(entry -> !existsPayBillIdSet.contains(entry.getKey()));
            return new ArrayList<>(billIdEntityMap.values());
        } else {
            // Null or empty input is returned unchanged and no query runs.
            return dataEntities;
        }
    }

}
