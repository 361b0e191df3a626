/*
 * Static helpers for activation and install context. They read and store the Play referral and the
 * invitation link in the Registry, query a registration flag from a content provider, inspect
 * device traits (low memory, standby bucket, profile owner, installed packages) and decide whether
 * the app is activated. isActivated only checks whether activation data is present in any of four
 * sources. activateFromConfig copies contact, code, device id and bulk values from debug
 * properties or managed restrictions into the Registry, and on success broadcasts a local
 * START_PUSH_ACTIVATION intent. The two static fields cache the preinstalled-app check for the
 * life of the process.
 */
package app.activation;

import acorn.core.LibraryLoader;
import acorn.core.SessionUtils;
import acorn.core.SettingsKeys;
import app.firmware.FirmwareFolder;
import packages.PackageHelper;
import app.registry.Registry;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ActivationHelper {
    /**
     * Set by isLowMemoryDevice when the preinstalled lite-app rules match, and never cleared
     * afterwards.
     */
    private static boolean googleAppsPresent;
    /**
     * Guards the package scan so it runs at most once per process, which means apps installed or
     * removed later are not seen by isLowMemoryDevice.
     */
    private static boolean googleAppsChecked;

    public static boolean hasGooglePlayReferral() {
        return Registry.getInstance().contains("googlePlayReferral");
    }

    /**
     * Stores the raw referral string and persists it at once, so the value survives a restart.
     */
    public static void setGooglePlayReferral(String content) {
        Registry.getInstance().putString("googlePlayReferral", content);
        Registry.getInstance().persist("googlePlayReferral");
    }

    /**
     * Returns an empty map when no referral is stored. Each pair is split at its first '=', and
     * key and value are URL-decoded separately. Pieces without '=' are skipped, and a repeated key
     * keeps its last value. Example: 'utm_source=a%20b&junk&utm_campaign=x=y' gives {utm_source='a
     * b', utm_campaign='x=y'}.
     */
    public static Map getGooglePlayReferralParams() {
        HashMap params = new HashMap();
        String referral = Registry.getInstance().getString("googlePlayReferral");
        if (referral != null) {
            // The referral is a URL-encoded query string of key=value pairs.
            for (String param : referral.split("&")) {
                int iEq = param.indexOf("=");
                if (iEq != -1) {
                    // If UTF-8 decoding is unavailable, the pair is dropped silently and parsing
                    // continues with the next one.
                    try {
                        params.put(URLDecoder.decode(param.substring(0, iEq), "UTF-8"), URLDecoder.decode(param.substring(iEq + 1), "UTF-8"));
                    } catch (UnsupportedEncodingException ex) {
                    }
                }
            }
        }
        return params;
    }

    /**
     * Null when no referral is stored or it has no utm_campaign pair.
     */
    public static String getUtmCampaign() {
        return (String) getGooglePlayReferralParams().get("utm_campaign");
    }

    /**
     * True only when the raw, still-encoded referral text contains both utm_source=crossroads and
     * utm_content=invite, and its decoded utm_campaign is non-empty.
     */
    public static boolean isCrossroadsReferralInvite() {
        String referral = Registry.getInstance().getString("googlePlayReferral");
        if (referral != null && referral.contains("utm_source=crossroads") && referral.contains("utm_content=invite")) {
            return !SessionUtils.isNullOrEmpty(getUtmCampaign());
        }
        return false;
    }

    /**
     * A presence test only; the stored link is not checked for a token.
     */
    public static boolean hasCrossroadsInvitation() {
        return Registry.getInstance().getString("crossroadsInvitation") != null;
    }

    /**
     * Parses the stored link as a URI and returns its decoded token query parameter, or null when
     * the link has no token parameter.
     */
    public static String getCrossroadsInviteToken() {
        String value = Registry.getInstance().getString("crossroadsInvitation");
        Uri uri = Uri.parse(value);
        return uri.getQueryParameter("token");
    }

    /**
     * Stores the whole invitation link rather than just the token, so getCrossroadsInviteToken
     * re-parses it on each call.
     */
    public static void setCrossroadsInvitation(String link) {
        Registry.getInstance().putString("crossroadsInvitation", link);
        Registry.getInstance().persist("crossroadsInvitation");
    }

    /**
     * Asks a content provider for the registered flag, routed through the MAM-managed resolver.
     * Only the first row is read. A null cursor, an empty result or a missing registered column
     * (index -1) all give false, and any integer above 0 gives true.
     */
    public static boolean isRegistered(Context context) {
        Uri uri = Uri.parse("content://com.cogosense.cogobee/registered");
        Cursor cursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, null, null, null, null);
        boolean flag = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("registered");
                flag = index >= 0 && cursor.getInt(index) > 0;
            }
            // Closed inside the null check because there is nothing to close when the query
            // returned no cursor.
            cursor.close();
        }
        return flag;
    }

    /**
     * Returns true unconditionally; no device or version check is made.
     */
    public static boolean isPlatformSupported() {
        return true;
    }

    /**
     * True when the cached lite-app rule matched or the system reports a low-RAM device. The rule
     * holds if the assistant app or search lite is preinstalled, or if both the gmail lite and
     * youtube lite packages are. Example: with only gmail lite preinstalled the flag stays false,
     * so the result depends on isLowRamDevice alone.
     */
    public static boolean isLowMemoryDevice(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (!googleAppsChecked) {
            googleAppsChecked = true;
            // Preinstalled lite editions of Google apps also mark a low-RAM device.
            boolean gmailLite = isPreinstalledApp(context, "com.google.android.gm.lite");
            boolean youtubeLite = isPreinstalledApp(context, "com.google.android.apps.youtube.mango");
            boolean searchLite = isPreinstalledApp(context, "com.google.android.apps.searchlite");
            // The non-short-circuit | means the assistant lookup always runs, but the outcome
            // equals a plain or.
            if (isPreinstalledApp(context, "com.google.android.apps.assistant") | searchLite) {
                googleAppsPresent = true;
            }
            if (gmailLite && youtubeLite) {
                googleAppsPresent = true;
            }
        }
        // isLowRamDevice is asked on every call, unlike the cached package scan.
        return googleAppsPresent || manager.isLowRamDevice();
    }

    /**
     * Maps the app's standby bucket to a lowercase name. Below API 28 no query is made, and any
     * bucket value not listed here also yields unavailable.
     */
    public static String getAppStandbyBucket2(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            UsageStatsManager stateManager = (UsageStatsManager) context.getSystemService(UsageStatsManager.class);
            int standbyAppBucket = stateManager.getAppStandbyBucket();
            if (standbyAppBucket == UsageStatsManager.STANDBY_BUCKET_ACTIVE) {
                return "active";
            } else if (standbyAppBucket == UsageStatsManager.STANDBY_BUCKET_WORKING_SET) {
                return "working_set";
            } else if (standbyAppBucket == UsageStatsManager.STANDBY_BUCKET_FREQUENT) {
                return "frequent";
            } else if (standbyAppBucket == UsageStatsManager.STANDBY_BUCKET_RARE) {
                return "rare";
            } else if (standbyAppBucket == UsageStatsManager.STANDBY_BUCKET_RESTRICTED) {
                return "restricted";
            }
        }
        return "unavailable";
    }

    /**
     * Passes the value from getDeviceFingerprint through only when it equals en, pt, es or fr
     * exactly. Anything else, such as de or en-US, falls back to en, and the comparison is
     * case-sensitive, so EN also yields en.
     */
    public static String getLocaleCode() {
        final String str = SessionUtils.getDeviceFingerprint();
        if (str.equals("en") || str.equals("pt") || str.equals("es") || str.equals("fr")) {
            return str;
        }
        return "en";
    }

    /**
     * Flags 0 asks only for basic package info; presence is inferred from the lookup not throwing
     * NameNotFoundException.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageHelper.getPackageInfo(pm, packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the package exists and its application flags share any bit with the mask 129. A
     * missing package or a null PackageInfo gives false.
     */
    private static boolean isPreinstalledApp(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = PackageHelper.getPackageInfo(packageManager, packageName, 1);
            if (packageInfo != null) {
                int flags = packageInfo.applicationInfo.flags & 129;
                if (flags != 0) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Scans every active device admin and returns true as soon as one admin's package is the
     * profile owner. A null service or a null admin list gives false.
     */
    public static boolean isProfileOwnerActive(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager != null) {
            List<ComponentName> adminComponents = devicePolicyManager.getActiveAdmins();
            if (adminComponents != null) {
                for (ComponentName admin : adminComponents) {
                    if (devicePolicyManager.isProfileOwnerApp(admin.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reports whether activation data exists in any of four independent sources, each computed in
     * full before the final or. The sources are a valid firmware properties file named after the
     * device key, debug library properties, managed app restrictions, and simulated MDM values in
     * the Registry. Nothing is written here.
     */
    public static boolean isActivated(Context context) {
        FirmwareFolder folder = new FirmwareFolder(SessionUtils.getDeviceKey() + ".properties");
        boolean result = folder.isValid();
        boolean configured = LibraryLoader.getLibrary().isDebug();
        // Debug properties count only if code, bulk and at least one of email or telno are all
        // present; for example {code, telno, bulk} qualifies but {code, email} does not.
        if (configured) {
            Map<String, Object> configData = LibraryLoader.getLibrary().getProperties();
            configured = configData != null && !configData.isEmpty() &&
                    configData.containsKey("code") &&
                    (configData.containsKey("email") || configData.containsKey("telno")) &&
                    configData.containsKey("bulk");
        }
        // Restrictions follow the same key rule as the debug properties, and only key presence is
        // tested, not the values.
        RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService("restrictions");
        boolean restricted = false;
        if (restrictionsManager != null) {
            Bundle restrictions = restrictionsManager.getApplicationRestrictions();
            boolean containsCode = restrictions.containsKey("code");
            boolean containsEmail = restrictions.containsKey("email");
            boolean containsPhone = restrictions.containsKey("telno");
            boolean containsBulk = restrictions.containsKey("bulk");
            restricted = !restrictions.isEmpty() && containsCode && (containsEmail || containsPhone) && containsBulk;
        }
        // The simulated source needs deviceid on top of the code, contact and bulk keys the other
        // sources require.
        boolean simulated = Registry.getInstance().contains("simulatedMdm");
        if (simulated) {
            simulated = Registry.getInstance().contains("deviceid") &&
                    Registry.getInstance().contains("code") &&
                    (Registry.getInstance().contains("email") || Registry.getInstance().contains("telno")) &&
                    Registry.getInstance().contains("bulk");
        }
        return result || configured || restricted || simulated;
    }

    /**
     * Copies activation values into the Registry unless the firmware properties file is already
     * valid. Debug library properties take priority, and managed restrictions are used only when
     * not in debug mode. Success needs a contact (email or telno) and a code; deviceid and bulk
     * are copied when present but do not affect the result. On success, including the valid-file
     * case, a local broadcast is sent before returning.
     */
    public static boolean activateFromConfig(Context context) {
        FirmwareFolder folder = new FirmwareFolder(SessionUtils.getDeviceKey() + ".properties");
        boolean result = folder.isValid();
        if (!result) {
            boolean configured = LibraryLoader.getLibrary().isDebug();
            RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService("restrictions");
            Bundle restrictions = restrictionsManager.getApplicationRestrictions();
            // In debug mode the properties are read only when the library reports online. Offline,
            // configData stays empty, nothing is copied and result becomes false.
            if (configured) {
                Map<String, Object> configData = new HashMap<String, Object>();
                if (LibraryLoader.getLibrary().isOnline()) {
                    configData = LibraryLoader.getLibrary().getProperties();
                }
                boolean hasContact = false;
                // Each key is first checked against its declared type in SettingsKeys, and a
                // mismatch throws AssertionError before that key is written. Keys written earlier
                // in this pass stay written.
                if (configData.containsKey("email")) {
                    if (SettingsKeys.typeOf("email") != SettingsKeys.ValueType.STRING) {
                        throw new AssertionError("unexpected data type for configuration key: email");
                    }
                    String email = (String) configData.get("email");
                    // String values are trimmed before storing. A null value is stored as null yet
                    // still sets hasContact or hasCode, because only key presence is tested.
                    if (email != null) {
                        email = email.trim();
                    }
                    Registry.getInstance().putString("email", email);
                    hasContact = true;
                }
                if (configData.containsKey("telno")) {
                    if (SettingsKeys.typeOf("telno") != SettingsKeys.ValueType.STRING) {
                        throw new AssertionError("unexpected data type for configuration key: telno");
                    }
                    String telno = (String) configData.get("telno");
                    if (telno != null) {
                        telno = telno.trim();
                    }
                    Registry.getInstance().putString("telno", telno);
                    hasContact = true;
                }
                boolean hasCode = false;
                if (configData.containsKey("code")) {
                    if (SettingsKeys.typeOf("code") != SettingsKeys.ValueType.STRING) {
                        throw new AssertionError("unexpected data type for configuration key: code");
                    }
                    String code = (String) configData.get("code");
                    if (code != null) {
                        code = code.trim();
                    }
                    Registry.getInstance().putString("code", code);
                    hasCode = true;
                }
                if (configData.containsKey("deviceid")) {
                    if (SettingsKeys.typeOf("deviceid") != SettingsKeys.ValueType.STRING) {
                        throw new AssertionError("unexpected data type for configuration key: deviceid");
                    }
                    String deviceId = (String) configData.get("deviceid");
                    if (deviceId != null) {
                        deviceId = deviceId.trim();
                    }
                    Registry.getInstance().putString("deviceid", deviceId);
                }
                if (configData.containsKey("bulk")) {
                    if (SettingsKeys.typeOf("bulk") != SettingsKeys.ValueType.BOOLEAN) {
                        throw new AssertionError("unexpected data type for configuration key: bulk");
                    }
                    // Only the key's presence matters: bulk is stored as true whatever value the
                    // properties hold.
                    Registry.getInstance().putBoolean("bulk", true);
                }
                // Example: properties with email and bulk but no code store both values yet return
                // false, and no broadcast is sent.
                result = hasContact && hasCode;
            } else if (restrictions != null) {
                boolean hasContact = false;
                if (restrictions.containsKey("email")) {
                    if (SettingsKeys.typeOf("email") != SettingsKeys.ValueType.STRING) {
                        throw new AssertionError("unexpected data type for configuration key: email");
                    }
                    String email = restrictions.getString("email");
                    if (email != null) {
                        email = email.trim();
                    }
                    Registry.getInstance().putString("email", email);
                    hasContact = true;
                }
                if (restrictions.containsKey("telno")) {
                    if (SettingsKeys.typeOf("telno") != SettingsKeys.ValueType.STRING) {
                        throw new AssertionError("unexpected data type for configuration key: telno");
                    }
                    String telno = restrictions.getString("telno");
                    if (telno != null) {
                        telno = telno.trim();
                    }
                    Registry.getInstance().putString("telno", telno);
                    hasContact = true;
                }
                boolean hasCode = false;
                if (restrictions.containsKey("code")) {
                    if (SettingsKeys.typeOf("code") != SettingsKeys.ValueType.STRING) {
                        throw new AssertionError("unexpected data type for configuration key: code");
                    }
                    String code = restrictions.getString("code");
                    if (code != null) {
                        code = code.trim();
                    }
                    Registry.getInstance().putString("code", code);
                    hasCode = true;
                }
                if (restrictions.containsKey("deviceid")) {
                    if (SettingsKeys.typeOf("deviceid") != SettingsKeys.ValueType.STRING) {
                        throw new AssertionError("unexpected data type for configuration key: deviceid");
                    }
                    String deviceId = restrictions.getString("deviceid");
                    if (deviceId != null) {
                        deviceId = deviceId.trim();
                    }
                    Registry.getInstance().putString("deviceid", deviceId);
                }
                if (restrictions.containsKey("bulk")) {
                    if (SettingsKeys.typeOf("bulk") != SettingsKeys.ValueType.BOOLEAN) {
                        throw new AssertionError("unexpected data type for configuration key: bulk");
                    }
                    Registry.getInstance().putBoolean("bulk", true);
                }
                result = hasContact && hasCode;
            }
        }
        // Sent through the application context's LocalBroadcastManager, so only receivers
        // registered in this process see the intent.
        if (result) {
            Intent pushActivationIntent = new Intent();
            pushActivationIntent.setAction("com.cogosense.action.START_PUSH_ACTIVATION");
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(pushActivationIntent);
        }
        return result;
    }

}
