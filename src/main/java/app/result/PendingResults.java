/*
 * Factory methods that wrap an existing Result or Status in a pending result tied to a client,
 * handing it to the new object's g before returning.
 */
package app.result;

import com.google.android.gms.common.api.Status;

import app.internal.ImmediateResult;
import app.common.Preconditions;

public abstract class PendingResults
{
    public static PendingResult immediateResult(Result result, ApiClient apiClient)
    {
        Preconditions.m(result, "Result must not be null");
        // A status for which q() is true is rejected with the given message.
        Preconditions.b(!result.getStatus().q(),
                "Status code must not be SUCCESS");
        ImmediatePendingResult immediatePendingResult = new ImmediatePendingResult(apiClient, result);
        immediatePendingResult.g(result);
        return immediatePendingResult;
    }

    public static PendingResult immediateStatusResult(Status status, ApiClient apiClient)
    {
        Preconditions.m(status, "Result must not be null");
        // Unlike immediateResult, this method makes no check on the status value, only that it is
        // not null.
        ImmediateResult immediateResult = new ImmediateResult(apiClient);
        immediateResult.g(status);
        return immediateResult;
    }
}
