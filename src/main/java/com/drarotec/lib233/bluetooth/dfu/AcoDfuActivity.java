/*
 * Shows a screen that starts a Bluetooth firmware update for one device and displays its progress.
 * onMAMCreate reads the device address, name and firmware path from the launching intent and sets
 * up the views. It then starts AcoDfuService and keeps the returned controller in a static field
 * so the abort dialog can stop the update. Progress reaches the screen only through
 * progressListener, which is registered in onMAMResume and removed in onMAMPause. Its callbacks
 * feed the show helpers, which write the bars and text fields.
 */
package com.drarotec.lib233.bluetooth.dfu;

import acorn.core.SessionUtils;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.microsoft.intune.mam.client.app.MAMActivity;
import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;

import app.defect.AppLogger;
import app.defect.Subsystem;

import java.util.LinkedList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import res.LayoutIds;
import res.LocationStrings;
import res.ViewIds;

public class AcoDfuActivity extends MAMActivity {
	private AppLogger helper;
	private TextView statusText;
	private ProgressBar totalProgressBar;
	private TextView totalText;
	private ProgressBar partProgressBar;
	private TextView partText;
	private ProgressBar speedProgressBar;
	private TextView speedText;
	private ProgressBar avgSpeedProgressBar;
	private TextView avgSpeedText;
	private Button abortButton;
	/** The running update's controller, kept for a screen that the system re-creates. */
	private static DfuServiceController controller;

	/**
	 * Writes one speed value straight to the speed bar and its text, with no smoothing, unlike
	 * showAverageSpeed.
	 */
	private void showSpeed(final float currentSpeed) {
		updateSpeedView(currentSpeed, speedProgressBar, speedText,
				LocationStrings.dfuSpeedFormat);
	}

	private void showPartProgress(final int progress) {
		updateProgressView(progress, partProgressBar, partText,
				LocationStrings.dfuPercentFormat);
	}

	/**
	 * Holds at most the three latest values passed to showAverageSpeed, oldest first; it is only
	 * added to and trimmed, never cleared, so samples carry over across calls.
	 */
	private List<Double> speedSamples = new LinkedList<Double>();

	/**
	 * Adds the sample, drops the oldest once there are four, and shows the mean of what remains.
	 * For samples 1, 2, 3 and then 6, the window becomes 2, 3, 6 and the mean shown is 3.67 before
	 * scaling.
	 */
	private void showAverageSpeed(final float currentSpeed) {
		speedSamples.add(Double.valueOf(currentSpeed));
		if (speedSamples.size() > 3) {
			speedSamples.remove(0);
		}
		final float avg = (float) SessionUtils.mean(speedSamples);
		updateSpeedView(avg, avgSpeedProgressBar, avgSpeedText,
				LocationStrings.dfuSpeedFormat);
	}

	/**
	 * Scales the speed by 1000/1024 and sets the bar to tenths of the scaled value, rounded half
	 * up. Example: 2.048 becomes 2.0, so the bar is set to (int)(20.0 + 0.5) = 20.
	 */
	private void updateSpeedView(float speed, final ProgressBar speedBar,
			final TextView speedText, final int resourceId) {
		final float speedKBps = speed * 1000.0f / 1024.0f;
		speedBar.setProgress((int) (speedKBps * 10.0f + 0.5), true);
		speedText.setText(getString(resourceId, speedKBps));
	}

	/**
	 * Sets the bar to a percentage in 0..100 and shows the same number through the given format
	 * string; the true argument to setProgress animates the change.
	 */
	private void updateProgressView(final int progress,
			final ProgressBar progressBar, final TextView progressText,
			final int resourceId) {
		progressBar.setProgress(progress, true);
		progressText.setText(getString(resourceId, progress));
	}

	private void showTotalProgress(final int progress) {
		updateProgressView(progress, totalProgressBar, totalText,
				LocationStrings.dfuPercentFormat);
	}

	/**
	 * Receives the update's events. The connected, started and disconnected events are overridden
	 * with empty bodies, so they leave the status text as it was.
	 */
	private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
		@Override
		public void onDeviceConnecting(final String deviceAddress) {
			statusText.setText(getString(LocationStrings.dfuStatusConnecting, deviceAddress));
		}

		@Override
		public void onDeviceConnected(final String deviceAddress) {
		}

		@Override
		public void onDfuProcessStarting(final String deviceAddress) {
			statusText.setText(LocationStrings.dfuStatusStarting);
		}

		@Override
		public void onDfuProcessStarted(final String deviceAddress) {
		}

		@Override
		public void onEnablingDfuMode(final String deviceAddress) {
			statusText.setText(LocationStrings.dfuStatusEnablingDfuMode);
		}

		@Override
		public void onProgressChanged(final String deviceAddress,
				final int percent, final float speed,
				final float avgSpeed, final int currentPart,
				final int partsTotal) {

			// Turns a part's percent into an overall percent when the firmware is sent in several
			// parts numbered from 1. Example: partsTotal 2, currentPart 2, percent 50 gives size
			// 0.5, start 100 × 0.5 × 1 = 50, and total 50 + 0.5 × 50 = 75.
			final float currentPartSize = 1.0f / partsTotal;
			final float currentPartStartPercent = 100.0f * currentPartSize
					* (currentPart - 1);
			final float totalProgressPercent = currentPartStartPercent
					+ currentPartSize * percent;
			showPartProgress(percent);
			// Adding 0.5 before the int cast rounds to the nearest whole percent, so 74.6 becomes
			// 75.
			showTotalProgress((int) (totalProgressPercent + 0.5));
			// The callback's averaged speed goes to the speed bar unchanged, while the
			// instantaneous speed feeds the three-sample window behind the average bar.
			showSpeed(avgSpeed);
			showAverageSpeed(speed);
			statusText.setText(getString(LocationStrings.dfuStatusUploading, deviceAddress));
		}

		@Override
		public void onFirmwareValidating(final String deviceAddress) {
			statusText.setText(LocationStrings.dfuStatusValidating);
		}

		@Override
		public void onDeviceDisconnecting(final String deviceAddress) {
			statusText
					.setText(getString(LocationStrings.dfuStatusDisconnecting, deviceAddress));
		}

		@Override
		public void onDeviceDisconnected(final String deviceAddress) {
		}

		@Override
		public void onDfuCompleted(final String deviceAddress) {
			showPartProgress(100);
			showTotalProgress(100);
			showSpeed(0.0f);
			// Three zero samples fill the whole window, so the average bar drops to exactly zero
			// instead of still averaging earlier upload speeds.
			showAverageSpeed(0.0f);
			showAverageSpeed(0.0f);
			showAverageSpeed(0.0f);
			statusText.setText(LocationStrings.dfuStatusCompleted);
		}

		@Override
		public void onDfuAborted(final String deviceAddress) {
			statusText.setText(LocationStrings.dfuStatusAborted);
		}

		@Override
		public void onError(final String deviceAddress, final int error,
				final int errorType, final String message) {

			// Starts with the generic text, which stays for any error type the switch does not
			// name. The final message joins that text, the numeric error code and the library's
			// message.
			String errorText = getString(LocationStrings.dfuErrorTypeOther);
			switch (errorType) {
			case DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE:
				errorText = getString(LocationStrings.dfuErrorTypeCommunicationState);
				break;
			case DfuBaseService.ERROR_TYPE_COMMUNICATION:
				errorText = getString(LocationStrings.dfuErrorTypeCommunication);
				break;
			case DfuBaseService.ERROR_TYPE_DFU_REMOTE:
				errorText = getString(LocationStrings.dfuErrorTypeRemote);
				break;
			}
			statusText
					.setText(getString(LocationStrings.dfuStatusError, errorText, error,message));
		}
	};

	@Override
	public void onMAMCreate(final Bundle savedInstanceState) {
		helper = new AppLogger(Subsystem.DFU);
		super.setContentView(LayoutIds.dfu);
		// The three extras name the target device and the firmware file. None is checked here, so
		// a missing one is passed on as null.
		final String deviceAddr = getIntent().getStringExtra(
				"com.cogosense.acorn.EXTRA_DEVICE_ADDR");
		final String deviceName = getIntent().getStringExtra(
				"com.cogosense.acorn.EXTRA_DEVICE_NAME");
		final String firmware = getIntent().getStringExtra(
				"com.cogosense.acorn.EXTRA_FIRMWARE_IMAGE");

		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		// Initialize UI references
		partProgressBar = (ProgressBar) findViewById(ViewIds.partProgressBar);
		partText = (TextView) findViewById(ViewIds.partText);
		totalProgressBar = (ProgressBar) findViewById(ViewIds.totalProgressBar);
		totalText = (TextView) findViewById(ViewIds.totalText);
		speedProgressBar = (ProgressBar) findViewById(ViewIds.speedProgressBar);
		speedText = (TextView) findViewById(ViewIds.speedText);
		avgSpeedProgressBar = (ProgressBar) findViewById(ViewIds.avgSpeedProgressBar);
		avgSpeedText = (TextView) findViewById(ViewIds.avgSpeedText);
		statusText = (TextView) findViewById(ViewIds.statusText);
		abortButton = (Button) findViewById(ViewIds.abortButton);
		final Button closeButton = (Button) findViewById(ViewIds.closeButton);

		// setMin is only available from Android 8.0 on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			partProgressBar.setMin(0);
			totalProgressBar.setMin(0);
			speedProgressBar.setMin(0);
			avgSpeedProgressBar.setMin(0);
		}

		// init progress bars
		partProgressBar.setMax(100);
		totalProgressBar.setMax(100);
		speedProgressBar.setMax(100);
		// This bar's maximum is ten times the others. Because progress values are tenths of the
		// speed, it spans 0 to 100.0, while the speed bar spans 0 to 10.0.
		avgSpeedProgressBar.setMax(1000);

		// Draws zeros before any event arrives. showAverageSpeed also puts one zero sample into
		// the window, which counts toward the first averages during the upload.
		showPartProgress(0);
		showTotalProgress(0);
		showSpeed(0.0f);
		showAverageSpeed(0.0f);

		// On Android 8.0 and up create a notification channel first
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			DfuServiceInitiator.createDfuNotificationChannel(this);

		// The controller is kept only for the abort dialog; progress arrives through the
		// registered listener. A screen re-created during the update starts no second one.
		if (savedInstanceState == null || controller == null) {
			// start() launches AcoDfuService with the device and firmware zip and returns the
			// controller that the abort dialog later uses.
			controller = new DfuServiceInitiator(
					deviceAddr).setDeviceName(deviceName).setKeepBond(true)
					.setZip(firmware)
					.start(this, AcoDfuService.class);
		}

		// Abort needs confirmation, and only the positive button acts. It first shows the aborting
		// status and then asks the running update to stop through the static controller; the
		// aborted status comes later through onDfuAborted.
		abortButton.setOnClickListener(v -> {
			// Show an alert dialog, and if confirmed the DFU will be aborted
			new MAMAlertDialogBuilder(AcoDfuActivity.this)
					.setTitle(LocationStrings.dfuAbortTitle)
					.setMessage(LocationStrings.dfuAbortMessage)
					.setPositiveButton(LocationStrings.dfuAbortConfirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog,
										final int which) {
									statusText
											.setText(LocationStrings.dfuStatusAborting);
									controller.abort();
								}
							}).setNegativeButton(LocationStrings.dfuAbortCancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog,
										final int which) {
									// do nothing
								}
							}).show();
		});
		// Closing only finishes this screen and calls no abort on the controller.
		closeButton.setOnClickListener(v -> AcoDfuActivity.this.finish());

		super.onMAMCreate(savedInstanceState);
	}

	@Override
	public void onMAMPause() {
		super.onMAMPause();
		// The listener is removed while the screen is not in the foreground, so events in that
		// time update no views; the next event after onMAMResume brings the bars up to date.
		DfuServiceListenerHelper.unregisterProgressListener(this,progressListener);
	}

	@Override
	public void onMAMResume() {
		super.onMAMResume();
		// Registration is repeated on every resume, pairing with the removal in onMAMPause, so
		// each visible period has one registration matched by one removal.
		DfuServiceListenerHelper.registerProgressListener(this,progressListener);
	}

}
