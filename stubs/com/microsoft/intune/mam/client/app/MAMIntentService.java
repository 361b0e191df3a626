// Stand-in for the Intune MAM SDK's MAMIntentService: a plain IntentService when no MAM policy applies.
package com.microsoft.intune.mam.client.app;

import android.app.IntentService;

public abstract class MAMIntentService extends IntentService {
    public MAMIntentService() {
        this("MAMIntentService");
    }

    public MAMIntentService(String name) {
        super(name);
    }
}
