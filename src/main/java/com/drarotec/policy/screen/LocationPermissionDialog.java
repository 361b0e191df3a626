/*
 * Shows a movement-check dialog whose content depends first on fine-location access and on whether
 * the host has selected this dialog, and then on RolloverCallback's answers. onStart leaves an
 * indefinite snackbar when the check cannot run, and onStateChanged and onTimeout react to the
 * callback. The yes and no buttons, a cancel, a failure and a timeout each end in a call on the
 * host: reset, dismiss, select or notifyChanged.
 */
package com.drarotec.policy.screen;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.drarotec.policy.R;
import com.google.android.material.snackbar.Snackbar;

import app.rollover.RolloverCallback;

/**
 * The curtain service's movement check, as LocationPermissionDialogFragment is an activity's: the
 * service asks the policy service whether the vehicle still moves and this dialog shows the
 * answer. A service cannot ask for a permission, so without fine location it only says so.
 */
public class LocationPermissionDialog extends AppCompatDialog implements RolloverCallback.StateListener {
    /**
     * Ten seconds. It sets how long the plain moving message stays before the dialog closes
     * itself, and it is also the snackbar duration in milliseconds.
     */
    private static final long TIMEOUT_DELAY = 10000;

    private final FilterPageHost host;
    /**
     * Posts to the main looper, so the delayed dismiss runs on the UI thread whichever thread
     * delivers onStateChanged.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LottieAnimationView lottieView;
    private final TextView messageText;

    public LocationPermissionDialog(CogTransparentCurtainService service) {
        super(service, R.style.AppDialogStyle);
        host = service;
        setContentView(R.layout.dialog_location_permission);
        messageText = findViewById(R.id.location_message);
        lottieView = findViewById(R.id.location_animation);
        // The "**" key path matches every layer, so the whole animation is tinted green by a
        // colour filter returned for each frame.
        lottieView.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER,
            frameInfo -> new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP));
        // Both buttons close the dialog before handing the answer to the host: yes resets the
        // host, and no dismisses it.
        findViewById(R.id.location_yes).setOnClickListener(view -> {
            dismiss();
            host.reset();
        });
        findViewById(R.id.location_no).setOnClickListener(view -> {
            dismiss();
            host.dismiss();
        });
        setCanceledOnTouchOutside(true);
        // Back key and touch outside both land here; the host re-selects this dialog and a short
        // snackbar on the host's view reports the cancel.
        setOnCancelListener(dialog -> {
            host.select(this);
            Snackbar.make(host.getView(), R.string.location_check_cancelled, Snackbar.LENGTH_SHORT).show();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Permission is tested first, so without fine location the selection test never runs.
        // Either message stays until its dismiss action closes the dialog.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            showIndefinite(R.string.location_permission_needed);
        } else if (!host.isSelected(this)) {
            showIndefinite(R.string.location_check_unavailable);
        }
    }

    private void showIndefinite(int message) {
        Snackbar.make(host.getView(), message, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.dismiss, view -> dismiss()).show();
    }

    @Override
    public void onStateChanged(boolean success) {
        // On success with an enabled host, the yes/no buttons appear and the dialog waits for the
        // user; with a disabled host it shows the plain text and closes after TIMEOUT_DELAY. On
        // failure it closes at once and notifies the host.
        if (success) {
            lottieView.playAnimation();
            if (host.isEnabled()) {
                messageText.setText(R.string.location_moving_passenger);
                findViewById(R.id.location_yes).setVisibility(View.VISIBLE);
                findViewById(R.id.location_no).setVisibility(View.VISIBLE);
            } else {
                messageText.setText(R.string.location_moving);
                handler.postDelayed(this::dismiss, TIMEOUT_DELAY);
            }
            // The cast is lossless for 10000, and Snackbar reads a positive custom duration as
            // milliseconds.
            Snackbar.make(host.getView(), R.string.location_check_done, (int) TIMEOUT_DELAY).show();
        } else {
            dismiss();
            host.notifyChanged();
        }
    }

    @Override
    public void onTimeout() {
        // Ends the same way as a failed check.
        dismiss();
        host.notifyChanged();
    }
}
