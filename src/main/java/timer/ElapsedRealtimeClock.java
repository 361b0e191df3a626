package timer;

import android.os.SystemClock;
import app.store.Interval;

public class ElapsedRealtimeClock implements Interval {

    @Override
    public long getStart() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public long getEnd() {
        // This reads the same clock as getStart, but in nanoseconds, while getStart returns
        // milliseconds.
        return SystemClock.elapsedRealtimeNanos();
    }
}
