/*
 * Implements PrintManagementBehavior by passing the job name, document adapter and attributes
 * straight to the platform PrintManager, and returns the resulting PrintJob unchanged.
 */
package printing;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import com.microsoft.intune.mam.client.print.PrintManagementBehavior;

public class ManagedPrintBehavior implements PrintManagementBehavior {
    @Override
    public PrintJob print(PrintManager printManager, String str, PrintDocumentAdapter printDocumentAdapter, PrintAttributes printAttributes) {
        return printManager.print(str, printDocumentAdapter, printAttributes);
    }
}
