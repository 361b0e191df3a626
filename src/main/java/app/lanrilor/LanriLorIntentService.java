/*
 * A base intent service that decodes SDK messages by their message_type extra and turns each into
 * a subclass callback; some callbacks are abstract and the rest do nothing by default. Several
 * branches first fetch data through SDKManager.initialize. An SdkException thrown during dispatch
 * is logged and the intent is dropped. dispatchToService is the shared entry point the broadcast
 * receiver uses to address intents to the concrete service class.
 */
package app.lanrilor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import clearing.ClearAppRequestCode;

import com.microsoft.intune.mam.client.app.MAMIntentService;

import responsemodels.AppInfo;
import responsemodels.DeviceInfo;

import logmanager.LogManagerImpl;
import logging.LogUploader;

public abstract class LanriLorIntentService extends MAMIntentService {
    protected LanriLorIntentService() {
        super("LanriLorSDK");
    }

    protected abstract void onAnchorAppStatus(Context context, DeviceInfo deviceInfo);

    protected abstract void onAppConfigChanged(Bundle appConfig);

    protected abstract void onClearAppData(Context context, ClearAppRequestCode requestCode);

    /**
     * No-op by default; the dispatcher always passes 1.
     */
    protected void onAutoEnrollmentFinished(int enrollmentStatus) {
    }

    protected abstract void onAnchorAppUpgraded(Context context, boolean isUpgrade);

    protected void onOgUpdateStatus(Context context) {
    }

    protected void onProfileBroadcast(Context context, String profileType, String profileUUID, boolean profileStatus) {
    }

    protected void onEnrollmentComplete(Context context, String broadcastFrom) {
    }

    protected abstract void onApplicationProfile(Context context, String profileId, AppInfo appInfo);

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            try {
                Context localContext = this.getApplicationContext();
                String messageType = intent.getStringExtra("message_type");
                String messageToken = intent.getStringExtra("message_token");
                // Defaults to false, so intents without the flag are treated as external.
                boolean isLocalBroadCast = intent.getBooleanExtra("is_local_broadcast", false);
                Log.d("LanriLorSDK", "Received LanriLorSDKIntentService intent of messageType: " + messageType);
                // Intents with no message_type are ignored silently.
                if(messageType == null) {
                    return;
                }
                String profileType;
                String anchorApp;
                boolean isAllowedtoClear;
                if(messageType.equals("application_profile")) {
                    String profileId = intent.getStringExtra("profile_id");
                    // A missing or empty profile_id skips the callback.
                    if(profileId != null && profileId.length() > 0) {
                        AppInfo appInfo = SDKManager.initialize(this.getApplicationContext()).getAppInfo();
                        this.onApplicationProfile(localContext, profileId, appInfo);
                    }
                } else if(messageType.equals("clear_app_data")) {
                    // Local requests bypass the token check. External ones go ahead only if
                    // isAllowed accepts message_token, and their request code is overwritten with
                    // ANCHOR_APP.
                    if(isLocalBroadCast) {
                        Log.i("SDK CLEAR APP:", "app clear triggered locally");
                    } else {
                        isAllowedtoClear = SDKManager.initialize(this.getApplicationContext()).isAllowed(messageToken);
                        intent.putExtra("clear_app_request_code", ClearAppRequestCode.ANCHOR_APP);
                        // isLocalBroadCast is reused from here on as the go-ahead flag for the
                        // block below.
                        isLocalBroadCast = isAllowedtoClear;
                        Log.i("SDK CLEAR APP:", "app clear triggered by anchor app");
                    }

                    if(isLocalBroadCast) {
                        // Nothing is cleared unless need_clear_appdata is true, even for an
                        // allowed request.
                        if(intent.getBooleanExtra("need_clear_appdata", false)) {
                            ClearAppRequestCode requestCode = (ClearAppRequestCode)intent.getSerializableExtra("clear_app_request_code");
                            // A missing code becomes UNKNOWN and is written back into the intent.
                            if(requestCode == null) {
                                requestCode = ClearAppRequestCode.UNKNOWN;
                                intent.putExtra("clear_app_request_code", requestCode);
                            }

                            Log.i("SDK CLEAR APP:", "clear application data received calling onClearMethod in service");
                            // commit() writes synchronously, so the stored anchor package name is
                            // blank before onClearAppData runs.
                            PreferenceManager.getDefaultSharedPreferences(localContext).edit().putString("awSdkEnrolledAnchorAppPkgName", "").commit();
                            this.onClearAppData(localContext, requestCode);
                        }
                    } else {
                        Log.d("LanriLorSDK", "Intent: " + messageType + " dropped. Insufficient data to process");
                    }
                } else if(messageType.equals("com.lanrilor.intent.action.auto_enrollment_finished")) {
                    // Auto-enrollment completion always reports status 1.
                    this.onAutoEnrollmentFinished(1);
                } else if(messageType.equals("anchor_app_status")) {
                    DeviceInfo deviceInfo = SDKManager.initialize(this.getApplicationContext()).getDeviceInfo();
                    this.onAnchorAppStatus(localContext, deviceInfo);
                } else if(messageType.equals("og_update_status")) {
                    this.onOgUpdateStatus(localContext);
                } else if(messageType.equals("anchor_app_upgraded")) {
                    // The boolean variable is reused here to hold the upgrade flag.
                    isAllowedtoClear = intent.getBooleanExtra("is_anchorapp_upgrade", false);
                    this.onAnchorAppUpgraded(localContext, isAllowedtoClear);
                } else if(messageType.equals("req_app_logs")) {
                    // Missing extras default to 0; a zero period selects the full application-log
                    // upload in uploadAppLogs.
                    int logPeriod = intent.getIntExtra("log_period", 0);
                    int logLevel = intent.getIntExtra("log_level", 0);
                    this.uploadAppLogs(localContext, logPeriod, logLevel);
                } else if(messageType.equals("sdk_profile_broadcast")) {
                    this.sendSdkConfig(localContext);
                } else if(messageType.equals("profile_broadcast")) {
                    profileType = intent.getStringExtra("profileGroupType");
                    String profileUUID = intent.getStringExtra("profileGroupUUID");
                    boolean profileStatus = intent.getBooleanExtra("profileGroupStatus", false);
                    // An enabled LoggingSettingsV2 profile is handled internally by reloading SDK
                    // settings. Every other type/status combination goes to onProfileBroadcast.
                    if("LoggingSettingsV2".equals(profileType) && profileStatus) {
                        SDKManager.initialize(this.getApplicationContext()).getSdkSettings();
                    } else {
                        this.onProfileBroadcast(localContext, profileType, profileUUID, profileStatus);
                    }
                } else if(messageType.equals("app_config_changed")) {
                    this.refreshAppConfig(localContext);
                } else if(messageType.equals("enrollment_complete")) {
                    anchorApp = intent.getStringExtra("broadcast_from");
                    this.onEnrollmentComplete(localContext, anchorApp);
                } else {
                    Log.e("LanriLorSDK", "Invalid Message" + messageType);
                }
            } catch (SdkException invalidIntentException) {
                Log.e("LanriLorSDK", "LanriLorSDK Invalid Intent", invalidIntentException);
            }
        }

    }

    /**
     * If fetching the bundle fails, the error is logged and the subclass is not called.
     */
    private void refreshAppConfig(Context localContext) {
        try {
            this.onAppConfigChanged(SDKManager.initialize(localContext.getApplicationContext()).getSdkBundle());
        } catch (SdkException appConfigException) {
            Log.e("LanriLorSDK", "LanriLorSDK exception getting app configuration", appConfigException);
        }

    }

    /**
     * Builds a notification channel from the SDK manager and has it fetch and announce the
     * settings; failures are only logged.
     */
    private void sendSdkConfig(Context context) {
        try {
            SDKManager sdkManager = SDKManager.initialize(context);
            NotificationChannelFactory.create(sdkManager).fetchAndNotifySettings();
        } catch (SdkException errSdkConfig) {
            Log.e("LanriLorSDK", "Error fetching and notification of SDK configuration settings", errSdkConfig);
        }

    }

    /**
     * Diagnostic logs are always sent first. A period of 0 then uploads logs via SDKManager; any
     * other period enables LogManagerImpl and calls LogUploader directly, e.g. period 7 and level
     * 2 become LogUploader.upload(ctx, 7, 2).
     */
    private void uploadAppLogs(Context localContext, int timePeriod, int logLevel) {
        try {
            SDKManager sdkManager = SDKManager.initialize(this.getApplicationContext());
            Log.d("LanriLorSDK", "Uploading Application Logs");
            sdkManager.sendDiagnosticLogs();
            if(timePeriod == 0) {
                sdkManager.uploadApplicationLogs();
            } else {
                LogManagerImpl.setEnabled(true);
                LogUploader.upload(localContext, timePeriod, logLevel);
            }
        } catch (SdkException e) {
            Log.e("LanriLorSDK", "Error:", e);
        }

    }

    /**
     * Makes the intent explicit for the named class in the caller's package; the caller's intent
     * object is changed in place.
     */
    static void dispatchToService(Context context, Intent intent, String className) {
        intent.setClassName(context, className);
        context.startService(intent);
    }
}
