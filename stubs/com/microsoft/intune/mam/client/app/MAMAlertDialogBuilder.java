// Stand-in for the Intune MAM SDK's MAMAlertDialogBuilder: a plain AlertDialog.Builder when no MAM policy applies.
package com.microsoft.intune.mam.client.app;

import android.app.AlertDialog;
import android.content.Context;

public class MAMAlertDialogBuilder extends AlertDialog.Builder {
    public MAMAlertDialogBuilder(Context context) {
        super(context);
    }
}
