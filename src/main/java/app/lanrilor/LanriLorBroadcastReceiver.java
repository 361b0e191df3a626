/*
 * Receives SDK broadcasts and package add/remove events, and forwards the work to the app's SDK
 * intent service, whose class name is the package name plus ".LanriLorSDKIntentService".
 * onMAMReceive relabels an enrollment-complete broadcast as the generic SDK broadcast. It then
 * dispatches recognised SDK actions with is_local_broadcast=false, or hands anything else to
 * handlePackageAction. That method acts only on enrolled packages: a removal sends an upgrade
 * broadcast and, for the two workspace packages, re-enables launcher components and asks the
 * service to clear app data. A background thread reinitialises the SDK when triggerRefresh is set.
 */
package app.lanrilor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import clearing.ClearAppRequestCode;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.content.pm.MAMPackageManagement;

import java.util.List;

public abstract class LanriLorBroadcastReceiver extends MAMBroadcastReceiver {
    public LanriLorBroadcastReceiver() {
    }

    private String getServiceClassName(Context context) {
        return buildServiceClassName(context);
    }

    private static String buildServiceClassName(Context context) {
        return context.getPackageName() + ".LanriLorSDKIntentService";
    }

    private static String buildBroadcastAction(Context context) {
        return context.getPackageName() + ".airwatchsdk.BROADCAST";
    }

    /**
     * Matches the package-specific action or either of two fixed SDK actions; expects a non-null
     * action.
     */
    private boolean isBroadcastAction(Context context, String action) {
        return action.equals(buildBroadcastAction(context)) || action.equals("com.lanrilor.sdk.PROFILE_BROADCAST_ACTION") || action.equals("com.lanrilor.sdk.BROADCAST");
    }

    private void handlePackageAction(final Context context, Intent intent) {
        final String action = intent.getAction();
        // Only these two actions get past here; getData() is read as a package URI whose
        // scheme-specific part is the package name.
        if("android.intent.action.PACKAGE_ADDED".equals(action) || "android.intent.action.PACKAGE_REMOVED".equalsIgnoreCase(action)) {
            final String packageName = intent.getData().getSchemeSpecificPart();
            boolean triggerRefresh = false;
            // REPLACING is true when the add or remove is part of an update to the same package.
            final boolean replacing = intent.getBooleanExtra("android.intent.extra.REPLACING", false);
            Log.v("LanriLorSDK", "Handling package action intent. Package name: " + packageName + "; Action is: " + action + "; isReplacing: " + replacing);
            // Events for packages the SDK is not enrolled with are ignored.
            if(SDKManager.isEnrolledPackage(context, packageName)) {
                if("android.intent.action.PACKAGE_REMOVED".equals(action)) {
                    // With replacing false, triggerRefresh stays false, so a plain removal sends
                    // the upgrade broadcast directly with isUpgrade=false instead of from the
                    // refresh thread.
                    if(!replacing) {
                        this.sendUpgradeBroadcast(context, replacing);
                        triggerRefresh = replacing;
                    }

                    // Each activity returned by the workspace launcher query is enabled again
                    // under its name with "_WS" removed, e.g. a ".MainActivity_WS" entry enables
                    // ".MainActivity". The values 1 and 1 are PackageManager's ENABLED state and
                    // DONT_KILL_APP flag.
                    if(!replacing && (packageName.equalsIgnoreCase("com.lanrilor.workspace") || packageName.equalsIgnoreCase("com.lanrilor.vmworkspace"))) {
                        String localPkgName = context.getPackageName();
                        for(ResolveInfo resolveInfo : (List<ResolveInfo>) WorkspaceLauncherQuery.queryLauncherActivities(context, localPkgName)) {
                            PackageManager pm = context.getPackageManager();
                            ComponentName compName = new ComponentName(localPkgName, resolveInfo.activityInfo.name.replace("_WS", ""));
                            MAMPackageManagement.setComponentEnabledSetting(pm, compName, 1, 1);
                        }

                        // The request is flagged local, so the service skips its token check and
                        // keeps the ANCHOR_APP_UN_INSTALLED code set here.
                        Intent clearIntent = new Intent();
                        clearIntent.putExtra("message_type", "clear_app_data");
                        clearIntent.putExtra("need_clear_appdata", true);
                        clearIntent.putExtra("is_local_broadcast", true);
                        clearIntent.putExtra("clear_app_request_code", ClearAppRequestCode.ANCHOR_APP_UN_INSTALLED);
                        LanriLorIntentService.dispatchToService(context, clearIntent, this.getServiceClassName(context));
                    }
                } else {
                    // For PACKAGE_ADDED, a refresh runs only when the add is part of an update.
                    triggerRefresh = replacing;
                }

                if(triggerRefresh) {
                    final boolean isReplacing = replacing;
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.v("LanriLorSDK", "Refreshing the binding now.");
                                SDKManager.reinitialize(context.getApplicationContext());
                                LanriLorBroadcastReceiver.this.sendUpgradeBroadcast(context, isReplacing);
                            } catch (SdkException refreshBindingException) {
                                Log.e("LanriLorSDK", "Exception while refreshing the binding for action " + action, refreshBindingException);
                            }
                        }
                    })).start();
                }
            }
        }

    }

    /**
     * Sent to the service as an explicit intent; the service acts on its message_type and
     * is_anchorapp_upgrade extras.
     */
    private void sendUpgradeBroadcast(Context context, boolean replacing) {
        Log.v("LanriLorSDK", "Send broadcast to inform apps about the AnchorApp upgrade. isUpgrade : " + replacing);
        Intent intent = new Intent("com.lanrilor.sdk.INTENT_ANCHORAPP_UPGRADED");
        intent.putExtra("message_type", "anchor_app_upgraded");
        intent.putExtra("is_anchorapp_upgrade", replacing);
        LanriLorIntentService.dispatchToService(context, intent, this.getServiceClassName(context));
    }

    @Override
    public final void onMAMReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        Log.v("LanriLorSDK", "Received broadcast for action:" + action);
        // Relabelled so it takes the generic SDK path below and reaches the service as
        // enrollment_complete, with broadcast_from set.
        if("com.lanrilor.enrollment.NOTIFYENROLLCOMPLETE".equals(action)) {
            intent.putExtra("message_type", "enrollment_complete").putExtra("broadcast_from", "com.lanrilor.androidagent");
            action = "com.lanrilor.sdk.BROADCAST";
        }

        if(this.isBroadcastAction(context, action)) {
            Intent intent1 = intent;
            String className = this.getServiceClassName(context);
            // Marks the intent as external, so a clear_app_data message from it must pass the
            // token check in the service.
            intent.putExtra("is_local_broadcast", false);
            LanriLorIntentService.dispatchToService(context, intent1, className);
            Log.v("LanriLorSDK", "Delegated broadcast to IntentService: " + className);
        } else {
            this.handlePackageAction(context, intent);
        }

    }
}
