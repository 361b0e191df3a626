package timer;

import android.os.SystemClock;
import app.store.Interval;

public class ElapsedRealtimeClock implements Interval {

    @Override
    public long getElapsedRealtimeMillis() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public long getElapsedRealtimeNanos() {
        // This reads the same clock as getElapsedRealtimeMillis, but in nanoseconds, while
        // getElapsedRealtimeMillis returns milliseconds.
        return SystemClock.elapsedRealtimeNanos();
    }
}
