/*
 * Watches posted notifications through a NotificationListenerService to detect incoming calls and
 * texts. It cancels every active notification when one comes from a package outside the allowlist.
 * The outer class keeps a static allowlist shared by every instance and always seeded with this
 * app's package, and it asks the system to rebind or unbind the listener. The nested Listener
 * records its connected instance and an enabled flag, and both the outer class and
 * onNotificationPosted check them.
 */
package com.drarotec.policy.application;

import acorn.core.LibraryLoader;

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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.defect.AppLogger;
import packages.PackageHelper;
import app.tasks2.TaskCategory;
import app.timer.Clock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CogNotificationService
{
	// Mapping at the moment is bool only, but code cares more about
	// the key; the value is always set to TRUE.
	private static HashMap packageAllowlist =
        new HashMap();
    private AppLogger logger = new AppLogger(TaskCategory.NOTIFICATIONS);
    private final Context context = CogApplication.getApplication();

	static HashMap getPackageAllowlist()
	{
		return packageAllowlist;
	}

	public void allowPackage(String name)
	{
		packageAllowlist.put(name, Boolean.TRUE);
	}

	public void resetAllowlist()
	{
		packageAllowlist.clear();
		// Clearing also drops this app's own package, so it is put back at once.
		packageAllowlist.put(context.getPackageName(), Boolean.TRUE);
	}

	public void requestListenerRebind()
	{
		// Runs only at API level 24 and above. The enabled flag is set only if the rebind did not throw.
		if (Build.VERSION.SDK_INT >= 24) {
			try {
				NotificationListenerService.requestRebind(
					new ComponentName(context.getPackageName(), Listener.class.getName()));
				Listener.setEnabled(true);
			}
			catch (SecurityException e) {
			}
		}
	}

	public void requestListenerUnbind()
	{
		// Nothing happens unless the flag is set. Once inside, the flag is cleared even below API
		// 24 or when no listener is connected.
		if (Listener.isEnabled()) {
			if (Build.VERSION.SDK_INT >= 24) {
				Listener service = Listener.getInstance();
				if (service != null) {
					try {
						service.requestUnbind();
					}
					catch (SecurityException e) {
						// supposed to be a no-op anyway if we don't have the right permissions
					}
				}
			}
			Listener.setEnabled(false);
		}
	}

	public CogNotificationService(Context context)
	{
		packageAllowlist.put(context.getPackageName(), Boolean.TRUE);
	}

	public static class Listener extends NotificationListenerService
	{
		/**
		 * Set on connect and cleared on disconnect, so it is null whenever no listener is bound.
		 */
		private static Listener instance;
		private static boolean listenerEnabled;
        private AppLogger logger = new AppLogger(TaskCategory.NOTIFICATIONS);

		static Listener getInstance()
		{
			return instance;
		}

        static boolean isEnabled() { return listenerEnabled; }

        static void setEnabled(boolean setting) { listenerEnabled = setting; }

        @Override
		public void onCreate()
		{
			super.onCreate();
		}

		@Override
		public void onListenerConnected()
		{
			instance = this;
			LibraryLoader.getLibrary().logEvent("com.cogosense.notifications.allowed", new HashMap<>());
		}

		@Override
		public void onListenerDisconnected()
		{
			instance = null;
			LibraryLoader.getLibrary().logEvent("com.cogosense.notifications.denied", new HashMap<>());
		}

		private static class RecentAlert
		{
			String text;
			long timestamp;

			RecentAlert(String t)
			{
				text = t;
				timestamp = Clock.getMonotonicTime();
			}
		}

		/**
		 * Messages with the same title inside one second of monotonic time count as one alert.
		 */
		private final long dedupWindowMillis = 1000L;

		private ArrayList recentAlerts =
			new ArrayList();

        @Override
        public void onNotificationPosted(StatusBarNotification sbn)
		{
			// The phone set starts with fixed dialer packages, then adds every app that handles
			// DIAL and the default dialer; both sets are rebuilt for each notification.
			String[] phoneAppPackages = { "com.android.phone", "com.android.server.telecom", "com.google.android.dialer" };
			HashSet phoneAppPackageSet = new HashSet(Arrays.asList(phoneAppPackages));
			Intent dialIntent = new Intent();
			dialIntent.setAction("android.intent.action.DIAL");
			List<ResolveInfo> queryInfo = PackageHelper.queryActivities(
					getApplicationContext().getPackageManager(), dialIntent,
					0);
			for (ResolveInfo ri : queryInfo) {
				phoneAppPackageSet.add(ri.activityInfo.applicationInfo.packageName);
			}
			TelecomManager tm = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
			if (tm != null) {
				phoneAppPackageSet.add(tm.getDefaultDialerPackage());
			}

			String[] smsAppPackages = { "com.android.mms" };
			HashSet smsAppPackageSet = new HashSet(Arrays.asList(smsAppPackages));
			Intent messageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:+16045555555"));
			queryInfo = PackageHelper.queryActivities(
					getApplicationContext().getPackageManager(), messageIntent,
					0);
			for (ResolveInfo ri : queryInfo) {
				smsAppPackageSet.add(ri.activityInfo.applicationInfo.packageName);
			}

			Notification n = sbn.getNotification();
			if (n != null) {
				CharSequence titleDat = n.extras.getCharSequence(Notification.EXTRA_TITLE);
				String title = "unknown";
				if (titleDat != null) {
					title = titleDat.toString();
				}
				CharSequence textDat = n.extras.getCharSequence(Notification.EXTRA_TEXT);
				String text = "";
				if (textDat != null) {
					text = textDat.toString();
				}
				String cat = "unknown";
				if (n.category != null) {
					cat = n.category;
				}
				// A notification counts as a call when its package is a phone app or its category
				// is CATEGORY_CALL. The call check comes first, so a package in both sets is
				// handled as a call.
				if (phoneAppPackageSet.contains(sbn.getPackageName()) || cat.equals(Notification.CATEGORY_CALL)) {
					// Only titles made of digits, spaces, plus, minus and parentheses count as
					// numbers, reduced to plus and digits, so (555) 123-4567 becomes 5551234567. A
					// call whose title is a name sends nothing.
					if (title.matches("[-+ )(0-9]+")) {
						String phoneNumber = title.replaceAll("[^+0-9]", "");
						Intent notifyIn = new Intent();
						notifyIn.setAction("com.cogosense.policy.NOTIFY_CALL_IN");
						notifyIn.putExtra("com.cogosense.policy.NOTIFY_CALL_IN.callingAddress", phoneNumber);
						LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIn);
						// the device state monitor takes the caller's number from the call-in event
						HashMap<String, String> callIn = new HashMap<>();
						callIn.put("com.cogosense.arg.callingaddress", phoneNumber);
						LibraryLoader.getLibrary().logEvent("com.cogosense.call.in", callIn);
					}
				} else if (smsAppPackageSet.contains(sbn.getPackageName()) || cat.equals(Notification.CATEGORY_MESSAGE)) {
					// With an entry at t=0, the same title at t=400 ms is a duplicate; at t=1200
					// ms the entry has expired (0 + 1000 is not above 1200) and is removed. The
					// raw title is stored before any rewrite below.
					boolean duplicate = false;
					Iterator i = recentAlerts.iterator();
					while (i.hasNext()) {
						RecentAlert a = (RecentAlert) i.next();
						if (a.timestamp + dedupWindowMillis > Clock.getMonotonicTime()) {
							if (a.text.equals(title)) {
								duplicate = true;
								break;
							}
						} else {
							i.remove();
						}
					}
					if (!duplicate) {
						recentAlerts.add(new RecentAlert(title));

						String phoneNumber = null;
						if (title.matches("[-+ )(0-9]+")) {
							phoneNumber = title.replaceAll("[^+0-9]", "");
						} else {
							// For a title ending in a parenthesised digit run, the greedy group
							// keeps everything before the last such run, so Team (3) becomes Team
							// with its trailing space after control characters are stripped.
							Pattern p = Pattern.compile("(.*)(\\(\\d*\\))");
							Matcher m = p.matcher(title);
							if (m.find()) {
								String name = m.group(1);
								if (name != null) {
									name = name.replaceAll("\\p{C}", "");
									title = name;
								}
							}
						}
						Intent notifyIn = new Intent();
						notifyIn.setAction("com.cogosense.policy.NOTIFY_TEXT_IN");
						if (phoneNumber != null) {
							notifyIn.putExtra("com.cogosense.policy.NOTIFY_CALL_IN.originatingAddress", phoneNumber);
						} else {
							// Both cases use the same extra key; without a number, the cleaned
							// title is sent as the address.
							notifyIn.putExtra("com.cogosense.policy.NOTIFY_CALL_IN.originatingAddress", title);
						}
						LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIn);
					}
				}
			}

			// Runs for every notification, including calls, texts and notifications with no
			// Notification object. A package outside the allowlist makes a connected, enabled
			// listener cancel all notifications, not just this one.
			if (!CogNotificationService.getPackageAllowlist().containsKey(sbn.getPackageName())) {
				Listener service = Listener.getInstance();
				if (service != null && Listener.isEnabled()) {
					try {
						cancelAllNotifications();
					} catch (SecurityException e) {
						logger.error(this, "unable to cancel notifications because of exception: ", e);
					}
				}
			}
		}

		@Override
		public void onNotificationRemoved(StatusBarNotification sbn)
		{
		}
	}
}
