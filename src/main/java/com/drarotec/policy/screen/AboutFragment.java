/*
 * Renders an About screen with the app version, the signed-in DID, a colored connection status
 * line and a pebble battery gauge, all derived from PersistedValue settings read by key.
 * onCreateView binds the views and registers RegistryListeners on eight settings. Each listener
 * skips its work when the activity is gone or finishing, and otherwise runs its update method
 * through runOnUiThread. onDestroy removes the listeners again. Visibility refreshes wait for
 * viewCreated, which is set at the end of onCreateView. Ten quick logo taps start a SendLogsTask
 * that sends a DefectRequest to TaskId.BUGB and toasts progress until ReportSubmitted closes it.
 */
package com.drarotec.policy.screen;

import acorn.core.AcornManager;
import acorn.core.SdkConfig;
import acorn.core.SessionUtils;
import activity.moving.ActivityRecognitionManager;
import app.defect.AppLogger;
import app.defect.DefectReporter;
import app.registry.PersistedValue;
import app.registry.RegistryListener;
import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;
import app.timer.CountdownTimer;
import ble.beacon.StateQuery;
import constants.Constants;
import constants.TaskConfig;

import com.drarotec.policy.R;
import com.drarotec.policy.application.CogApplication;
import com.drarotec.policy.permissions.PermissionManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;

public class AboutFragment extends Fragment implements GestureDetector.OnGestureListener {

    /**
     * Tagged with Constants.ABOUT_LOG_TAG; in this class it is used only when inflation yields a
     * null view.
     */
    private final AppLogger logger = new AppLogger(Constants.ABOUT_LOG_TAG);

    /**
     * The empty argument Bundle means getArguments() returns non-null for fragments built here.
     */
    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Set true only as the last step of onCreateView; setUserVisibleHint checks it because it can
     * be called before the views below exist.
     */
    private boolean viewCreated = false;

    private GestureDetector gestureDetector;
    /**
     * Of these flags, debugMenuSetting gates the long-press dialog, and mgps, mare and oupad
     * choose which status text updateStatusLabel shows when the BLE service is not connected.
     */
    private final PersistedValue debugMenuSetting = new PersistedValue("OMCBA", false);
    private final PersistedValue mgpsSetting = new PersistedValue("MGPS", false);
    private final PersistedValue mareSetting = new PersistedValue("MARE", false);
    private final PersistedValue oupadSetting = new PersistedValue("OUPAD", false);
    private final PersistedValue abstractDidSetting = new PersistedValue("abstractDid", "");
    private final AbstractDidListener abstractDidListener = new AbstractDidListener();
    private final PersistedValue ceStateSetting = new PersistedValue("ceState", 0);
    private final StatusListener statusListener = new StatusListener();
    /**
     * Read as a bitmask: updateStatusLabel combines bits 0x1, 0x2 and 0x4, connectBeacon and
     * updateBatteryProgress need 0x4, and updatePebbleButtons needs 0x2.
     */
    private final PersistedValue bleConnectionSetting = new PersistedValue("bSafeBleServiceConnactionStatus", 0);
    private final BeaconListener beaconListener = new BeaconListener();
    private final PersistedValue beaconModelSetting = new PersistedValue("cogoBeaconModel", "");
    /**
     * Holds the level that updateBatteryProgress draws when it is passed -1; BatteryLevelListener
     * passes its notified value directly instead.
     */
    private final PersistedValue batteryThresholdSetting = new PersistedValue("bSafeBatteryLevelPercent", 100);
    private final PersistedValue beaconVersionSetting = new PersistedValue("cogoBeaconVersion", "");
    private final DisconnectListener disconnectListener = new DisconnectListener();
    /**
     * Tap counting in onSingleTapUp only runs while this reads true.
     */
    private final PersistedValue tapEnabledSetting = new PersistedValue("MSLE", SdkConfig.mslEnabled);

    private ImageView logoView;
    private TextView versionText;
    private TextView abstractDidText;
    private TextView statusText;
    private LinearLayout logLayout;
    private Button sendLogsButton;
    private SendLogsTask sendLogsTask;
    private Button pebbleButton;
    private LinearLayout pebbleLayout;
    private ProgressBar progressBar;
    private TextView batteryText;

    /**
     * Every call on beaconController in this class goes to this one StateQuery built with
     * TaskId.ANON, and each call's result is ignored.
     */
    private final StateQuery beaconController = new StateQuery(TaskId.ANON);

    /**
     * Calling performClick on ACTION_UP keeps the logo's click and accessibility handling working;
     * every event then goes to gestureDetector, whose return value decides whether the view keeps
     * receiving the rest of the gesture.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                view.performClick();
            }
            return gestureDetector.onTouchEvent(event);
        }
    };

    /**
     * Taps counted in the current burst; reset to 0 when a tap arrives after tapTimer expired or
     * while sendLogsTask is set.
     */
    private int tapCount = 0;
    /**
     * One-second window: every tap restarts it, so a burst keeps counting only while each tap
     * comes within 1000 ms of the last.
     */
    private final CountdownTimer tapTimer = new CountdownTimer(1000L);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching, as Fragment.onCreateView requires; the framework adds the
        // returned view to container.
        View v = inflater.inflate(R.layout.fragment_about, container, false);
        if (v == null) {
            logger.error(this, "view is null cannot continue to initialize fragment");
            return null;
        }
        logoView = v.findViewById(R.id.logo);
        versionText = v.findViewById(R.id.version_text);
        abstractDidText = v.findViewById(R.id.abstract_did_text);
        statusText = v.findViewById(R.id.connection_status);
        logLayout = v.findViewById(R.id.about_log_layout);
        sendLogsButton = v.findViewById(R.id.send_logs);
        pebbleButton = v.findViewById(R.id.pebble_button);
        pebbleLayout = v.findViewById(R.id.pebble_layout);
        progressBar = v.findViewById(R.id.pebble_progress);
        batteryText = v.findViewById(R.id.pebble_text);

        sendLogsButton.setOnClickListener((View view) -> {
            sendLogs();
        });
        pebbleButton.setOnClickListener((View view) -> {
            beaconController.isParked();
        });

        // Created before the touch listener is attached, because touchListener dereferences
        // gestureDetector on every event.
        gestureDetector = new GestureDetector(getActivity(), this);
        logoView.setOnTouchListener(touchListener);

        // The three listeners created inline below are not kept in fields; onDestroy releases them
        // through removeListeners on their settings.
        abstractDidSetting.addListener(abstractDidListener);
        ceStateSetting.addListener(statusListener);
        bleConnectionSetting.addListener(beaconListener);
        beaconVersionSetting.addListener(disconnectListener);
        batteryThresholdSetting.addListener(new BatteryLevelListener());

        mareSetting.addListener(new MareListener());
        mgpsSetting.addListener(new MgpsListener());
        oupadSetting.addListener(new OupadListener());

        // Passing -1 makes it read the stored level; with bit 0x4 of the BLE status clear this
        // only hides pebbleLayout.
        updateBatteryProgress(-1);
        boolean mgpsEnabled = isOupadEnabled() || isMgpsEnabled();
        // Both buttons start GONE; setSendLogsButtonHidden later toggles sendLogsButton between
        // INVISIBLE and VISIBLE, and updatePebbleButtons controls pebbleButton.
        sendLogsButton.setVisibility(View.GONE);
        pebbleButton.setVisibility(View.GONE);

        viewCreated = true;

        return v;
    }

    private boolean isOupadEnabled() {
        return oupadSetting.getBoolean();
    }

    private boolean isMgpsEnabled() {
        return mgpsSetting.getBoolean();
    }

    // Bit 0 of the connection status marks the BLE service as connected
    private boolean isBleConnected() {
        // Example: a status of 6 (binary 110) gives 6 & 1 = 0, so the service counts as not
        // connected even though bits 0x2 and 0x4 are set.
        if ((bleConnectionSetting.getInt() & 0x01) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Every status and dialog string passes through here, so those resources may hold HTML markup;
     * FROM_HTML_MODE_COMPACT separates block elements with single newlines.
     */
    private Spanned toSpanned(String html) {
        return parseHtml(html);
    }

    private Spanned parseHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The refresh runs only once the views exist and the page becomes visible; connectBeacon
        // runs first, then the pebble panel, DID text and status label are redrawn from the
        // current settings.
        if (viewCreated && isVisibleToUser) {
            connectBeacon();
            updatePebbleButtons();
            updateAbstractDidText();
            updateStatusLabel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on each resume from the title, the client id, CogApplication's version code and
        // the fixed string "187", filled into R.string.version_text in that order.
        versionText.setText(getString(R.string.version_text, getString(R.string.cogo_title),
                SessionUtils.getClientId(), CogApplication.getVersionCode(), "187"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeListeners is called on each of the eight settings that got a listener in
        // onCreateView.
        abstractDidSetting.removeListeners();
        ceStateSetting.removeListeners();
        bleConnectionSetting.removeListeners();
        beaconVersionSetting.removeListeners();
        batteryThresholdSetting.removeListeners();
        mareSetting.removeListeners();
        mgpsSetting.removeListeners();
        oupadSetting.removeListeners();
    }


    @Override
    public boolean onDown(MotionEvent e) {
        // Must return true; if it returned false the view would drop the rest of the gesture, so
        // onSingleTapUp would never fire.
        return true;
    }


    @Override
    public void onShowPress(MotionEvent e) {

    }


    // Ten quick taps on the logo start sending the logs
    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {

        // With the flag off, taps are consumed but never counted and the count keeps its last
        // value.
        if (!tapEnabledSetting.getBoolean()) {
            return true;
        }

        // A tap after tapTimer expired, or while a log send is running, only restarts the timer
        // and resets the count; it does not count itself.
        if (tapTimer.isExpired() || sendLogsTask != null) {
            tapTimer.restart();
            tapCount = 0;
            return true;
        }

        // Counted taps 1 to 5 only restart the timer, taps 6 to 9 toast how many remain (the 6th
        // shows 10 - 6 = 4), and the 10th starts the task. A count above 10 occurs only once the
        // task has finished and tapping continues within the window.
        tapCount++;
        if (tapCount > 10) {
            tapTimer.restart();
        } else if (tapCount == 10) {
            Toast.makeText(getActivity(), R.string.send_info_logs, Toast.LENGTH_SHORT).show();
            sendLogsTask = new SendLogsTask();
            // isOpen runs before activate; the override below sends the DefectRequest to
            // TaskId.BUGB once super.isOpen() succeeds, and its boolean result is ignored here.
            sendLogsTask.isOpen();
            sendLogsTask.activate();
            // The log layout stays visible until onLogSendFinished hides it on ReportSubmitted.
            logLayout.setVisibility(View.VISIBLE);
            tapTimer.restart();
        } else if (tapCount > 5) {
            String message = getString(R.string.send_info_logs1, 10 - tapCount);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            tapTimer.restart();
        } else {
            tapTimer.restart();
        }

        return true;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        // Flings and scrolls are left unhandled by returning false.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        // Without the debug flag a long press does nothing. With it, the Start button calls
        // beaconController.isIdle(), and Cancel only dismisses because its listener is null.
        if (!debugMenuSetting.getBoolean()) {
            return;
        }
        AlertDialog.Builder builder = new MAMAlertDialogBuilder(getActivity());
        builder.setTitle(getString(R.string.cogo_title)).setIcon(R.mipmap.ic_launcher)
                .setMessage(toSpanned(getString(R.string.test_message)))
                .setPositiveButton(getString(R.string.start), (DialogInterface dialog, int which) -> {
                    beaconController.isIdle();
                })
                .setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }


    private void connectBeacon() {
        // Only bit 0x4 matters here: a status of 5 (binary 101) calls isDriving(), a status of 3
        // (binary 011) does not.
        if ((bleConnectionSetting.getInt() & 0x4) == 0x4) {
            beaconController.isDriving();
        }
    }

    private void sendLogs() {

        // BSafe is started first if not yet requested, whether or not permissions are granted
        // afterwards.
        if (!AcornManager.getInstance().isBSafeRequested()) {
            AcornManager.getInstance().startBSafe();
        }

        PermissionManager permissions = new PermissionManager(getActivity());

        // With the cogoB permissions already held, isStopped() and permissions.complete() run at
        // once without any dialog.
        if (permissions.hasPermissions()) {
            beaconController.isStopped();
            permissions.complete();
            return;
        }

        PermissionManager.PermissionCallback callback = new PermissionManager.PermissionCallback() {
            @Override
            protected void onResult(boolean isGranted) {

                // On denial nothing happens; on grant the "MEBD" flag is saved as true before the
                // same two steps as the already-granted path.
                if (isGranted) {
                    new PersistedValue("MEBD", false).setValue(true, 2).save();

                    beaconController.isStopped();
                    permissions.complete();
                }
            }
        };

        // The dialog has only a positive button; the permission request starts only when the user
        // presses it, and callback receives the result.
        AlertDialog.Builder builder = new MAMAlertDialogBuilder(getActivity());
        builder.setTitle(getString(R.string.cogo_title)).setIcon(R.mipmap.ic_launcher)
                .setMessage(toSpanned(getString(R.string.blot_you_data, getString(R.string.send_logs_btn))))
                .setPositiveButton(getString(R.string.send_logs_btn), (DialogInterface d, int i) -> {
                    permissions.request(PermissionManager.PermissionGroup.cogoB, callback);
                });
        builder.show();
    }

    private void setSendLogsButtonHidden(boolean hidden) {
        // INVISIBLE keeps the button's layout space, unlike the GONE set in onCreateView.
        sendLogsButton.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    private void onLogSendFinished() {
        // Runs on ReportSubmitted. It shows R.string.list_item_failed, hides the log layout and
        // closes the task with close(false). Clearing sendLogsTask lets a new ten-tap burst start
        // again.
        Toast.makeText(getActivity(), R.string.list_item_failed, Toast.LENGTH_LONG).show();
        logLayout.setVisibility(View.GONE);
        if (sendLogsTask != null) {
            sendLogsTask.close(false);
            sendLogsTask = null;
        }
    }


    private void showLogErrorToast(int sentFiles, int totalFiles) {
        // sentFiles and totalFiles come from a LogFileSent message's sentIndex and totalFiles and
        // fill R.string.error_status_Time in that order.
        String message = getString(R.string.error_status_Time, sentFiles, totalFiles);
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }


    private void updateStatusLabel() {

        // Cases are tried in order: a connected BLE service wins, then OUPAD, then MGPS; only when
        // none applies is the send-logs button revealed.
        boolean mgpsEnabled = isMgpsEnabled();
        boolean oupadEnable = isOupadEnabled();

        String message;

        if (isBleConnected()) {

            String device = SessionUtils.getDeviceName();
            int val = bleConnectionSetting.getInt();

            // Worked values for a connected service: 7 gives the green text, with " - " and the
            // beacon version appended when the version is non-empty. 3 gives white text, and 1
            // gives white text naming the device. 5 matches none of the masks and ends in the red
            // branch that prints the raw value.
            if ((val & 0x1) == 0x1 && (val & 0x2) == 0x2 && (val & 0x4) == 0x4) {
                message = getString(R.string.status_check_beacon_securing);
                if (!SessionUtils.isNullOrEmpty(beaconVersionSetting.getString())) {
                    message += " - " + beaconVersionSetting.getString();
                }
                statusText.setTextColor(Color.GREEN);
            } else if ((val & 0x1) != 0x1 && (val & 0x2) == 0x2 && (val & 0x4) != 0x4) {
                message = getString(R.string.status_check_beac);
                if (!SessionUtils.isNullOrEmpty(beaconVersionSetting.getString())) {
                    message += " - " + beaconVersionSetting.getString();
                }
                statusText.setTextColor(Color.rgb(255, 165, 0));
            } else if ((val & 0x1) == 0x1 && (val & 0x2) == 0x2 && (val & 0x4) != 0x4) {
                message = getString(R.string.status_check_char_beacon_protocol);
                statusText.setTextColor(Color.WHITE);
            } else if ((val & 0x1) == 0x1 && (val & 0x2) != 0x2 && (val & 0x4) != 0x4) {
                message = getString(R.string.status_Configuring_motion_detection_bitmask, device);
                statusText.setTextColor(Color.WHITE);
            } else if (val == 0) {
                message = getString(R.string.status_short_areq, device);
                statusText.setTextColor(Color.WHITE);
            } else {
                message = getString(R.string.status_manager_request_not_accepted, val);
                statusText.setTextColor(Color.RED);
            }
        } else if (oupadEnable) {
            // With the MARE flag on, the text depends on whether activity recognition permission
            // is held; with it off, a third text is used.
            if (mareSetting.getBoolean()) {
                if (ActivityRecognitionManager.hasActivityPermission()) {
                    message = getString(R.string.agreegated_oupad);
                } else {
                    message = getString(R.string.started_lgh_oupad);
                }
            } else {
                message = getString(R.string.started_mgh_oupad);
            }
        } else if (mgpsEnabled) {
            if (mareSetting.getBoolean()) {
                // Same split as the OUPAD case, except that with MARE on the text depends on
                // AcornManager reporting an active task.
                if (AcornManager.getInstance().isTaskActive()) {
                    message = getString(R.string.conf_agreegated_mgps);
                } else {
                    message = getString(R.string.started_lgh_mgps);
                }
            } else {
                message = getString(R.string.started_mgh_mgps);
            }
        } else {
            message = getString(R.string.send_logs);
            // Only this fallback reveals the button; the other branches leave its current
            // visibility unchanged.
            setSendLogsButtonHidden(false);
        }

        // The whole message is parsed as HTML, including any beacon version appended above.
        statusText.setText(toSpanned(message));
    }

    private void setProgressStyle(int styleId) {
        // Both style helpers pass a null theme to the two-argument Resources lookups.
        progressBar.setProgressDrawable(getResources().getDrawable(styleId, null));
    }

    private void setBatteryTextColor(int wirecolorId) {
        batteryText.setTextColor(getResources().getColor(wirecolorId, null));
    }


    private void updatePebbleButtons() {

        // The pebble button and panel show only when the service is connected, bit 0x2 is set and
        // the beacon model starts with "pebble-". For example, status 3 with such a model shows
        // them, while status 5 hides them.
        if (isBleConnected()) {
            boolean isPebble = beaconModelSetting.getString().startsWith("pebble-");
            int val = bleConnectionSetting.getInt();

            if ((val & 0x2) == 0x2) {
                if (isPebble) {
                    pebbleButton.setVisibility(View.VISIBLE);
                    pebbleLayout.setVisibility(View.VISIBLE);
                } else {
                    pebbleButton.setVisibility(View.GONE);
                    pebbleLayout.setVisibility(View.GONE);
                }
            } else {
                pebbleButton.setVisibility(View.GONE);
                pebbleLayout.setVisibility(View.GONE);
            }
        } else {
            pebbleButton.setVisibility(View.GONE);
            pebbleLayout.setVisibility(View.GONE);
        }
    }

    private void updateAbstractDidText() {
        String did = abstractDidSetting.getString();
        // An empty DID is replaced by the not-signed-in text; either way the value is formatted
        // into R.string.did_description.
        if (did.equals("")) {
            did = getString(R.string.not_signed_in);
        }
        abstractDidText.setText(getString(R.string.did_description, did));
    }

    // A level of -1 means the stored battery level is used
    private void updateBatteryProgress(int batteryLevel) {
        if (batteryLevel == -1) {
            batteryLevel = batteryThresholdSetting.getInt();
        }
        // Without bit 0x4 the panel is hidden and the bar left unchanged. Levels above 20 use the
        // normal drawable and text color, so 21 stays normal while 20 switches both to the red
        // variants; setProgress animates the change.
        if ((bleConnectionSetting.getInt() & 0x4) == 0x4) {
            if (batteryLevel > 20) {
                setProgressStyle(R.drawable.progress);
                setBatteryTextColor(R.color.pebbleText);
            } else {
                setProgressStyle(R.drawable.progressred);
                setBatteryTextColor(R.color.pebbleTextRed);
            }
            progressBar.setProgress(batteryLevel, true);
            batteryText.setText(getString(R.string.batteryLevel, batteryLevel));
        } else {
            // This path only ever hides the panel; showing it is left to updatePebbleButtons,
            // which BeaconListener calls just before this.
            pebbleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Bound to ceStateSetting and refreshes the status label. The activity check drops
     * notifications once the fragment is detached or its activity is finishing, and runOnUiThread
     * moves the view changes onto the main thread.
     */
    private class StatusListener extends RegistryListener {

        @Override
        public void onNotify() {

            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }


            activity.runOnUiThread(() -> updateStatusLabel());
        }
    }

    /**
     * Bound to mareSetting; onValueChanged and onNotify lead to the same label refresh, and
     * onValueChanged always returns true.
     */
    private class MareListener extends RegistryListener {

        @Override
        public boolean onValueChanged() {
            onNotify();
            return true;
        }

        @Override
        public void onNotify() {

            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }


            activity.runOnUiThread(() -> updateStatusLabel());
        }
    }

    private class MgpsListener extends RegistryListener {


        @Override
        public boolean onValueChanged() {
            onNotify();
            return true;
        }

        @Override
        public void onNotify() {

            // Uses the notified value rather than re-reading mgpsSetting and combines it with
            // OUPAD, so the send-logs button is hidden while either mode is on.
            boolean isEnabled = getValue().getBoolValue() || isOupadEnabled();

            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(() -> {
                setSendLogsButtonHidden(isEnabled);
                updateStatusLabel();
            });
        }
    }

    private class OupadListener extends RegistryListener {


        @Override
        public boolean onValueChanged() {
            onNotify();
            return true;
        }

        @Override
        public void onNotify() {
            // Mirrors MgpsListener with the two flags swapped: the notified OUPAD value is
            // combined with the stored MGPS flag.
            boolean isEnabled = getValue().getBoolValue() || isMgpsEnabled();

            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(() -> {
                setSendLogsButtonHidden(isEnabled);
                updateStatusLabel();
            });
        }
    }


    /**
     * Bound to beaconVersionSetting, whose value the status label may append; any change re-shows
     * the send-logs button and redraws the label.
     */
    private class DisconnectListener extends RegistryListener {

        @Override
        public void onNotify() {

            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(() -> {
                setSendLogsButtonHidden(false);
                updateStatusLabel();
            });
        }
    }

    private class BeaconListener extends RegistryListener {

        @Override
        public void onNotify() {

            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Order matters: updatePebbleButtons may show pebbleLayout, and updateBatteryProgress
            // may then hide it again when bit 0x4 is clear.
            activity.runOnUiThread(() -> {
                updatePebbleButtons();
                connectBeacon();
                updateBatteryProgress(-1);
                updateStatusLabel();
            });
        }
    }

    private class BatteryLevelListener extends RegistryListener {

        /**
         * Left empty; battery updates arrive through onPending instead.
         */
        @Override
        public void onNotify() {
        }

        @Override
        public boolean onPending() {

            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return true;
            }

            activity.runOnUiThread(() -> {
                // Passes the value from getValue() instead of -1, so batteryThresholdSetting is
                // not re-read; onPending returns true on both paths.
                updateBatteryProgress(getValue().getIntValue());
            });
            return true;
        }
    }

    /**
     * Bound to abstractDidSetting and redraws the DID line.
     */
    private class AbstractDidListener extends RegistryListener {

        @Override
        public void onNotify() {

            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(() -> updateAbstractDidText());
        }
    }

    /**
     * Task built with TaskConfig.ABOUT_TASK that lives from the tenth tap until onLogSendFinished
     * closes it.
     */
    private class SendLogsTask extends ManagedTask {

        SendLogsTask() {
            super(TaskConfig.ABOUT_TASK);
        }

        @Override
        protected void handleUnknownMessage(TaskId origin, Message2 message) {


            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // LogFileSent triggers a progress toast with its sentIndex and totalFiles, and
            // ReportSubmitted finishes the send. Other message types are ignored, and so is every
            // message once the activity is gone or finishing.
            if (message instanceof DefectReporter.LogFileSent) {
                DefectReporter.LogFileSent msg = (DefectReporter.LogFileSent) message;
                activity.runOnUiThread(() -> showLogErrorToast(msg.sentIndex, msg.totalFiles));
            } else if (message instanceof DefectReporter.ReportSubmitted) {
                activity.runOnUiThread(() -> onLogSendFinished());
            }
        }


        @Override
        public boolean isOpen() {
            // If the base open fails, no request is sent and false is returned; otherwise the
            // result is that of sendMsg carrying a DefectRequest with source "UI", a fixed
            // description and true.
            if (!super.isOpen()) {
                return false;
            }


            return sendMsg(TaskId.BUGB, new DefectReporter.DefectRequest("UI",
                    "About screen initiated send logs command", true));
        }
    }
}
