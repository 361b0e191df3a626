package com.drarotec.policy.screen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.google.android.material.snackbar.Snackbar;
import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.microsoft.intune.mam.client.view.MAMWindowManagement;

import androidx.core.content.ContextCompat;

import config.Constants;

import app.defect.AppLogger;

import app.rollover.RolloverCallback;

/**
 * Dialog shown while movement state is tracked. It checks fine location on every start and gets
 * outcomes through onStateChanged and onTimeout. The host activity must be a FilterPageHost.
 */
public class LocationPermissionDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener,
    RolloverCallback.StateListener {

    /** The Constant NPE_MESSAGE. */
    private final static String NPE_MESSAGE =
                                            "onMovementResultSuccess: unable to perform UI operations. fragment flags are - removing: %s detached: %s saved: %s";

    /** The Constant NPE_FAILURE_MESSAGE. */
    private final static String NPE_FAILURE_MESSAGE =
                                            "onMovementResultFailure: unable to perform UI operations. fragment flags are - removing: %s detached: %s saved: %s";

    /** The Constant LOCATION_PERMISSION_REQUEST. */
    private final static int LOCATION_PERMISSION_REQUEST = 555;

    /** The Constant TIMEOUT_DELAY. */
    private final static long TIMEOUT_DELAY = 10000;

    /**
     * TIMEOUT_DELAY is 10000 ms, or 10 seconds. It delays the automatic dismiss() call and, cast to int,
     * is also the snackbar duration. The handler uses the main looper, so delayed calls run on the
     * UI thread.
     */
    private final AppLogger logger = new AppLogger(Constants.LOG_TAG);

    /** The host. */
    private FilterPageHost host;

    /** The animation view. */
    private LottieAnimationView lottieView;

    /** The message text. */
    private TextView messageText;

    /** The positive button. */
    private Button positiveButton;

    /** The negative button. */
    private Button negativeButton;

    /** The handler. */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Notifies the host that the dialog was cancelled.
     */
    private void notifyCancelled(final RolloverCallback.StateListener listener) {
        // This dialog is passed to host.select before the cancel snackbar is shown.
        host.select(listener);
        Snackbar.make(host.getView(), 2131886637,
            Snackbar.LENGTH_SHORT).show();
    }

    /*
     * (non-Javadoc)
     * @see androidx.fragment.app.DialogFragment#dismiss()
     */
    @Override public void dismiss() {
        // Any IllegalStateException from super.dismiss() is swallowed, so every caller here can call dismiss()
        // without guarding, including the delayed handler task.
        try {
            super.dismiss();
        } catch (IllegalStateException e) {
            // ignored
        }
    }

    /**
     * Dismiss after delay.
     *
     * @param delay the delay
     */
    private void dismissAfterDelay(final long delay) {
        // A delay of 0 calls dismiss() at once. Any other value posts it to the main-thread handler.
        if (delay == 0) {
            dismiss();
        } else {
            handler.postDelayed(this::dismiss, delay);
        }
    }

    /**
     * Check location permission.
     *
     * @param listener the listener
     */
    private void checkLocationPermission(final RolloverCallback.StateListener listener) {
        final FragmentActivity activity = requireActivity();

        // Without fine location, either a rationale snackbar or the system request is shown, never
        // both.
        if (ContextCompat.checkSelfPermission(activity,
            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            final boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(
                activity, Manifest.permission.ACCESS_FINE_LOCATION);

            if (rationale) {
                Snackbar.make(host.getView(), 2131886636,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(2131886093, (view) -> dismiss()).show();
            } else {
                // The answer arrives in onRequestPermissionsResult under request code 555.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST);
            }
        } else {
            // With permission granted, the snackbar appears only if the host has not selected this
            // listener.
            if (!host.isSelected(listener)) {
                Snackbar.make(host.getView(), 2131886642,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(2131886093, (view) -> dismiss()).show();
            }
        }
    }

    /**
     * Sets the message.
     *
     * @param res the new message
     */
    private void setMessage(@StringRes final int res) {
        messageText.setText(res);
    }

    /**
     * Show buttons.
     */
    private void showButtons() {
        positiveButton.setVisibility(View.VISIBLE);
        negativeButton.setVisibility(View.VISIBLE);
    }

    /*
     * (non-Javadoc)
     * @see androidx.fragment.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // host is set here and used by every later callback, so it must be set before any of them
        // run.
        host = (FilterPageHost) requireActivity();

        final AlertDialog.Builder builder = new MAMAlertDialogBuilder(requireActivity());

        final LayoutInflater inflater = requireActivity().getLayoutInflater();
        final View view = inflater.inflate(2131493020, null);
        messageText = view.findViewById(2131296696);

        positiveButton = view.findViewById(2131296440);
        // Both buttons call dismiss() before the host action and stay GONE until showButtons runs.
        positiveButton.setOnClickListener(value -> {
            dismiss();
            host.reset();
        });
        positiveButton.setVisibility(View.GONE);

        negativeButton = view.findViewById(2131296441);
        negativeButton.setOnClickListener(value -> {
            dismiss();
            host.dismiss();
        });
        negativeButton.setVisibility(View.GONE);

        lottieView = view.findViewById(2131296596);
        // The "**" key path matches every layer, so the whole animation is tinted green.
        lottieView.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER,
            frameInfo -> new PorterDuffColorFilter(Color.GREEN,
                PorterDuff.Mode.SRC_ATOP));

        builder.setView(view);

        final AlertDialog dialog = builder.create();

        // Immersive sticky with hidden navigation keeps the navigation bar hidden while the dialog
        // shows.
        dialog.getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        MAMWindowManagement.clearFlags(dialog.getWindow(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // A touch outside cancels the dialog, which reaches onCancel and then host.select.
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnCancelListener(this);

        return dialog;
    }

    /**
     * Reports a cancelled dialog to the host.
     *
     * @param listener the dialog
     */
    @Override public void onCancel(final DialogInterface listener) {
        notifyCancelled(this);
    }

    /*
     * (non-Javadoc)
     * @see androidx.fragment.app.Fragment#
     * onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override public void onRequestPermissionsResult(final int requestCode,
                                                     @NonNull final String[] permissions,
                                                     @NonNull final int[] results) {
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // Only a single granted result counts. An empty array from an interrupted request
            // falls to the rationale snackbar.
            if (results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED) {
                // Re-runs the check so the host selection test runs now that the grant has been
                // reported.
                checkLocationPermission(this);
            } else {
                Snackbar.make(host.getView(), 2131886636,
                    Snackbar.LENGTH_INDEFINITE).setAction(2131886093,
                    (view) -> dismiss()).show();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see app.rollover.RolloverCallback.StateListener#onStateChanged(boolean)
     */
    @Override
    public void onStateChanged(final boolean success) {
        // UI work is skipped once the fragment is being removed, detached or saved
        if (!isRemoving() && !isDetached() && !isStateSaved()) {
            // When the host is enabled, the user chooses through the buttons. Otherwise dismiss() is
            // called after TIMEOUT_DELAY.
            if (success) {
                lottieView.playAnimation();
                if (host.isEnabled()) {
                    setMessage(2131886635);
                    showButtons();
                } else {
                    // display the result, then dismiss after a delay
                    setMessage(2131886643);
                    dismissAfterDelay(TIMEOUT_DELAY);
                }
                // show snackbar
                Snackbar.make(host.getView(), 2131886644, (int) TIMEOUT_DELAY)
                    .show();
            } else {
                dismiss();
            }
        } else {
            // The flags are logged to show which condition blocked the UI update.
            logger.warn(this, String.format(NPE_MESSAGE, isRemoving(), isDetached(), isStateSaved()));
        }
        // This runs even when the UI work was skipped, so every failure still reaches the host.
        if (!success) {
            host.notifyChanged();
        }
    }

    /*
     * (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onStart()
     */
    @Override public void onStart() {
        super.onStart();

        MAMWindowManagement.clearFlags(requireDialog().getWindow(), WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Runs on every start, not only the first, so a permission revoked in between is caught
        // again.
        checkLocationPermission(this);
    }

    /*
     * (non-Javadoc)
     * @see app.rollover.RolloverCallback.StateListener#onTimeout()
     */
    @Override
    public void onTimeout() {
        if (!isRemoving() && !isDetached() && !isStateSaved()) {
            dismiss();
        } else {
            logger.warn(this, String.format(NPE_FAILURE_MESSAGE, isRemoving(), isDetached(), isStateSaved()));
        }
        // The host is notified on every timeout, whether or not dismiss() ran.
        host.notifyChanged();
    }
}
