/*
 * Stand-in for the host platform: pushes (converts) source bills into new target bills, following
 * a conversion rule of the run's data: a "botp_crlist" object with "sourceentitynumber",
 * "targetentitynumber", "enabled", optionally "splitentry" (a source entry each row of which makes
 * its own target bill) and the entry "fieldmap" (rows "target" and "source": paths such as
 * "billno", "org", "entrys.e_payentryid", "entry.id"). The rule is the one named by the push, else
 * the first enabled rule between the two entities; with none, the push fails. A bill picked by
 * some of its entry rows is pushed with only those rows of that entry.
 * A target bill gets the source's header fields of the same name (not id, billno, billstatus),
 * then the mapped fields; an entry path of the source gives one target entry row per source row.
 * It gets a new id, status A, and its source in "billhead_lk", so that saving it records the link.
 */
package kd.bos.service.botp.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.bos.stub.service.BillLinks;

public class ConvertEngine {

    private static final List<String> NOT_COPIED = Arrays.asList("id", "billno", "billstatus");

    public ConvertOperationResult push(PushArgs args) {
        return push(args, new DynamicObject[0]);
    }

    /** Stand-in internal: a push whose source bills are the ones given (as a push operation has them), else the stored ones. */
    public ConvertOperationResult push(PushArgs args, DynamicObject[] given) {
        BillLinks.listen();
        ConvertOperationResult result = new ConvertOperationResult();
        String sourceEntity = args.getSourceEntityNumber();
        String targetEntity = args.getTargetEntityNumber();
        DynamicObject rule = findRule(args);
        if (rule == null) {
            result.setSuccess(false);
            result.setMessage("No enabled conversion rule from " + sourceEntity + " to " + targetEntity);
            return result;
        }
        String split = rule.getString("splitentry");
        Map<Object, Map<String, List<Object>>> picked = new LinkedHashMap<>();
        for (ListSelectedRow selected : args.getSelectedRows()) {
            Map<String, List<Object>> entries = picked.computeIfAbsent(Store.key(selected.getPrimaryKeyValue()), k -> new LinkedHashMap<>());
            if (selected.getEntryEntityKey() != null && selected.getEntryPrimaryKeyValue() != null) {
                entries.computeIfAbsent(selected.getEntryEntityKey(), k -> new ArrayList<>()).add(Store.key(selected.getEntryPrimaryKeyValue()));
            }
        }
        for (Map.Entry<Object, Map<String, List<Object>>> selected : picked.entrySet()) {
            DynamicObject source = Arrays.stream(given).filter(bill -> selected.getKey().equals(Store.key(bill.getPkValue())))
                    .findFirst().map(Store::copy).orElseGet(() -> Store.get(sourceEntity, selected.getKey()));
            if (source != null) {
                selected.getValue().forEach((entry, ids) -> source.getDynamicObjectCollection(entry)
                        .removeIf(row -> !ids.contains(Store.key(row.getPkValue()))));
            }
            List<DynamicObject> rows = split.isEmpty() || source == null
                    ? Collections.singletonList(null) : source.getDynamicObjectCollection(split);
            if (source == null || rows.isEmpty()) {
                result.getBillReports().add(new SourceBillReport(selected.getKey(),
                        source == null ? "Source bill not found: " + selected.getKey() : "No rows in " + split));
                continue;
            }
            for (DynamicObject row : rows) {
                result.targets().add(makeTarget(rule, source, split, row, targetEntity));
            }
        }
        if (!result.getBillReports().isEmpty()) {
            result.setSuccess(false);
            result.setMessage(result.getBillReports().size() + " source bill(s) could not be pushed");
        }
        return result;
    }

    private static DynamicObject findRule(PushArgs args) {
        if (args.getRuleId() != null && !args.getRuleId().isEmpty()) {
            return Store.get("botp_crlist", args.getRuleId());
        }
        List<DynamicObject> rules = Store.find("botp_crlist", new QFilter("sourceentitynumber", "=", args.getSourceEntityNumber()),
                new QFilter("targetentitynumber", "=", args.getTargetEntityNumber()), new QFilter("enabled", "=", "1"));
        return rules.isEmpty() ? null : rules.get(0);
    }

    private static DynamicObject makeTarget(DynamicObject rule, DynamicObject source, String split, DynamicObject row, String targetEntity) {
        DynamicObject target = Store.newObject(targetEntity);
        for (Map.Entry<String, Object> field : source.values().entrySet()) {
            if (!NOT_COPIED.contains(field.getKey()) && !(field.getValue() instanceof DynamicObjectCollection) && field.getValue() != null) {
                target.set(field.getKey(), copy(field.getValue()));
            }
        }
        for (DynamicObject map : rule.getDynamicObjectCollection("fieldmap")) {
            String targetPath = map.getString("target");
            String sourcePath = map.getString("source");
            List<Object> values = sourceValues(source, split, row, sourcePath);
            int dot = targetPath.indexOf('.');
            if (dot < 0) {
                target.set(targetPath, values.isEmpty() ? null : values.get(0));
                continue;
            }
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection(targetPath.substring(0, dot));
            for (int i = 0; i < values.size(); i++) {
                while (targetRows.size() <= i) {
                    targetRows.addNew();
                }
                targetRows.get(i).set(targetPath.substring(dot + 1), values.get(i));
            }
        }
        target.set("id", Store.nextId());
        target.set("billstatus", "A");
        DynamicObject link = target.getDynamicObjectCollection(BillLinks.LINK_ENTRY).addNew();
        link.set("sbillentity", source.getDataEntityType().getName());
        link.set("sbillid", source.getPkValue());
        return target;
    }

    /** One value, or one per source entry row when the path names an entry other than the split one. */
    private static List<Object> sourceValues(DynamicObject source, String split, DynamicObject row, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        List<Object> values = new ArrayList<>();
        if (row != null && head.equals(split)) {
            values.add(copy(row.get(path.substring(dot + 1))));
        } else if (dot > 0 && source.get(head) instanceof DynamicObjectCollection) {
            for (DynamicObject sourceRow : source.getDynamicObjectCollection(head)) {
                values.add(copy(sourceRow.get(path.substring(dot + 1))));
            }
        } else {
            values.add(copy(source.get(path)));
        }
        return values;
    }

    private static Object copy(Object value) {
        return value instanceof DynamicObject ? Store.copy((DynamicObject) value) : value;
    }
}
