// Stand-in for the Intune MAM SDK's MAMApplication: hands the application's onCreate to onMAMCreate.
package com.microsoft.intune.mam.client.app;

import android.app.Application;

public class MAMApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        onMAMCreate();
    }

    public void onMAMCreate() {
    }
}
