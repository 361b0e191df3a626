/*
 * Gives the screen's string resource ids short constant names, each a direct copy of its R.string
 * id, so code can name the texts without R.
 */
package res;

import com.drarotec.policy.R;

/**
 * Texts of the firmware update screen.
 */
public abstract class LocationStrings {
    /**
     * Format strings, filled with values through getString(id, args) rather than shown as they
     * stand.
     */
    public static final int dfuSpeedFormat = R.string.dfu_speed_format;
    public static final int dfuPercentFormat = R.string.dfu_percent_format;
    public static final int dfuStatusConnecting = R.string.dfu_status_connecting_msg;
    public static final int dfuStatusStarting = R.string.dfu_status_starting;
    public static final int dfuStatusEnablingDfuMode = R.string.dfu_status_switching_to_dfu;
    public static final int dfuStatusUploading = R.string.dfu_status_uploading_msg;
    public static final int dfuStatusValidating = R.string.dfu_status_validating;
    public static final int dfuStatusDisconnecting = R.string.dfu_status_disconnecting_msg;
    public static final int dfuStatusCompleted = R.string.dfu_status_completed;
    public static final int dfuStatusAborting = R.string.dfu_status_aborting;
    public static final int dfuStatusAborted = R.string.dfu_status_aborted;
    /**
     * Bound to the dfu_error_format resource, so this status text is a format too, unlike the
     * fixed status messages above.
     */
    public static final int dfuStatusError = R.string.dfu_error_format;
    public static final int dfuErrorTypeOther = R.string.dfu_error_type_other;
    public static final int dfuErrorTypeCommunicationState = R.string.dfu_error_type_communication_state;
    public static final int dfuErrorTypeCommunication = R.string.dfu_error_type_communication;
    public static final int dfuErrorTypeRemote = R.string.dfu_error_type_remote;
    /**
     * Title, message and two button labels of the dialog that asks before an abort; the confirm
     * label comes from dfu_action_abort.
     */
    public static final int dfuAbortTitle = R.string.dfu_abort_title;
    public static final int dfuAbortMessage = R.string.dfu_abort_message;
    public static final int dfuAbortConfirm = R.string.dfu_action_abort;
    public static final int dfuAbortCancel = R.string.dfu_abort_cancel;
}
