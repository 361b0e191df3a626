// Stand-in for the Intune MAM SDK's MAMBinder: a plain Binder when no MAM policy applies.
package com.microsoft.intune.mam.client.os;

import android.os.Binder;

public class MAMBinder extends Binder {
}
