// Stand-in for the Intune MAM SDK's PrintManagementBehavior: the print hook an app may supply to the SDK.
package com.microsoft.intune.mam.client.print;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

public interface PrintManagementBehavior {
    PrintJob print(PrintManager printManager, String printJobName, PrintDocumentAdapter documentAdapter,
                   PrintAttributes attributes);
}
