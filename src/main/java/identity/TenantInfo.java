/*
 * Holds one account's four values, fixed at construction, as TenantLookup writes and reads them
 * under the keys upn, accountId, tenantId and authority.
 */
package identity;

/** A signed-in account: its user principal name, account id, tenant and authority. */
public class TenantInfo {
    private final String upn;
    private final String accountId;
    private final String tenantId;
    private final String authority;

    public TenantInfo(String upn, String accountId, String tenantId, String authority) {
        this.upn = upn;
        this.accountId = accountId;
        this.tenantId = tenantId;
        this.authority = authority;
    }

    public String getUpn() {
        return upn;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    /**
     * Package-private, so only code in this package, such as TenantLookup.save, reads the
     * authority.
     */
    String getAuthority() {
        return authority;
    }
}
