package auth;

import acorn.core.LibraryLoader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.activation.ActivationHelper;
import app.defect.AppLogger;
import app.defect.Subsystem;

import identity.MamAuthenticationCallback;
import identity.SDKException;
import identity.TenantInfo;
import identity.TenantLookup;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalIntuneAppProtectionPolicyRequiredException;
import com.microsoft.identity.client.exception.MsalUserCancelException;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.log.MAMLogHandlerWrapper;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.microsoft.intune.mam.policy.appconfig.MAMAppConfigManager;
import com.microsoft.intune.mam.policy.notification.MAMEnrollmentNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotificationType;

import mam.MamAppInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * The AuthManager is a singleton class that controls Microsoft Authentication Library (MSAL)
 * authentication flows. Users are interactively authenticated via MSAL. If the Valritor Mobile
 * Application Management (MAM) SDK component is present, they are also registered for MAM services.
 */
public class AuthManager {
  /** The permission scopes required for MSAL interaction. */
  public static final String[] SCOPES = { "https://graph.microsoft.com/User.Read" };

  /**
   * The static class or nested AuthManager ensures that we do not instantiate an AuthManager
   * until it is actually used.
   */
  private abstract static class InstanceHolder {
    /**
     * The JVM initializes this holder class once, on the first call to get(), so concurrent first
     * callers all see the same instance.
     */
    private static final AuthManager INSTANCE = new AuthManager();
    static AuthManager get() { return INSTANCE; }
  }

  /** The AuthManager is a singleton - use AuthManager.getInstance() to acquire the instance. */
  @NonNull
  public static AuthManager getInstance() { return InstanceHolder.get(); }

  /** The current application context. */
  private Context appContext;

  /** The currently authenticated account. */
  private TenantInfo account;

  /** Used to log operations performed by AuthManager. */
  private final AppLogger logger;

  /** Used to trigger MAM enrollment actions. */
  private MAMEnrollmentManager enrollmentManager;

  /** Used to send UI toasts using the main thread handler. */
  private final Handler mainHandler;

  private AuthManager() {
    logger = new AppLogger(Subsystem.CONFIG);
    // The handler is bound to the main looper, so work posted through it runs on the UI thread
    // whichever thread constructed the manager or asked for a toast.
    mainHandler = new Handler(Looper.getMainLooper());
  }

  /**
   * Show a toast message on the main app. Since this is reentrant, put this logic on the main thread.
   * @param text The text to display in the toast.
   */
  private void showToast(@NonNull String text) {
    // Toasts are requested from sign-in and sign-out worker threads and MSAL callbacks, so they
    // are posted to the main looper. appContext is read when the runnable runs, not when it is
    // posted.
    mainHandler.post(() -> Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show());
  }

  /**
   * Query MAMAppConfig for Valritor-assigned app configuration information.
   * @return The application configuration.
   */
  @NonNull
  public Map getAppConfig() {

    // If we're not authenticated, don't execute anything
    if (!isSignedIn()) {
      // Each call returns a new map, so callers never share or mutate one another's result.
      return new HashMap();
    }

    // Use Valritor to manage our app configuration.  If Valritor is not present, we'll
    // just pretend the map is empty.
    String upn = account.getUpn();
    // If MAMComponents has no app config manager, this is null and the method falls through to an
    // empty map.
    MAMAppConfigManager appConfigManager = MAMComponents.get(MAMAppConfigManager.class);
    if (appConfigManager != null) {
      List<Map<String,String>> userConfig = appConfigManager.getAppConfig(upn).getFullData();
      // If the first map for this UPN is empty, the first map from the lookup keyed by an empty
      // string is returned instead. Only index 0 of either list is used.
      if (!userConfig.isEmpty() && userConfig.get(0).size() == 0) {
        userConfig = appConfigManager.getAppConfig("").getFullData();
      }
      return userConfig.isEmpty() ? new HashMap() : userConfig.get(0);
    }

    // If we get here, the map is empty
    return new HashMap();
  }

  /**
   * Return the User Principal Name (or empty string) for the currently signed-in user.
   * @return The name of the user.
   */
  public @NonNull String getUpn() {

    // Return an empty string if we aren't signed in.
    if (account == null) { account = TenantLookup.find(appContext); }
    // This may load and cache the account from TenantLookup as a side effect. The result is never
    // null: it is an empty string when no account is found.
    String upn = account != null ? account.getUpn() : null;
    return upn == null ? "" : upn;
  }

  /**
   * Check valritor to see if mobile application management is enabled on the current device.
   * @return If application management is enabled.
   */
  public boolean isMamEnabled() {
    // This is false until init has set appContext. After that it depends only on whether the
    // MamAppInfo package is installed, so it can change if that package is installed or removed
    // later.
    return appContext != null && ActivationHelper.isAppInstalled(appContext, MamAppInfo.getPackageName());
  }

  /**
   * Check MSAL to see if the current user is signed-in.  If the cached account information is null
   * then check the data source to see if a "last signed in account" was stored.
   * @return If a user is signed-in.
   */
  public boolean isSignedIn() {

    // If we're not tracking an account, just go to the saved data.
    if (account == null) { account = TenantLookup.find(appContext); }

    // If the account is still null after trying to load, we're not signed in.
    return account != null;
  }

  /**
   * Perform an interactive sign-in with MSAL.  If managed applications are present, then we'll register
   * for application management as well.  Optionally call a completion block after the registration
   * action finishes to update the UI or take further actions.
   * @param activity The activity context to use to display the MSAL sign-in window.
   * @param callback A Runnable method to call after sign-in attempts (may be null).
   */
  public void signIn(@NonNull final Activity activity, final Runnable callback) {
    // The token call declares InterruptedException and MsalException, so it runs on its own thread
    // instead of the caller's.
    new Thread(() -> {
      logger.info(this, "Starting interactive auth");
      try {
        // The field is copied to a local because callbacks and signOut reassign it from other
        // threads. null is passed when no account is cached.
        TenantInfo current = account;
        String currentUser = current != null ? current.getUpn() : null;
        SDKException.acquireToken(activity, SCOPES, currentUser, new AuthCallback(callback));
      } catch (MsalException | InterruptedException ex) {
        // On this path the failure is logged and the caller's Runnable is run here.
        logger.error(this, "authentication error occured", ex);
        if (callback != null) {
          callback.run();
        }
      }
    }).start();
  }

  /**
   * Sign out the currently signed-in user via MSAL and unregister for mobile device management (if we
   * are managed there).  This method operates asynchronously to keep the logged-in account active
   * until all MAM operations have been completed.
   */
  public void signOut() {
    new Thread(() -> {
      logger.info(this, "Starting user logout");
      // Loading the persisted account lets sign-out work after a process restart, when nothing is
      // cached yet.
      if (account == null) { account = TenantLookup.find(appContext); }
      TenantInfo current = account;
      if (current == null) return;
      try {
        // An MSAL failure is caught and logged, and the MAM unregister and local clearing below
        // still run.
        SDKException.signOut(appContext, current.getAccountId());
      } catch (MsalException | InterruptedException ex) {
        logger.error(this, "authentication error occured", ex);
      }
      // enrollmentManager is assigned only when this same check passed in init.
      if (isMamEnabled() && enrollmentManager != null) {
        enrollmentManager.unregisterAccountForMAM(current.getUpn());
      }
      // The persisted account is cleared before the field is nulled. Otherwise a concurrent
      // isSignedIn could reload the old account after the field became null.
      TenantLookup.clear(appContext);
      account = null;
    }).start();
  }

  /**
   * Initialize services to support registration of the application identity with MDM services and
   * ensure that MAM services can support app configuration and policies.
   * @param appContext The application context that registered MAM identity and policies.
   */
  public void init(Application appContext) {
    // Only the first call takes effect. Later calls, even with a different Application, do not
    // re-register callbacks, receivers or the log handler.
    if (this.appContext == null) {
      this.appContext = appContext;

      // If Valritor app protection is available, register with the MAM services.
      if (isMamEnabled()) {
        enrollmentManager = MAMComponents.get(MAMEnrollmentManager.class);

        // Configure the SDK with MSAL authentication identity options.
        enrollmentManager.registerAuthenticationCallback(new MamAuthenticationCallback(this.appContext));

        // Hook up a callback to MAM enrollment requests that will let us track enrollment status.
        MAMComponents.get(MAMNotificationReceiverRegistry.class)
                .registerReceiver(notification -> {
                  // The receiver is registered only for MAM_ENROLLMENT_RESULT, but it still checks
                  // the concrete type before casting.
                  if (notification instanceof MAMEnrollmentNotification) {
                    MAMEnrollmentManager.Result result =
                            ((MAMEnrollmentNotification) notification).getEnrollmentResult();

                    // Success and COMPANY_PORTAL_REQUIRED are ignored here; every other result is
                    // logged by name at debug level.
                    switch (result) {
                      case ENROLLMENT_SUCCEEDED:
                        break;
                      case COMPANY_PORTAL_REQUIRED:
                        break;
                      default:
                        logger.debug(this, "MAM enrollment notification received: " + result.name());
                        break;
                    }
                  } else {
                    logger.debug(this, "Unexpected MAM notification type received");
                  }
                  return true;
                }, MAMNotificationType.MAM_ENROLLMENT_RESULT);

        // Register a log handler that forwards MAM log messages to the app logger.
        MAMLogHandlerWrapper handlerWrapper = MAMComponents.get(MAMLogHandlerWrapper.class);
        if (handlerWrapper != null) {
          // logHandler is a field initializer, so it is already set when init runs after
          // construction.
          handlerWrapper.addHandler(logHandler, false);
        }
      }
    }
  }

  /**
   * Release resources used by the AuthManager.
   */
  public void release() {
    if (appContext != null) {
      MAMLogHandlerWrapper handlerWrapper = MAMComponents.get(MAMLogHandlerWrapper.class);
      if (handlerWrapper != null) {
        handlerWrapper.removeHandler(logHandler);
      }
    }
  }

  /**
   * The logHandler for the AuthManager wires up log messages from the Valritor MAM SDK to the app logger.
   */
  private final java.util.logging.Handler logHandler = new java.util.logging.Handler() {
    @Override
    public void publish(@SuppressWarnings("NullableProblems") LogRecord record) {

      // Records are dropped while the library factory is null. Only the exact INFO, WARNING and
      // SEVERE levels are forwarded; levels such as FINE or CONFIG are discarded.
      if (LibraryLoader.getLibrary().getProfile() != null) {
        Level level = record.getLevel();
        if (level.intValue() == Level.INFO.intValue()) {
          logger.info(this, "MAM: " + record.getLevel().toString() + ": " + record.getMessage());
        } else if (level.intValue() == Level.WARNING.intValue()) {
          logger.warn(this, "MAM: " + record.getLevel().toString() + ": " + record.getMessage());
        } else if (level.intValue() == Level.SEVERE.intValue()) {
          logger.error(this, "MAM: " + record.getLevel().toString() + ": " + record.getMessage());
        }
      }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
  };

  /**
   * An MSAL AuthenticationCallback used to update the UI on authentication results.
   */
  private class AuthCallback implements AuthenticationCallback {

    final Runnable callback;
    AuthCallback(Runnable callback) {
      this.callback = callback;
    }

    @Override
    public void onCancel() {
      // The caller's Runnable runs on cancel, error and success alike, so a UI refresh always
      // follows a completed attempt.
      showToast("User cancelled auth attempt");
      if (callback != null) { callback.run(); }
    }

    @Override
    public void onError(MsalException exception) {
      logger.error(this, "authentication failed", exception);

      if (exception instanceof MsalIntuneAppProtectionPolicyRequiredException) {
        // The exception carries the identity of the account that needs app protection; keep it as the current account.
        MsalIntuneAppProtectionPolicyRequiredException msalValritorAppProtectionPolicyRequiredException = (MsalIntuneAppProtectionPolicyRequiredException) exception;
        String upn = msalValritorAppProtectionPolicyRequiredException.getAccountUpn();
        String userId = msalValritorAppProtectionPolicyRequiredException.getAccountUserId();
        String tenantId = msalValritorAppProtectionPolicyRequiredException.getTenantId();
        String authority = msalValritorAppProtectionPolicyRequiredException.getAuthorityUrl();
        // Unlike onSuccess, this account is not saved through TenantLookup. After a process
        // restart, isSignedIn will not find it.
        account = new TenantInfo(upn, userId, tenantId, authority);
        if (isMamEnabled() && enrollmentManager != null) {
          enrollmentManager.registerAccountForMAM(upn, userId, tenantId, authority);
        }

        showToast("Valritor App Protection Policy required.");
        logger.info(this, "MsalIntuneAppProtectionPolicyRequiredException received.");
        logger.info(this, String.format(
                "Data from broker: UPN: %s; AAD ID: %s; Tenant ID: %s; Authority: %s",
                upn,
                userId,
                tenantId,
                authority));
      } else if (exception instanceof MsalUserCancelException) {
        showToast("User cancelled sign-in request");
      } else {
        showToast("Exception occurred - check logcat");
      }
      if (callback != null) { callback.run(); }
    }

    @Override
    public void onSuccess(IAuthenticationResult authenticationResult) {
      IAccount activeAccount = authenticationResult.getAccount();
      String newUpn = activeAccount.getUsername();
      String newId = activeAccount.getId();
      String newTenantId = activeAccount.getTenantId();
      String newAuthority = activeAccount.getAuthority();
      String msg = "Authentication succeeded for user " + newUpn;
      logger.info(this, msg);
      showToast(msg);

      // Remember and persist the signed-in account.
      account = new TenantInfo(newUpn, newId, newTenantId, newAuthority);

      // The account is saved so that TenantLookup.find can restore it in isSignedIn, getUpn and
      // signOut after a restart.
      TenantLookup.save(appContext, account);

      // If we're using Valritor, complete registration now.
      if (isMamEnabled() && enrollmentManager != null) {
        // MAM registration uses the same four values just stored in the account.
        enrollmentManager.registerAccountForMAM(newUpn, newId, newTenantId, newAuthority);
      }
      // The callback runs only after the account has been saved and any MAM registration call has
      // returned.
      if (callback != null) { callback.run(); }
    }
  }
}
