/*
 * Merges two per-read GPS classifiers into one flux event. Each sample goes to a speed-based
 * engine and to a displacement engine, and only on the last read of a batch are their results
 * combined. A persisted bit mask picks which engines count: bit 2 selects the speed engine, bit 1
 * the displacement engine and bit 4 a stricter conflict mode. A second persisted integer feeds the
 * conflict rules, and the streak fields carry state between batches.
 */
package flux;

import app.defect.AppLogger;
import app.defect.Subsystem;
import app.meltevan.GpsFix;
import app.registry.PersistedValue;
import statemachine.StateEvent;
import sensor.SensorData;

public class CombinedEventDetector implements EventEngine {
    private final PersistedValue algorithmFlags;
    private final EventEngine displacementEngine;
    private final PersistedValue displacementFlags;
    private final EventEngine fluxEngine;
    private final AppLogger log;
    /**
     * Run length of batches in which exactly one engine reported MOVING; streakSide is 2 when that
     * was event2, the displacement result, and 1 for event1.
     */
    private int streakCount;
    private int streakSide;

    /**
     * With flags 7, equal events pass through, and two non-moving events give STATIONARY for a
     * STATIONARY/DISTURBANCE pair or for event2 REFLECTION with event1 STATIONARY, and event1
     * otherwise. A single MOVING gives DISTURBANCE. Without bit 4, any MOVING wins. Returns null
     * only when neither engine bit is set.
     */
    private StateEvent resolveConflict(StateEvent event1, StateEvent event2) {
        // Read through getInt on every call, so a changed persisted value applies from the next
        // batch.
        boolean usePrimaryAlgorithm = (this.algorithmFlags.getInt() & 2) == 2;
        boolean useSecondaryAlgorithm = (this.algorithmFlags.getInt() & 1) == 1;
        boolean allowConsistentConflict = (this.algorithmFlags.getInt() & 4) == 4;
        int maxConsistentEvents = this.displacementFlags.getInt();
        if (event2.equals(event1)) {
            return event1;
        }
        if (usePrimaryAlgorithm && useSecondaryAlgorithm) {
            boolean event2Moving = event2.equals(FluxEvent.MOVING);
            boolean event1Moving = event1.equals(FluxEvent.MOVING);
            if (allowConsistentConflict) {
                if (!event2Moving && !event1Moving) {
                    this.streakCount = 0;
                    this.streakSide = 0;
                    if (maxConsistentEvents > 0 && maxConsistentEvents <= 0) {
                        this.streakSide = 0;
                        this.streakCount = 0;
                        return FluxEvent.MOVING;
                    }
                    if ((event2.equals(FluxEvent.DISTURBANCE) && event1.equals(FluxEvent.STATIONARY))
                            || (event2.equals(FluxEvent.STATIONARY) && event1.equals(FluxEvent.DISTURBANCE))) {
                        return FluxEvent.STATIONARY;
                    }
                    if (event2.equals(FluxEvent.REFLECTION) && event1.equals(FluxEvent.STATIONARY)) {
                        return FluxEvent.STATIONARY;
                    }
                    return event1;
                }
                // Exactly one engine reports movement: track the streak and report a disturbance
                if (maxConsistentEvents == 0) {
                    // From streakSide 0 and count 0, a lone MOVING in event2 takes the first
                    // branch and makes the count 1 with the side still 0. The side changes only
                    // when event2 moves with side 1 (side becomes 2) or event1 moves with side 2
                    // (side becomes 1), and the count then restarts at 1.
                    if ((event2Moving && this.streakSide != 1) || (event1Moving && this.streakSide != 2)) {
                        this.streakCount++;
                    } else {
                        this.streakSide = event2Moving ? 2 : 1;
                        this.streakCount = 1;
                    }
                } else {
                    // A non-zero second persisted value clears the streak.
                    this.streakCount = 0;
                    this.streakSide = 0;
                }
                return FluxEvent.DISTURBANCE;
            } else if (event2Moving || event1Moving) {
                return FluxEvent.MOVING;
            } else {
                return event1;
            }
        } else if (useSecondaryAlgorithm) {
            return event2;
        } else {
            if (usePrimaryAlgorithm) {
                return event1;
            }
            this.log.warn(this, "no algorithms enabled");
            return null;
        }
    }

    public CombinedEventDetector(FluxSensor settings) {
        AppLogger appLogger = new AppLogger(Subsystem.ALGORITHM);
        this.log = appLogger;
        // Created with 7, which sets all three bits that resolveConflict tests.
        this.algorithmFlags = new PersistedValue("OFAS", 7);
        // Read as maxConsistentEvents in resolveConflict, where its zero test picks streak
        // tracking.
        this.displacementFlags = new PersistedValue("OFDOT", 2);
        this.fluxEngine = new SpeedFluxDetector(settings);
        this.displacementEngine = new GpsDisplacementEngine(settings);
    }

    @Override
    public void resetState(SensorData msg) {
        this.fluxEngine.resetState(msg);
        this.displacementEngine.resetState(msg);
    }

    // Called with each incoming GPS sample; does nothing by default.
    void onGpsSample(GpsFix msg) {
    }

    @Override
    public StateEvent computeEvent(SensorData data, int readNum, int maxReadNum) {
        StateEvent result;
        GpsFix msg = (GpsFix) data;
        this.log.info(this, "processing GPS sample read: " + readNum + "/" + maxReadNum);
        if (msg != null) {
            onGpsSample(msg);
        }
        // Both engines get every read so their per-batch buffers stay in step, even though earlier
        // results are discarded.
        StateEvent e1 = this.fluxEngine.computeEvent(data, readNum, maxReadNum);
        StateEvent e2 = this.displacementEngine.computeEvent(data, readNum, maxReadNum);
        // Intermediate reads give null; e.g. with maxReadNum 3, reads 1 and 2 return null and read
        // 3 returns the merged event.
        if (readNum != maxReadNum) {
            return null;
        }
        // When one engine gives no event, the other's result is used as it is, without
        // resolveConflict and its flags.
        if (e1 == null) {
            result = e2;
        } else if (e2 == null) {
            result = e1;
        } else {
            result = resolveConflict(e1, e2);
        }
        if (result == null) {
            this.log.warn(this, "unable to determine FLUX event, both event engines returned no event");
            return null;
        } else if (!result.equals(FluxEvent.REFLECTION)) {
            return result;
        } else {
            return FluxEvent.DISTURBANCE;
        }
    }

    @Override
    public void flush() {
        this.fluxEngine.flush();
        this.displacementEngine.flush();
    }
}
