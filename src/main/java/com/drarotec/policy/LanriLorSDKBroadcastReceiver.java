package com.drarotec.policy;

import app.lanrilor.LanriLorBroadcastReceiver;

/** The app's receiver of the LanriLor agent's broadcasts, which hands them to {@link LanriLorSDKIntentService}. */
public class LanriLorSDKBroadcastReceiver extends LanriLorBroadcastReceiver {
}
