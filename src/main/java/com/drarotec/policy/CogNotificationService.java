package com.drarotec.policy;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;

import lib.core.common.sdk.EventTracker;
import lib.core.common.settings.Setting;
import lib.core.common.time.Clock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** Enables and disables the notification listener and keeps the packages whose notifications are allowed. */
public class CogNotificationService {

   private static Setting mdndeSetting;
  private final Context context;
    /**
     * Static and shared with Listener. Presence of a key means allowed; the Boolean value is never
     * read.
     */
    private static HashMap<String , Boolean> allowedPackages = new HashMap<>();

  /** Reports incoming calls and messages as events and cancels notifications while active. */
  public static class Listener extends NotificationListenerService{
      private class RecentMessage {
          String text;
          long timestamp;

          RecentMessage(String text) { this.text = text; this.timestamp = Clock.now(); }
      };

      private final long dedupWindowMillis = 1000;
      private ArrayList<RecentMessage> recentMessages = new ArrayList<>();

      static boolean isActive() {
          return isActive;
      };
      
      private static boolean isActive;
      private static Listener instance;

      public Listener() {}


      @Override
      public void onCreate() {
          super.onCreate();
          if (Build.VERSION.SDK_INT < 21)
              // onListenerConnected is not available before API 21
              Listener.instance = this;
      }

      @Override
      public void onListenerConnected() {
          // instance is non-null only while the system has the listener connected, and
          // cancelAllNotifications depends on that.
          Listener.instance = this;
      }

      @Override
      public void onListenerDisconnected() {
          Listener.instance = null;
      }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {}

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
          // incoming calls and messages are reported as events
          String[] dpn = {"com.android.phone", "com.android.server.telecom", "com.google.android.dialer"};
          // The package sets are rebuilt for every notification, so dialer and messaging apps
          // installed later are picked up.
          Set<String> dialerPackages = new HashSet<>(Arrays.asList(dpn));

          Intent dialIntent = new Intent();
          dialIntent.setAction(Intent.ACTION_DIAL);

          List<ResolveInfo> dialerHandlers = getApplicationContext().getPackageManager().queryIntentActivities(dialIntent, 0);
          for ( ResolveInfo resolveInfo : dialerHandlers){
              dialerPackages.add(resolveInfo.activityInfo.applicationInfo.packageName);
          }
          if (Build.VERSION.SDK_INT >= 23){
              TelecomManager tm = (TelecomManager)getSystemService(Context.TELECOM_SERVICE);
              String defaultDialerPackage = null;
              if (tm != null) {
                  defaultDialerPackage = tm.getDefaultDialerPackage();
                  dialerPackages.add(defaultDialerPackage);
              }
          }

          String[] smspn = {"com.android.mms"};
          Set<String> messagePackages = new HashSet<>(Arrays.asList(smspn));

          // Only the sms: scheme decides which activities resolve. Their packages are treated as
          // messaging apps.
          Intent messagingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:+16045555555"));
          List<ResolveInfo> messagingHandlers = getApplicationContext().getPackageManager().queryIntentActivities(messagingIntent, 0);
          for ( ResolveInfo resolveInfo : messagingHandlers){
              messagePackages.add(resolveInfo.activityInfo.applicationInfo.packageName);
          }
          Notification n = notification.getNotification();
          String title, message, category;
          title = message = category = "unknown";

          if ( n != null ) {
              // Title and text are read only from API 19, and the category only from API 21.
              // Otherwise they stay "unknown".
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                  CharSequence ttseq = n.extras.getCharSequence(Notification.EXTRA_TITLE);
                  if (ttseq != null)
                      title = ttseq.toString();
                  CharSequence msseq = n.extras.getCharSequence(Notification.EXTRA_TEXT);
                  if (msseq != null)
                      message = msseq.toString();
              }
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                  String cat = n.category;
                  if (cat != null) {
                      category = cat;
                  }

              }

              // Calls are checked first, so a notification from a dialer package is reported as a
              // call, never as a text.
              if (dialerPackages.contains(notification.getPackageName()) || category.equals(Notification.CATEGORY_CALL)) {
                  // Only titles made of digits, spaces, "+", "-" and parentheses count as numbers.
                  // For example "(555) 123-4567" becomes "5551234567". A title holding a contact
                  // name reports no call event.
                  if (title.matches("[-+ )(0-9]+")) {
                      String number = title.replaceAll("[^+0-9]", "");

                      HashMap<String, String> eventArgs = new HashMap<>();
                      eventArgs.put("com.cogosense.arg.callingaddress", number);

                      EventTracker.getInstance().track("com.cogosense.call.in", eventArgs);
                  }
              } else if (messagePackages.contains(notification.getPackageName()) || category.equals(Notification.CATEGORY_MESSAGE)) {
                  // Entries older than dedupWindowMillis (1000 ms) are pruned while scanning. A
                  // message with the same title inside that window returns early, after running the
                  // same cancel step as at the end.
                  for (Iterator<RecentMessage> i = recentMessages.iterator(); i.hasNext();) {
                      RecentMessage msg = i.next();
                      if (msg.timestamp + dedupWindowMillis > Clock.now()) {
                          // the same message was reported a moment ago
                          if (msg.text.equals(title)) {
                              if (!allowedPackages.containsKey(notification.getPackageName()) && instance != null && isActive)
                                  cancelAllNotifications();
                              return;
                          }
                      } else i.remove();
                  }

                  recentMessages.add(new RecentMessage(title));

                  String number = null;
                  if (title.matches("[-+ )(0-9]+"))
                      number = title.replaceAll("[^+0-9]","");

                  HashMap<String, String> eventArgs = new HashMap<>();

                  // A non-numeric title, such as a contact name, is sent unchanged as the
                  // originating address.
                  if (number != null) {
                      eventArgs.put("com.cogosense.arg.originatingaddress", number);
                  } else {
                      eventArgs.put("com.cogosense.arg.originatingaddress", title);
                  }
                  EventTracker.getInstance().track("com.cogosense.text.in", eventArgs);
              }
          }

        // The events above are reported whether or not the listener is active. Cancelling needs
        // both a connected listener and isActive.
        String pname = notification.getPackageName();
          // a notification from a package that is not allowed cancels all notifications
          if (allowedPackages.containsKey(pname)) return;

          if (instance != null && isActive) {
              cancelAllNotifications(); // cancels all visible notifications
            }
        }
  }

  /**
   * The stored context comes from the application instance, so CogApplication.onCreate must have
   * run first. The argument only supplies the package to allow.
   */
  public CogNotificationService(Context applicationContext) {
    this.context = CogApplication.getApplicationInstance();
    allowedPackages.put(applicationContext.getPackageName(), true);
  }

    public void clearAllowedPackages(){
        allowedPackages.clear();
        // Re-adds the app's own package so its notifications stay allowed after a clear.
        allowedPackages.put(context.getPackageName(), true);
    }

@SuppressLint("WrongConstant")
  public void enableListener() {
    if (mdndeSetting == null) {
      mdndeSetting = new Setting("MDNDE", false);
    }
    // Nothing happens unless the MDNDE setting is enabled. A rebind is requested only on API 24
    // and up.
    if ( mdndeSetting.isEnabled()) {
      if (Build.VERSION.SDK_INT >= 24)
        NotificationListenerService.requestRebind(new ComponentName(context.getPackageName(), Listener.class.getName()));
      Listener.isActive = true;
    }
  }

@SuppressLint("WrongConstant")
  public void disableListener() {
      if (mdndeSetting == null) {
          mdndeSetting = new Setting("MDNDE", false);
      }
    // Also runs when the setting is off but the listener is still marked active, so isActive
    // always ends up false. Unbinding needs a connected instance.
    if (mdndeSetting.isEnabled() || Listener.isActive()) {
        if (Build.VERSION.SDK_INT >= 24 && Listener.instance != null)
            Listener.instance.requestUnbind();

        Listener.isActive = false;
    }
  }
    public void allowPackage(String packageName){
        allowedPackages.put(packageName, true);
    }
}
