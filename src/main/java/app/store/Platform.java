/*
 * Declares the services the app takes from its host runtime. These cover identity, version and
 * locale strings, connectivity and readiness checks, permission requests, delayed and dispatched
 * work, storage and file handles, accounts and sessions, digests, timing and logging. Most
 * accessors return another interface from this package or from a library rather than data, and
 * instances can be produced through PlatformFactory.newLibrary.
 */
package app.store;

import acorn.core.ComponentName2;
import acorn.core.SdkException;
import acorn.core.Settings2;
import app.defect.BackendType;
import app.task.TaskId;
import ble.gatt.BleEventListener;
import java.util.Map;
import prompts.LocationPromptBuilder;
import store.WakeLock;

public interface Platform 
{
	void dispatch(final Object earg);
	boolean isDebug();
	String getLocale();
	void report(final Object earg);
	String getPlatformName();
	ProgressListener getSettings();
	void setListener(final LocationPromptBuilder reqListener);
	void requestPermission(final PermissionType ePermission);
	boolean isOnline();
	EventSource openConnection(final String url);
	void postDelayed2(final java.lang.Runnable runnable, final long delay);
	Registry getExecutor();
	Object getContext();
	CallManager createTask(final EventNotifier eventNotifier);
	WakeLock openStore(final String name, boolean fCreate);
	void setDebug(final boolean isDebug);
	boolean isReady();
	boolean checkAccess(final String property, final String expecting);
	boolean hasFeature(final String feature);
	void flush();
	PropertyStore openSession(final TaskId accountId);
	String getRegion();
	String getAppVersion();
	StreamSource openInputStream(final String name);
	String getBuildId();
	FileSystemEntry getFile(final String name);
	KeyValueStore getClock();
	boolean isTrusted();
	boolean supports(final ChangeListener action);
	boolean isSecure();
	boolean isActive();
	void recycle();
	void logEvent(String eventName, java.util.HashMap props);
	Session createAccount(final BackendType ecredentialsType, final String username);
	String getVendor();
	String getName();
	String getAccessToken();
	Formatter getFileSystem();
	boolean isInitialized();
	String getString(final String name);
	/**
	 * Returns an ObjectVector, the interface that PersistentList implements with one file per
	 * element.
	 */
	ObjectVector openList(final String prefs);
	RequestSender getPreferences();
	void setPreferences(final RequestSender properties);
	Validator getState();
	Observer openLocation(final TaskId taskId);
	Logger getProfile();
	void setLogLevel(final int logLevel);
	OutputStreamProvider openDatabase(final String path, final boolean readOnly);
	ComponentName2 getNetworkInfo();
	SessionManager createConnection(final TaskId src, final BleEventListener target);
	EventSource getDefaultClient();
	boolean isMetered();
	boolean isConnected();
	/**
	 * Declares the checked SdkException, so every caller must catch it or propagate it.
	 */
	Digest getMessageDigest(String algorithm) throws SdkException;
	Filter2 getNetwork();
	StorageEntry getStorage();
	Settings2 getConfig();
	void setLanguage(final String name);
	String getPackageName();
	String getModel();
	String getPlatform();
	Interval getTiming();
	String getCountry();
	Map getProperties();
	String getUrl();
	String getHardwareId();
	String getDataDir();
	String getSdkVersion();
	String getHost();
	String getVersion();
	StatusCallback getStatusCallback();
	String getSerial();
	/**
	 * The permission kinds that requestPermission accepts.
	 */
	public enum PermissionType {
	    PERM_NONE, PERM_LOCATION, PERM_CONTACTS, PERM_PHONE, PERM_BLUETOOTH, PERM_PHYSICAL_ACTIVITY
	}
}
