package activity.moving;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;

import app.defect.AppLogger;
import app.tasks2.TaskCategory;

/**
 * Hears applications being installed and removed while the device admin service runs, and logs
 * each change with its package; a removal that is part of an update says so.
 */
public class PackageChangeReceiver extends MAMBroadcastReceiver {
    private final AppLogger logger = new AppLogger(TaskCategory.DPC);

    @Override
    public void onMAMReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        String packageName = data == null ? null : data.getSchemeSpecificPart();
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        logger.info(this, intent.getAction() + " " + packageName + (replacing ? " (update)" : ""));
    }
}
