package activity.moving;

import android.app.Dialog;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.drarotec.policy.application.CogApplication;

import app.defect.AppLogger;
import app.tasks2.TaskCategory;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SupportErrorDialogFragment;

/**
 * Helper class to test for the availability of Google Play Services on this device.
 */
public abstract class PlayServicesCheck {

    public enum AvailabilityState {
        Unavailable,
        Available,
        Updating
    }


    /**
     * Checks if Google Play Services is available and shows the update
     * dialog when the problem can be resolved by the user.
     *
     * @return  A value indicating the availability of Google Play Services.
     */
    public static AvailabilityState checkAvailability(
            FragmentActivity activity
    ) {

        // A result of 0 counts as available. For a nonzero result, j decides between Updating with
        // a dialog and Unavailable with a toast and a log entry.
        AvailabilityState state = AvailabilityState.Available;
        int result =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (result != 0) {
            state = AvailabilityState.Unavailable;
            if (GoogleApiAvailability.getInstance().isUserResolvableError(result)) {
                state = AvailabilityState.Updating;
                // The dialog can finish the activity, so callers should not assume it stays open
                // on Updating.
                showErrorDialog(activity, result);
            }
            else {
                Toast.makeText(
                        activity,
                        activity.getString(2131886407),
                        Toast.LENGTH_LONG
                ).show();
                AppLogger.error(
                        TaskCategory.GOOGLE,
                        PlayServicesCheck.class,
                        "google play services are not supported on this devide, trip detection will be slower"
                );
            }
        }

        return state;
    }

    public static boolean isAvailable() {
        int result =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                        CogApplication.getApplication()
                                .getApplicationContext()
                );
        // Same 0 rule as checkAvailability, but no dialog or toast is shown.
        return (result == 0);
    }

    /**
     * Displays a Google Play Services update dialog that finishes the activity
     * when cancelled, or a toast if no dialog is available.
     */
    public static void showErrorDialog(
            FragmentActivity activity,
            int code) {

        AppLogger.error(
                TaskCategory.GOOGLE,
                PlayServicesCheck.class,
                "google play services displaying error dialog"
        );
        Dialog dialog =
                GoogleApiAvailability.getInstance().getErrorDialog(
                        activity,
                        code,
                        1);
        // With no dialog the user gets the same toast and log entry as the unsupported case.
        if (dialog != null) {
            SupportErrorDialogFragment.newInstance(
                    dialog,
                    (dialogInterface) -> {
                        // exit the activity when this dialog is closed
                        activity.finish();
                    }
            ).show(
                    activity.getSupportFragmentManager(),
                    "Update Google Play Services"
            );
        }
        else {
            Toast.makeText(
                    activity,
                    activity.getString(2131886407),
                    Toast.LENGTH_LONG
            ).show();
            AppLogger.error(
                    TaskCategory.GOOGLE,
                    PlayServicesCheck.class,
                    "google play services are not supported on this devide, trip detection will be slower"
            );
        }
    }
}
