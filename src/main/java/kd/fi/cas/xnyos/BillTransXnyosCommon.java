/*
 * Tenants of a multi-tenant installation for the bill transfer between tenants. The installation's
 * tenants are the rows of cas_xnyostenant: tenantid, accountid, tenanttype ("main" for the group's
 * financial middle platform, "erp" for a business tenant) and islogin for the tenant this
 * installation runs as. With no such rows the installation is single-tenant: there is no login
 * tenant and every test answers false. Calls to another tenant go through the platform's open API.
 */
package kd.fi.cas.xnyos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillTransXnyosCommon {

    private static final String TENANT_ENTITY = "cas_xnyostenant";
    private static final String FIELDS = "tenantid,accountid,tenanttype";
    private static final String MAIN = "main";
    private static final String ERP = "erp";

    private BillTransXnyosCommon() {
    }

    /** The tenant this installation runs as, or null when it is single-tenant. */
    public static CtsyTenant getLoginTenant() {
        return toTenant(QueryServiceHelper.queryOne(TENANT_ENTITY, FIELDS, new QFilter[]{new QFilter("islogin", "=", true)}));
    }

    /** The group's main tenant (financial middle platform), or null when there is none. */
    public static CtsyTenant getMainTenant() {
        return toTenant(QueryServiceHelper.queryOne(TENANT_ENTITY, FIELDS, new QFilter[]{new QFilter("tenanttype", "=", MAIN)}));
    }

    public static boolean isMainTenant(CtsyTenant tenant) {
        return MAIN.equals(typeOf(tenant));
    }

    public static boolean isErpTenant(CtsyTenant tenant) {
        return ERP.equals(typeOf(tenant));
    }

    /** Whether the tenant takes part in a multi-tenant set-up. */
    public static boolean isMultiTenant(CtsyTenant tenant) {
        return typeOf(tenant) != null;
    }

    /**
     * 调用租户的开放接口
     *
     * @return "status", "message" and "data" (with the answer's "rows" for a list query)
     */
    public static Map<String, Object> invokeApiXnyos(CtsyTenant tenant, String path, Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>(4);
        if (tenant == null) {
            result.put("status", false);
            result.put("message", ResManager.loadKDString("没有可调用的租户。", "BillTransXnyosCommon_0", "fi-cas-business"));
            return result;
        }
        OpenApiResult apiResult = OpenApiSdkUtil.invoke(path, param);
        result.put("status", apiResult.isStatus());
        result.put("message", apiResult.getMessage());
        if (apiResult.getData() instanceof ApiQueryResult) {
            List<Map<String, Object>> rows = ((ApiQueryResult) apiResult.getData()).getRows();
            HashMap<String, Object> data = new HashMap<>(2);
            data.put("rows", rows);
            result.put("data", data);
        } else {
            result.put("data", apiResult.getData());
        }
        return result;
    }

    private static String typeOf(CtsyTenant tenant) {
        if (tenant == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(TENANT_ENTITY, FIELDS,
                new QFilter[]{new QFilter("tenantid", "=", tenant.getTenantId())});
        return row == null ? null : row.getString("tenanttype");
    }

    private static CtsyTenant toTenant(DynamicObject row) {
        return row == null ? null : new CtsyTenant(row.getString("tenantid"), row.getString("accountid"));
    }
}
