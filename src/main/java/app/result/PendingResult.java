/*
 * Abstract handle for a result still to come: callers either register a ResultCallback that
 * receives a Status, or await it with a timeout.
 */
package app.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult
{
    public interface ResultCallback
    {
        void onResult(Status status);
    }

    public abstract void addCallback(ResultCallback resultCallback);

    public abstract Result await(long l, TimeUnit timeUnit);
}
