// Stand-in for the Intune MAM SDK's MAMUIHelperBehavior: the UI hook an app may supply to the SDK.
package com.microsoft.intune.mam.client.app.ui;

import android.app.Activity;

public interface MAMUIHelperBehavior {
    void showSharingBlockedDialog(Activity activity);
}
