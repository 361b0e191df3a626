/*
 * Runs when the SOS countdown ends. It cancels the SOS location request and either reports an
 * earlier error or builds an emergency SOS alert from the activity's stored location values. The
 * alert goes out with SendReportCallback to handle the server's answer, an SOS measurement is
 * logged, and a toast is posted on the activity's main handler.
 */
package com.drarotec.policy.screen;

import com.drarotec.policy.R;
import app.event.EventType;
import app.event.Measurement;

import acorn.core.SessionUtils;

import android.widget.Toast;

import app.messages.SendAlertMessage;

import app.task.EventDispatcher;
import app.task.TaskId;

import app.timer.Clock;

import app.util.ResponseHolder;

import app.config.EventChannel;

/*
    Sends the SOS alert with the last reported location and shows the outcome in a toast.
 */
class SendReportTask extends ResponseHolder {
    final CogMainActivity activity;

    SendReportTask(CogMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.getAppState().cancelSosLocation();
        String alertStr;
        int duration;

        // When an error is set, nothing is sent and the only result is the long error toast.
        if (hasValue(ERROR_KEY)) {
            alertStr = activity.getString(R.string.send_report_error);
            duration = Toast.LENGTH_LONG;

        } else {
            SendAlertMessage sendAlertMessage = new SendAlertMessage(new SendReportCallback(this));
            sendAlertMessage.setEmergency();
            sendAlertMessage.setCauseSos();

            long monotonicTime = Clock.getMonotonicTime();
            // The elapsed time is the current monotonic time minus the stored GPS time; it is
            // narrowed to int without any unit conversion.
            long elapsedTime = monotonicTime - activity.getGpsElapsedPref().getLong();
            int gpsElapsedSecs = (int) elapsedTime;

            // A stored speed above 20 adds speed and bearing to the alert. For example, 25
            // includes them and 20 does not.
            if (activity.getSpeedPref().getInt() > 20) {
                sendAlertMessage.setLocationWithSpeed(SessionUtils.getServerTimeMillis(), monotonicTime,
                        activity.getLatitudePref().getInt(), activity.getLongitudePref().getInt(),
                        activity.getAltitudePref().getInt(), activity.getHorzAccuracyPref().getInt(),
                        activity.getSpeedPref().getInt(), activity.getBearingPref().getInt(),
                        gpsElapsedSecs);

            } else {
                sendAlertMessage.setLocation(SessionUtils.getServerTimeMillis(), monotonicTime,
                        activity.getLatitudePref().getInt(), activity.getLongitudePref().getInt(),
                        activity.getAltitudePref().getInt(), activity.getHorzAccuracyPref().getInt(),
                        gpsElapsedSecs);
            }

            // The returned flag only says whether the dispatch was accepted; the server's answer
            // comes later through SendReportCallback.
            if (EventDispatcher.getInstance().send(TaskId.OTA, sendAlertMessage, TaskId.ANON)) {
                alertStr = activity.getString(R.string.send_report_success);
                duration = Toast.LENGTH_SHORT;

            } else {
                alertStr = activity.getString(R.string.send_report_fail);
                duration = Toast.LENGTH_LONG;
            }

            // The SOS measurement is sent whether or not the alert dispatch succeeded.
            EventDispatcher.getInstance().send(EventChannel.EVENTS, new Measurement(EventType.SOS_ALERT), TaskId.ANON);
        }

        final String alertStrFinal = alertStr;
        final int durationFinal = duration;
        // The toast is posted through the activity's main handler, so it shows on that thread
        // wherever run is called.
        activity.getMainHandler().post(() -> Toast.makeText(activity, alertStrFinal, durationFinal).show());
    }
}
