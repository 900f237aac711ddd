/*
 * Copies extension fields between two objects by a field map (target field -> source field), as
 * extension points supply it, e.g. from a payment scheme (cas_interpayplan) onto a pay bill. A key
 * "entry.field" names a field of the rows of the entry "entry".
 */
package kd.fi.cas.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.util.EmptyUtil;

public class FieldMapFillHelper {

    /** Pay bill fields that an extension field may not overwrite: the bill's identity, state and amounts. */
    private static final Set<String> PAYBILL_KEEP_FIELDS = new HashSet<>(Arrays.asList("id", "billno",
            "billstatus", "org", "currency", "actpayamt", "localamt", "exchangerate", "basecurrency",
            "sourcebilltype", "sourcebillid", "entry", "entry.e_payableamt", "entry.e_actamt", "entry.e_localamt"));

    /** The comma-separated base fields followed by the extra fields that are not among them. */
    public static String getQueryField(String baseFields, Collection<String> extFields) {
        Set<String> fields = Arrays.stream(baseFields.split(",")).map(String::trim)
                .filter(f -> !f.isEmpty()).collect(Collectors.toCollection(LinkedHashSet::new));
        if (extFields != null) {
            extFields.stream().filter(EmptyUtil::isNoEmpty).map(String::trim).forEach(fields::add);
        }
        return String.join(",", fields);
    }

    /** Removes, in place, the pairs whose target or source field is empty or meets the condition. */
    public static void filterExtFieldMap(Map<String, String> fieldMap, Predicate<String> removeCondition) {
        fieldMap.entrySet().removeIf(e -> EmptyUtil.isEmpty(e.getKey()) || EmptyUtil.isEmpty(e.getValue())
                || removeCondition.test(e.getKey().trim()));
    }

    /** Condition on a pay bill target field: true for the fields that extension fields may not set. */
    public static Predicate<String> getPayBillRemoveCondition() {
        return field -> PAYBILL_KEEP_FIELDS.contains(field.toLowerCase());
    }

    /**
     * Sets each target field of the map to the source's value of its source field; an entry field
     * is set on every row of the target's entry. With skipEmpty, an empty source value leaves the
     * target field as it is.
     */
    public static void fillExtField(DynamicObject target, DynamicObject source, Map<String, String> fieldMap, boolean skipEmpty) {
        if (target == null || source == null || fieldMap == null) {
            return;
        }
        for (Map.Entry<String, String> pair : fieldMap.entrySet()) {
            Object value = source.get(pair.getValue());
            if (skipEmpty && EmptyUtil.isEmpty(value)) {
                continue;
            }
            String targetField = pair.getKey();
            int dot = targetField.indexOf('.');
            if (dot < 0) {
                target.set(targetField, value);
            } else {
                String field = targetField.substring(dot + 1);
                for (DynamicObject row : target.getDynamicObjectCollection(targetField.substring(0, dot))) {
                    row.set(field, value);
                }
            }
        }
    }
}
