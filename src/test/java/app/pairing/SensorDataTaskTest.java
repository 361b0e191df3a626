package app.pairing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import acorn.core.AcornManager;
import android.os.Looper;
import app.messages.MotionState;
import app.meltevan.TestFixes;
import app.registry.PersistedValue;
import app.registry.Registry;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorDataTaskTest {
    /** 15 m of latitude, in degrees. */
    private static final double STEP = 15 / 111226.3;

    @Test
    public void aRunOfSpeedsStartsAndEndsADriveInTheRegistry() {
        AcornManager.init(RuntimeEnvironment.getApplication());
        PersistedValue fluxContext = new PersistedValue("fluxContext", 0);
        SensorDataTask task = new SensorDataTask();
        task.isOpen();

        // the first fix ends the demodulation; three fixes at 15 m/s are movement
        task.onSensorData(TestFixes.fix(0, 49.0, 15f), 1, 1);
        for (int i = 1; i <= 3; i++) {
            task.onSensorData(TestFixes.fix(1000L * i, 49.0 + i * STEP, 15f), i, 3);
        }
        assertEquals(MotionState.MOVING.getValue(), fluxContext.getInt());

        // the begun flux is confirmed on its timer: in flux samples every 40 s
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        assertEquals(40000L, Registry.getInstance().getLong("FLUX.sampleRate").longValue());

        // three standing fixes end the flux
        for (int i = 1; i <= 3; i++) {
            task.onSensorData(TestFixes.fix(20000L + 1000L * i, 49.0 + 3 * STEP, 0f), i, 3);
        }
        assertEquals(MotionState.STATIONARY.getValue(), fluxContext.getInt());
        task.close(true);
    }
}
