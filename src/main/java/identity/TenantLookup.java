/*
 * Stores one account in a private preferences file and rebuilds it from there; find, save and
 * clear all open the same file, so a save overwrites the prior account's four values and clear
 * removes them all.
 */
package identity;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the last signed-in account in the app's preferences. */
public final class TenantLookup {
    private static final String PREFS = "tenant_account";

    private TenantLookup() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The saved account, or null when none is saved or there is no context yet. */
    public static TenantInfo find(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = prefs(context);
        String upn = prefs.getString("upn", null);
        // The upn alone decides whether an account counts as saved; the other three values may
        // come back null.
        if (upn == null) {
            return null;
        }
        return new TenantInfo(upn, prefs.getString("accountId", null), prefs.getString("tenantId", null),
                prefs.getString("authority", null));
    }

    public static void save(Context context, TenantInfo account) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a find right after sees the new values.
        prefs(context).edit()
                .putString("upn", account.getUpn())
                .putString("accountId", account.getAccountId())
                .putString("tenantId", account.getTenantId())
                .putString("authority", account.getAuthority())
                .apply();
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
