package com.drarotec.policy.screen;

import androidx.core.content.FileProvider;

import acorn.core.LibraryLoader;
import acorn.core.SessionUtils;

import app.activation.ActivationHelper;
import app.defect.AppLogger;
import app.registry.PersistedValue;

import common.Constants;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarotec.policy.application.CogApplication;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shows the admin portal in a WebView.
 */

public class AgsAdminScreenFragment extends Fragment 
        implements KeyPressListener, SwipeRefreshLayout.OnRefreshListener {

    private WebView webView;

    /**
     * Holds the single-Uri callback from openFileChooser. uploadCallbackArray holds the Uri[]
     * callback from onShowFileChooser.
     */
    private ValueCallback uploadMessage;
    private ValueCallback uploadCallbackArray;
    private Uri cameraImageUri;
    private Context appContext;

    private Map extraHeaders = new HashMap();

    private boolean loadFailed = false;
    private final AppLogger logger = new AppLogger(Constants.ADMIN_SCREEN);
    private String adminUrl;
    private String origin;

    private SwipeRefreshLayout refreshLayout;
    private AdminScreenListener listener;

    private PersistedValue accountSetting = new PersistedValue("bigAccountId", "");
    private PersistedValue tssSetting = new PersistedValue("TSS", "admin-portal.example");
    private PersistedValue tsaSetting = new PersistedValue("TSAURL", "/t/h/admin/");

    /**
     * True once a page from origin has finished loading. updateUrls resets it.
     */
    private boolean reloadPending = false;

    private void evaluateRestartScript(WebView webview) {
        String script = buildRestartScript();
        webview.evaluateJavascript(script, new ValueCallback<String>() {
            public void handleResult(String value) {
            }
            @Override
            public void onReceiveValue(String value) {
                handleResult(value);
            }
        });
    }

    private String buildRestartScript() {
        String accountId = accountSetting.getValue();
        String user = SessionUtils.getEmail();
        String token = SessionUtils.getToken();

        String script = String.format(Locale.ENGLISH,"aegis.restart(\"%1$s\",\"%2$s\",\"%3$s\")",
                accountId,user,token);
        return script;
    }

    private void configureWebView(WebView view) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // on Android O (26), mask the OPR build tag in the user agent string.

        if (Build.VERSION.SDK_INT == 26) {
            // Only on API 26 exactly. "Build/OPR6.1" becomes "Build/XXX6.1", and the rest of the
            // tag is kept.
            String userAgent = webView.getSettings().getUserAgentString();
            if (userAgent.contains("Build/OPR")) {
                userAgent = userAgent.replace("Build/OPR", "Build/XXX");
                webView.getSettings().setUserAgentString(userAgent);
            }
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // Until updateUrls has set origin, this returns early and leaves the refresh
                // indicator as it is.
                if (origin == null) {
                    return;
                }

                // Any finished load whose URL contains the origin marks the page as live. From
                // then on, while the view still shows the origin, loadPage, a refresh or
                // re-showing the fragment call aegis.restart() in place instead of loading the
                // URL again.
                if (url.contains(origin) && !loadFailed) {
                    reloadPending = true;
                }

                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only failures on origin URLs set loadFailed, which lets the reachability
                // receiver retry once the network is back. Any error replaces adminUrl with the
                // local error page. The next loadPage that goes through updateUrls rebuilds
                // adminUrl.
                if (failingUrl.contains(origin)) {
                    loadFailed = true;
                }

                adminUrl = String.format(Locale.getDefault(),
                        "file:///android_asset/html/%1$s/%2$s_servererrorpage.html",
                        ActivationHelper.getLocaleCode(), SessionUtils.getDeviceKey());
                view.loadUrl(adminUrl);
            }

            @Override
            public boolean onRenderProcessGone(WebView view,RenderProcessGoneDetail detail) {
                logger.error(this,"System killed the WebView rendering process " +
                        "- resetting WebView: " + view.hashCode());


                // if this wasn't our web view, then invoke the default behavior.

                if (!webView.equals(view)) {
                    // Returning false leaves the crash to the default handling, which ends the app
                    // process.
                    return false;
                }

                // tear down the crashed view and re-inflate the view tree from scratch.

                ViewGroup parent = (ViewGroup)refreshLayout.getParent();
                // Captured before removal so the replacement root gets the same layout parameters.
                ViewGroup.LayoutParams params = parent.getLayoutParams(); 
                parent.removeView(refreshLayout);
                
                // Both fields are cleared before the view is destroyed, so no later call reaches
                // the dead WebView through them.
                refreshLayout = null;
                webView = null;
                
                view.destroy();

                // start over

                LayoutInflater inflater = getLayoutInflater();
                View contentRoot = inflater.inflate(2131492945,parent, false);

                refreshLayout = contentRoot.findViewById(2131296610);
                webView = contentRoot.findViewById(2131296609);
                // configureWebView works on the webView and refreshLayout fields rather than its
                // argument, so both must be assigned first.
                configureWebView(webView);
                // This replaces the activity's whole content with the new tree. The old parent is
                // not refilled.
                getActivity().setContentView(contentRoot, params);
                reloadPending = false;
                loadPage();

                // tell the system we did handle it and it does not need to kill us.

                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                return handleAppUri(uri,"admin");
            }

            @TargetApi(24) @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                return handleAppUri(uri,"admin");
            }

            @TargetApi(23) @Override
            public void onReceivedError(WebView view, WebResourceRequest request,WebResourceError error) {
                int code = error.getErrorCode();
                String description = error.getDescription().toString();
                String url = request.getUrl().toString();
                // Forwards to the older overload so both API levels share one error path.
                onReceivedError(view,code,description,url);
            }

        });

        // set the web chrome client so that we can handle file uploads

        webView.setWebChromeClient(new CogWebChromeClient());
        // Alpha 1 of 255: black, almost fully transparent.
        webView.setBackgroundColor(Color.argb(1,0,0,0));

        // setup refresh 
        
        refreshLayout.setOnRefreshListener(this);

        // hide the SwipeRefreshLayout progress indicator.

        refreshLayout.setRefreshing(false);
    }

    /**
     * The WebChromeClient for the WebView.
     */

    private class CogWebChromeClient extends WebChromeClient {
        private final AppLogger consoleLogger = new AppLogger(Constants.WEB_CONSOLE);

        // creates a temporary file under files/images for the camera to write into.

        private File createImageFile() {
            // Returns null when the folder cannot be made or the temp file, named like
            // "profile_<random>.jpg", cannot be created. The camera then gets no EXTRA_OUTPUT.
            File picturesFolder = new File(getActivity().getFilesDir(), "images");
            boolean exists = picturesFolder.exists();
            if (!exists) {
                exists = picturesFolder.mkdir();
            }

            File imageFile = null;
            if (exists) {
                try {
                    imageFile = File.createTempFile("profile_", ".jpg", picturesFolder);
                } catch (IOException ex) {
                    logger.error(this, "unable to create profile picture file to hold image from camera: " + ex.toString());
                    imageFile = null;
                }
            }
            return imageFile;
        }

        /**
         * Invoke a file chooser in response to a file picker request from the WebView.
         *
         */

        private void launchFileChooser() {

            // configure the intent that will allow the system to choose a file
            // from the file system.

            Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            fileIntent.setType("image/*");

            // create a camera intent for the user to take a new picture.

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {

                // configure the intent to use the camera to take a photo into
                // a file on the file system.

                File imageFile = createImageFile();

                // see if we created a file, if we did, then continue to configure the intent.

                if (imageFile != null) {

                    // save the uri where we placed the newly taken picture file.

                    cameraImageUri = FileProvider.getUriForFile(getActivity(), CogApplication.getAppPackageName() + ".fileprovider", imageFile);
                    // The authority must match the FileProvider declared for the package, and
                    // files/images must be within its paths, or getUriForFile throws.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                    // setFlags replaces all flags. Only the write grant is kept, so the camera app
                    // can write to the content URI.
                    cameraIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }

            // construct an aggregate intent from both the file chooser and the camera intent.

            Intent[] intentArray = new Intent[] { cameraIntent };

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, fileIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(2131886247));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // Must match the request code checked in onActivityResult.
            startActivityForResult(chooserIntent, 20001);
        }

        /**
         * Pipe JavaScript console messages from the WebView to the log.
         *
         * @param consoleMessage the message.
         * @return always true.
         */
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

            // DEBUG and any other level are not matched and are not logged.
            switch (consoleMessage.messageLevel()) {
                case TIP:
                    consoleLogger.trace(this, consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ": " + consoleMessage.message());
                    break;

                case LOG:
                    consoleLogger.info(this, consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ": " + consoleMessage.message());
                    break;

                case WARNING:
                    consoleLogger.warn(this, consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ": " + consoleMessage.message());
                    break;

                case ERROR:
                    consoleLogger.error(this, consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ": " + consoleMessage.message());
                    break;
            }

            // True marks the message as handled by the app.
            return true;

        }

        /**
         * Handle a WebView permission request by granting the requested resources
         * to the admin portal origin and denying requests from any other origin.
         */
        
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Every requested resource is granted for a matching origin. While origin is null,
            // every request is denied.
            if (isAdminOrigin(request.getOrigin())) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }

        /**
         * Nothing to do when a permission request is cancelled.
         */

        public void onPermissionRequestCanceled(PermissionRequest request) {}

        /**
         * Handle a WebView request to place a file picker dialog on the screen.
         *
         * @param webview the WebView initiating the request.
         * @param filePathCallback the ValueCallback to send data back to the WebView.
         * @param fileChooserParams the parameters of the file chooser.
         */

        @Keep
        public boolean onShowFileChooser(WebView webview, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // Double check that we don't have any existing callbacks

            if (uploadMessage != null) {
                // A pending single-Uri callback is answered with null, which the WebView takes as
                // a cancelled pick.
                uploadMessage.onReceiveValue(null);
            }

            // Save the control block for communication back to the WebView.

            uploadCallbackArray = filePathCallback;

            // launch the file chooser.

            launchFileChooser();
            // Returning true commits this class to answering the callback, which onActivityResult
            // does exactly once.
            return true;
        }

        /**
         * Handle a WebView request to place a file picker dialog on the screen.
         *
         * @param filePathCallback the ValueCallback to send data back to the WebView.
         * @param capture the capture parameter from the File chooser request.
         */

        @Keep @TargetApi(19)
        public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {

            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
            }

            // Save the control block for communication back to the WebView.

            uploadMessage = filePathCallback;

            // launch the file chooser.

            launchFileChooser();
        }

        /**
         * Handle a WebView request to place a file picker dialog on the screen.
         *
         * @param filePathCallback the ValueCallback to send data back to the WebView.
         */

        @Keep @TargetApi(18)
        public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType) {

            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
            }

            // Save the control block for communication back to the WebView.

            uploadMessage = filePathCallback;

            // launch the file chooser.

            launchFileChooser();
        }
    }

    public static AgsAdminScreenFragment newInstance() {
            AgsAdminScreenFragment fragment = new AgsAdminScreenFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
     }

    private void updateUrls() {
        if (!LibraryLoader.getLibrary().getLocale().equals("teamsafer")) {
            return;
        }

        adminUrl = String.format(Locale.ENGLISH,"https://%1$s%2$s%3$s?ts=%4$d#/adminDashboard",
                tssSetting.getValue(),
                tsaSetting.getValue(),
                accountSetting.getValue(),
                SessionUtils.getServerTimeMillis());
        // With no port, Uri.getPort() on this origin is -1, which isAdminOrigin compares against.
        origin = String.format(Locale.ENGLISH,"https://%1$s",tssSetting.getString());

        // cancel the reload since we just loaded the latest.

        reloadPending = false;
    }

    /**
     * Load the admin page into the webView.  If the page has already been
     * loaded (reloadPending is set), restart it through its script hook
     * instead of loading the URL again.
     */

    private void loadPage() {
        // Cleared on every attempt. Only a new origin error sets it again.
        loadFailed = false;
        // After a successful load, the page is restarted through its script and the indicator is
        // stopped here, because no onPageFinished will follow.
        if (reloadPending && isOnAdminPage()) {
            runRestartScript();
            refreshLayout.setRefreshing(false);
        } else {
          updateUrls();
          webView.loadUrl(adminUrl, extraHeaders);
        }
    }

    // run aegis.restart() in the loaded page.

    private void runRestartScript() {
        evaluateRestartScript(webView);
    }

    private boolean isOnAdminPage() {
        String current = webView.getUrl();
        return current != null && isAdminOrigin(Uri.parse(current));
    }

    private boolean isAdminOrigin(Uri requestOrigin) {
        if (origin == null || requestOrigin == null) {
            return false;
        }
        Uri admin = Uri.parse(origin);
        return admin.getScheme() != null && admin.getScheme().equalsIgnoreCase(requestOrigin.getScheme())
                && admin.getHost() != null && admin.getHost().equalsIgnoreCase(requestOrigin.getHost())
                && admin.getPort() == requestOrigin.getPort();
    }

    public boolean handleAppUri(Uri uri, String caller) {
        boolean handled = true;

        String scheme = "com.aegismobility."+LibraryLoader.getLibrary().getLocale();
        // Accepts either the brand's own scheme or the fleetsafer scheme. Returning true stops the
        // WebView from navigating, even for an unknown host. Returning false lets the WebView load
        // the URL itself.
        if (!uri.getScheme().equals(scheme)) {
            if (!uri.getScheme().equals("com.aegismobility.fleetsafer")) {
                handled = false;
            }
        }

        if (handled) {
            // "reset" reruns loadPage, "reload" goes to the host activity, and "log" records the
            // msg query parameter. Other hosts are consumed without action.
            switch (uri.getHost()) {
                case "reset":
                    loadPage();
                    break;

                case "reload":
                    listener.onReloadRequested();
                    break;

                case "log":
                    String message = uri.getQueryParameter("msg");
                    logger.info(this, caller + " web client says: " + message);
                    break;

            }
        }
        return handled;
    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Arrow keys only move focus to the WebView. All other keys are reported unhandled.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            webView.requestFocus();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onRefresh() {
        // Stopped by onPageFinished, or directly in loadPage on the restart path.
        refreshLayout.setRefreshing(true);
        loadPage();
    }

    /**
     * Called when the activity has been created.  Adds the request header and
     * loads the admin page.
     *
     * @param savedInstanceState bundle of saved instance state data.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // send the X-Aegis header with the page request.

        extraHeaders.put("X-Aegis", LibraryLoader.getLibrary().getModel());
        // The header must be in extraHeaders before this call, because loadUrl sends it with the
        // request.
        loadPage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	
        // make sure this is our request result.

        if (requestCode == 20001) {

            Uri[] resultArray = null;
            Uri resultMessage = null;

            // If we have OK we must have an Intent that includes a URI that identifies the
            // picture that the user wants to upload to the server.  If we didn't get the
            // intent then see if this came from the camera launch.

            if (resultCode == Activity.RESULT_OK) {

                // Get all the intent data.

                if (intent == null) {
                    // An OK result with no intent means the camera wrote to the EXTRA_OUTPUT file,
                    // so the saved URI is returned.
                    resultMessage = cameraImageUri;
                    resultArray = new Uri[]{resultMessage};
                } else {
                    // we got a result to return to the WebView, so send it.
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        resultMessage = Uri.parse(dataString);
                        resultArray = new Uri[]{resultMessage};
                    } else if (cameraImageUri != null) {
                        resultMessage = cameraImageUri;
                        resultArray = new Uri[]{resultMessage};
                    }
                }
            }

            // The array callback takes precedence. Each callback is answered once and cleared. A
            // cancel or an empty result delivers null.
            if (uploadCallbackArray != null) {
                uploadCallbackArray.onReceiveValue(resultArray);
                uploadCallbackArray = null;
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(resultMessage);
                uploadMessage = null;
            }

            // Cleared after every chooser result so a later pick cannot return an old photo.
            cameraImageUri = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement AdminScreenListener. Failing at attach time keeps a
            // "reload" link from failing later.
            listener = (AdminScreenListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement OnAdminScreenListener");
        }

    }

    private BroadcastReceiver reachabilityReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != null && action.equals("com.cogosense.reachability.action")) {
                int networkStatus = intent.getIntExtra("com.cogosense.reachability.extra.network_status",0);
                boolean connected = intent.getBooleanExtra("com.cogosense.reachability.extra.network_connected",false);
                // Reloads only when a previous origin load failed and the broadcast reports a
                // nonzero status and a connection.
                if((networkStatus != 0) && connected) {
                    if (loadFailed) {
                        loadPage();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cogosense.reachability.action");
        Context context = getContext();
        if(context != null) {
            // Paired with the unregister in onDestroy. Both are skipped when there is no context.
            LocalBroadcastManager.getInstance(context).registerReceiver(reachabilityReceiver, filter);
        }
    }
    /**
     * Called to have the fragment instantiate its user interface view. This is optional,
     * and non-graphical fragments can return null. We inflate the view as our user interface.
     *
     * @param inflater LayoutInflater.
     * @param container ViewGroup.
     * @param bundle Bundle.
     * @return view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        if (appContext == null) {
            appContext = getActivity().getApplicationContext();
        }

        // Grab the view.

        View view = inflater.inflate(2131492895, container, false);

        if (view != null) {

            // We have a view so we can carry on.

            refreshLayout = view.findViewById(2131296383);
            webView = view.findViewById(2131296382);
            configureWebView(webView);
        } else {
            logger.error(this, "view is null cannot continue to initialize fragment");
            return null;
        }

        return view;
    }

    @Override
    public void onDestroy() {
        Context context = getContext();
        if(context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(reachabilityReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Restarts the live page each time the fragment is shown again.
        if (!hidden && reloadPending && isOnAdminPage()) {
                runRestartScript();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
    }

    public interface AdminScreenListener {
        public abstract void onReloadRequested();
    }

}
