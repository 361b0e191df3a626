/*
 * Receives the response to the SOS alert that SendReportTask sends, and shows a long toast on the
 * activity's main handler, with one message for status 200 and another for any other status.
 */
package com.drarotec.policy.screen;

import android.widget.Toast;

import app.messages.SendAlertResponse;

import app.util.ResponseHolder;

class SendReportCallback extends ResponseHolder {
    final SendReportTask task;

    SendReportCallback(SendReportTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The response is read under RESPONSE_KEY; the toast is then posted to the main handler.
        final SendAlertResponse alertResp = (SendAlertResponse) getValue(RESPONSE_KEY);

        task.activity.getMainHandler().post(() -> {
            String resString = alertResp.getStatus() == 200
                    ? task.activity.getString(2131886819)
                    : task.activity.getString(2131886817);

            final String resStringFinal = resString;
            Toast.makeText(task.activity, resStringFinal, Toast.LENGTH_LONG).show();
        });
    }
}
