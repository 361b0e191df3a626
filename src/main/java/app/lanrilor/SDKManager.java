/*
 * Binds the host app to a service exported by a separately installed agent app and forwards
 * queries to it over an IAnchorService proxy. resolveAnchorPackage picks the package, a previously
 * enrolled one first and then LanriLorConstants.AGENT_PACKAGES in order, each checked against
 * trustedCertificates. bindAnchorService then binds to the matching service and waits up to 30
 * seconds for serviceConnection to store the proxy. All state is static and shared: context,
 * anchorService, bindLatch and anchorPackage are written by initialize, disconnect and the binder
 * callbacks. initialize(context) must come first, because every instance method begins with
 * bindAnchorService, which needs the context, and then maps the remote reply to a model, map,
 * boolean or SdkException.
 */
package app.lanrilor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import logmanager.LogManagerImpl;
import packages.PackageHelper;
import responsemodels.AppInfo;
import responsemodels.DeviceInfo;
import responsemodels.SdkSettings;
import signatureverifier.SignatureVerifierImpl;

/**
 * SDKManager is a singleton class which sets up a connection to the anchor
 * agent app on the device
 */
public final class SDKManager {

    /**
     * Certificate strings handed to SignatureVerifierImpl.hasTrustedSignature in
     * resolveAnchorPackage. A package is accepted for binding only when that check passes against
     * this array, whether it is the enrolled package or one of the listed agent packages.
     */
    private static final String[] trustedCertificates = {
            "MIICUTCCAbqgAwIBAgIES2IHpTANBgkqhkiG9w0BAQUFADBtMRAwDgYDVQQGEwdVbmtub3duMRAwD"
                    + "gYDVQQIEwdVbmtub3duMRAwDgYDVQQHEwdVbmtub3duMREwDwYDVQQKEwhBaXJXYXRjaDEQMA4GA"
                    + "1UECxMHVW5rbm93bjEQMA4GA1UEAxMHVW5rbm93bjAeFw0xMDAxMjgyMTU0NDVaFw0zNzA2MTUyM"
                    + "TU0NDVaMG0xEDAOBgNVBAYTB1Vua25vd24xEDAOBgNVBAgTB1Vua25vd24xEDAOBgNVBAcTB1Vua"
                    + "25vd24xETAPBgNVBAoTCEFpcldhdGNoMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub"
                    + "3duMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCb6dXyXFztqu+0UJrhhQ5JejJokKxntGLeJ"
                    + "/IiTxJzXYMqe13slO8bh5bSvOOCfHTTSakOeaI5E1jBAgs0+5v0s90VGKBkAHk+85/XpfuJarf8"
                    + "q66w7aIAc5FtB12SYONLLdCJXSVooOwmWY8bL16OWFH+RHm/gDf1hwXX4dEMjQIDAQABMA0GCS"
                    + "qGSIb3DQEBBQUAA4GBAFeiL6z869Z8JVJvdNGOLC05GnozgceBbxdL9gAIJvW5jZ/J9wRYQiJi"
                    + "jhiXG3mhDluhXkncqaT0IA8gjFyoYRosKL3S6FN6cT+o4XdfwXjWNGzfJ88jiOd12QaUOC8WAh"
                    + "xOMPr5jYYg72f1+a2jcNu9CawhsDWt4HEjSccI7t/M",
            "MIIDVTCCAj2gAwIBAgIEWsP6ujANBgkqhkiG9w0BAQsFADBbMQswCQYDVQQGEwJ1czELMAkGA1UECBMCZ2ExD" +
                    "DAKBgNVBAcTA2F0bDERMA8GA1UEChMIYWlyd2F0Y2gxDDAKBgNVBAsTA2RldjEQMA4GA1UEAxMHYW5kcm9pZDAeFw" +
                    "0xNTA1MDEyMDIzMjJaFw00MjA5MTYyMDIzMjJaMFsxCzAJBgNVBAYTAnVzMQswCQYDVQQIEwJnYTEMMAoGA1UEBxM" +
                    "DYXRsMREwDwYDVQQKEwhhaXJ3YXRjaDEMMAoGA1UECxMDZGV2MRAwDgYDVQQDEwdhbmRyb2lkMIIBIjANBgkqhkiG" +
                    "9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvBxFngKwo5Mjeoj3V7Z3pfplXL/TGIfy0b3en9WefnPG/WMgOPA1pHWpZWeVLe" +
                    "zB1YNvlVtZKAEt/3GJffOnrH78T8o6TmWek4BUpRllJpWCb1igzhjlIVXCkBRea4r4EHlDsKvrLZYR+NrisZWtkb7U" +
                    "JVgIr3qn2RAraHVP82uPDj9twVvto1ICNao0znCGNlGbZbnlTTNzHMEUSzbJS/dwk2FLl+8bh9xDwvT6O2DguvbssZ" +
                    "Hxi1LmAdsXGiV53oSFEYj1rdYzJXPy36t5ozb9LTukcVo3LKwwqx8lZoXWT3IDk2Lm7A9sP09pt05TjutfxRIhY51m" +
                    "hxsnV4zYmQIDAQABoyEwHzAdBgNVHQ4EFgQUxYhKWryVx5HUALSLxmYJWNdhMk4wDQYJKoZIhvcNAQELBQADggEBAKm9" +
                    "NVEH2O0pTFG0ODGZAvqBcOZ5eKArJaGa/VEXjBVXMoQL5ahyftpHAbha89YA8fMOi/pivHq0vAhpqr9pJaeXnyDQtDN4" +
                    "NkzVLCeEqor9H/XKA2PJt9Q2I1yUbhK6Mj3xqie6oHvuz0ObaZ41ivz+3QsIoPRBNmxVolox73yc3okxnRIon6K1v8bp" +
                    "Rqanzwc" +
                    "YVoPRBfAXqZuFbwandEvMrf1dM9d80BX//C7OVdCpagMX+oHCOD3XIoRQWenTMFW7A1y19YVHDmpkP7iXV3ihnHsXoqmD" +
                    "he" +
                    "udEe0XonfjVJQ1nuYYhZJbg6+dUxB7h7Hl8x88yXRtY3f7fAZPICg=",
            "MIICtDCCAZygAwIBAgIET1opTDANBgkqhkiG9w0BAQUFADAcMRowGAYDVQQDExFBaXJXYXRjaCBBa" +
                    "XJXYXRjaDAeFw0xMjAzMDkxNjAxMTZaFw0zOTA3MjYxNjAxMTZaMBwxGjAYBgNVBAMTEUFpcldhdGN" +
                    "oIEFpcldhdGNoMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhyHNobIB9VU45Eu/MoL/H" +
                    "q6M7kyBueeaxy5qXdSRyemY38DiPDoMo2gZaw5+O7keHfWMDYcb2pxPoG0aDwho30X/qhtxYYffY3" +
                    "0/OSJN/bXSOTMZOGXxahgsNyWcmvYX2LG+K12Bqybn8eGBLxUKR2O9aItZ79JBkXYBs69Ow3S143W" +
                    "A4AUfx7nwf29nOTVBW0m4vANS1gSpLJdhTxm+xUY17yrqsRAjnqFMHRAmRV+HWLfatc2gpTkFCYR3" +
                    "3ih8zFHJcDynHNQlAzNdmS/gcjZShzSL8NO9Wayins4oMl2AE1PsubnzlQrxx8D5A5Bkp0vMFPn0N" +
                    "QHVPd6Ce2fDOwIDAQABMA0GCSqGSIb3DQEBBQUAA4IBAQAx7/dj+fMc7q39FrqfeeliTxT9gh0by" +
                    "X0U5aIVYryTuKVZAHczS6hTppax3XLAM/IRD78aQjgJPdYz+i3+/xxnvgWTU+d7Q9oHMfmsvXdOb" +
                    "wN80oYF2mNnAbGh6S0g+DPxDG9xbthWS9RGvQwwAk/RCJq9yDo5B2hlj2hw+o8Gz4jP9gZZBdQCQl" +
                    "LIQ9Tr92DAa/NkeOHVkM11uTlLYKpcdLkklTe/nzHDSyDw8N94iW2kMaw0NTiiFdsdu3geC6+OkXj" +
                    "cs" +
                    "vynL+vxcm70+QjLiTI6wceW1UcLa4WA41c9OrV9pljCrS4M5cELcbWm5raCbw/nEhTrebdsGTn9Qg" +
                    "zn"};

    /**
     * Version reported by the bound service's getVersion. It is set in onServiceConnected and
     * reset to 0 by onServiceDisconnected; disconnect() leaves it unchanged.
     */
    private static int anchorVersion = 0;

    /**
     * Non-null means a live connection. It is set in onServiceConnected and cleared by
     * onServiceDisconnected, binderDied and disconnect; bindAnchorService skips binding whenever
     * it is already set.
     */
    static IAnchorService anchorService = null;

    private static SDKManager instance = null;
    /**
     * Host context, set by initialize and cleared by disconnect. bindAnchorService refuses to run
     * without it, and the connection callback uses it for the package name and the default
     * SharedPreferences.
     */
    private static Context context = null;
    /**
     * Created fresh for each bind attempt and counted down by onServiceConnected. It is nulled
     * after the wait, so a later callback, such as one from the system rebinding, finds it null
     * and skips the countdown.
     */
    private static CountDownLatch bindLatch = null;

    /**
     * Package chosen by the latest bind attempt, kept here so onServiceConnected can record it as
     * the enrolled package.
     */
    private static String anchorPackage = null;

    /**
     * Key in the default SharedPreferences. It holds the package that reported successful
     * enrollment, or an empty string when the connected one did not.
     */
    private static final String ENROLLED_ANCHOR_PACKAGE = "awSdkEnrolledAnchorAppPkgName";

    /* Private constructor to prevent instantiation */
    private SDKManager(){
    }

    /**
     * Codes of zero or below count as failure: the message is logged and an SdkException wrapping
     * the settings is thrown unchecked through rethrow. A positive code returns normally, so
     * callers passing an error setting continue only when its code is above zero.
     */
    protected static void throwIfFailed(FluxSettings settings) {
        if (settings.getCode() <= 0) {
            Log.e("LanriLorSDK", settings.getMessage());
            throw rethrow(new SdkException(settings));
        }
    }

    /**
     * Logs the caught exception with its stack trace, then passes errorSettings to throwIfFailed.
     * Whether this throws therefore depends only on that setting's code, not on the exception.
     */
    protected static void handleException(Exception e, FluxSettings errorSettings) {
        Log.e("SDKManager", "", e);
        throwIfFailed(errorSettings);
    }


    /**
     *  Connect with anchor service
     *
     */
    static void connect(){
        // Adds nothing to bindAnchorService, so binderDied's reconnect goes through the same lock,
        // checks and 30-second wait as every other call.
        bindAnchorService();
    }

    /**
     * Synchronized on the class, so concurrent callers cannot start two binds. A second caller
     * waits for the lock and then returns at the anchorService check if the first bind succeeded.
     */
    private static synchronized void bindAnchorService(){
        if(context==null){
            throwIfFailed(FluxSettings.SDK_RES_DEVICE_INIT_WITHOUT_CONTEXT);
        }
        if(anchorService!=null){
            return; //we're all set here!
        }
        // The latch must exist before bindService, because onServiceConnected may arrive at any
        // point after that call.
        bindLatch = new CountDownLatch(1);
        boolean bound = false;
        // Resolved on each bind, so an enrolled package stored by an earlier connection takes
        // priority here.
        anchorPackage = resolveAnchorPackage(context);

        //if connection is not available
        if(anchorPackage == null || anchorPackage.isEmpty()){
            Log.e("LanriLorSDK","Error in retrieving the AnchorApp. Binding Failed!!");
            throwIfFailed(FluxSettings.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        // The service class comes from a package-manager query, not a constant. A package without
        // a matching service therefore fails here even after passing the signature check.
        String bindingClassName = findBindingServiceName(anchorPackage);

        // Connection not available
        if(bindingClassName == null || bindingClassName.isEmpty()){
            Log.e("LanriLorSDK","Error in retrieving the Classname for binding. Binding Failed!!");
            throwIfFailed(FluxSettings.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        Intent i = new Intent().setComponent(new ComponentName(anchorPackage, bindingClassName));
        try {
            // A SecurityException is only logged; bound stays false, and the check below reports
            // the service as unavailable.
            bound = context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }catch(SecurityException e){
            Log.e("LanriLorSDK", "This application does not have permission to bind to " +
                    "AnchorSDK Service.");
        }

        if(!bound){
            throwIfFailed(FluxSettings.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }else{
            try {
                // Blocks the calling thread, while it holds the class lock, until
                // onServiceConnected counts the latch down or 30000 ms pass.
                bindLatch.await(30000, TimeUnit.MILLISECONDS);
                bindLatch = null;
            } catch (Exception e) {
                // An InterruptedException from the wait lands here and goes through
                // handleException.
                handleException(e, FluxSettings.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
            }
        }
    }

    /**
     * Disconnect with MobileAgent
     *
     * @return always true
     */
    public static boolean disconnect() {
        // Uses the same class lock as bindAnchorService and initialize, so a disconnect waits for
        // any bind in progress to finish.
        synchronized(SDKManager.class){
            if (context != null) {
                try {
                    // unbindService throws when this connection is not registered. The exception
                    // is logged, and the fields below are still cleared.
                    context.unbindService(serviceConnection);
                } catch(Exception e){
                    Log.e("SDKManager", "", e);
                }
            }
            // With context null, any later instance call fails in bindAnchorService until
            // initialize supplies a new context.
            SDKManager.context = null;
            anchorService = null;
            instance = null;
        }
        return true;
    }

    /**
     * Receives the system's binding callbacks and keeps the static connection state in step with
     * them.
     */
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // asInterface wraps the raw binder in the proxy used by every remote call in this
            // class.
            IAnchorService aService = IAnchorService.AnchorServiceStub.asInterface(service);
            try {
                int version = aService.getVersion();
                // Registration happens only for versions 4 and up. A service reporting 3 is stored
                // without calling registerClientPackage; one reporting 4 registers the host
                // package name first.
                if(version >3){
                    aService.registerClientPackage(context.getPackageName());
                }
                // The proxy and version are stored before the latch is released. When await
                // returns because of countDown, the waiting thread in bindAnchorService therefore
                // sees a usable anchorService.
                anchorService = aService;
                anchorVersion = version;
                if(bindLatch!=null){bindLatch.countDown();}

                // Runs after the latch is released, so the waiting caller may continue before this
                // preference is written; commit writes it synchronously.
                SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // Uses the same enrollment call as isRegistered. Success stores anchorPackage so
                // resolveAnchorPackage prefers it next time; any other code stores an empty
                // string, which that method treats as no enrolled package.
                if(anchorService.getEnrollmentStatus() == FluxSettings.SDK_RES_SUCCESS.getCode()) {
                    preferences.putString(ENROLLED_ANCHOR_PACKAGE, anchorPackage).commit();
                } else{
                    preferences.putString(ENROLLED_ANCHOR_PACKAGE,"").commit();
                }

                // If any earlier step in this block throws, linkToDeath is skipped and the
                // exception is only logged.
                Log.i("LanriLorSDK", "Inside onServiceConnected(). Registering the DeathRecipient!!");
                // Register the DeathRecipient with binder to get a callback on Binder Death
                service.linkToDeath(deathRecipient, 0);
            } catch (Exception e) {
                Log.e("SDKManager", "", e);
                Log.e("LanriLorSDK", "Exception during Service Connection");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.e("LanriLorSDK", "Inside onServiceDisconnected().");
            // Clearing the proxy makes the next bindAnchorService call bind again. This callback
            // does not count down bindLatch.
            anchorService = null;
            anchorVersion = 0;
        }
    };


    // Define the DeathRecipient
    private static IBinder.DeathRecipient deathRecipient =
            new IBinder.DeathRecipient() {
                // Called when the remote process dies. It detaches itself from the old binder,
                // drops the proxy and rebinds at once on this callback's thread.
                public void binderDied() {
                    Log.i("LanriLorSDK", "Inside DeathRecipient.binderDied(). Binder process is killed!!" +
                            " De-Registering the DeathRecipient!!");
                    //Unregister the DeathRecipient with binder
                    IAnchorService deadService = anchorService;
                    // The local copy keeps the null check and the unlink on the same object, even
                    // if another thread changes anchorService meanwhile.
                    if (deadService != null) {
                        deadService.asBinder().unlinkToDeath(deathRecipient, 0);
                    }
                    anchorService = null;
                    try {
                        // connect() throws SdkException without declaring it
                        if (false) {
                            // This branch never runs. It gives the compiler a throw of
                            // SdkException so the catch clause below is legal, since Java rejects
                            // catching a checked exception that the try body cannot throw. The
                            // same construct appears wherever an undeclared checked exception is
                            // caught.
                            throw (SdkException) null;
                        }
                        Log.i("LanriLorSDK", "Inside DeathRecipient.binderDied(). Called 'connect' to " +
                                "try and bind again!!");
                        // A failed rebind (no package, no service, or bind refused) surfaces as
                        // SdkException through rethrow and is logged instead of escaping the
                        // binder callback.
                        SDKManager.connect();
                    } catch(SdkException e) {
                        Log.e("LanriLorSDK", "Exception when trying to bind again in " +
                                "binderDied() callback!!!" + e);
                    }
                }
            };


    /**
     * Looks up services that answer the SDK service action and returns the class name of the first
     * whose package equals bindingPackageName, ignoring case. With services from packages a and b
     * and bindingPackageName "B", it returns b's service name. It returns null when the list is
     * null or empty or has no match.
     */
    private static String findBindingServiceName(String bindingPackageName) {
        /** Query to get the package that we are expecting to bind to */
        String result = null;
        Intent i = new Intent("com.lanrilor.sdk.ILanriLorSDKService");
        List<ResolveInfo> list = null;

        list = PackageHelper.queryIntentServices(context.getPackageManager(), i, PackageManager.GET_SERVICES);
        if(list != null && list.size()>=1) {
            for (ResolveInfo info: list){
                Log.v("LanriLorSDK","Found Anchor package : "+info.serviceInfo.packageName);
                if(bindingPackageName.equalsIgnoreCase(info.serviceInfo.packageName)){
                    result = info.serviceInfo.name;
                    Log.d("LanriLorSDK", "Anchor package matches the bindingPackageName.");
                    break;
                }
            }
        } else {
            Log.e("LanriLorSDK", "resolveInfo is null or empty! No Anchor package found!!");
        }
        return result;
    }

    /**
     * Returns the anchor app to be used for binding in the order of preference.
     *
     * Logic :
     * - First preference will be to the enrolled Anchor package name provided it is installed
     *   on the device and signed with a trusted certificate. This is checked via preference.
     * - Otherwise the known anchor packages are tried in order
     * - Neither of the anchor apps are present, returns null
     */
    public static String resolveAnchorPackage(Context appContext) {
        // Reads the package stored by onServiceConnected; an empty value skips straight to the
        // constant list.
        String enrolledAnchorPkg = getEnrolledPackage(appContext);
        if(!TextUtils.isEmpty(enrolledAnchorPkg)){
            try {
                // getPackageInfo() throws NameNotFoundException without declaring it
                if (false) {
                    throw (PackageManager.NameNotFoundException) null;
                }
                // The return value is not used: reaching the next line means the package is
                // installed, while NameNotFoundException jumps to the catch.
                PackageHelper.getPackageInfo(appContext.getPackageManager(), enrolledAnchorPkg, PackageManager.GET_ACTIVITIES);
                Log.d("LanriLorSDK", "Enrolled anchor app is present, using same package: " + enrolledAnchorPkg + " for service binding");
                // An installed enrolled package that fails the signature check is not returned and
                // falls through to the list below without a log.
                if(SignatureVerifierImpl.hasTrustedSignature(enrolledAnchorPkg, appContext, trustedCertificates)) {
                    return enrolledAnchorPkg;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("LanriLorSDK", "Previous enrolled anchor package is not present, trying with anchor app packages list");
            }
        }

        String bindingPackage = null;
        // The same index walks AGENT_PACKAGES and PACKAGE_LABELS, so PACKAGE_LABELS must be at
        // least as long.
        for(int i = 0; i < LanriLorConstants.AGENT_PACKAGES.length; i++){
            try {
                // getPackageInfo() throws NameNotFoundException without declaring it
                if (false) {
                    throw (PackageManager.NameNotFoundException) null;
                }
                /** installed */
                if(PackageHelper.getPackageInfo(appContext.getPackageManager(), LanriLorConstants.AGENT_PACKAGES[i], PackageManager.GET_ACTIVITIES)!=null
                        && SignatureVerifierImpl.hasTrustedSignature(LanriLorConstants.AGENT_PACKAGES[i], appContext,trustedCertificates)){
                    // Reached only for an installed entry that passes the signature check. break
                    // keeps the earliest such entry; an installed entry that fails the check moves
                    // on silently.
                    bindingPackage = LanriLorConstants.AGENT_PACKAGES[i];
                    Log.i("LanriLorSDK",LanriLorConstants.PACKAGE_LABELS[i] + " is installed. Returning " + LanriLorConstants.PACKAGE_LABELS[i] +
                            " as the Binding Package");
                    break;
                }
            } catch (PackageManager.NameNotFoundException e) {
                String errMsg = LanriLorConstants.PACKAGE_LABELS[i] + " is not installed on device.";
                // The next label is named for every index but the last. With two packages, index 0
                // adds "Searching for" and label 1, while index 1 adds nothing, which keeps i + 1
                // within bounds.
                if(i != LanriLorConstants.AGENT_PACKAGES.length-1) {
                    errMsg += " Searching for " + LanriLorConstants.PACKAGE_LABELS[i + 1] + " now";
                }
                Log.i("LanriLorSDK",errMsg);
            }
        }

        // A null result here makes bindAnchorService report the service as unavailable.
        if(bindingPackage==null){
            Log.i("LanriLorSDK", "Agent and Workspace, neither is installed." +
                    " Returning null as the binding Package");
        }

        return bindingPackage;
    }

    /**
     * Returns the enrolled anchor app package name which is stored in the shared pref.
     */
    public static String getEnrolledPackage(Context context){
        // Default SharedPreferences of the given context, shared with the writes in
        // onServiceConnected; an absent key yields an empty string.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(ENROLLED_ANCHOR_PACKAGE,"");
    }


    /**
     * Fails with the unexpected-exception SdkException unless a context is set and the proxy is
     * bound. This also verifies that the bind in initialize actually delivered a service. The
     * single instance is created lazily.
     */
    private static synchronized SDKManager getInstance() {
        if (context == null || anchorService == null) {
            throw rethrow(new SdkException(FluxSettings.SDK_RES_UNEXPECTED_EXCEPTION));
        }
        if (instance == null) {
            instance = new SDKManager();
        }
        return instance;
    }

    /**
     * Order matters. context is stored before bindAnchorService, which checks it; getInstance then
     * confirms the connection and creates instance; initLogging runs last because it calls a
     * method on instance. A failure at any step propagates as SdkException and leaves context set.
     */
    public static synchronized SDKManager initialize(Context context) throws SdkException {
        SDKManager.context = context;
        bindAnchorService();
        getInstance();
        initLogging();
        return instance;
    }

    /**
     * Does nothing once LogManagerImpl reports it is initialized. Otherwise it initializes
     * LogManagerImpl with the stored context, then fetches the SDK settings from the service and
     * discards the result.
     */
    private static void initLogging() {
        if (!LogManagerImpl.isInitialized()) {
            LogManagerImpl.initialize(context);
            try {
                // getSdkSettings() throws SdkException without declaring it
                if (false) {
                    throw (SdkException) null;
                }
                // Failures here are logged and not rethrown, so initialize still returns the
                // instance when the settings cannot be read.
                instance.getSdkSettings();
            } catch (SdkException e) {
                Log.e("LanriLorSDK", "LanriLorSDKException during initialising logging PG");
            }
        }
    }

    /**
     * Compares case-insensitively against the stored enrolled package. A null packageName throws
     * NullPointerException, because equalsIgnoreCase is called on it.
     */
    public static boolean isEnrolledPackage(final Context context, final String packageName){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return packageName.equalsIgnoreCase(sharedPreferences.getString(ENROLLED_ANCHOR_PACKAGE,""));
    }


    /**
     * Disconnects and reconnects the SDKManager
     *
     * @param context application context
     * @return reinitialized SDKManager
     */
    public static synchronized SDKManager reinitialize(Context context) throws SdkException {
        // disconnect without reinitializing the anchor state
        disconnect();
        // reinitialize the sdkmanager service
        return initialize(context);
    }


    /**
     * Sends this app's log file descriptor to the service. It returns false without a remote call
     * when no descriptor is available, and closes the descriptor in finally on every path once one
     * is obtained.
     */
    public boolean uploadApplicationLogs() {
        bindAnchorService();
        ParcelFileDescriptor pfd = null;
        // Starts at the fail code so that, if handleException returns without throwing, the method
        // falls through to return false.
        int result = FluxSettings.SDK_RES_FAIL.getCode();
        try {
            Log.i("LanriLorSDK", "Fetching the application logs");
            pfd = LogManagerImpl.getLogFileDescriptor();
            if (null == pfd) {
                Log.i("LanriLorSDK", "pfd is null, returning false");
                return false;
            }
            // The pending-flush flag is cleared before the upload, whether or not the upload then
            // succeeds.
            if (LogManagerImpl.isFlushPending()) {
                LogManagerImpl.setFlushPending(false);
            }
            result = anchorService.uploadLogs(pfd);
            Log.i("LanriLorSDK", "Result of uploading the application logs to anchor app : " + (result == FluxSettings.SDK_RES_SUCCESS.getCode() ?
                    "SUCCESS!!!" : "FAIL!!"));
        } catch (Exception e) {
            handleException(e, FluxSettings.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        } finally {
            if (null != pfd) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    Log.e("LanriLorSDK", "Exception while closing pfd during upload application logs");
                }
            }
        }
        // This mapping is shared with isRegistered and sendDiagnosticLogs. The fail code gives
        // false and the success code gives true. A code below the fail code is turned into
        // settings by fromCode and passed to throwIfFailed. Anything else returns false.
        if (result == FluxSettings.SDK_RES_FAIL.getCode()) {
            return false;
        } else if (result == FluxSettings.SDK_RES_SUCCESS.getCode()) {
            return true;
        } else if (result < FluxSettings.SDK_RES_FAIL.getCode()) {
            throwIfFailed(FluxSettings.fromCode(result));
        }
        return false;
    }

    /**
     * Parses the service's JSON with Gson. A null reply reaches the unexpected-exception check
     * below, and a parse error or remote failure goes through handleException. null is returned
     * only if neither check throws.
     */
    public DeviceInfo getDeviceInfo() {
        bindAnchorService();
        try {
            String deviceInfoJson = anchorService.getDeviceInfo();
            if (deviceInfoJson != null) {
                return new Gson().fromJson(deviceInfoJson, DeviceInfo.class);
            }
        } catch (Exception e) {
            handleException(e, FluxSettings.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        throwIfFailed(FluxSettings.SDK_RES_UNEXPECTED_EXCEPTION);
        return null;
    }

    /**
     * Expects JSON shaped like {"configuration":[{"name":"k","value":"v"}]} and flattens it into a
     * map from name to value.
     */
    public Map getConfiguration() {
        bindAnchorService();
        try {
            String keysJsonString = anchorService.getConfiguration();
            if (!TextUtils.isEmpty(keysJsonString)) {
                JSONObject json = new JSONObject(keysJsonString);
                // A reply without a configuration array throws JSONException, which the catch
                // passes to handleException.
                JSONArray configArray = json.getJSONArray("configuration");
                if (configArray.length() > 0) {
                    Map<String, String> keysMap = new HashMap<>();
                    for (int i = 0; i < configArray.length(); i++) {
                        // For a repeated name, the later entry overwrites the earlier one. Two
                        // entries named k with values 1 and 2 leave k mapped to 2.
                        keysMap.put(configArray.getJSONObject(i).getString("name"), configArray.getJSONObject(i).getString("value"));
                    }
                    return keysMap;
                }
            }
        } catch (Exception e) {
            handleException(e, FluxSettings.SDK_RES_UNEXPECTED_EXCEPTION);
        }
        // Reached for an empty or null reply, an empty array, or a handled exception.
        // Collections.EMPTY_MAP is immutable, so callers cannot add to it.
        return Collections.EMPTY_MAP;
    }

    public Bundle getSdkBundle() {
        // Bundle.EMPTY is what the caller gets when the remote call fails and handleException
        // returns without throwing. A null bundle from the service is returned as is.
        Bundle bundle = Bundle.EMPTY;
        bindAnchorService();
        try {
            bundle = anchorService.getSdkBundle();
        } catch (Exception e) {
            handleException(e, FluxSettings.SDK_RES_UNEXPECTED_EXCEPTION);
        }
        return bundle;
    }

    /**
     * Same flow as getDeviceInfo, parsing the reply into AppInfo.
     */
    public AppInfo getAppInfo() {
        bindAnchorService();
        try {
            String appInfoJson = anchorService.getAppInfo();
            if (appInfoJson != null) {
                return new Gson().fromJson(appInfoJson, AppInfo.class);
            }
        } catch (Exception e) {
            handleException(e, FluxSettings.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        throwIfFailed(FluxSettings.SDK_RES_UNEXPECTED_EXCEPTION);
        return null;
    }

    /**
     * Same flow as getDeviceInfo, parsing the reply into SdkSettings. initLogging calls this
     * during initialize.
     */
    public SdkSettings getSdkSettings() {
        bindAnchorService();
        try {
            String sdkSettingsJson = anchorService.getSdkSettings();
            if (sdkSettingsJson != null) {
                return new Gson().fromJson(sdkSettingsJson, SdkSettings.class);
            }
        } catch (Exception e) {
            handleException(e, FluxSettings.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        throwIfFailed(FluxSettings.SDK_RES_UNEXPECTED_EXCEPTION);
        return null;
    }

    /**
     * Only RemoteException is caught and logged, in which case the empty-string default is
     * returned. Otherwise the service's reply, null included, is returned unchanged.
     */
    public String getSdkProfile() {
        bindAnchorService();
        String profile = "";
        try {
            profile = anchorService.getSdkProfile();
            Log.i("LanriLorSDK", "SDK Profile: " + profile);
        } catch (RemoteException e) {
            Log.e("LanriLorSDK", "Error fetching SDK profile: ", e);
        }
        return profile;
    }

    /**
     * Any exception from checkAction is logged through LogManagerImpl and yields false, never an
     * SdkException.
     */
    public boolean isAllowed(String action) {
        bindAnchorService();
        int result = 0;

        try {
            result = anchorService.checkAction(action);
        } catch (Exception e) {
            LogManagerImpl.error(e.getMessage(), e);
            return false;
        }

        // a null action is also allowed when the service answers 0
        if (action == null && result == 0) {
            return true;
        }

        // A reply of 1 means allowed: checkAction("x") returning 1 gives true, and returning 0
        // gives false.
        return result == 1;
    }

    /**
     * Asks for enrollment status, the same call onServiceConnected uses to choose what to store in
     * preferences. Codes other than success and fail follow the mapping in uploadApplicationLogs.
     */
    public boolean isRegistered() {
        bindAnchorService();
        int result = FluxSettings.SDK_RES_FAIL.getCode();
        try {
            result = SDKManager.anchorService.getEnrollmentStatus();
            if (result == FluxSettings.SDK_RES_SUCCESS.getCode()){
                return true;
            } else if (result == FluxSettings.SDK_RES_FAIL.getCode()) {
                return false;
            }
        } catch (Exception e) {
            handleException(e, FluxSettings.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (result < FluxSettings.SDK_RES_FAIL.getCode()) {
            throwIfFailed(FluxSettings.fromCode(result));
        }

        return false;
    }

    /**
     * Returns the service's boolean directly. The trailing false is reached only when
     * handleException returns without throwing.
     */
    public boolean isFeatureEnabled() {
        bindAnchorService();
        try {
            return anchorService.isFeatureEnabled();
        } catch (Exception e) {
            handleException(e, FluxSettings.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return false;
    }

    /**
     * Collects diagnostic data locally, then asks the service to send it, passing an empty string
     * as the argument. Results map as in uploadApplicationLogs, except that the success and fail
     * codes return inside the try.
     */
    public boolean sendDiagnosticLogs() {
        bindAnchorService();
        int result = FluxSettings.SDK_RES_FAIL.getCode();

        try {
            Log.i("LanriLorSDK", "Fetching the application data for diagnostic logs");
            DiagnosticData.collect();
            result = anchorService.sendDiagnosticData("");
            Log.i("LanriLorSDK", "Result of sending the application data logs to anchor app : " + (result == FluxSettings.SDK_RES_SUCCESS.getCode() ?
                    "SUCCESS!!!" : "FAIL!!"));
            if (result == FluxSettings.SDK_RES_SUCCESS.getCode()) {
                return true;
            } else if (result == FluxSettings.SDK_RES_FAIL.getCode()) {
                return false;
            }

        } catch (Exception e) {
            handleException(e, FluxSettings.SDK_RES_UNEXPECTED_EXCEPTION);
        }
        if (result < FluxSettings.SDK_RES_FAIL.getCode()) {
            throwIfFailed(FluxSettings.fromCode(result));
        }
        return false;
    }

    // Throws the checked SdkException from methods that do not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic erasure makes this cast unchecked and a no-op at runtime, so the original
        // throwable propagates. At each call site T is inferred as RuntimeException, so callers
        // need no throws clause, and writing throw rethrow(...) tells the compiler that control
        // stops there.
        throw (T) thrown;
    }
}
