package flux;

import acorn.core.AcornManager;
import acorn.core.ComponentName2;
import app.meltevan.TestFixes;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbgTest {
    @Test
    public void dbg() {
        AcornManager.init(RuntimeEnvironment.getApplication());
        FluxSensor flux = new FluxSensor(new DefaultFluxSettings(new ComponentName2("test")));
        flux.start();
        double STEP = 15 / 111226.3;
        EventEngine d = new CombinedEventDetector(flux);
        EventEngine s = new SpeedFluxDetector(flux);
        EventEngine g = new GpsDisplacementEngine(flux);
        app.meltevan.GpsFix f0 = TestFixes.fix(0, 49.0, 15f);
        d.resetState(f0); g.resetState(f0);
        System.out.println("DBG1 " + d.computeEvent(f0, 1, 1) + " s=" + s.computeEvent(f0, 1, 1) + " g=" + g.computeEvent(f0, 1, 1));
        for (int i = 1; i <= 3; i++) {
            app.meltevan.GpsFix f = TestFixes.fix(1000L * i, 49.0 + i * STEP, 15f);
            System.out.println("DBG2 " + d.computeEvent(f, i, 3) + " s=" + s.computeEvent(f, i, 3) + " g=" + g.computeEvent(f, i, 3) + " " + f);
        }
        System.out.println("DBG3 " + flux.getMoving() + " " + new app.registry.PersistedValue("OFAS", 7).getInt() + " " + new app.registry.PersistedValue("OFDOT", 2).getInt());
    }
}
