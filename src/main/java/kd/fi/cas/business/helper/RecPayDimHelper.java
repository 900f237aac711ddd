/*
 * Payment and receipt dimensions: the fields listed in cas_recpaydim (number: the field key, name,
 * enable) that a bill's rows share with the core bill of the row (e_corebilltype, e_corebillid) and
 * with the claim (cas_claimcenterbill) a bill is made from. A row holding another value than its
 * core bill breaks dimension consistency; a bill made from a claim takes the claim's values where
 * its rows have none.
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.common.pojo.dim.DimValidateError;

public class RecPayDimHelper {

    private RecPayDimHelper() {
    }

    /** 校验维度一致性 */
    public static List<DimValidateError> validateDimensionConsistency(DynamicObject[] bills) {
        List<DimValidateError> errors = new ArrayList<>();
        Map<String, String> dims = dimensions();
        if (dims.isEmpty() || bills == null) {
            return errors;
        }
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                String coreType = row.getString("e_corebilltype");
                long coreId = row.getLong("e_corebillid");
                DynamicObject core = coreType == null || coreType.isEmpty() || coreId == 0L ? null
                        : BusinessDataServiceHelper.loadSingle(coreId, coreType);
                if (core == null) {
                    continue;
                }
                List<String> mismatched = new ArrayList<>();
                for (Map.Entry<String, String> dim : dims.entrySet()) {
                    Object coreValue = valueOf(core.get(dim.getKey()));
                    Object rowValue = valueOf(row.get(dim.getKey()));
                    if (coreValue != null && rowValue != null && !Objects.equals(coreValue, rowValue)) {
                        mismatched.add(dim.getValue());
                    }
                }
                if (!mismatched.isEmpty()) {
                    errors.add(new DimValidateError(bill.getLong("id"), i + 1, mismatched));
                }
            }
        }
        return errors;
    }

    /** 认领单写收退款单维度字段 */
    public static void transferDimensionValues(DynamicObject[] bills) {
        Map<String, String> dims = dimensions();
        if (dims.isEmpty() || bills == null) {
            return;
        }
        for (DynamicObject bill : bills) {
            DynamicObject claim = bill.getLong("sourcebillid") == 0L ? null
                    : BusinessDataServiceHelper.loadSingle(bill.getLong("sourcebillid"), "cas_claimcenterbill");
            if (claim == null) {
                continue;
            }
            for (String key : dims.keySet()) {
                Object value = claim.get(key);
                if (value == null) {
                    continue;
                }
                for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                    if (valueOf(row.get(key)) == null) {
                        row.set(key, value);
                    }
                }
            }
        }
    }

    /** The enabled dimension fields: key to name. */
    private static Map<String, String> dimensions() {
        Map<String, String> dims = new LinkedHashMap<>();
        for (DynamicObject dim : BusinessDataServiceHelper.load("cas_recpaydim", "id,number,name,enable",
                new QFilter[]{new QFilter("enable", "=", "1")})) {
            dims.put(dim.getString("number"), dim.getString("name"));
        }
        return dims;
    }

    /** A reference compares by its id; an empty value counts as none. */
    private static Object valueOf(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null || "".equals(value) ? null : String.valueOf(value);
    }
}
