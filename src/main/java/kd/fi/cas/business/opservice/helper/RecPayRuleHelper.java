/*
 * Entry rules for bills made from bank transaction details (cas_recpayrule): an enabled rule of the
 * business type ("pay", "rec") that applies to the bill's organization (one of its org_entry rows,
 * or a rule without rows applies to all) gives, by its first matching row (entryentity), the values
 * the bill takes (the row's e_* fields). A row matches when its condition (e_datafilter_TAG, a JSON
 * object of field -> value) is empty or every field of the bill holds the value. The rule's name
 * comes back as e_rulesname, the row's organization (e_org) as org.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class RecPayRuleHelper {

    private RecPayRuleHelper() {
    }

    /** 按生单规则取单据信息；no matching rule gives an empty map. */
    public static Map<String, Object> getInfoByMatchRule(DynamicObject bill, String bizType) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject org = bill.getDynamicObject("org");
        long orgId = org == null ? 0L : org.getLong("id");
        DynamicObject[] rules = BusinessDataServiceHelper.load("cas_recpayrule", "id,number,name,org_entry,entryentity",
                new QFilter[]{new QFilter("biztype", "=", bizType), new QFilter("enable", "=", "1")}, "number");
        for (DynamicObject rule : rules) {
            boolean applies = rule.getDynamicObjectCollection("org_entry").isEmpty() || rule.getDynamicObjectCollection("org_entry")
                    .stream().anyMatch(row -> row.getDynamicObject("u_org") != null && row.getDynamicObject("u_org").getLong("id") == orgId);
            if (!applies) {
                continue;
            }
            for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
                if (!matches(bill, row.getString("e_datafilter_TAG"))) {
                    continue;
                }
                for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                    Object value = row.get(property.getName());
                    if (property.getName().startsWith("e_") && value != null) {
                        result.put(property.getName(), value);
                    }
                }
                result.putIfAbsent("e_rulesname", rule.getString("name"));
                if (row.get("e_org") != null) {
                    result.put("org", row.get("e_org"));
                }
                return result;
            }
        }
        return result;
    }

    private static boolean matches(DynamicObject bill, String condition) {
        if (EmptyUtil.isEmpty(condition) || condition.trim().isEmpty()) {
            return true;
        }
        JSONObject fields;
        try {
            fields = JSON.parseObject(condition);
        } catch (RuntimeException e) {
            return false;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object value = bill.get(field.getKey());
            String actual = value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : String.valueOf(value);
            if (!actual.equals(String.valueOf(field.getValue()))) {
                return false;
            }
        }
        return true;
    }
}
