/*
 * Static helpers in front of the library object returned by LibraryLoader.getLibrary(): most
 * getters forward one call to it, and several cache the answer in the private static fields below
 * on first use. A group of account methods keeps a JSON string in step with the persisted
 * "bigAccountId" value. That string is read with getSerial and written back with setLanguage, and
 * clearAccountData is called whenever its "bai" key names another account. Time helpers build
 * ISO-8601 strings and zone offsets from getServerTimeMillis. The rest are stand-alone hex, number
 * formatting, statistics, string splitting and file helpers.
 */
package acorn.core;

import app.store.FileSystemEntry;
import app.store.LineReader;
import app.store.Platform;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.registry.PersistedValue;
import app.registry.Registry;
import app.region.RegionRequests;
import app.task.TaskId;
import app.theme.ResourceManager;
import files.FirmwareFile;
import files.FileFilter;
import json.JsonException;
import json.JsonObject;
import platform.OsVersionHelper;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

public abstract class SessionUtils {
	/**
	 * Added to System.currentTimeMillis by getServerTimeMillis, so the time helpers here read the
	 * clock through this shift; it starts at zero.
	 */
	private static long timeOffset = 0L;

	/**
	 * Lazily filled caches: clientId, installId, deviceName and deviceKey are refetched while null
	 * or empty, whereas sdkVersion, appVersion and bundleId are fetched only while null, so an
	 * empty answer is kept. adId, email and token are also written by the account methods.
	 */
	private static String clientId = null;
	private static String installId = null;
	private static String deviceName = null;
	private static String deviceKey = null;
	private static String trackingId = null;
	private static String adId = null;
	private static String email = null;
	private static String token = null;
	private static String bundleId = null;
	private static String sdkVersion = null;
	private static String appVersion = null;

	public static String formatIsoTime(long time) {
		return buildIsoTimestamp(time, false);
	}

	/**
	 * A time of 0 means the current server time. The calendar fields come from
	 * Calendar.getInstance, so they are in the default zone. The suffix comes from
	 * getTimeZoneOffsetMillis, which measures the offset at the current server time rather than at
	 * time.
	 */
	private static String buildIsoTimestamp(long time, boolean addMillis) {
		Calendar calendar = Calendar.getInstance();
		if (time == 0L) {
			time = getServerTimeMillis();
		}
		calendar.setTime(new Date(time));
		int offset = getTimeZoneOffsetMillis() / 1000;
		StringBuilder tz = new StringBuilder();
		if (offset == 0) {
			tz.append('Z');
		} else {
			// Both parts keep the sign of the offset: -19800 s gives hours -5 and minutes (-19800
			// + 18000) / 60 = -30, so the suffix becomes "-0530"; +20700 s gives "+0545".
			int hours = offset / 3600;
			int minutes = (offset - hours * 3600) / 60;
			// Testing minutes when hours is zero covers offsets under an hour, so -1800 s prints
			// as "-0030" rather than "+0030".
			if (hours < 0 || (hours == 0 && minutes < 0)) {
				tz.append('-');
			} else {
				tz.append('+');
			}
			if (hours < 0) {
				hours = -hours;
			}
			if (minutes < 0) {
				minutes = -minutes;
			}
			if (hours < 10) {
				tz.append('0');
			}
			tz.append(hours);
			if (minutes < 10) {
				tz.append('0');
			}
			tz.append(minutes);
		}
		StringBuilder ts = new StringBuilder();
		// Calendar field 1 is YEAR, 2 the zero-based MONTH (hence + 1), 5 DAY_OF_MONTH, 11
		// HOUR_OF_DAY, 12 MINUTE and 13 SECOND.
		ts.append(calendar.get(1));
		ts.append('-');
		ts.append(padTwoDigits(calendar.get(2) + 1));
		ts.append('-');
		ts.append(padTwoDigits(calendar.get(5)));
		ts.append('T');
		ts.append(padTwoDigits(calendar.get(11)));
		ts.append(':');
		ts.append(padTwoDigits(calendar.get(12)));
		ts.append(':');
		ts.append(padTwoDigits(calendar.get(13)));
		if (addMillis) {
			// Milliseconds come from the raw epoch value, padded to three digits: 1234567 % 1000 =
			// 567 gives ".567", and 7 gives ".007".
			int millis = (int) (time % 1000L);
			if (millis < 10) {
				ts.append(".00");
				ts.append(millis);
			} else if (millis < 100) {
				ts.append(".0");
				ts.append(millis);
			} else {
				ts.append('.');
				ts.append(millis);
			}
		}
		ts.append(tz.toString());
		return ts.toString();
	}

	public static String formatIsoTimeMillis(long time) {
		return buildIsoTimestamp(time, true);
	}

	/**
	 * A null stream returns null instead of reaching the storage reader.
	 */
	public static LineReader parseResponse(InputStream input) {
		if (input == null) {
			return null;
		}
		return LibraryLoader.getLibrary().getStorage().read(input);
	}

	public static String getUserKey() {
		return LibraryLoader.getLibrary().getUrl();
	}

	public static String getServerUrl() {
		return LibraryLoader.getLibrary().getName();
	}

	public static String getSdkVersion() {
		if (sdkVersion == null) {
			sdkVersion = LibraryLoader.getLibrary().getStorage().getGroup();
		}
		return sdkVersion;
	}

	public static String getLocaleCode() {
		return LibraryLoader.getLibrary().getHost();
	}

	/**
	 * Joins the storage label, with spaces turned into underscores, the description and the id
	 * with dashes, so label "My App" gives a string starting "My_App-".
	 */
	public static String getUserAgent() {
		StringBuilder ua = new StringBuilder();
		ua.append(LibraryLoader.getLibrary().getStorage().getLabel().replace(' ', '_'));
		ua.append("-");
		ua.append(LibraryLoader.getLibrary().getStorage().getDescription());
		ua.append("-");
		ua.append(LibraryLoader.getLibrary().getStorage().getId());
		return ua.toString();
	}

	public static String getSettingsId() {
		return LibraryLoader.getLibrary().getAppVersion();
	}

	public static String getDeviceFingerprint() {
		return LibraryLoader.getLibrary().getVersion();
	}

	public static String getDeviceName() {
		if (SessionUtils.isNullOrEmpty(deviceName)) {
			deviceName = LibraryLoader.getLibrary().getRegion();
		}
		return deviceName;
	}

	/**
	 * Lower-cases getDeviceName's value and removes spaces, so "My Phone" becomes "myphone";
	 * cached once non-empty.
	 */
	public static String getDeviceKey() {
		if (SessionUtils.isNullOrEmpty(deviceName)) {
			getDeviceName();
		}
		if (SessionUtils.isNullOrEmpty(deviceKey)) {
			deviceKey = deviceName.toLowerCase();
			deviceKey = deviceKey.replaceAll(" ", "");
		}
		return deviceKey;
	}

	public static String getInstallId() {
		if (SessionUtils.isNullOrEmpty(installId)) {
			installId = LibraryLoader.getLibrary().getLocale();
		}
		return installId;
	}

	/**
	 * Not cached: the library is asked on every call. When its answer is null or empty,
	 * OsVersionHelper.getBigAccountId is used instead, and a null or empty result becomes "", so
	 * this never returns null.
	 */
	public static String getTrackingId() {
		trackingId = LibraryLoader.getLibrary().getSdkVersion();
		if (SessionUtils.isNullOrEmpty(trackingId) || trackingId.equals("")) {
			trackingId = OsVersionHelper.getBigAccountId();
		}
		if (!SessionUtils.isNullOrEmpty(trackingId)) {
			return trackingId;
		}
		return "";
	}

	public static String getClientId() {
		if (SessionUtils.isNullOrEmpty(clientId)) {
			clientId = LibraryLoader.getLibrary().getHardwareId();
		}
		return clientId;
	}

	/**
	 * Returns "" when no bigAccountId is persisted. If the stored JSON's "bai" names a different
	 * account, everything is cleared and "" is returned. If "bai" is missing, the current id is
	 * written in and saved back before the email is read. A JsonException yields "" without
	 * clearing, unlike getAdId.
	 */
	public static String getEmail() {
		PersistedValue identity = new PersistedValue("bigAccountId", "");

		if (identity.get().equals("")) {
			return "";
		}

		try {
			JsonObject json = new JsonObject(LibraryLoader.getLibrary().getSerial());

			if (json.has("bai")) {
				String id = json.getString("bai");
				if (!id.equals(identity.get())) {
					clearAccountData();
					return "";
				}
			} else {
				json.put("bai", identity.get());

				LibraryLoader.getLibrary().setLanguage(json.toString());
			}

			email = json.getString("email");
		} catch (JsonException e) {
			email = "";
		}

		return email;
	}

	public static String getPackageName() {
		return LibraryLoader.getLibrary().getPackageName();
	}

	public static String getTempDirectory() {
		return LibraryLoader.getLibrary().getFileSystem().lookup("tmp");
	}

	public static String getBundleId() {
		if (bundleId == null) {
			bundleId = LibraryLoader.getLibrary().getPlatform();
		}
		return bundleId;
	}

	public static String getFlavor() {
		return LibraryLoader.getLibrary().getVendor();
	}

	public static byte[] hexToBytes(String hex) {
		// an odd-length input is padded with a trailing zero nibble
		if ((hex.length() & 0x1) == 1) {
			hex = hex.concat("0");
		}

		// Each byte comes from two characters parsed base 16 and narrowed, so "ff" gives (byte)
		// 255 = -1 and "abc" padded to "abc0" gives {0xab, 0xc0}. A non-hex character makes
		// Integer.parseInt throw NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	public static boolean isLimitAdTracking() {
		return LibraryLoader.getLibrary().isTrusted();
	}

	public static boolean isConsentGranted() {
		return LibraryLoader.getLibrary().isActive();
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * The suffix must not be null, since a switch on a null String throws NullPointerException.
	 */
	public static boolean isGuardianAccount() {
		String accountType = LibraryLoader.getLibrary().getNetworkInfo().getSuffix();
		switch (accountType) {
			case "guardian":
				return true;
			default:
				return false;
		}
	}

	/**
	 * Forwards the request to the library first. A location change then opens the GPS sensor when
	 * one exists, restarts the AcornManager and stops all region requests for TaskId.ANON. A
	 * physical-activity change only restarts the manager, and other types get nothing more.
	 */
	public static void onPermissionChanged(Platform.PermissionType permissionType) {
		LibraryLoader.getLibrary().requestPermission(permissionType);

		if (permissionType == Platform.PermissionType.PERM_LOCATION) {
			AcornManager mgr = AcornManager.getInstance();
			if (mgr.hasGpsSensor()) {
				mgr.openGpsSensor();
			}
			mgr.restart();
			RegionRequests.stopAll(TaskId.ANON);
		} else if (permissionType == Platform.PermissionType.PERM_PHYSICAL_ACTIVITY) {
			AcornManager.getInstance().restart();
		}
	}

	public static boolean isSyncEnabled() {
		return LibraryLoader.getLibrary().isSecure();
	}

	/**
	 * Pads single digits with a leading zero, so 7 gives "07".
	 */
	private static String padTwoDigits(int i) {
		return (i < 10 ? "0" + i : new StringBuilder().append(i).toString());
	}

	/**
	 * Server time shifted by the default zone's offset at that instant, so in a zone two hours
	 * ahead the result is 7,200,000 ms larger; its UTC fields then read as local wall-clock time.
	 */
	public static long getLocalTimeMillis() {
		long time = getServerTimeMillis();

		Date d = new Date(time);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		// Milliseconds since local midnight from MILLISECOND (14), SECOND (13), MINUTE (12) and
		// HOUR_OF_DAY (11), the form TimeZone.getOffset takes as its last argument.
		int time_of_day = calendar.get(14) + calendar.get(13) * 1000 + calendar.get(12) * 60 * 1000
				+ calendar.get(11) * 3600 * 1000;

		TimeZone tz = TimeZone.getDefault();
		// Era 1 is GregorianCalendar.AD; passing the date and day of week (field 7) lets getOffset
		// include daylight saving for that day.
		int offset = tz.getOffset(1, calendar.get(1), calendar.get(2), calendar.get(5), calendar.get(7),
				time_of_day);

		return time + offset;
	}

	public static String toHex(byte[] d) {
		return toHexFrom(d, 0);
	}

	public static long getServerTimeMillis() {
		return System.currentTimeMillis() + timeOffset;
	}

	public static String toHexFrom(byte[] d, int offset) {
		return toHexRange(d, offset, -1);
	}

	public static int getServerTimeSeconds() {
		return (int) (getServerTimeMillis() / 1000L);
	}

	/**
	 * A len of -1 means through the end of the array, which is how toHex and toHexFrom call it.
	 * Each byte is masked to 0..255 and padded to two lowercase digits, so {0x0a, (byte) 0xff}
	 * gives "0aff".
	 */
	public static String toHexRange(byte[] d, int offset, int len) {
		StringBuilder out = new StringBuilder();
		if (len == -1) {
			len = d.length - offset;
		}
		for (int i = 0; i < len; i++) {
			String t = Integer.toHexString(d[(i + offset)] & 0xFF);
			if (t.length() == 1) {
				out.append("0");
				out.append(t);
			} else {
				out.append(t);
			}
		}
		return out.toString();
	}

	/**
	 * Scales value by 10 per decimal place, rounds half away from zero to an int, then inserts the
	 * point into the digit string: 3.14159 with precision 2 becomes 314, then "3.14".
	 */
	public static String formatFixed(double value, int precision) {
		if (precision < 0) {
			throw new IllegalArgumentException("negative precision");
		}
		int i;
		for (i = 0; i < precision; i++) {
			value *= 10;
		}
		i = (int) (value + ((value < 0) ? -0.5D : 0.5D));
		String intStr = Integer.toString(i);
		StringBuilder fixedStr = new StringBuilder(intStr);
		int len = intStr.length();
		int negative = (fixedStr.charAt(0) == '-') ? 1 : 0;
		// Counts the zeros missing before the first digit, with a minus sign counted as a
		// character. For 0.05 at precision 2, the int 5 gets "0." plus one '0', giving "0.05", and
		// -0.05 gives "-0.05". For -3.14159 the int -314 yields -1, and the point lands at index
		// 2, giving "-3.14".
		int num_insert = precision - len;
		if (negative != 0) {
			num_insert++;
		}
		if (num_insert >= 0) {
			fixedStr.insert(negative, "0.");
			for (i = num_insert; --i >= 0;) {
				fixedStr.insert(negative + 2, '0');
			}
		} else {
			fixedStr.insert(len - precision, '.');
		}
		return fixedStr.toString();
	}

	/**
	 * Elements must be Double, or the cast throws ClassCastException; an empty list gives 0.
	 */
	public static double mean(List list) {
		if (list.size() == 0) {
			return 0.0D;
		}
		double sum = 0.0D;
		for (Object aList : list) {
			sum += (Double) aList;
		}
		return sum / list.size();
	}

	/**
	 * Clears the "abstractDid" persisted value and the cached adId, email and token, then calls
	 * the library's flush; the bigAccountId value and the stored JSON are not touched here.
	 */
	public static void clearAccountData() {
		AppLogger.warn(Subsystem.MAIN, SessionUtils.class, "erasing authenitication information");

		PersistedValue bn = new PersistedValue("abstractDid", "");
		bn.clear();

		adId = "";
		email = "";
		token = "";

		LibraryLoader.getLibrary().flush();
	}

	/**
	 * A NaN mean selects the sample variance, which computes its own mean; any other mean uses the
	 * population form. For [1.0, 3.0], NaN gives sqrt(2) and mean 2 gives 1.
	 */
	public static double standardDeviation(List list, double mean) {
		if (Double.isNaN(mean)) {
			return Math.sqrt(variance(list));
		}
		return Math.sqrt(varianceAround(list, mean));
	}

	/**
	 * Emptying the cache first makes the next getAdId read the stored copy. aid then goes into the
	 * JSON under "adid", into "abstractDid" and to checkAccess. Nothing is stored without a
	 * persisted bigAccountId, and a "bai" mismatch or JsonException clears the account data.
	 */
	public static void storeAdId(String aid) {
		adId = "";

		PersistedValue identity = new PersistedValue("bigAccountId", "");

		if (identity.get().equals("")) {
			return;
		}

		try {
			JsonObject json = new JsonObject(LibraryLoader.getLibrary().getSerial());

			if (json.has("bai")) {
				String id = json.getString("bai");
				if (!id.equals(identity.get())) {
					clearAccountData();
					return;
				}
			} else {
				json.put("bai", identity.get());
			}
			json.put("adid", aid);

			LibraryLoader.getLibrary().setLanguage(json.toString());
		} catch (JsonException e) {
			clearAccountData();
			return;
		}

		PersistedValue value = new PersistedValue("abstractDid", "");
		value.set(aid);

		LibraryLoader.getLibrary().checkAccess("adid", aid);
	}

	/**
	 * Sample variance dividing by n - 1: [1.0, 3.0] has mean 2 and variance (1 + 1) / 1 = 2. Lists
	 * of zero or one element give 0, which also avoids dividing by zero.
	 */
	public static double variance(List list) {
		if (list.size() <= 1) {
			return 0.0D;
		}
		double mean = mean(list);
		double sum = 0.0D;
		for (Object aList : list) {
			sum += (((Double) aList).doubleValue() - mean) * (((Double) aList).doubleValue() - mean);
		}
		return sum / (list.size() - 1);
	}

	/**
	 * Persists bigAccountId, then replaces the stored JSON with only "bai", "email" and "token",
	 * dropping any earlier "adid". An old JSON naming another account is cleared first and the new
	 * one is still written. An unparsable old JSON clears the data and writes nothing.
	 */
	public static void saveAccount(String bigAccountId, String email, String token) {
		PersistedValue identity = new PersistedValue("bigAccountId", "");

		identity.set(bigAccountId);
		identity.save();

		String accountString = LibraryLoader.getLibrary().getSerial();
		// A null or empty old JSON skips the comparison.
		if (!SessionUtils.isNullOrEmpty(accountString)) {
			try {
				JsonObject json = new JsonObject(accountString);

				if (json.has("bai")) {
					String id = json.getString("bai");
					if (!id.equals(identity.get())) {
						clearAccountData();
					}
				}
			} catch (JsonException e) {
				clearAccountData();
				return;
			}

		}

		try {
			JsonObject json = new JsonObject();
			json.put("bai", bigAccountId);
			json.put("email", email);
			json.put("token", token);

			LibraryLoader.getLibrary().setLanguage(json.toString());
		} catch (JsonException e) {
			clearAccountData();
			return;
		}
	}

	/**
	 * Population variance dividing by n: [1.0, 3.0] around 2 gives (1 + 1) / 2 = 1; an empty list
	 * gives 0.
	 */
	public static double varianceAround(List list, double mean) {
		if (list.size() == 0) {
			return 0.0D;
		}
		double sum = 0.0D;
		for (Object aList : list) {
			sum += (((Double) aList).doubleValue() - mean) * (((Double) aList).doubleValue() - mean);
		}
		return sum / list.size();
	}

	/**
	 * Stores 0 and persists the key; markProvisioned stores 2 the same way, while
	 * clearProvisionedState removes the key without a persist call.
	 */
	public static void resetProvisionedState() {
		Registry.getInstance().putInt("provisionedState", 0);
		Registry.getInstance().persist("provisionedState");
	}

	/**
	 * A different "bai" clears everything. A matching one with "adid" drops that key, the cached
	 * adId and "abstractDid". A missing "bai" is filled in. Unless cleared, the JSON is written
	 * back.
	 */
	public static void syncAccountState() {
		PersistedValue identity = new PersistedValue("bigAccountId", "");

		if (identity.get().equals("")) {
			return;
		}

		try {
			JsonObject json = new JsonObject(LibraryLoader.getLibrary().getSerial());

			if (json.has("bai")) {
				String id = json.getString("bai");
				if (!id.equals(identity.get())) {
					clearAccountData();
					return;
				} else if (json.has("adid")) {
					adId = "";
					json.remove("adid");

					PersistedValue bn = new PersistedValue("abstractDid", "");
					bn.clear();
				}
			} else {
				json.put("bai", identity.get());
			}

			LibraryLoader.getLibrary().setLanguage(json.toString());
		} catch (JsonException e) {
			clearAccountData();
			return;
		}
	}

	public static void markProvisioned() {
		Registry.getInstance().putInt("provisionedState", 2);
		Registry.getInstance().persist("provisionedState");
	}

	public static void clearProvisionedState() {
		Registry.getInstance().remove("provisionedState");
	}

	/**
	 * Returns true after sleeping wait milliseconds, or false if the thread is interrupted during
	 * the sleep.
	 */
	public static boolean isReady(long wait) {
		try {
			Thread.sleep(wait);
			return true;
		} catch (InterruptedException e) {
		}
		return false;
	}

	public static boolean isReady() {
		return LibraryLoader.getLibrary().isReady();
	}

	/**
	 * Offset of the default zone, daylight saving included, at the current server time;
	 * getLocalTimeMillis repeats these steps and adds the result.
	 */
	public static int getTimeZoneOffsetMillis() {
		long time = getServerTimeMillis();

		Date d = new Date(time);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		int time_of_day = calendar.get(14) + calendar.get(13) * 1000 + calendar.get(12) * 60 * 1000
				+ calendar.get(11) * 3600 * 1000;

		TimeZone tz = TimeZone.getDefault();
		return tz.getOffset(1, calendar.get(1), calendar.get(2), calendar.get(5), calendar.get(7), time_of_day);
	}

	/**
	 * Depth-first: children are deleted before their directory's own deleteEntry, and a null child
	 * list is skipped.
	 */
	public static void deleteRecursively(FirmwareFile file) {
		if (file.isDirectory()) {
			FirmwareFile[] children = file.listChildren();
			if (children != null) {
				for (FirmwareFile child : children) {
					deleteRecursively(child);
				}
			}
		}

		file.deleteEntry();
	}

	public static int getTimeZoneOffsetSeconds() {
		return getTimeZoneOffsetMillis() / 1000;
	}

	// Emits each hex digit (lower-cased) followed by the complement of its 4-bit left rotation,
	// skipping dashes and stopping after 16 digits; non-hex characters count as digit 0.
	public static String remapHexDigits(String txt) {

		StringBuilder buf = new StringBuilder();
		int n = 0;
		for (int i = 0; i < txt.length(); i++) {
			char c = txt.charAt(i);
			if (c != '-') {
				byte v;
				byte r;
				switch (c) {
					case '0':
						v = 0;
						break;
					case '1':
						v = 1;
						break;
					case '2':
						v = 2;
						break;
					case '3':
						v = 3;
						break;
					case '4':
						v = 4;
						break;
					case '5':
						v = 5;
						break;
					case '6':
						v = 6;
						break;
					case '7':
						v = 7;
						break;
					case '8':
						v = 8;
						break;
					case '9':
						v = 9;
						break;
					default:
						v = 10;
						switch (c) {
							case 'A':
								c = 'a';
								break;
							case 'B':
								v = 11;
								c = 'b';
								break;
							case 'C':
								v = 12;
								c = 'c';
								break;
							case 'D':
								v = 13;
								c = 'd';
								break;
							case 'E':
								v = 14;
								c = 'e';
								break;
							case 'F':
								v = 15;
								c = 'f';
								break;
							default:
								switch (c) {
									case 'a':
										break;
									case 'b':
										v = 11;
										break;
									case 'c':
										v = 12;
										break;
									case 'd':
										v = 13;
										break;
									case 'e':
										v = 14;
										break;
									case 'f':
										v = 15;
										break;
									// A non-hex character is emitted unchanged while its pair is
									// computed from 0, so 'x' produces "xf".
									default:
										v = 0;
										break;
								}
								break;
						}
						break;
				}
				// Rotates the 4-bit digit left by one, then complements it: '1' becomes 2 then 13,
				// giving "1d"; '8' becomes 17, masked to 1, complemented to 14, giving "8e".
				r = (byte) (v << 1 | v >> 3);

				r &= 15;
				r = (byte) (r ^ 0xF);
				byte r2;
				switch (r) {
					case 0:
						r2 = 48;
						break;
					case 1:
						r2 = 49;
						break;
					case 2:
						r2 = 50;
						break;
					case 3:
						r2 = 51;
						break;
					case 4:
						r2 = 52;
						break;
					case 5:
						r2 = 53;
						break;
					case 6:
						r2 = 54;
						break;
					case 7:
						r2 = 55;
						break;
					case 8:
						r2 = 56;
						break;
					case 9:
						r2 = 57;
						break;
					case 10:
						r2 = 97;
						break;
					case 11:
						r2 = 98;
						break;
					case 12:
						r2 = 99;
						break;
					case 13:
						r2 = 100;
						break;
					case 14:
						r2 = 101;
						break;
					default:
						r2 = 102;
				}

				buf.append(c);
				buf.append((char) r2);

				// Only emitted digits count, dashes excluded, so the output holds at most 32
				// characters.
				n++;
				if (n == 16) {
					break;
				}
			}
		}
		String result = buf.toString();
		return result;
	}

	/**
	 * Splits on every delim and trims each piece, keeping empty ones: "a, b,,c" with ',' gives
	 * ["a", "b", "", "c"]. A trailing delimiter adds a final "", and an empty text gives an empty
	 * array.
	 */
	public static String[] splitString(char delim, String text) {
		Vector tokens = new Vector(20);
		int lastBreak = 0;
		int nextBreak = 0;

		if (text.length() == 0) {
			return new String[0];
		}
		do {
			nextBreak = text.indexOf(delim, lastBreak);
			if (nextBreak == -1) {
				tokens.addElement(text.substring(lastBreak, text.length()).trim());
			} else {
				tokens.addElement(text.substring(lastBreak, nextBreak).trim());
			}
			// With no delimiter left, nextBreak is -1, so the loop ends after adding the tail.
			lastBreak = nextBreak + 1;
		} while (nextBreak != -1);
		String answer[] = new String[tokens.size()];
		tokens.copyInto(answer);
		return answer;
	}

	public static String getPlatform() {
		return LibraryLoader.getLibrary().getPlatformName();
	}

	/**
	 * Returns the cached adId when non-empty. Otherwise it loads "adid" from the stored JSON under
	 * the same "bai" checks as getEmail, but a JsonException also clears the account data. The
	 * result is null when "adid" is absent, and a non-empty result is mirrored into "abstractDid".
	 */
	public static String getAdId() {
		if (!isNullOrEmpty(adId)) {
			return adId;
		}

		PersistedValue identity = new PersistedValue("bigAccountId", "");

		if (identity.get().equals("")) {
			return "";
		}

		try {
			JsonObject json = new JsonObject(LibraryLoader.getLibrary().getSerial());

			if (json.has("bai")) {
				String id = json.getString("bai");
				if (!id.equals(identity.get())) {
					clearAccountData();
					return "";
				}
			} else {
				json.put("bai", identity.get());

				LibraryLoader.getLibrary().setLanguage(json.toString());
			}

			adId = json.has("adid") ? json.getString("adid") : null;
		} catch (JsonException e) {
			clearAccountData();
			return "";
		}

		if (!isNullOrEmpty(adId)) {
			PersistedValue bn = new PersistedValue("abstractDid", "");
			bn.set(adId);
		}

		return adId;
	}

	public static String getAppKey() {
		return LibraryLoader.getLibrary().getBuildId();
	}

	public static String getAccessToken() {
		return LibraryLoader.getLibrary().getAccessToken();
	}

	/**
	 * Returns the client id up to its first dash, so "abc-def-1" gives "abc"; it shares the
	 * clientId cache with getClientId.
	 */
	public static String getClientPrefix() {
		if (isNullOrEmpty(clientId)) {
			clientId = LibraryLoader.getLibrary().getHardwareId();
		}

		if (clientId.indexOf('-') != -1) {
			return clientId.substring(0, clientId.indexOf('-'));
		}
		return clientId;
	}

	/**
	 * Same lookup as getEmail for the "token" key: a mismatched "bai" clears and returns "", and a
	 * JsonException yields "" without clearing.
	 */
	public static String getToken() {
		PersistedValue identity = new PersistedValue("bigAccountId", "");

		if (identity.get().equals("")) {
			return "";
		}

		try {
			JsonObject json = new JsonObject(LibraryLoader.getLibrary().getSerial());

			if (json.has("bai")) {
				String id = json.getString("bai");
				if (!id.equals(identity.get())) {
					clearAccountData();
					return "";
				}
			} else {
				json.put("bai", identity.get());

				LibraryLoader.getLibrary().setLanguage(json.toString());
			}

			token = json.getString("token");
		} catch (JsonException e) {
			token = "";
		}
		return token;
	}

	public static String getBigAccountId() {
		return new PersistedValue("bigAccountId", "").get();
	}

	public static String getDeviceId() {
		return LibraryLoader.getLibrary().getDataDir();
	}

	public static String getFile(String name) {
		return LibraryLoader.getLibrary().getFileSystem().lookup(name);
	}

	public static String getAppVersion() {
		if (appVersion == null) {
			appVersion = LibraryLoader.getLibrary().getStorage().getTitle();
		}
		return appVersion;
	}

	public static String getSettingsKey() {
		return LibraryLoader.getLibrary().getCountry();
	}

	/**
	 * Returns the first child of the images directory's category subfolder whose name starts with
	 * name, in listChildren order; null when either directory is missing or nothing matches.
	 */
	public static FirmwareFile findImageFile(String category, final String name) {
		FirmwareFile dir = ResourceManager.getInstance().getImagesDir("images");
		if ((dir == null) || (!dir.exists())) {
			return null;
		}
		dir = new FirmwareFile(dir.getFullPath() + '/' + category);
		if (!dir.exists()) {
			return null;
		}
		FirmwareFile[] children = dir.listChildren(new FileFilter() {
			@Override
			public boolean accept(FileSystemEntry pathname, String filename) {
				return filename.startsWith(name);
			}
		}
		);
		if ((children != null) && (children.length > 0)) {
			return children[0];
		}
		return null;
	}
}
