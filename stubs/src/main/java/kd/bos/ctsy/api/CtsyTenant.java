/*
 * Stand-in for the host platform: a tenant of a multi-tenant installation (tenant and account ids).
 */
package kd.bos.ctsy.api;

public class CtsyTenant {

    private final String tenantId;
    private final String accountId;

    public CtsyTenant(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
