/*
 * Pending result whose outcome is fixed at construction: whatever Status is passed to d, it
 * returns the Result it was given.
 */
package app.result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

final class ImmediatePendingResult extends BasePendingResult
{
    private final Result result;

    public ImmediatePendingResult(ApiClient gpsClient, Result result)
    {
        super(gpsClient);
        this.result = result;
    }

    @Override
    protected final Result d(Status status)
    {
        return result;
    }
}
