/*
 * Holds a GPS logger and a persisted OGSST value, and sets a fix's filtered flag when the reporter
 * calls applyFix.
 */
package app.meltevan;

import app.defect.AppLogger;
import app.defect.Subsystem;
import app.registry.PersistedValue;

public class GpsFixSupport {
    private AppLogger logger = new AppLogger(Subsystem.GPS);
    private final PersistedValue ogsstReport = new PersistedValue("OGSST", 0.0f);

    GpsFixSupport() {
    }

    void applyFix(GpsFix gpsFix, boolean isFiltered) {
        gpsFix.setFiltered(isFiltered);
    }
}
