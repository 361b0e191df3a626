// Stand-in for the Intune MAM SDK's MAMActivity: hands the activity lifecycle to the onMAM* methods.
package com.microsoft.intune.mam.client.app;

import android.app.Activity;
import android.os.Bundle;

public class MAMActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onMAMCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        onMAMResume();
    }

    @Override
    protected void onPause() {
        onMAMPause();
    }

    public void onMAMCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onMAMResume() {
        super.onResume();
    }

    public void onMAMPause() {
        super.onPause();
    }
}
