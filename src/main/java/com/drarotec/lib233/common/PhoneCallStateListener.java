/*
 * Translates raw call-state changes into call-in, call-out, connect and disconnect events on the
 * DeviceStateMonitor it was built with, keeping all call bookkeeping (last state, active flag,
 * numbers) in that monitor. Each change first updates the stored incoming number, then acts on the
 * new state compared with the previous one, and finally records the new state for the next change.
 */
package com.drarotec.lib233.common;

import acorn.core.SessionUtils;

import android.app.Application;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationManagerCompat;

import java.util.Set;

/**
 * Turns phone call state changes into call in, call out, connect and disconnect events
 * of the device state monitor.
 */
class PhoneCallStateListener extends PhoneStateListener {

    final DeviceStateMonitor outer;

    PhoneCallStateListener(DeviceStateMonitor outerClass) {
        outer = outerClass;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // A null or empty number clears the stored one to "", which happens on every change from
        // API 31 since CallStateCallback passes ""; a real number also marks the number known,
        // which stops the call-in broadcast receiver from writing it.
        if (SessionUtils.isNullOrEmpty(incomingNumber)) {
            outer.setIncomingNumber("");
        } else {
            outer.setPhoneNumberKnown(true);
            outer.setIncomingNumber(incomingNumber);
        }

        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                // Only the first RINGING of a call sends call-in; once callActive is set, further
                // ringing reports are ignored.
                if (!outer.isCallActive()) {
                    if (!SessionUtils.isNullOrEmpty(outer.getIncomingNumber())) {
                        outer.notifyCallIn(outer.getIncomingNumber());
                        outer.setCallActive(true);
                    } else if (!outer.isPhoneNumberKnown()) {
                        boolean spoofed = false;

                        // delay the call-in event when one of this app's notification listeners is enabled
                        Set<String> permissions = NotificationManagerCompat.getEnabledListenerPackages((Application) outer.getAppProvider().getApplication());
                        // Matches when any enabled notification listener package name starts with
                        // this app's package name.
                        for (String permission : permissions) {
                            if (permission.startsWith(((Application) outer.getAppProvider().getApplication()).getPackageName())) {
                                spoofed = true;
                                break;
                            }
                        }

                        if (spoofed) {
                            // The runnable reads the stored number when it runs, one second later
                            // on this thread's looper, so a number written meanwhile by the
                            // call-in broadcast receiver is used.
                            new Handler().postDelayed(() -> {
                                // The call may have ended, or been reported already, during the delay.
                                if (outer.getLastCallState() == TelephonyManager.CALL_STATE_IDLE || outer.isCallActive()) {
                                    return;
                                }
                                outer.notifyCallIn(outer.getIncomingNumber());
                                outer.setCallActive(true);
                            }, 1000L);
                        } else {
                            outer.notifyCallIn(outer.getIncomingNumber());
                            outer.setCallActive(true);
                        }
                    } else {
                        outer.notifyCallIn(outer.getIncomingNumber());
                        outer.setCallActive(true);
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // OFFHOOK right after RINGING is an answered incoming call. Otherwise a pending
                // outgoing call from NEW_OUTGOING_CALL is reported with its number and cleared,
                // and failing that a call not already active is reported as outgoing with the
                // incoming number, often "".
                if (outer.getLastCallState() == TelephonyManager.CALL_STATE_RINGING) {  // last state was ringing, so this is connect
                    outer.notifyCallConnect();
                } else if (outer.isOutgoingCallActive()) {
                    outer.notifyCallOut(outer.getOutgoingNumber());
                    outer.setCallActive(true);
                    outer.setOutgoingCallActive(false);
                    outer.setOutgoingNumber(null);
                } else if (!outer.isCallActive()) {
                    outer.notifyCallOut(outer.getIncomingNumber());
                    outer.setCallActive(true);
                }
                break;
            // Disconnect is sent only for a call that was reported, and clears callActive for the
            // next call.
            case TelephonyManager.CALL_STATE_IDLE:
                if (outer.isCallActive()) {
                    outer.notifyCallDisconnect();
                    outer.setCallActive(false);
                }
                break;
        }

        // Recording the state last lets the next OFFHOOK and the delayed call-in check compare
        // against the previous state.
        outer.setLastCallState(state);
    }
}
