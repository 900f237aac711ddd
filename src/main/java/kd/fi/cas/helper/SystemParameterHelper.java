/*
 * System parameters of the applications, per organization. They are kept in the store entity
 * "cas_sysparam": each row holds an "org" (none, or id 0: the row applies to every org), an
 * "appid" (none: the cash-management application; otherwise the application id the caller names,
 * e.g. "cdm" for the draft application) and one property per parameter, named by its key
 * ("cs105": "0", "cs1044": true, ...). A value is looked up in the org's row, then in the
 * application-wide row, then in DEFAULTS below; a parameter found nowhere is null. Multi-select
 * (combo) parameters hold their values comma-joined (",A,B,"); a base-data parameter is handed out
 * as the map of the referenced object's values.
 */
package kd.fi.cas.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParameterHelper {

    public static final String PARAM_ENTITY = "cas_sysparam";
    private static final String CAS_APP = "cas";
    private static final String CDM_APP = "cdm";

    /**
     * Defaults of the cash-management parameters that the plug-ins read without a null check:
     * switches are off, the journal booking mode cs105 is "0" (bills book their journals), the
     * bank commit mode tm018 is 0 (business bills are committed to the bank-enterprise interface).
     */
    private static final Map<String, Object> DEFAULTS = new HashMap<>();

    static {
        for (String key : new String[]{"cs095", "cs103", "cs1044", "cs1047", "cs1052", "cs118", "cs120", "cs122",
                "cs123", "claimpartconfirm", "iscorenocheck", "skip_payee_region", "reclaim_redvirtual",
                "detail_auto_refund", "selectallpayeetype", "selectallpayertype"}) {
            DEFAULTS.put(key, Boolean.FALSE);
        }
        DEFAULTS.put("cs105", "0");
        DEFAULTS.put("cs104", 0);
        DEFAULTS.put("cs114", "0");
        DEFAULTS.put("tm018", 0);
    }

    /** All parameters of the application for one org: defaults, then the app row, then the org row. */
    private static Map<String, Object> params(String appId, long orgId) {
        String app = appId == null || appId.isEmpty() ? CAS_APP : appId;
        Map<String, Object> params = new LinkedHashMap<>();
        if (CAS_APP.equals(app)) {
            params.putAll(DEFAULTS);
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(PARAM_ENTITY, "*", null);
        DynamicObject orgRow = null;
        for (DynamicObject row : rows) {
            String rowApp = row.getString("appid").trim();
            if (!app.equals(rowApp.isEmpty() ? CAS_APP : rowApp)) {
                continue;
            }
            long rowOrg = DynamicObjectHelper.getPk(row, "org");
            if (rowOrg == 0) {
                putValues(params, row);
            } else if (rowOrg == orgId) {
                orgRow = row;
            }
        }
        if (orgRow != null) {
            putValues(params, orgRow);
        }
        return params;
    }

    private static void putValues(Map<String, Object> params, DynamicObject row) {
        for (IDataEntityProperty prop : row.getDynamicObjectType().getProperties()) {
            String key = prop.getName();
            if ("id".equals(key) || "org".equals(key) || "appid".equals(key) || !row.containsProperty(key)) {
                continue;
            }
            Object value = row.get(key);
            if (value instanceof DynamicObject) {
                value = toMap((DynamicObject) value);
            }
            if (value != null) {
                params.put(key, value);
            }
        }
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            map.put(prop.getName(), obj.get(prop.getName()));
        }
        map.put("id", obj.getPkValue());
        return map;
    }

    private static Object param(String appId, long orgId, String key) {
        return params(appId, orgId).get(key);
    }

    /** All parameters per org, keyed by the org id as text. */
    public static Map<String, Map<String, Object>> getSystemParamsByOrgIds(Collection<Long> orgIds) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            result.put(String.valueOf(orgId), params(CAS_APP, orgId));
        }
        return result;
    }

    /** One parameter per org, keyed by the org id as text. */
    public static Map<String, Object> getSystemParamsByOrgIds(Collection<Long> orgIds, String key) {
        return getSystemParamsByOrgIds(CAS_APP, orgIds, key);
    }

    /** One parameter of the given application per org, keyed by the org id as text. */
    public static Map<String, Object> getSystemParamsByOrgIds(String appId, Collection<Long> orgIds, String key) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            result.put(String.valueOf(orgId), param(appId, orgId, key));
        }
        return result;
    }

    /** All parameters of the draft application per org, keyed by the org id as text. */
    public static Map<String, Map<String, Object>> getSystemParamsCdmByOrgIds(Collection<Long> orgIds) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            result.put(String.valueOf(orgId), params(CDM_APP, orgId));
        }
        return result;
    }

    public static boolean getParameterBoolean(long orgId, String key) {
        return getBoolean(param(CAS_APP, orgId, key));
    }

    public static boolean getCdmParameterBoolean(long orgId, String key) {
        return getBoolean(param(CDM_APP, orgId, key));
    }

    public static int getParameterInteger(long orgId, String key) {
        Object value = param(CAS_APP, orgId, key);
        return CasHelper.isEmpty(value) ? 0 : Integer.parseInt(value.toString().trim());
    }

    /** The selected values of a multi-select parameter. */
    public static Set<String> getParameterComboxs(long orgId, String key) {
        return toCombox(param(CAS_APP, orgId, key));
    }

    public static Map<Long, Set<String>> batchGetParameterComboxs(Collection<Long> orgIds, String key) {
        Map<Long, Set<String>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            result.put(orgId, getParameterComboxs(orgId, key));
        }
        return result;
    }

    /** One text parameter of the given application per org, keyed by the org id as text. */
    public static Map<String, String> getBatchParameterString(String appId, List<Long> orgIds, String key) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            Object value = param(appId, orgId, key);
            result.put(String.valueOf(orgId), value == null ? null : value.toString());
        }
        return result;
    }

    private static Set<String> toCombox(Object value) {
        Set<String> values = new LinkedHashSet<>();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                values.add(String.valueOf(item));
            }
        } else if (value != null) {
            for (String item : value.toString().split(",")) {
                if (!item.trim().isEmpty()) {
                    values.add(item.trim());
                }
            }
        }
        return values;
    }

    /** A parameter value as a switch: true, "true" or "1" are on; anything else is off. */
    public static boolean getBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }

    public static boolean getBoolean(Map<String, Object> params, String key) {
        return params != null && getBoolean(params.get(key));
    }

    /** cs105, the journal booking mode: "1" the journals are booked from vouchers. */
    public static boolean isVoucherBookJournal(long orgId) {
        return "1".equals(String.valueOf(param(CAS_APP, orgId, "cs105")));
    }

    /** cs105 "2": journals are entered by hand. */
    public static boolean isManualJournal(long orgId) {
        return "2".equals(String.valueOf(param(CAS_APP, orgId, "cs105")));
    }

    /** cs105 "3": bills book their journals, mixed with journals entered by hand. */
    public static boolean isTradeMixHandJournal(long orgId) {
        return "3".equals(String.valueOf(param(CAS_APP, orgId, "cs105")));
    }

    /** tm018 (0: business bills of the org are committed to the bank-enterprise interface). */
    public static boolean isBizBillCommitBe(long orgId) {
        return getTm018(orgId) == 0;
    }

    private static int getTm018(long orgId) {
        Object value = param(CAS_APP, orgId, "tm018");
        return CasHelper.isEmpty(value) ? 0 : Integer.parseInt(value.toString().trim());
    }

    /** tm018 of each org, keyed by the org id as text. */
    public static Map<String, Integer> getBatchTm018(Collection<Long> orgIds) {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            result.put(String.valueOf(orgId), getTm018(orgId));
        }
        return result;
    }
}
