/*
 * Runs a full-screen overlay window from a service: the root consumes the back key and any touch
 * its children leave unhandled, and a draggable action button opens a small menu of actions. The
 * menu can send a location alert, end the session, signal end of call, or confirm and place an
 * emergency call. Start commands choose which menu rows are enabled, and local broadcasts toggle
 * rows, stop the service, or show a timed countdown dialog that reports its outcome to a task or
 * to the bound AgsService. onCreate builds the window, restores the saved button position and
 * registers the receiver, and onDestroy undoes these steps. Binding to AgsService supplies the
 * rollover callback that the FilterPageHost methods use.
 */
package com.drarotec.policy.screen;

import androidx.core.content.ContextCompat;

import app.solrarix.CallNotifier;

import android.Manifest;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.drarotec.policy.R;
import com.drarotec.policy.application.AgsService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.microsoft.intune.mam.client.app.MAMService;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import app.defect.AppLogger;
import app.defect.Subsystem;

import app.task.EventDispatcher;
import app.task.TaskId;

import com.airbnb.lottie.LottieCompositionFactory;

import widget.DraggableButton;

import app.identity.IdProvider;

import app.registry.PersistedValue;

import app.rollover.RolloverCallback;

import acorn.core.AcornManager;
import acorn.core.SessionUtils;

import app.event.EventType;
import app.event.Measurement;

import app.config.EventChannel;

import app.messages.SendAlertMessage;
import app.messages.SendAlertResponse;

import app.util.ResponseHolder;

import app.timer.Clock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CogTransparentCurtainService extends MAMService implements View.OnClickListener, FilterPageHost {
    /**
     * Created in onCreate for TaskId.ANON and used for every call-state signal sent from here:
     * flag on and off, hangup, answer, end and reset.
     */
    private CallNotifier callNotifier;
    /**
     * Static so isRunning can be read without a service reference. It is set true at the end of
     * onCreate and false in onDestroy.
     */
    private static boolean running;
    /**
     * Root of the overlay window, holding the inflated menu layout and the action button. It is
     * null after onDestroy.
     */
    private ViewGroup overlayView;
    private DraggableButton actionButton;
    private LinearLayout menuContainer;

    /**
     * Set by the END_CALL broadcasts. positionMenu reads it to decide whether the end-of-call row
     * is shown and counted in the menu size.
     */
    private boolean endCallVisible = false;
    /**
     * Starts from the EOD_BUTTON start extra, which defaults to true, and is changed by the EOD
     * broadcasts. It decides whether an end-of-trip click hangs up and stops the service or opens
     * the location permission dialog.
     */
    private boolean eodButtonVisible;
    /**
     * Reloaded from msosePref on every start command rather than taken from the intent.
     */
    private boolean msoseEnabled;
    private boolean eotEnabled;
    /**
     * Comes only from the PASSENGER_BUTTON extra and is reported to the host through isEnabled.
     */
    private boolean passengerEnabled;
    private boolean emergencyEnabled;

    /**
     * Updated only when a start command enables the emergency row, so it keeps any earlier value
     * otherwise. It is used both in the confirmation text and in the tel: URI.
     */
    private String emergencyNumber;

    private AppLogger logger;

    /**
     * Decides whether a click on the action button opens or closes the menu. Only positionMenu
     * sets it true and only hideMenu sets it false.
     */
    private boolean menuShown = false;
    /**
     * The move listener writes the button position under these keys. onCreate and positionMenu
     * read them with the same defaults, 10 and 300, so the menu lines up with where the button was
     * placed.
     */
    private final String actionButtonXKey = "actionButtonX";
    private final String actionButtonYKey = "actionButtonY";

    /**
     * MENU_INIT is only the starting value, so the first applyMenuPlacement call always sees a
     * change and arranges every row.
     */
    enum MenuPlacement {
        MENU_INIT,
        MENU_FAB_ON_RIGHT,
        MENU_FAB_ON_LEFT
    }
    private MenuPlacement menuPlacement = MenuPlacement.MENU_INIT;

    private SharedPreferences prefs;
    /**
     * Its id is passed to showTimedUserActivity when a location report starts.
     */
    private final IdProvider componentHolder = new IdProvider(AcornManager.getInstance().getComponentName());

    /**
     * Created while the service is constructed. Toasts from the report tasks are posted through it
     * so they run on that thread's looper.
     */
    private final Handler mainHandler= new Handler();

    /**
     * Holds the most recently shown timed dialog. Its dismiss listener clears it only when it
     * still holds that dialog, and CANCEL_TIMED_USER dismisses whatever it holds.
     */
    private AlertDialog activeDialog = null;

    /**
     * These persisted values are the last stored location fields. LocationReportTask reads all of
     * them, and bearing defaults to -1 rather than 0.
     */
    private final PersistedValue gpsElapsedPref = new PersistedValue("reportGpsElapsedTime", 0L);
    private final PersistedValue latitudePref = new PersistedValue("reportLatitude", 0);
    private final PersistedValue longitudePref = new PersistedValue("reportLongitude", 0);
    private final PersistedValue altitudePref = new PersistedValue("reportAltitude", 0);
    private final PersistedValue horzAccuracyPref = new PersistedValue("reportHorzAccuracy", 0);
    private final PersistedValue speedPref = new PersistedValue("reportSpeed", 0);
    private final PersistedValue bearingPref = new PersistedValue("reportBearing", -1);
    private final PersistedValue msosePref = new PersistedValue("MSOSE", false);

    /**
     * Root view of the overlay window. Blocking the back key and unhandled touches keeps the
     * curtain from being dismissed or tapped through.
     */
    public static class CurtainOverlayView extends FrameLayout {
        public CurtainOverlayView(Context context) {
            super(context);

            Paint paint = new Paint();
            paint.setTextSize(100);
            paint.setARGB(200, 200, 200, 200);
        }
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Returning true for the back key stops it from being handled anywhere else. All other
            // keys take the normal path.
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // This runs only for touches that no child handled. Reporting them as handled ends
            // their dispatch here.
            return true;
        }
    }

    /**
     * Unlocks the action button so it can be dragged again, since positionMenu locks it while the
     * menu is open. onCreate calls this right after menuContainer is found, so actionButton must
     * already exist by then.
     */
    private void hideMenu() {
        menuContainer.setVisibility(View.GONE);
        actionButton.setLocked( false);
        menuShown = false;
    }

    /**
     * Registered with LocalBroadcastManager in onCreate, so it only receives broadcasts sent
     * inside this app. Every action is passed to handleIntent.
     */
    private final BroadcastReceiver actionReceiver = new MAMBroadcastReceiver() {
        @Override
        public void onMAMReceive(Context context, Intent intent) {
            handleIntent(intent);
        }
    };

    /**
     * Builds the root view and tries to add it to the WindowManager as a full-screen translucent
     * overlay. The view is returned even if adding it fails.
     */
    private ViewGroup createOverlayView() {
        CurtainOverlayView overlayView = new CurtainOverlayView(this);
        overlayView.setFocusableInTouchMode(true);
        // Use dark theme context
        overlayView.getContext().setTheme(R.style.AppThemeDark);

        // Overlay windows from a service need TYPE_SYSTEM_ALERT before Android O and
        // TYPE_APPLICATION_OVERLAY from O on. showDialog makes the same choice.
        int windowType = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT :
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        // Create the layout params
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // If overlay permission is missing, the failure is logged and the view stays detached.
        // onDestroy checks getParent before removing it, and onCreate must create the logger
        // before this runs.
        try {
            if (windowManager != null) {
                windowManager.addView(overlayView, params);
            }
        } catch (SecurityException | WindowManager.BadTokenException se) {
            // Dont crash on permission denied exception.
            logger.error(this, "user has not granted permission to create view overlays");
        }

        return overlayView;
    }

    private boolean isMsoseEnabled() {
        return msoseEnabled;
    }

    private boolean isEotEnabled() {
        return eotEnabled;
    }

    private boolean isEndCallVisible() {
        return endCallVisible;
    }

    private boolean isEmergencyEnabled() {
        return emergencyEnabled;
    }

    /**
     * Set the position of the menu to be immediately above the action button.
     *
     * @param menu The menu container.
     * @param overlayView The top level view container.
     */
    private void positionMenu(View menu, View overlayView) {
        // Locking stops the button from being dragged away from the open menu. hideMenu releases
        // the lock.
        actionButton.setLocked(true);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int actionButtonSize = this.getResources().getDimensionPixelSize(R.dimen.overlay_button_size);
        int actionButtonX = prefs.getInt(actionButtonXKey, 10);
        int actionButtonY = prefs.getInt(actionButtonYKey, 300);

        // The button's horizontal center is compared with the screen's center to pick a side. For
        // example, a 150 px button at x=10 has its center at 85, which is below 540 on a 1080 px
        // screen, so the menu opens on the left.
        float centerX = actionButtonX + (actionButtonSize / 2f);
        float centerScreen = displayMetrics.widthPixels / 2f;
        // This is the size gap between the action button and a menu FAB, and half of it is used so
        // the FABs line up under the button's center. With a 150 px button and 112 px FABs, the
        // margin is 38 and the offset is 19.
        float margin = (actionButtonSize - getResources().getDimensionPixelSize(R.dimen.fab_size_normal));
        FrameLayout.LayoutParams menuLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        LinearLayout emergencyContainer = overlayView.findViewById(R.id.emergency_container);
        LinearLayout endCallContainer = overlayView.findViewById(R.id.end_call_container);
        LinearLayout eotContainer = overlayView.findViewById(R.id.eot_container);
        LinearLayout msoseContainer = overlayView.findViewById(R.id.msose_container);

        MenuPlacement desiredPlacement = centerX < centerScreen ? MenuPlacement.MENU_FAB_ON_LEFT : MenuPlacement.MENU_FAB_ON_RIGHT;
        // This must run before the rows are sized, because it may reorder each row's FAB and text
        // for the chosen side.
        applyMenuPlacement(desiredPlacement, msoseContainer, eotContainer, endCallContainer, emergencyContainer);

        int menuHeight = 0;
        int menuWidth = 0;

        // Each visible row adds one FAB height plus one spacer to the height. The width becomes
        // the widest row, counted as text width plus two menu margins plus a FAB. Two rows with
        // 112 px FABs and 16 px spacers give 256 px of height.
        if (isMsoseEnabled()) {
            msoseContainer.setVisibility(View.VISIBLE);
            menuHeight += getResources().getDimensionPixelSize(R.dimen.fab_size_normal);
            menuHeight += getResources().getDimensionPixelSize(R.dimen.overlay_menu_spacer);

            TextView menuText = overlayView.findViewById(R.id.msose_menu_text);
            // Raw pixel sizes are passed as MeasureSpecs. Their mode bits are zero, which means
            // UNSPECIFIED, so the text is measured at its natural width.
            menuText.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
            menuWidth = Math.max(menuWidth, menuText.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.menu_margin) * 2 + getResources().getDimensionPixelSize(R.dimen.fab_size_normal));
        } else {
            msoseContainer.setVisibility(View.GONE);
        }

        if (isEotEnabled()) {
            eotContainer.setVisibility(View.VISIBLE);
            menuHeight += getResources().getDimensionPixelSize(R.dimen.fab_size_normal);
            menuHeight += getResources().getDimensionPixelSize(R.dimen.overlay_menu_spacer);

            TextView menuText = overlayView.findViewById(R.id.eot_menu_text);
            menuText.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
            menuWidth = Math.max(menuWidth, menuText.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.menu_margin) * 2 + getResources().getDimensionPixelSize(R.dimen.fab_size_normal));
        } else {
            eotContainer.setVisibility(View.GONE);
        }

        if (isEndCallVisible()) {
            endCallContainer.setVisibility(View.VISIBLE);
            menuHeight += getResources().getDimensionPixelSize(R.dimen.fab_size_normal);
            menuHeight += getResources().getDimensionPixelSize(R.dimen.overlay_menu_spacer);

            TextView menuText = overlayView.findViewById(R.id.end_call_menu_text);
            menuText.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
            menuWidth = Math.max(menuWidth, menuText.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.menu_margin) * 2 + getResources().getDimensionPixelSize(R.dimen.fab_size_normal));
        } else {
            endCallContainer.setVisibility(View.GONE);
        }

        if (isEmergencyEnabled()) {
            emergencyContainer.setVisibility(View.VISIBLE);
            menuHeight += getResources().getDimensionPixelSize(R.dimen.fab_size_normal);
            menuHeight += getResources().getDimensionPixelSize(R.dimen.overlay_menu_spacer);

            TextView menuText = overlayView.findViewById(R.id.emergency_menu_text);
            menuText.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
            menuWidth = Math.max(menuWidth, menuText.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.menu_margin) * 2 + getResources().getDimensionPixelSize(R.dimen.fab_size_normal));
        } else {
            emergencyContainer.setVisibility(View.GONE);
        }

        // The menu opens above the button when more than 10 px of room is left, and below it
        // otherwise. With y=300 and a 256 px menu, top is 44 and it goes above. With y=200, top is
        // -56, so it goes at 200+150+16=366.
        int top = actionButtonY - menuHeight;
        if (top > 10) {
            menuLayout.topMargin = top;
        }
        else {
            menuLayout.topMargin = (int) (actionButtonY + actionButtonSize + getResources().getDimensionPixelSize(R.dimen.overlay_menu_spacer));
        }

        // On the right, the menu's right edge is lined up with the button's right edge, less half
        // the margin. For x=900, width 400, size 150 and margin 38, that gives 900-400+150-19=631.
        // On the left, the offset is x+19.
        if (menuPlacement == MenuPlacement.MENU_FAB_ON_RIGHT) {
            menuLayout.leftMargin = (int) (actionButtonX - menuWidth + actionButtonSize - margin / 2f);
        }
        else {
            menuLayout.leftMargin = (int) (actionButtonX + margin / 2f);
        }

        menu.setLayoutParams(menuLayout);
        menu.setVisibility(View.VISIBLE);
        menuShown = true;
    }

    /**
     * Display the location permission dialog.
     */
    private void showLocationPermission() {
        showDialog(new LocationPermissionDialog(this));
    }

    /**
     * Passed to showTimedUserActivity as the callback that runs the report. It holds the service
     * so its toasts can use the service as their context.
     */
    class LocationReportTask extends ResponseHolder {

        final CogTransparentCurtainService service;
        LocationReportTask(CogTransparentCurtainService service) {
            this.service = service;
        }

        @Override
        public void run() {
            String toastMsg;
            int duration = Toast.LENGTH_LONG;

            // Stops the SOS location request started in startLocationReport. This happens whether
            // or not a location was obtained.
            AcornManager.getInstance().cancelSosLocation();
            // An ERROR_KEY value means no report can be sent, so only a toast is shown and nothing
            // is dispatched.
            if (hasValue(ERROR_KEY)) {
                toastMsg = getString(R.string.report_unavailable);
            }
            else {
                // The alert's response handler is a ToastResultTask, which toasts the final server
                // outcome after the submit toast.
                SendAlertMessage message = new SendAlertMessage(new ToastResultTask( this));
                message.setEmergency();
                message.setCauseSos();
                long currentElapsedRealTimeMs = Clock.getMonotonicTime();
                // The GPS age is the monotonic time now minus the stored fix time, both in
                // milliseconds. For example, 500000 - 495000 gives 5000 ms.
                int gpsAgeMs = (int)(currentElapsedRealTimeMs - gpsElapsedPref.getLong());
                // Only a stored speed above 20 adds speed and bearing to the alert. Otherwise the
                // plain location form is sent.
                if (speedPref.getInt() > 20) {
                    message.setLocationWithSpeed(SessionUtils.getServerTimeMillis(), currentElapsedRealTimeMs, latitudePref.getInt(),
                            longitudePref.getInt(), altitudePref.getInt(), horzAccuracyPref.getInt(),
                            speedPref.getInt(), bearingPref.getInt(), gpsAgeMs);
                }
                else {
                    message.setLocation(SessionUtils.getServerTimeMillis(), currentElapsedRealTimeMs, latitudePref.getInt(),
                            longitudePref.getInt(), altitudePref.getInt(), horzAccuracyPref.getInt(), gpsAgeMs);
                }

                // Assume not successful until we can post
                if (EventDispatcher.getInstance().dispatch(TaskId.OTA, message, TaskId.ANON)) {
                    // A successful dispatch only means the alert was queued, so a short toast is
                    // used. The final outcome comes later from ToastResultTask.
                    duration = Toast.LENGTH_SHORT;
                    toastMsg = getString(R.string.report_submit);
                }
                else {
                    toastMsg = getString(R.string.report_error);
                }
                // The SOS_ALERT measurement is sent whether or not the alert dispatch succeeded.
                EventDispatcher.getInstance().dispatch(EventChannel.EVENTS, new Measurement(EventType.SOS_ALERT, latitudePref.getInt(), longitudePref.getInt(), speedPref.getInt()), TaskId.ANON);
            }

            final int toastDuration = duration;
            // The toast is posted to mainHandler instead of being shown from the thread running
            // this task.
            mainHandler.post(() -> {
                Toast toast = Toast.makeText(service, toastMsg, toastDuration);
                toast.show();
            });
        }

        /**
         * Response handler for the alert message. It reads the server response and toasts success
         * or failure through the main handler.
         */
        class ToastResultTask extends ResponseHolder {

            final LocationReportTask locationTask;
            ToastResultTask(LocationReportTask holder) { locationTask = holder; }

            @Override
            public void run() {

                // The value under RESPONSE_KEY is cast to SendAlertResponse, and only a status of
                // exactly 200 counts as success.
                SendAlertResponse response = (SendAlertResponse) getValue(RESPONSE_KEY);
                mainHandler.post(() -> {
                    String toastMsg;
                    if (response.getStatus() == 200) {
                        toastMsg = locationTask.service.getString(R.string.report_successful);
                    }
                    else {
                        toastMsg = locationTask.service.getString(R.string.report_error);
                    }

                    Toast toast = Toast.makeText( locationTask.service, toastMsg, Toast.LENGTH_LONG);
                    toast.show();
                });
            }
        }
    }
    /**
     * Kickoff the request for location.
     */
    private void startLocationReport() {

        // Starts the SOS location request, which LocationReportTask.run cancels once it runs.
        AcornManager.getInstance().ensureSosLocation();


        // Shows a timed user prompt with the report message, tagged with this component's id and
        // class. LocationReportTask runs when the prompt completes.
        AgsService.getInstance().showTimedUserActivity(
                getString(R.string.dialog_report_location_message),
                componentHolder.getId(),
                CogTransparentCurtainService.class,
                new LocationReportTask(this)
        );
    }

    /**
     * Handle the broadcast actions sent to the curtain.
     * @param intent the intent
     */
    private void handleIntent(Intent intent) {
        // Actions with no name are ignored. Curtain actions are matched case-insensitively, while
        // the two timed actions need an exact match.
        String action = intent.getAction();
        if (action != null) {
            // If finish has been requested, then finish
            if (action.equalsIgnoreCase("com.cogosense.screen.action.FINISH_CURTAIN_SCREEN")) {
                // Stopping the service leads to onDestroy, which removes the window and
                // unregisters this receiver.
                stopSelf();
            }
            else if (action.equalsIgnoreCase("com.cogosense.screen.action.EOD_BUTTON_SHOW")) {
                // Show the EOD button
                eodButtonVisible = true;
            }
            else if (action.equalsIgnoreCase("com.cogosense.screen.action.EOD_BUTTON_HIDE")) {
                // Hide the EOD button
                eodButtonVisible = false;
            }
            else if (action.equalsIgnoreCase("com.cogosense.screen.action.END_CALL_BUTTON_SHOW")) {
                // Show the End-of-Call button
                endCallVisible = true;
                // The row is shown or hidden at once, although positionMenu sets visibility again
                // from endCallVisible the next time the menu opens.
                LinearLayout menu = overlayView.findViewById(R.id.end_call_container);
                menu.setVisibility(View.VISIBLE);
            }
            else if (action.equalsIgnoreCase("com.cogosense.screen.action.END_CALL_BUTTON_HIDE")) {
                // Hide the End-of-Call button
                endCallVisible = false;
                LinearLayout menu = overlayView.findViewById(R.id.end_call_container);
                menu.setVisibility(View.GONE);
            }
            else if ("com.aegismobility.action.TIMED_USER".equals(intent.getAction())) {

                // The delay is in milliseconds and defaults to 0. A fulfilment id of -1 means none
                // was given. The outcome goes to the named task when taskName is present, and
                // otherwise to that id.
                final String message = intent.getStringExtra("message");
                final int delay = intent.getIntExtra("delay", 0);
                String taskName = intent.getStringExtra("taskName");
                final int fulfilmentId = intent.getIntExtra("fullfilmentId", -1);
                AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                // The current music volume is saved here so the dismiss listener can put it back
                // after the countdown has raised it.
                int preVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                // A ToneGenerator at volume 100 on the music stream. It is released in the dismiss
                // listener.
                final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                // One-element arrays let the timer and the dismiss listener share values they can
                // both change: whether the timer expired, and which dialog belongs to this timer.
                final boolean[] expired = {false};
                final AlertDialog[] ownDialog = new AlertDialog[1];
                // Ticks about once a second, sounds a tone and appends the whole seconds left to
                // the message. With 9987 ms remaining, the dialog shows 9.
                CountDownTimer countDownTimer = new CountDownTimer(delay , 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, 100, 0);
                        // Give the user an audio cue, so if using headphones, we are more likely to catch them.
                        toneGenerator.startTone(44, 150);
                        if (ownDialog[0] != null) {
                            ownDialog[0].setMessage(message + "\n" + millisUntilFinished / 1000);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Reads this timer's own dialog, since activeDialog may already hold a
                        // later one.
                        AppCompatDialog dialog = ownDialog[0];
                        expired[0] = true;
                        if (dialog != null) {
                            TextView textView = dialog.findViewById(android.R.id.message);
                            if (textView != null)
                                textView.setText(String.valueOf(0));
                            dialog.dismiss();
                        }
                    }
                };
                // Assigned before show and before countdownTimer.start(), because onTick and
                // onFinish read the dialog to update or close it.
                activeDialog = new AlertDialog.Builder(this, R.style.AppDialogStyle)
                        .setTitle(getString(R.string.info_message)).setMessage(message)
                        .setNegativeButton(getString(R.string.no), (dialog1, which) -> {

                        })
                        .setOnDismissListener(dialog -> {
                            // Every way of closing the dialog comes through here. The listener
                            // stops the timer, frees the tone generator and restores the saved
                            // volume before reporting an outcome.
                            countDownTimer.cancel();
                            toneGenerator.release();
                            AppCompatDialog currentDialog = (AppCompatDialog) dialog;
                            am.setStreamVolume(AudioManager.STREAM_MUSIC, preVolume, 0);
                            if(currentDialog!= null) {
                                // A newer timed dialog may already be in activeDialog, so the
                                // field is cleared only when it still refers to this dialog.
                                if (activeDialog == currentDialog) {
                                    activeDialog = null;
                                }
                                TextView textView = currentDialog.findViewById(android.R.id.message);
                                if(textView != null) {
                                    // The outcome rests on whether onFinish marked the timer as
                                    // expired before dismissing, so a timer expiry takes the
                                    // completion branch. The "No" button or a CANCEL_TIMED_USER
                                    // broadcast dismisses before expiry, which takes the cancel branch.
                                    if(expired[0]) {
                                        if (taskName != null) {
                                            // The taskName route takes priority over the
                                            // fulfilment id. If neither is given, the dialog
                                            // closes without reporting anything.
                                            EventDispatcher.getInstance().dispatch(TaskId.lookup(taskName), new AgsService.CurtainTaskTwo(), TaskId.ANON);
                                        }
                                        else if (fulfilmentId != -1) {
                                            AgsService.getInstance().completeTimedTask(fulfilmentId);
                                        }
                                    }
                                    else {
                                        if (taskName != null) {
                                            EventDispatcher.getInstance().dispatch(TaskId.lookup(taskName), new AgsService.CurtainTaskOne(), TaskId.ANON);
                                        }
                                        else if (fulfilmentId != -1) {
                                            AgsService.getInstance().cancelTimedTask(fulfilmentId);
                                        }
                                    }
                                }
                            }
                        }).create();
                // Captured here so this timer's tick and finish code keeps working on its own
                // dialog even after activeDialog is replaced.
                ownDialog[0] = activeDialog;
                // The dialog is shown before its message view is looked up, because an AlertDialog
                // builds its content views when it is shown.
                showDialog(activeDialog);
                TextView textView = activeDialog.findViewById(android.R.id.message);
                if(textView != null) {
                    // Enlarges the message, including the countdown seconds, and centers it. This
                    // is skipped if the view is not found.
                    textView.setTextSize(30);
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                }
                // Started only after the dialog is shown, so the first tick has a dialog to
                // update.
                countDownTimer.start();
            }
            else if ("com.aegismobility.action.CANCEL_TIMED_USER".equals(intent.getAction())) {
                // Dismissing here runs the dismiss listener before the timer has expired, so
                // the task follows the cancel branch.
                if (activeDialog != null) {
                    // Does nothing if no timed dialog is active.
                    activeDialog.dismiss();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The draggable action button carries the fixed id 1
        if (view.getId() == 1) {
            // The same button opens the menu above or below itself and closes it again.
            if (menuShown) {
                hideMenu();
            } else {
                positionMenu(menuContainer, overlayView);
            }
        } else if (view.getId() == R.id.msose_menu_text || view.getId() == R.id.msose_menu_fab) {
            // The alert report starts with its timed prompt, and the menu closes.
            startLocationReport();
            hideMenu();
        } else if (view.getId() == R.id.eot_menu_text || view.getId() == R.id.eot_menu_fab) {
            // While the EOD button is visible, this action hangs up, resets the rollover callback
            // when one is bound, and stops the curtain. Otherwise it opens the location permission
            // dialog.
            if (eodButtonVisible) {
                callNotifier.notifyHangup();
                if (rolloverCallback != null) {
                    rolloverCallback.reset();
                }
                stopSelf();
            }
            else {
                showLocationPermission();
                hideMenu();
            }
        } else if (view.getId() == R.id.end_call_menu_text || view.getId() == R.id.end_call_menu_fab) {
            // End-of-Call
            callNotifier.notifyAnswer();
            hideMenu();
        } else if (view.getId() == R.id.emergency_menu_text || view.getId() == R.id.emergency_menu_fab) {
            // The confirmation dialog places the call itself. Here the menu only closes.
            showCallConfirmation();
            hideMenu();
        }
    }

    /**
     * A dialog shown from a service needs the overlay window type to appear over other apps. The
     * type is set before show, using the same version check as createOverlayView.
     */
    private void showDialog(Dialog dialog) {
        int windowType = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT :
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setType(windowType);
        }
        dialog.show();
    }

    private void showCallConfirmation() {
        // Permission is checked once, when the dialog is built. The same result picks the message
        // and decides whether Yes places the call.
        final boolean canCall = (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED);

        String message;
        if (canCall) {
            message = getString(R.string.emergency_call_message, emergencyNumber);
        }
        else {
            message = getString(R.string.call_denied_message);
        }

        showDialog(new AlertDialog.Builder(CogTransparentCurtainService.this, R.style.AppDialogStyle)
                .setTitle(R.string.confirm_call_title).setMessage(message)
                .setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.dismiss())
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    if (canCall) {
                        // Dials the number from the start command through a tel: URI. A new-task
                        // flag is needed because the activity is started from a service.
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + emergencyNumber));
                        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(callIntent);

                        // notifyEnd is sent only when a call was actually started. Without
                        // permission, Yes just closes the dialog.
                        callNotifier.notifyEnd();
                    }
                    dialog.dismiss();
                }).create());
    }

    /**
     * Builds the overlay when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The logger must exist before createOverlayView, which logs when adding the window fails.
        if (logger == null) {
            logger = new AppLogger(Subsystem.MAIN);
        }

        // Bind in order to get callbacks
        bindService(new Intent(this, AgsService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        prefs = getSharedPreferences(
                getString(R.string.overlay_menu_preferences),
                Context.MODE_PRIVATE
        );

        callNotifier = new CallNotifier(TaskId.ANON);

        // The window is created and added first. hideSystemUi needs it attached to get a
        // WindowInsetsController on newer versions.
        overlayView = createOverlayView();
        actionButton = new DraggableButton( this);

        hideSystemUi( overlayView);

        actionButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white));
        actionButton.setScaleType(ImageView.ScaleType.CENTER);
        actionButton.setId(1);
        actionButton.setOnClickListener(this);
        // Each drag end saves the new position. The next onCreate and positionMenu read it.
        actionButton.setOnMoveListener((x, y) -> {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(actionButtonXKey, x);
            editor.putInt(actionButtonYKey, y);
            editor.apply();
        });

        // Inflates the menu layout straight into the overlay root. The row ids looked up below
        // must exist in it.
        inflateLayout(R.layout.overlay_view, overlayView);

        // Must come after inflation, because hideMenu uses menuContainer and the menu starts
        // hidden.
        menuContainer = overlayView.findViewById(R.id.container);
        hideMenu();

        TextView textView;

        textView = overlayView.findViewById(R.id.msose_menu_text);
        textView.setOnClickListener(this);
        FloatingActionButton fab = overlayView.findViewById(R.id.msose_menu_fab);
        fab.setOnClickListener(this);

        textView = overlayView.findViewById(R.id.eot_menu_text);
        textView.setOnClickListener(this);
        fab = overlayView.findViewById(R.id.eot_menu_fab);
        fab.setOnClickListener(this);

        textView = overlayView.findViewById(R.id.end_call_menu_text);
        textView.setOnClickListener(this);
        fab = overlayView.findViewById(R.id.end_call_menu_fab);
        fab.setOnClickListener(this);

        textView = overlayView.findViewById(R.id.emergency_menu_text);
        textView.setOnClickListener(this);
        fab = overlayView.findViewById(R.id.emergency_menu_fab);
        fab.setOnClickListener(this);

        int actionButtonSize = this.getResources().getDimensionPixelSize(R.dimen.overlay_button_size);
        // The button is sized to overlay_button_size and placed at the saved position, or at 10,
        // 300 the first time.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                actionButtonSize,
                actionButtonSize
        );
        int actionButtonX = prefs.getInt(actionButtonXKey, 10);
        int actionButtonY = prefs.getInt(actionButtonYKey, 300);
        params.leftMargin = actionButtonX;
        params.topMargin = actionButtonY;

        // Added after the inflated layout, so it is the last child and draws above the menu.
        overlayView.addView(actionButton, params);

        // Paired with notifyFlag(false) in onDestroy.
        callNotifier.notifyFlag(true);
        running = true;

        // Finish the main activity if it is showing
        if (CogMainActivity.isActivityResumed()) {
            // Asks the main activity to finish through a local broadcast, so only the curtain
            // remains on screen.
            Intent intent = new Intent(getApplicationContext(), CogMainActivity.class);
            intent.setAction("com.cogosense.action.FINISH_MAIN_ACTIVITY");
            LocalBroadcastManager.getInstance( this).sendBroadcast( intent);
        }

        // Register to receive status updates
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cogosense.screen.action.EOD_BUTTON_SHOW");
        intentFilter.addAction("com.cogosense.screen.action.EOD_BUTTON_HIDE");
        intentFilter.addAction("com.cogosense.screen.action.END_CALL_BUTTON_SHOW");
        intentFilter.addAction("com.cogosense.screen.action.END_CALL_BUTTON_HIDE");
        intentFilter.addAction("com.cogosense.screen.action.FINISH_CURTAIN_SCREEN");
        intentFilter.addAction("com.aegismobility.action.TIMED_USER");
        intentFilter.addAction("com.aegismobility.action.CANCEL_TIMED_USER");

        // Unregistered in onDestroy.
        LocalBroadcastManager.getInstance( this).registerReceiver( actionReceiver, intentFilter);

        // Requests an asynchronous load of a raw Lottie composition. The returned task is not
        // kept.
        LottieCompositionFactory.fromRawRes(this, 2131820559);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinds only when a connection was made, and clears the flag first so isSelected and
        // select stop using the callback.
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }

        logger = null;

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The view may never have been added if overlay permission was missing, so the parent
        // check avoids removing a view that isn't attached.
        if (windowManager != null && overlayView.getParent() != null) {
            windowManager.removeView(overlayView);
        }
        overlayView = null;
        actionButton = null;

        // Tells the call notifier the curtain is gone and clears the static running flag read by
        // isRunning.
        callNotifier.notifyFlag(false);
        running = false;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
    }

    @Override
    public int onMAMStartCommand(Intent intent, int flags, int startId) {
        // Each start command resets every row setting. The emergency row and EOD button default to
        // on, while end-of-trip and passenger default to off.
        msoseEnabled = msosePref.getBoolean();

        // Determine which buttons are to be enabled
        eotEnabled = intent.getBooleanExtra("com.cogosense.screen.extra.EOT_BUTTON", false);
        passengerEnabled = intent.getBooleanExtra("com.cogosense.screen.extra.PASSENGER_BUTTON", false);
        emergencyEnabled = intent.getBooleanExtra("com.cogosense.screen.extra.EMERGENCY_BUTTON", true);
        eodButtonVisible = intent.getBooleanExtra("com.cogosense.screen.extra.EOD_BUTTON", true);

        // The number is read only when the emergency row is enabled.
        if (emergencyEnabled) {
            emergencyNumber = intent.getStringExtra("com.cogosense.screen.extra.EMERGENCY_NUMBER");
        }

        // Don't restart if killed
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onMAMBind(Intent intent) {
        // Returns no binder, so clients cannot bind to this service.
        return null;
    }

    /**
     * Inflates with attachToRoot set to true, so the layout's views become children of rootView.
     */
    private void inflateLayout(int layoutResId, ViewGroup rootView) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(layoutResId, rootView, true);
    }

    /**
     * Each row holds one FAB and one text view. Rows are rearranged only when the side changes: on
     * the right the text comes first and the row aligns to the end, and on the left the FAB comes
     * first and the row aligns to the start.
     */
    private void applyMenuPlacement(MenuPlacement desiredPlacement, LinearLayout... layouts) {
        if (menuPlacement != desiredPlacement) {
            menuPlacement = desiredPlacement;

            // Apply our chosen menu layout so it aligns vertically.

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            if (desiredPlacement == MenuPlacement.MENU_FAB_ON_RIGHT) {
                layoutParams.gravity = Gravity.END;

                for (LinearLayout layout : layouts) {
                    // Moves the first child to index 1. For example, a row of [fab, text] becomes
                    // [text, fab] when the menu switches to the right side.
                    View firstChild = layout.getChildAt(0);
                    if (firstChild instanceof FloatingActionButton) {
                        layout.removeViewAt(0);
                        layout.addView(firstChild, 1);
                    }
                    layout.setLayoutParams(layoutParams);
                }
            }
            else {
                layoutParams.gravity = Gravity.START;

                for (LinearLayout layout : layouts) {
                    View firstChild = layout.getChildAt(0);
                    if (firstChild instanceof TextView) {
                        layout.removeViewAt(0);
                        layout.addView(firstChild, 1);
                    }
                    layout.setLayoutParams(layoutParams);
                }
            }
        }
    }

    private void hideSystemUi(View view) {
        // Up to Android Q, the system bars are hidden with immersive-sticky flags. Newer versions
        // use WindowInsetsController, which shows the bars only briefly when the user swipes.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            int uiOptions =
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                    // Keep the app content behind system bars
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    // Hide navigation bar
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            // Set the content to appear under the system bars so that the
            // content doesn't resize when the system bars hide and show.
            view.setSystemUiVisibility(uiOptions);
        }
        else {
            view.setFitsSystemWindows(false);
            WindowInsetsController controller = view.getWindowInsetsController();
            // The controller can be null when the view has no window, for example after adding the
            // overlay failed. In that case the bars stay as they are.
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    /**
     * Lets other code ask whether a curtain is currently up without holding a reference to it.
     */
    public static boolean isRunning() {
        return running;
    }

    @Override
    public boolean isEnabled() {
        // The host's enabled state follows the PASSENGER_BUTTON extra from the latest start
        // command.
        return passengerEnabled;
    }

    @Override
    public View getView() {
        return overlayView;
    }

    @Override
    public void notifyChanged() {
        // Copies the fields into locals first so each one is checked for null and used as the same
        // value. It then hangs up, resets the rollover callback if there is one, and stops the
        // service.
        CallNotifier notifier = callNotifier;
        RolloverCallback callback = rolloverCallback;
        if (notifier != null) {
            notifier.notifyHangup();
        }
        if (callback != null) {
            callback.reset();
        }
        stopSelf();
    }

    @Override
    public void dismiss() {
        // Sends a reset instead of a hangup, then stops the service.
        callNotifier.notifyReset();
        stopSelf();
    }

    @Override
    public void reset() {
    }


    /**
     * True only between onServiceConnected and a disconnect or onDestroy. The FilterPageHost
     * methods check it before using rolloverCallback.
     */
    private boolean serviceBound;
    /**
     * Set when the service connects and kept after a disconnect. Callers check serviceBound, not
     * this field.
     */
    private RolloverCallback rolloverCallback = null;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder is cast to AgsService.ServiceBinder, and the service it returns serves as
            // the rollover callback.
            AgsService.ServiceBinder binder = (AgsService.ServiceBinder) iBinder;
            rolloverCallback = binder.getService();
            serviceBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    @Override
    public boolean isSelected(RolloverCallback.StateListener stateListener) {
        // Returns false when AgsService is not bound, so no listener is reported as handled.
        if (serviceBound) {
            return rolloverCallback.canHandle(stateListener);
        }
        else {
            return false;
        }
    }

    /**
     * Attaches the listener to the bound service's callback, if bound.
     * @param stateListener the listener
     */
    @Override
    public void select(RolloverCallback.StateListener stateListener) {
        // When AgsService is not bound, the listener is not attached and nothing records it.
        if (serviceBound) {
            rolloverCallback.attach(stateListener);
        }
    }
}
