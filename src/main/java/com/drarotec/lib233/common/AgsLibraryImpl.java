/*
 * Acts as the Android host for a platform-neutral client library. The core calls back into it to
 * build processors, connections, storage, queues, pipes, hashers and HTTP clients, and to read
 * identity values from settings. setApplication must run first, then init, which installs the
 * crash handler, activity tracker, log and data managers, session, connectivity receiver,
 * notification channel and alert queue. Later methods use those objects without null checks.
 * showAlert runs on the main thread and either shows a dialog over the foreground activity or
 * posts a notification. Authentication data is kept as text in one private app file that the
 * update, clear and get methods share.
 */
package com.drarotec.lib233.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import acorn.client.info.ClientInfo;
import acorn.core.api.Cache;
import acorn.core.api.ConfigService;
import acorn.core.api.Connection;
import acorn.core.api.DataAccess;
import acorn.core.api.Diagnostics;
import acorn.core.api.Encoder;
import acorn.core.api.Hasher;
import acorn.core.api.Host;
import acorn.core.api.HttpFactory;
import acorn.core.api.Library;
import acorn.core.api.Listener;
import acorn.core.api.LogSource;
import acorn.core.api.Pipe;
import acorn.core.api.Processor;
import acorn.core.api.Queue;
import acorn.core.api.RegionSource;
import acorn.core.api.Request;
import acorn.core.api.Resource;
import acorn.core.api.Sender;
import acorn.core.api.ServiceSet;
import acorn.core.api.SessionApi;
import acorn.core.api.StorageApi;
import acorn.core.api.TimeListener;
import acorn.core.api.Token;
import acorn.core.api.TokenImpl;
import acorn.core.base.alerts.Alert;
import acorn.core.base.common.AcornException;
import acorn.core.base.common.DefaultValues;
import acorn.core.base.common.DeviceInfo;
import acorn.core.base.common.Environment;
import acorn.core.base.common.LogHandler;
import acorn.core.base.common.Version;
import acorn.core.base.logging.LogManager;
import acorn.core.base.logging.LogTags;
import acorn.core.base.logging.LogType;
import acorn.core.base.logging.LogWriter;
import acorn.core.base.logging.ReportOptions;
import acorn.core.base.payload.Payload;
import acorn.core.base.processors.NullProcessor;
import acorn.core.base.services.ServiceConfig;
import acorn.core.base.services.ServiceConfigManager;
import acorn.core.base.settings.Setting;
import acorn.core.base.settings.SettingsManager;
import acorn.core.platform.R;
import acorn.core.platform.config.ConfigServiceImpl;
import acorn.core.platform.connection.ConnectionImpl;
import acorn.core.platform.data.DataManager;
import acorn.core.platform.data.EncoderImpl;
import acorn.core.platform.http.HttpClient;
import acorn.core.platform.logging.LogService;
import acorn.core.platform.logging.LogSourceImpl;
import acorn.core.platform.network.NetworkProcessor;
import acorn.core.platform.sender.SenderImpl;
import acorn.core.platform.sensors.AccelerometerProcessor;
import acorn.core.platform.session.AlertQueue;
import acorn.core.platform.session.SessionImpl;
import acorn.core.platform.storage.QueueImpl;
import acorn.core.platform.storage.ResourceImpl;
import acorn.core.platform.storage.Storage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class AgsLibraryImpl implements Library, Host {

    /**
     * Computed once when the class loads, so it reflects the SDK level of the running device, for
     * example "generic-android-33" on API 33.
     */
    private static final String platformTag = "generic-android-" + Build.VERSION.SDK_INT;

    /**
     * Created and registered with the application in init; the field keeps the registered instance
     * referenced.
     */
    private ConnectivityReceiver connectivityReceiver;

    /**
     * Supplies the release and build number that getUserAgent puts into the user agent string.
     */
    private Version version = new Version("4.5.11.62");

    /**
     * Set by setApplication and cast from Object there; init throws when it is still null, and the
     * context-based methods dereference it directly.
     */
    private Application application;
    private Listener listener;
    private TimeListener timeListener;

    /**
     * Set true by createConnection and reset to false at the end of init.
     */
    private boolean sessionActive;
    private SessionImpl session;
    /**
     * Built on first use by the synchronized getCache.
     */
    private Cache cache;

    private LogManager logManager;
    private DataManager dataManager;
    private AlertQueue alertQueue;

    /**
     * Holds alerts that showAlert turned into notifications with a positive or negative button;
     * Vector's methods are synchronized.
     */
    private Vector<Alert> pendingAlerts = new Vector<>();
    /**
     * Obtained in init; the notification branch of showAlert posts through it.
     */
    private NotificationManager notificationManager;


    /**
     * Starts false and is changed only through setSendingEnabled.
     */
    private boolean sendingEnabled;
    private LogHandler logHandler;

    /**
     * When true, init commits the MDBE and DL settings before the notification channel is created.
     */
    private boolean debugLogging;
    /**
     * Assigned in init from the lifecycle callbacks object; showAlert reads its foreground state,
     * and getCache passes its current value to CacheImpl.
     */
    private ActivityTracker activityTracker;
    /**
     * isDebugBuild compares this exact, case-sensitive text against "debug", so the initial value
     * makes it return false.
     */
    private String buildType = "release";

    private String applicationName;


    @Override
    public boolean isDebugBuild() {
        return buildType.equals("debug");
    }


    @Override
    public String getCode() {
        // Reads from the shared settings singleton; the telephone, account, email and user name
        // getters below follow the same pattern with their own keys.
        return SettingsManager.getInstance().getString("code");
    }

    @Override
    public void setSendingEnabled(boolean b) {
        this.sendingEnabled = b;
    }

    @Override
    public boolean validate( String name, String value ) {
        return isValid( name, value );
    }

    private boolean isValid( String name, String value ) {
        boolean valid = false;

        return valid;
    }


    @Override
    public Processor createProcessor( String addr ) {
        // Matches by prefix, so "Accelerometer" and "Accelerometer/1" both get a new processor
        // bound to this host, while any other address returns null; a null addr throws
        // NullPointerException.
        if (addr.startsWith("Accelerometer")) {
            return new AccelerometerProcessor( this );
        } else {
            return null;
        }
    }


    /**
     * Target of the restart broadcast that init builds and hands to the crash handler; when the
     * MSLE setting is true it raises a flag that getApplicationContext later turns into a crash
     * report.
     */
    public static class RestartBroadcastReceiver extends BroadcastReceiver {

        /**
         * Static because Android creates a fresh receiver object for each broadcast, so an
         * instance field would not outlive onReceive.
         */
        static boolean crashed = false;

        private Setting crashLogger;

        public RestartBroadcastReceiver() {
            super();

            this.crashLogger = new Setting("MSLE", DefaultValues.DEFAULT_SETTINGS );
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            LogWriter.info( LogTags.ERROR, AgsLibraryImpl.class, "ACORN: started - after crash" );
            if( this.crashLogger.getBoolean() ) {
                crashed = true;
            }
        }
    }


    @Override
    public String getString( String aStrId ) {

        // A null id yields the literal text "null" instead of a lookup.
        if (aStrId == null) { return "null"; }

        String strId = aStrId;
        Context context = this.application;

        String packageName = context.getPackageName();
        // Resolves the resource by name at run time; getIdentifier returns 0 when no string has
        // that name, and getString(0) then throws Resources.NotFoundException.
        int resId = context.getResources().getIdentifier(strId, "string", packageName);
        String result = context.getString(resId);

        return result;
    }


    @Override
    public void showAlert( Alert alert ) {

        // Posting to the main looper keeps the dialog and notification work on the UI thread
        // whatever thread calls in, after waiting alert.getDelay() milliseconds.
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {

            Activity current = activityTracker.getCurrentActivity();
            // A dialog needs a visible activity as its context; otherwise the alert falls back to
            // a notification.
            if (activityTracker.isInForeground() && current != null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(current)
                        .setIcon(R.drawable.ic_acorn)
                        .setTitle(alert.getTitle())
                        .setMessage(alert.getMessage());

                if (alert.hasPositiveButton()) {
                    builder.setPositiveButton(alert.getPositiveLabel(), (dialog, which) -> {
                        alert.getPositiveAction().run();
                    });
                }
                // optional negative button
                if (alert.hasNegativeButton()) {
                    builder.setNegativeButton(alert.getNegativeLabel(), (dialog, which) -> {
                        alert.getNegativeAction().run();
                    });
                }
                // optional neutral button
                if (alert.hasNeutralButton()) {
                    builder.setNeutralButton(alert.getNeutralLabel(), (dialog, which) -> {
                        alert.getNeutralAction().run();
                    });
                }
                // optional dismiss listener
                if (alert.getDismissAction() != null) {
                    builder.setOnDismissListener(dialog -> {
                        // Checked again at dismissal time because the alert's dismiss action can
                        // be set to null after the dialog is built, as the notification branch
                        // below does.
                        if (alert.getDismissAction() != null) {
                            alert.getDismissAction().run();
                        }
                    });
                }

                builder.show();
            } else {

                // Uses the channel id that init registers on API 26 and later.
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(this.application, "acorn_framework_01")
                                .d(R.drawable.ic_acorn)
                                .e(1)
                                .c(alert.getTitle())
                                .b(alert.getMessage())
                                .c(2)
                                .a(0L);

                // Only alerts with a positive or negative button are kept; alerts with just a
                // neutral button or none are not added.
                if (alert.hasPositiveButton() || alert.hasNegativeButton()) {
                    pendingAlerts.add(alert);
                }

                if (alert.hasPositiveButton()) {

                    // Both button intents use request code 0, but their action strings differ, so
                    // Android treats them as separate PendingIntents and FLAG_UPDATE_CURRENT does
                    // not merge them.
                    Intent activityIntent = new Intent("com.cogosense.action.POSITIVE");

                    PendingIntent positiveIntent = PendingIntent.getBroadcast(this.application, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.a(new NotificationCompat.Action.Builder(R.drawable.ic_acorn, alert.getPositiveLabel(), positiveIntent).build());
                }

                if (alert.hasNegativeButton()) {
                    Intent activityIntent = new Intent("com.cogosense.action.NEGATIVE");
                    PendingIntent negativeIntent = PendingIntent.getBroadcast(this.application, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.a(new NotificationCompat.Action.Builder(R.drawable.ic_acorn, alert.getNegativeLabel(), negativeIntent).build());
                }

                // Every alert notification uses the same id, so a new one replaces the previous
                // one instead of stacking.
                notificationManager.notify(123123, builder.build());

                // In this branch the dismiss action runs right after posting and is then cleared,
                // so it cannot run a second time for this alert.
                if (alert.getDismissAction() != null) {
                    alert.getDismissAction().run();
                }
                alert.setDismissAction((Runnable) null);
            }
        }, alert.getDelay());
    }

    @Override
    public void cancelAlert( String id ) {
        // Uses the queue created at the end of init, so this and clearAlerts require init to have
        // run.
        this.alertQueue.cancel( id );
    }
    @Override
    public void clearAlerts() { this.alertQueue.clear(); }




    @Override
    public void broadcast( String intent, HashMap<String,String> extras ) {

        // Copies every extra as a string; LocalBroadcastManager delivers only to receivers in this
        // process, and a null extras map throws NullPointerException.
        Intent broadcast = new Intent(intent);

        Set<Map.Entry<String,String>> data = extras.entrySet();
        for( Map.Entry<String,String> entry : data ) {
            broadcast.putExtra(entry.getKey(), entry.getValue());
        }

        LocalBroadcastManager.getInstance( this.application ).sendBroadcast(broadcast);
    }



    @Override
    public void setApplicationName( String applicationname ) {
        this.applicationName = applicationname;
    }
    @Override
    public String getApplicationName() { return this.applicationName; }


    @Override
    public Encoder createEncoder() { return new EncoderImpl(); }

    @Override
    public StorageApi createStorage( String name ) {
        return new Storage( name );
    }

    @Override
    public boolean setListener( Listener listener ) {
        this.listener = listener;
        return true;
    }
    @Override
    public RegionSource getRegionSource( ServiceConfig config ) {
        return com.drarotec.lib233.regions.RegionSourceFactory.create( config );
    }

    @Override
    public Hasher createHasher( String algorithm ) throws AcornException {

        try {
            // HashImpl throws NoSuchAlgorithmException for an unknown algorithm name; only its
            // message is carried into the AcornException.
            return new HashImpl( algorithm );

        } catch (NoSuchAlgorithmException e) {
            throw new AcornException( e.getMessage() );
        }
    }

    @Override
    public DataAccess getDataManager() {
        return this.dataManager;
    }

    @Override
    public ConfigService createConfigService( ServiceConfig config ) { return new ConfigServiceImpl( config ); }

    @Override
    public Connection createConnection( ServiceConfig config, Payload payload ) {
        // Marks the session active whenever a connection is made; init resets the flag.
        this.sessionActive = true;
        return new ConnectionImpl( this, config, payload );
    }

    @Override
    public LogSource createLogSource( LogType type ) {
        // Only DEVICE logs have a source; every other type returns null.
        if (type == LogType.DEVICE) {
            return new LogSourceImpl( this );
        } else {
            return null;
        }
    }

    @Override
    public Diagnostics getDiagnostics() { return LogService.getInstance(); }

    @Override
    public boolean isDebugLogging() { return this.debugLogging; }

    @Override
    public void init() {

        // setApplication must have been called first.
        if( this.application == null ) {
            throw new RuntimeException("CML library context must not be null, supply Blackberry Application, Android Application or JM MIDlet");
        }

        PendingIntent restartIntent = null;
        {
            // setup the restart intent
            Intent intent = new Intent( this.application, RestartBroadcastReceiver.class);
            intent.setAction("com.cogosense.common.RESTART_ACTION");

            // Built with the same request code and intent on every init, so FLAG_UPDATE_CURRENT
            // updates the existing PendingIntent instead of creating another.
            restartIntent = PendingIntent.getBroadcast(
                    this.application,
                    898989,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // set the handler

            CrashHandler crasher = new CrashHandler(
                    this.application,
                    restartIntent);

            // Replaces the process-wide default, so uncaught exceptions on any thread without its
            // own handler reach the crash handler.
            Thread.setDefaultUncaughtExceptionHandler(crasher);
        }

        // Looper.prepare throws if the calling thread already has a looper, hence the check; it
        // affects only the thread running init.
        android.os.Looper looper = Looper.myLooper();
        if (looper == null) {
            Looper.prepare();
        }

        // register lifecycle callbacks
        ActivityLifecycle lifecycle = new ActivityLifecycle( this.application );
        // One object acts as both tracker and lifecycle callback; Android reports only activity
        // events that occur after registration.
        this.activityTracker = lifecycle;
        this.application.registerActivityLifecycleCallbacks(lifecycle);

        // Diagnostics are started before the first event is logged to them.
        this.getDiagnostics().start();
        this.getDiagnostics().logEvent( LogTags.INFO, ">>------------ Aegis client starting up ------------>" );

        this.logManager = LogManager.getInstance();
        this.dataManager = DataManager.getInstance();

        // Pending log output is flushed before the data manager is initialized.
        if (this.logManager.needsFlush()) {
            this.logManager.flush();
        }

        this.dataManager.initialize();

        // Always replaces the session, including one that getSession created lazily before init.
        this.session = new SessionImpl( this );


        this.connectivityReceiver = new ConnectivityReceiver( this );
        // The receiver supplies its own intent filter and is registered on the application
        // context.
        this.application.registerReceiver(this.connectivityReceiver, this.connectivityReceiver.getIntentFilter());


        // Commits MDBE as true and a DL rule list with one entry named "all" whose destination is
        // a file.
        if( this.debugLogging ) {

            Setting sync = new Setting("MDBE", true);
            sync.commit();

            Setting log = new Setting("DL", "[{\"nam\":\"all\",\"lvl\":0x1f,\"dst\":\"file\"}]");
            log.commit();
        }

        this.notificationManager = (NotificationManager)this.application.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; the id must match the one showAlert uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, only on API 26+
            CharSequence name = this.application.getString(R.string.notification_channel_name);
            String description = this.application.getString(R.string.notification_channel_desc);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("acorn_framework_01", name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            this.notificationManager.createNotificationChannel(channel);
        }

        // The alert queue is created last, after the channel exists.
        this.alertQueue = new AlertQueue();

        this.sessionActive = false;
    }

    @Override
    public ServiceSet createServices() {
        return ServiceFactory.createInstance( ServiceConfigManager.getInstance(), this );
    }

    @Override
    public void setLogHandler( LogHandler handler ) {
        // The first handler set wins and later calls are ignored; passing null first leaves it
        // unset.
        if( this.logHandler == null ) {
            this.logHandler = handler;
        }
    }
    @Override
    public LogHandler getLogHandler() {
        return this.logHandler;
    }

    @Override
    public String getDeviceId() {
        return SettingsManager.getInstance().getString("deviceid");
    }
    @Override
    @SuppressLint("HardwareIds")
    public String getOrCreateDeviceId() {

        // Unlike getDeviceId, which reads the settings store, this uses a private preferences
        // file; the first call stores ANDROID_ID there, and apply writes it asynchronously.
        SharedPreferences prefs = this.application.getSharedPreferences("acorn_preferences", Context.MODE_PRIVATE);
        String id = prefs.getString("deviceid", null);

        if(id == null) {
            SharedPreferences.Editor editor = prefs.edit();
            id = Settings.Secure.getString(this.application.getContentResolver(), Settings.Secure.ANDROID_ID);

            editor.putString("deviceid", id);
            editor.apply();
            // Asks the backup agent to schedule a backup now that a new id has been stored.
            CogBackupAgent.requestBackup(this.application);
        }
        return id;
    }

    @Override
    public String getTelNo() { return SettingsManager.getInstance().getString("telno"); }
    @Override
    public String getBigAccount() { return SettingsManager.getInstance().getString("bigaccount"); }
    @Override
    public String getEmail() { return SettingsManager.getInstance().getString("email"); }
    @Override
    public String getUserName() { return SettingsManager.getInstance().getString("username"); }
    @Override
    public boolean isEmailValid() {
        return SettingsManager.getInstance().getSetting("email").getState() == 16;
    }
    @Override
    public String getLocale() {
        Locale def = Locale.getDefault();
        // Above API 21 the hyphenated language tag is returned (for example "en-US"); otherwise
        // Locale.toString gives the underscore form ("en_US").
        String locale = Build.VERSION.SDK_INT > 21 ? def.toLanguageTag() : def.toString();
        return locale;
    }
    @Override
    public Environment getEnvironment() {
        // Each call wraps the application in a new environment object.
        return new AndroidEnvironment( this.application );
    }

    @Override
    public synchronized SessionApi getSession() {
        // Synchronized so concurrent first calls create only one session.
        if( this.session == null ) {
            this.session = new SessionImpl( this );
        }
        return this.session;
    }


    @Override
    public String getPackageName() {
        return this.application.getPackageName();
    }

    @Override
    public void setApplication( Object app ) {
        // Throws ClassCastException if app is not an android.app.Application.
        this.application = (android.app.Application)app;
    }
    @Override
    public Object getApplicationContext() {

        // Has a side effect: after a crash restart it submits a crash report, and the flag is
        // cleared only when submit returns true, so a failed submission is tried again on the next
        // call.
        if( RestartBroadcastReceiver.crashed ) {
            ReportOptions.Option option = new ReportOptions.Option("CRASH", "Automated send logs after crash", false);

            if( ServiceConfigManager.getInstance().submit( ServiceConfig.CRASH_REPORT, option, ServiceConfig.DEFAULT ) ) {
                RestartBroadcastReceiver.crashed = false;
            }
        }

        return this.application;
    }

    @Override
    public Processor createProcessor() {
        // An offline cache yields a processor that does nothing; otherwise a network processor is
        // bound to this host.
        if( getCache().isOffline() ) {
            return new NullProcessor();
        } else {
            return new NetworkProcessor( this );
        }
    }

    @Override
    public boolean isSendingEnabled() { return this.sendingEnabled; }


    @Override
    public synchronized Cache getCache() {
        if (this.cache == null) {
            // Receives whatever tracker is set at the first call, which is null if called before
            // init.
            this.cache = new CacheImpl( this.activityTracker );
        }
        return this.cache;
    }
    @Override
    public Queue createQueue( String name ) { return new QueueImpl(name); }
    @Override
    public Pipe createPipe( String address, boolean b ) {
        return new PipeImpl( this, address, b );
    }
    @Override
    public Sender createSender( Request msg ) { return new SenderImpl( msg ); }

    @Override
    public String getUserAgent() {
        // Produces "Acorn-Client <release>_<build tag><build number>;Android <OS release>;", with
        // no separator between the build tag and the build number.
        return "Acorn-Client " + this.version.getRelease() + "_" + ClientInfo.getBuildTag() + this.version.getBuildNumber() + ";Android " + Build.VERSION.RELEASE + ";";
    }
    @Override
    public HttpFactory createHttp() { return new HttpClient(); }


    @Override
    public Token createToken( String toJson ) {
        return new TokenImpl( toJson );
    }



    @Override
    public Resource createResource( String addr, boolean b ) { return new ResourceImpl( addr, b ); }



    @Override
    public void updateAuthenticationInformation(String auth) {
        try {

            Application context = this.application;

            // MODE_PRIVATE replaces any earlier content; failures are logged rather than thrown,
            // and a null auth throws NullPointerException.
            try (FileOutputStream fos = context.openFileOutput("authinfo.txt", Context.MODE_PRIVATE)) {
                fos.write(auth.getBytes());
            }

        } catch (java.io.FileNotFoundException fnfe) {
            LogWriter.warn(LogTags.ERROR,AgsLibraryImpl.class, "in updateAuthenticationInformation() FileNotFoundException thrown: " + fnfe.getMessage());
        } catch (java.io.IOException ioe) {
            LogWriter.warn(LogTags.ERROR, AgsLibraryImpl.class, "in updateAuthenticationInformation() IOException thrown: " + ioe.getMessage());
        }
    }

    @Override
    public void clearAuthenticationInformation() {

        Application context = this.application;
        // Deleting and then writing "{}" means a later read returns "{}", the same value as when
        // no file exists.
        context.deleteFile("authinfo.txt");

        try {

            try (FileOutputStream fos = context.openFileOutput("authinfo.txt", Context.MODE_PRIVATE)) {
                fos.write("{}".getBytes());
            }
        } catch (java.io.FileNotFoundException fnfe) {
            LogWriter.warn(LogTags.ERROR,AgsLibraryImpl.class, "in clearAuthenticationInformation() FileNotFoundException thrown: " + fnfe.getMessage());
        } catch (java.io.IOException ioe) {
            LogWriter.warn(LogTags.ERROR, AgsLibraryImpl.class, "in clearAuthenticationInformation() IOException thrown: " + ioe.getMessage());
        }
    }

    @Override
    public String getAuthenticationInformation() {

        Application context = this.application;
        // Stays "{}" when the file is missing or any read fails, because it is assigned only after
        // the whole file has been read.
        String thisLine = "{}";

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {

            try (FileInputStream fis = context.openFileInput("authinfo.txt")) {
                // Reads 1024-byte chunks until read returns -1 and decodes the full buffer once,
                // so a multi-byte UTF-8 character split across chunks is still decoded correctly.
                byte[] b = new byte[1024];

                int nread;
                while ((nread = fis.read(b, 0, b.length)) != -1) {
                    baos.write(b, 0, nread);
                }
            }
            thisLine = new String(baos.toByteArray(), StandardCharsets.UTF_8);
            baos.close();
        }
        catch (java.io.FileNotFoundException fnfe) {
            LogWriter.warn(LogTags.ERROR,AgsLibraryImpl.class, "in getAuthenticationInformation() FileNotFoundException thrown: " + fnfe.getMessage());

        } catch (java.io.IOException ioe) {
            LogWriter.warn(LogTags.ERROR, AgsLibraryImpl.class, "in getAuthenticationInformation() IOException thrown: " + ioe.getMessage());
        }

        return thisLine;
    }

    @Override
    public String createTempFile(String prefix, String suffix, String tempDirectory) {
        File temp;

        try {
            // A null directory falls back to the device temp directory; the file is created on
            // disk, and an IOException returns null instead of a path.
            if(tempDirectory != null) {
                temp = File.createTempFile(prefix, suffix, new File(tempDirectory));
            } else {
                temp = File.createTempFile(prefix, suffix, new File(DeviceInfo.tempDirectory()));
            }
        } catch (IOException exc) {
            return null;
        }
        return temp.getAbsolutePath();
    }

    @Override
    public String getPresentationNature() {
        String valueInPlay = null;

        try {

            Context context = this.application;

            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Returns null when the application has no meta-data bundle or lacks the key;
            // getAcornApplication below reads its own key the same way.
            valueInPlay = ai.metaData != null ? (String) ai.metaData.get("Cogo-Presentation-Nature") : null;

        } catch(PackageManager.NameNotFoundException nnfe) {
            this.getDiagnostics().logError( LogTags.ERROR, "Cogo-Presentation-Nature metadata missing from AndroidManifest.xml" );

        }

        return valueInPlay;
    }

    @Override
    public String getAcornApplication(){
        String valueInPlay = null;

        try {

            Context context = this.application;

            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            valueInPlay = ai.metaData != null ? (String) ai.metaData.get("Cogo-Acorn-Application") : null;

        } catch(PackageManager.NameNotFoundException nnfe) {
            this.getDiagnostics().logError( LogTags.ERROR, "Cogo-Acorn-Application metadata missing from AndroidManifest.xml" );

        }

        return valueInPlay;
    }

    @Override
    public String getPlatformTag() {
        return platformTag;
    }

    @Override
    public void notifyListener() {
        // Does nothing when no listener has been set; setListener always reports success.
        if( this.listener != null ) {
            this.listener.onNotify();
        }
    }

    @Override
    public void notifyTime( long time ) {
        // Passes the time on only when a time listener is present.
        if( this.timeListener != null ) {
            this.timeListener.onTime( time );
        }
    }

}
