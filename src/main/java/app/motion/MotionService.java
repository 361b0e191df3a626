/*
 * Runs as the ACCEL task. Trip start, stop and reset requests arrive as messages through
 * handleUnknownMessage. Each raw sample passed to onRawSample is logged as a CSV row while a trip
 * is active, fed to one shared MotionFusion, turned into a VehicleState and sent to every trip
 * subscription whose rate limiter allows it. The highest requested rate is tracked and reported to
 * SensorFrequencies when a request raises it, or when a removal changes it to a non-zero value.
 * Vector, gravity and fused events fan out the same way to their own lists, through
 * EventDispatcher to each subscriber's target task.
 */
package app.motion;

import acorn.core.SessionUtils;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.math.Vector3;
import app.task.EventDispatcher;
import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskMessage;
import app.task.TaskId;
import app.timer.Clock;
import app.timer.CountdownTimer;
import app.util.Flags;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Receives raw motion samples, feeds them into a {@link MotionFusion} and
 * forwards the resulting vehicle state, as well as vector, gravity and fused
 * events, to rate-limited subscribers on their own tasks. Trips are started
 * and stopped through {@link TripController}.
 */
public class MotionService extends ManagedTask implements RawSampleListener, VectorListener,
        GravityListener, FusedListener {

    /**
     * Carries no data; its arrival alone makes handleUnknownMessage reset the fusion state.
     */
    static class ResetMessage extends TaskMessage {
        ResetMessage() {
            // no fields
        }
    }

    /**
     * Asks for a trip subscription. startsTrip makes the listener the active, raw-logged one, and
     * sender becomes the task that vehicle state messages are delivered to.
     */
    static class StartTripMessage extends TaskMessage {
        int rateHz;
        boolean startsTrip;
        String tripId;
        TaskId sender;
        VehicleStateListener listener;

        StartTripMessage(final int rateHz, final boolean startsTrip, final String tripId,
                final TaskId sender, final VehicleStateListener listener) {
            this.rateHz = rateHz;
            this.startsTrip = startsTrip;
            this.tripId = tripId;
            this.sender = sender;
            this.listener = listener;
        }
    }

    /**
     * Removes every trip subscription whose listener is this same instance, compared by reference.
     */
    static class StopTripMessage extends TaskMessage {
        VehicleStateListener listener;

        StopTripMessage(final VehicleStateListener listener) {
            this.listener = listener;
        }
    }

    private final SensorFrequencies frequencies = new SensorFrequencies();
    private final MotionFusion fusion = new MotionFusion();
    /**
     * Holds TripSubscription objects in a raw List, so each element is cast when iterated.
     */
    private final List tripSubscriptions = new LinkedList();
    private final List vectorSubscriptions = new LinkedList();
    private final List gravitySubscriptions = new LinkedList();
    private final List fusedSubscriptions = new LinkedList();
    private final AppLogger errorLog = new AppLogger(Subsystem.ACCELEROMETER);
    private final AppLogger rawLog = new AppLogger(Subsystem.ACCEL_VIN);
    /**
     * Listener of the trip that last started. While it is non-null, each raw sample is written as
     * a CSV row, and removing that listener ends the log.
     */
    private VehicleStateListener activeListener;

    /**
     * Wall clock time at trip start, subtracted from each sample timestamp to form the ts column.
     */
    private long tripStartTime;
    /**
     * Highest rate requested so far. addRequest only raises it, and removeRequest recomputes it
     * from the subscriptions that remain.
     */
    private int maxRateHz;
    @SuppressWarnings("unused")
    private int counterK;
    @SuppressWarnings("unused")
    private int counterL;
    @SuppressWarnings("unused")
    private int counterM;

    public MotionService() {
        super(TaskId.ACCEL);
        // The raw CSV log starts with console and log output disabled and quiet mode on.
        this.rawLog.setConsoleEnabled(false);
        this.rawLog.setQuiet(true);
        this.rawLog.setLogEnabled(false);
        this.activeListener = null;
        this.maxRateHz = 0;
        this.counterK = 0;
        this.counterL = 0;
        this.counterM = 0;
    }

    /**
     * Its listener is both the recipient of vehicle state and the key that removeRequest matches
     * on.
     */
    private static class TripSubscription extends RateLimitedSubscription {
        VehicleStateListener listener;

        TripSubscription(final int rateHz, final String tripId, final TaskId target,
                final VehicleStateListener listener) {
            super(rateHz, tripId, target);
            this.listener = listener;
        }
    }

    /**
     * Each subscription keeps its own restartable CountdownTimer sized from its rate. The fan-out
     * loops forward only when that timer reports under 10 percent remaining, then restart it.
     */
    private static abstract class RateLimitedSubscription {
        int rateHz;
        CountdownTimer limiter;
        String tripId;
        TaskId target;

        RateLimitedSubscription(final int rateHz, final String tripId, final TaskId target) {
            this.rateHz = rateHz;
            // The period is 1000 / rateHz with integer division: 10 Hz gives 100, 30 Hz gives 33.
            // A rate of zero gives a period of zero.
            this.limiter = new CountdownTimer(rateHz > 0 ? 1000 / rateHz : 0, true);
            this.tripId = tripId;
            this.target = target;
        }
    }

    /**
     * Starts with rate zero, so the limiter period is zero, and with a null tripId and target.
     */
    private static abstract class FusedSubscription extends RateLimitedSubscription {
        FusedListener listener;

        protected FusedSubscription() {
            super(0, null, null);
        }
    }

    /**
     * Same zero-rate, null-target base as FusedSubscription, holding a GravityListener.
     */
    private static abstract class GravitySubscription extends RateLimitedSubscription {
        GravityListener listener;

        protected GravitySubscription() {
            super(0, null, null);
        }
    }

    /**
     * Same zero-rate, null-target base as FusedSubscription, holding a VectorListener.
     */
    private static abstract class VectorSubscription extends RateLimitedSubscription {
        VectorListener listener;

        protected VectorSubscription() {
            super(0, null, null);
        }
    }

    private void addRequest(final int rateHz, final boolean startsTrip, final String tripId,
            final TaskId target, final VehicleStateListener listener) {
        // Rates only ratchet upward here: requests of 10 Hz then 5 Hz leave maxRateHz at 10, and
        // only 10 is reported.
        if (rateHz > this.maxRateHz) {
            this.maxRateHz = rateHz;
            this.frequencies.onStatus(rateHz);
        }

        this.tripSubscriptions.add(new TripSubscription(rateHz, tripId, target, listener));

        // Starting a trip replaces any earlier active listener, stamps the start time, and writes
        // a comment line plus a CSV header in the same column order that onRawSample writes.
        if (startsTrip) {
            this.activeListener = listener;
            this.tripStartTime = Clock.getWallClock();
            this.rawLog.setTag(tripId);
            this.rawLog.info(this, "# raw data for trip " + tripId + " started at "
                    + SessionUtils.formatIsoTimeMillis(0L));
            this.rawLog.info(this, "ts,avx,avy,avz,gx,gy,gz,ax,ay,az");
        }

        // True only when this request is the first in the list, so onError receives this service
        // each time the list goes from empty to one subscription.
        if (this.tripSubscriptions.size() == 1) {
            this.frequencies.onError(this);
        }
    }

    private void removeRequest(final VehicleStateListener listener) {
        final ListIterator iterator = this.tripSubscriptions.listIterator();
        // Gathers the highest rate among the subscriptions that survive the removal.
        int currentMaxRate = 0;

        while (iterator.hasNext()) {
            final TripSubscription subscription = (TripSubscription) iterator.next();

            // Because the match is by reference, every subscription registered with this listener
            // is removed, not only the first.
            if (subscription.listener == listener) {
                iterator.remove();
            } else if (subscription.rateHz > currentMaxRate) {
                currentMaxRate = subscription.rateHz;
            }
        }

        // A zero maximum, as when the list is now empty, leaves maxRateHz and the reported status
        // unchanged. For example, removing a 20 Hz subscription while a 10 Hz one remains reports
        // 10.
        if (currentMaxRate != 0 && this.maxRateHz != currentMaxRate) {
            this.maxRateHz = currentMaxRate;
            this.frequencies.onStatus(currentMaxRate);
        }

        // Removing the active trip's listener writes the end line and flushes the raw log; later
        // samples are not logged.
        if (this.activeListener == listener) {
            this.activeListener = null;
            this.rawLog
                    .info(this, "# trip ended at " + SessionUtils.formatIsoTimeMillis(0L));
            this.rawLog.flush();
        }

        // onComplete fires once the last subscription is gone.
        if (this.tripSubscriptions.size() == 0) {
            this.frequencies.onComplete();
        }
    }

    private void resetFusion() {
        this.fusion.reset();
    }

    @Override
    protected void handleUnknownMessage(final TaskId source, final Message2 m) {
        if (m instanceof StartTripMessage) {
            final StartTripMessage message = (StartTripMessage) m;
            // The debug flag is set for any positive rate and cleared for zero or below.
            Flags.setDebug(message.rateHz > 0);
            this.addRequest(message.rateHz, message.startsTrip, message.tripId,
                    message.sender, message.listener);
        } else if (m instanceof ResetMessage) {
            this.resetFusion();
        } else if (m instanceof StopTripMessage) {
            final StopTripMessage message = (StopTripMessage) m;
            this.removeRequest(message.listener);
        } else {
            // Any other message type is logged as a warning and dropped.
            this.errorLog.warn(this, "Unrecognized message: source task = " + source.getName()
                    + " message type = " + m.getClass().getName());
        }
    }

    @Override
    public void onFused(final FusedEvent event) {
        final Iterator iterator = this.fusedSubscriptions.iterator();

        while (iterator.hasNext()) {
            final FusedSubscription subscription = (FusedSubscription) iterator.next();

            // Same throttle as the trip fan-out: send, then restart this subscriber's limiter.
            if (subscription.limiter.remainingPercent() < 10) {
                final FusedEventMessage message = new FusedEventMessage(subscription.tripId,
                        subscription.listener, event);
                EventDispatcher.getInstance().send(subscription.target, message, TaskId.ACCEL);
                subscription.limiter.restart();
            }
        }
    }

    @Override
    public void onGravity(final GravityEvent event) {
        final Iterator iterator = this.gravitySubscriptions.iterator();

        while (iterator.hasNext()) {
            final GravitySubscription subscription = (GravitySubscription) iterator.next();

            if (subscription.limiter.remainingPercent() < 10) {
                final GravityEventMessage message = new GravityEventMessage(subscription.tripId,
                        subscription.listener, event);
                EventDispatcher.getInstance().send(subscription.target, message, TaskId.ACCEL);
                subscription.limiter.restart();
            }
        }
    }

    @Override
    public void onRawSample(final RawSample sample) {
        if (this.activeListener != null) {
            // The timestamp difference divided by 1,000,000 fills the ts column, followed by the
            // average, gravity and acceleration vectors as CSV.
            final long offsetMs = (sample.getTimestamp() - this.tripStartTime) / 1000000L;
            this.rawLog.info(this,
                    offsetMs
                            + "," + sample.average.vector.toCsv()
                            + "," + sample.gravity.vector.toCsv()
                            + "," + sample.acceleration.vector.toCsv());
        }

        // Fusion runs before the snapshot is built, so the state reflects this sample. The average
        // vector is passed as the rotation input and gravity as the alignment input.
        this.fusion.update(sample.average.vector, sample.gravity.vector,
                sample.acceleration.vector);

        // Combines the fused 2D axis with the roll value, the aligned acceleration's z component.
        final Vector3 direction = new Vector3(this.fusion.getAxis(), this.fusion.getRoll());
        // One state object is shared by every message sent for this sample.
        final VehicleState state = new VehicleState(sample.getTimestamp(), this.fusion.hasAxis(),
                this.fusion.isTurnDone(), this.fusion.isStable(), this.fusion.getPitch(),
                direction);

        final Iterator iterator = this.tripSubscriptions.iterator();

        while (iterator.hasNext()) {
            final TripSubscription subscription = (TripSubscription) iterator.next();

            if (subscription.limiter.remainingPercent() < 10) {
                final VehicleStateMessage message = new VehicleStateMessage(subscription.tripId,
                        subscription.listener, state);
                EventDispatcher.getInstance().send(subscription.target, message, TaskId.ACCEL);
                subscription.limiter.restart();
            }
        }
    }

    /**
     * Resets the fusion state when the task opens.
     */
    @Override
    public boolean isOpen() {
        // Each call that finds the task open also resets the fusion, clearing axis, turn and
        // stability state and restarting its settle timer.
        if (!super.isOpen()) {
            return false;
        }
        this.fusion.reset();
        return true;
    }

    @Override
    public boolean close(final boolean forceClose) {
        if (!super.close(forceClose)) {
            return false;
        }
        return true;
    }

    @Override
    public void onVector(final VectorEvent event) {
        final Iterator iterator = this.vectorSubscriptions.iterator();

        while (iterator.hasNext()) {
            final VectorSubscription subscription = (VectorSubscription) iterator.next();

            if (subscription.limiter.remainingPercent() < 10) {
                final VectorEventMessage message = new VectorEventMessage(subscription.tripId,
                        subscription.listener, event);
                EventDispatcher.getInstance().send(subscription.target, message, TaskId.ACCEL);
                subscription.limiter.restart();
            }
        }
    }
}
