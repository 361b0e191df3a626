// Stand-in for the Intune MAM SDK's MAMService: hands bind and start commands to onMAMBind/onMAMStartCommand.
package com.microsoft.intune.mam.client.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class MAMService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return onMAMBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return onMAMStartCommand(intent, flags, startId);
    }

    public abstract IBinder onMAMBind(Intent intent);

    public int onMAMStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
