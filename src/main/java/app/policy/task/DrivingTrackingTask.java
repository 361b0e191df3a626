/*
 * Tracks whether the host is driving by reacting to persisted values and beacon events inside a
 * managed task. Listeners on fluxContext, ceState, sleepMode and drivingState are registered in
 * isOpen and released in close. They start a new journey on motion, start a capped hang timer when
 * motion stops while driving, and apply the final state through forwardDrivingState when that
 * timer expires or a trip ends. Beacon callbacks toggle trackingEnabled and may schedule a
 * reconnect timer that marks the context stationary. Queued messages carry work to
 * handleUnknownMessage, and DrivingListener callbacks run over a snapshot of the listener list.
 */
package app.policy.task;

import acorn.core.NamedValue;
import acorn.core.UuidGenerator;
import app.defect.AppLogger;
import app.defect.Subsystem;
import flux.FluxDefaults;
import config.TaskIds;
import app.messages.MotionState;
import app.messages.TriStateFlag;
import app.registry.PersistedValue;
import app.registry.RegistryListener;
import sensors.SensorDefaults;
import app.task.EventDispatcher;
import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;
import app.task.TaskListener;
import app.task.TaskTimer;
import app.timer.TimerScheduler;
import ble.beacon.BleBeaconManager;
import ble.beacon.ConnectionListener;
import ble.beacon.RgbPacker;
import diagnostics.DiagnosticRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A task to detect driving events.
 */
public class DrivingTrackingTask extends ManagedTask implements ConnectionListener {
    private final AppLogger logger;
    /**
     * Receives the current driving state's name under the key Driving.
     */
    private final DiagnosticRegistry stateStore;
    /**
     * Read as an int: 3 makes forwardDrivingState apply YES, 2 makes endJourney apply NO; the
     * default is 1.
     */
    private final PersistedValue dsmhState;
    /**
     * Holds the integer value of a TriStateFlag, decoded with TriStateFlag.fromInt.
     */
    private final PersistedValue drivingState;
    /**
     * Set to a fresh UUID by endJourney and reset by forwardDrivingState.
     */
    private final PersistedValue journeyUuid;
    /**
     * Only the bit with value 2 is tested, in checkCeState.
     */
    private final PersistedValue ceState;
    /**
     * Holds a MotionState code; the reconnect timer writes STATIONARY into it.
     */
    private final PersistedValue fluxContext;
    private final PersistedValue sleepMode;
    /**
     * Default is 60 seconds; startHangTimer converts it to milliseconds and caps the delay at
     * 600000.
     */
    private final PersistedValue hangTimeoutSeconds;

    /**
     * Raw list of DrivingListener instances, touched only inside the synchronized add, remove and
     * get methods and compared by identity.
     */
    private final List listeners;
    /**
     * Non-null while a hang is pending; every cancellation path sets it to null, and the timer's
     * onExpired does nothing when it is null.
     */
    private HangTimer hangTimer;
    private ReconnectTimer reconnectTimer;
    /**
     * Cleared by onFound and set again by onTimeout and onQuit; it gates only the hang timer start
     * in the flux context listener.
     */
    private boolean trackingEnabled;
    /**
     * Written by forwardDrivingState, endJourney and the sleep mode listener; only the sleep mode
     * listener reads it back.
     */
    private TriStateFlag pendingState;
    /**
     * Registered for the BSAFE task in isOpen, so a beacon manager that starts later still gets
     * this task as a listener.
     */
    private final TaskListener taskListener;
    private final RegistryListener fluxContextListener;
    private final RegistryListener ceStateListener;
    private final RegistryListener sleepModeListener;
    private final RegistryListener drivingStateListener;

    /**
     * Construct the task.
     */
    public DrivingTrackingTask() {
        super( TaskIds.DRIVING_TRACKING );

        logger = new AppLogger( Subsystem.DRIVE );
        stateStore = DiagnosticRegistry.getInstance();
        dsmhState = new PersistedValue( "DSMH", 1 );
        journeyUuid = new PersistedValue( "currentJourneyUuid", "" );

        drivingState = new PersistedValue( "drivingState",
            SensorDefaults.DRIVING_STATE, true );
        // Mirrors each drivingState change into the state store as the flag's name, then calls
        // stop unconditionally.
        drivingStateListener = new RegistryListener() {
            @Override
            public void onNotify() {
                NamedValue reasonEnum = TriStateFlag.fromInt( getDrivingState().get() );
                getStateStore().setString( "Driving", reasonEnum.getName() );
                getStateStore().stop();
            }
        };

        listeners = new ArrayList();
        pendingState = TriStateFlag.UNKNOWN;
        hangTimeoutSeconds = new PersistedValue( "CFGPSHT", 60 );
        ceState = new PersistedValue( "ceState", 0 );
        // A ceState change only triggers checkCeState, which queues messages instead of changing
        // state directly.
        ceStateListener = new RegistryListener() {
            @Override
            public void onNotify() {
                checkCeState();
            }
        };

        fluxContext = new PersistedValue( "fluxContext",
            FluxDefaults.CONTEXT, true );
        // Core decision on each motion change. Unknown motion is ignored. Moving or starting
        // either begins a journey or, if a hang is pending, cancels it. Any other motion starts
        // the hang while driving is YES, and applies the state at once while it is UNKNOWN.
        fluxContextListener = new RegistryListener() {
            @Override
            public void onNotify() {
                MotionState motionState =
                    MotionState.fromCode( getFluxContext().get() );
                TriStateFlag drivingState =
                    TriStateFlag.fromInt( getDrivingState().get() );

                if ( !motionState.equals( MotionState.UNKNOWN ) ) {
                    if ( motionState.equals( MotionState.MOVING ) ||
                        motionState.equals( MotionState.STARTING ) ) {
                        if ( getHangTimer() == null ) { // not in a hang state
                            // With no hang pending, every moving or starting notification calls
                            // endJourney, which stores a newly generated journey UUID each time.
                            endJourney();

                            return;
                        }

                        // cancel a pending hang timer
                        TimerScheduler.getInstance().remove( getHangTimer() );
                        setHangTimer( null );
                        // Motion resumed before the hang expired, so the driving state is left
                        // unchanged and listeners hear onDrivingStopped.
                        DrivingListener[] listeners = getListeners();

                        for ( int i = 0; i < listeners.length; i++ ) {
                            DrivingListener listener = listeners[i];

                            listener.onDrivingStopped();
                        }
                    } else { // neither moving nor starting
                        if ( getHangTimer() == null ) { // not in a hang state
                            if ( drivingState.equals( TriStateFlag.YES ) ) { // but driving
                                // After a beacon is found, trackingEnabled is false, so no hang
                                // timer starts, but listeners are still told onDrivingStarted.
                                if ( isTrackingEnabled() ) {
                                    startHangTimer();
                                }

                                DrivingListener[] listeners = getListeners();

                                for ( int i = 0; i < listeners.length; i++ ) {
                                    DrivingListener listener = listeners[i];

                                    listener.onDrivingStarted();
                                }
                            } else if ( !drivingState.equals( TriStateFlag.NO ) ) {
                                // driving state unknown
                                forwardDrivingState( false ); // do not reset, immediate

                                return;
                            }
                        }
                    }
                }
            }
        };

        sleepMode = new PersistedValue( "sleepMode", false );
        // Acts only when sleep mode turns on: it cancels any hang, resets a YES state through
        // forwardDrivingState, and then forces drivingState to UNKNOWN whatever it held.
        sleepModeListener = new RegistryListener() {
            @Override
            public void onNotify() {
                if ( getSleepMode().getBoolean() ) {
                    if ( getHangTimer() != null ) { // cancel a hang timer
                        TimerScheduler.getInstance().remove( getHangTimer() );
                        setHangTimer( null );
                    }

                    if ( getDrivingState().getInt() == TriStateFlag.YES.getValue() ) {
                        // host is driving
                        forwardDrivingState( true ); // reset status
                    }

                    // clear the pending state and the driving state
                    setPendingState( TriStateFlag.UNKNOWN );
                    // pendingState was just set to UNKNOWN, so this writes UNKNOWN even when
                    // driving was NO and forwardDrivingState was skipped.
                    getDrivingState().set( getPendingState().getValue() );
                }
            }
        };

        trackingEnabled = true;
        // Holds this task as its owner, so the start of the BSAFE task registers this task with
        // the beacon manager.
        taskListener = new ForwardingListener( this );
    }

    /**
     * Get the state store.
     *
     * @return State store instance
     */
    private DiagnosticRegistry getStateStore() {
        return stateStore;
    }

    /**
     * Get driving state object.
     *
     * @return Driving state object
     */
    private PersistedValue getDrivingState() {
        return drivingState;
    }

    /**
     * Get fluxContext object.
     *
     * @return fluxContext object
     */
    private PersistedValue getFluxContext() {
        return fluxContext;
    }

    /**
     * Get hang timer.
     *
     * @return Hang timer
     */
    private HangTimer getHangTimer() {
        return hangTimer;
    }

    /**
     * Get reconnect timer.
     *
     * @return Reconnect timer
     */
    private ReconnectTimer getReconnectTimer() {
        return reconnectTimer;
    }

    /**
     * Get sleepMode object.
     *
     * @return sleepMode object
     */
    private PersistedValue getSleepMode() {
        return sleepMode;
    }

    /**
     * Check tracking enabled state.
     *
     * @return Tracking enabled state
     */
    private boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    /**
     * Get pending driving state.
     *
     * @return Pending state
     */
    private TriStateFlag getPendingState() {
        return pendingState;
    }

    /**
     * Set a hang timer.
     *
     * @param timer Timer
     */
    private void setHangTimer( HangTimer timer ) {
        hangTimer = timer;
    }

    /**
     * Set a reconnect timer.
     *
     * @param timer Timer
     */
    private void setReconnectTimer( ReconnectTimer timer ) {
        reconnectTimer = timer;
    }

    /**
     * Set pending state.
     *
     * @param state Pending state
     */
    private void setPendingState( TriStateFlag state ) {
        pendingState = state;
    }

    /**
     * Apply the driving status and notify the listeners.
     *
     * @param reset Set if reset is required
     */
    private void forwardDrivingState( boolean reset ) {
        int dsmDrivingStatus = dsmhState.get();
        TriStateFlag drivingStatus;

        // A reset writes UNKNOWN. Otherwise the value comes from DSMH: DSMH 3 gives YES and the
        // default 1 gives NO, with pendingState NO in both cases.
        if ( reset ) {
            drivingStatus = TriStateFlag.UNKNOWN;

            // set pending state as UNKNOWN
            pendingState = drivingStatus;
        } else {
            // DSMH state 3 means driving
            drivingStatus = dsmDrivingStatus == 3 ?
                TriStateFlag.YES : TriStateFlag.NO;

            pendingState = TriStateFlag.NO;
        }

        // On every call the state is written first, then the journey id is reset and any hang
        // timer is cancelled, whichever state was applied.
        drivingState.set( drivingStatus.getValue() );
        journeyUuid.reset();

        // cancel a hang timer
        if ( hangTimer != null ) {
            TimerScheduler.getInstance().remove( hangTimer );
            hangTimer = null;
        }

        // notify listener
        DrivingListener[] listeners = getListeners();

        // Listeners get onStateApplied over a snapshot array, so a listener may add or remove
        // listeners during the callback.
        for ( int i = 0; i < listeners.length; i++ ) {
            DrivingListener listener = listeners[i];

            listener.onStateApplied();
        }
    }

    /**
     * Set a new journey id and the driving state.
     */
    private void endJourney() {
        // DSMH state 2 keeps the driving state off
        boolean drivingStart = dsmhState.getInt() != 2;
        // Example: the default DSMH 1 gives YES; DSMH 2 gives NO, yet a new journey id is still
        // stored and pendingState is still set to YES.
        TriStateFlag drivingEnum = drivingStart ? TriStateFlag.YES : TriStateFlag.NO;
        String journeyUuidValue = UuidGenerator.generateUuid();

        journeyUuid.setString( journeyUuidValue );
        pendingState = TriStateFlag.YES;
        drivingState.set( drivingEnum.getValue() );

        // notify listener
        DrivingListener[] listeners = getListeners();

        for ( int i = 0; i < listeners.length; i++ ) {
            DrivingListener listener = listeners[i];

            listener.onJourneyEnded();
        }
    }

    /**
     * Check CE state and take driving state related action.
     */
    private void checkCeState() {
        int state = ceState.get();
        MotionState motionState = MotionState.fromCode( fluxContext.get() );

        if ( TriStateFlag.fromInt( drivingState.get() ).equals(
            TriStateFlag.YES ) ) {
            // Driving with bit 2 clear, for example ceState 0 or 1, queues a TripEndMessage that
            // handleUnknownMessage turns into an applied state.
            if ( !( ( state & 2 ) == 2 ) ) {
                enqueueMsg( new TripEndMessage() );
            }
        } else {
            // Not driving with bit 2 set, for example ceState 2 or 3, while motion is MOVING,
            // queues a ResumeMessage that starts a journey.
            if ( ( state & 2 ) == 2 ) {
                if ( motionState.equals( MotionState.MOVING ) ) {
                    enqueueMsg( new ResumeMessage( true ) );
                }
            }
        }
    }

    /**
     * Register this task as a listener of the beacon manager.
     *
     * @param manager Beacon manager
     */
    private void dispatchTask( BleBeaconManager manager ) {
        // Called from ForwardingListener when the BSAFE task starts; a null manager is ignored.
        if ( manager != null ) {
            manager.addListener( this );
        }
    }

    /**
     * Start a hang timer.
     */
    private void startHangTimer() {
        long delay;

        // Keeps at most one hang timer, so repeated calls while one is pending do not push its
        // expiry later.
        if ( hangTimer != null ) { // already started
            return;
        }

        // The long multiplier avoids int overflow: 60 seconds gives 60000 ms, while 900 seconds
        // gives 900000 ms, which the cap below reduces.
        delay = hangTimeoutSeconds.getInt() * 1000L;

        // cap the delay at ten minutes
        if ( delay > 600000L ) {
            delay = 600000L;
        }

        // The timer is addressed to this task; when it expires it applies the state through
        // forwardDrivingState.
        hangTimer = new HangTimer( getTaskId() );
        TimerScheduler.getInstance().schedule( hangTimer, delay );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleUnknownMessage( TaskId src, Message2 message ) {
        // Handles the three message types declared in this class; anything else is only logged.
        if ( message instanceof ListenerRegisterMessage ) {
            ListenerRegisterMessage listenerRegisterMessage =
                (ListenerRegisterMessage)message;
            DrivingListener[] listeners = getListeners();

            for ( int i = 0; i < listeners.length; i++ ) {
                DrivingListener listener = listeners[i];

                // The listener may have been removed since the message was queued, in which case
                // onRegistered is not called.
                if ( listener == listenerRegisterMessage.listener ) {
                    listener.onRegistered();

                    break;
                }
            }
        } else if ( message instanceof ResumeMessage ) {
            int value = drivingState.get();

            // Does nothing if already driving. Otherwise it starts a journey and, on a resume
            // request with motion not MOVING, also starts a hang timer; this path does not check
            // trackingEnabled.
            if ( value != TriStateFlag.YES.getValue() ) {
                // Motion is read before endJourney, which changes only the journey id,
                // pendingState and drivingState.
                MotionState motionState = MotionState.fromCode( fluxContext.get() );

                endJourney();

                if ( ( (ResumeMessage)message ).resumeRequested ) {
                    if ( !motionState.equals( MotionState.MOVING ) ) {
                        startHangTimer();
                    }
                }
            }
        } else if ( message instanceof TripEndMessage ) {
            int value = drivingState.get();

            // Skips when the state is already NO; otherwise applies the DSMH-derived state, which
            // can still be YES when DSMH is 3.
            if ( value != TriStateFlag.NO.getValue() ) {
                forwardDrivingState( false ); // do not reset, immediate
            }
        } else {
            logger.warn( this, "Unrecognized message: source task = " +
                src.getName() + " message type = " +
                message.getClass().getName() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAddressChanged( String address ) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReady() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFound( String address ) {
        // A found beacon stops the flux context listener from starting hang timers; a hang already
        // pending is left running.
        trackingEnabled = false;

        // cancel the reconnect timer
        if ( reconnectTimer != null ) {
            TimerScheduler.getInstance().remove( reconnectTimer );
            reconnectTimer = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTimeout( String address, long duration ) {
        // Only timeouts below the RgbPacker.pack(2, 0, 0) value re-enable tracking; longer ones
        // leave the flag as it is.
        if ( duration < RgbPacker.pack( 2, 0, 0 ) ) {
            trackingEnabled = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSample( long sample, int hour, int minute ) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onQuit( String address ) {
        MotionState currentMotionState;

        // Leaving the beacon re-enables tracking before the motion check below.
        trackingEnabled = true;

        currentMotionState = MotionState.fromCode( fluxContext.get() );

        // If stationary and driving, the state is applied now; if stationary and not driving,
        // there is nothing to do.
        if ( currentMotionState.equals( MotionState.STATIONARY ) ) {
            // stop driving status immediately
            if ( drivingState.getInt() == TriStateFlag.YES.getValue() ) {
                forwardDrivingState( false ); // already stationary
            }
        } else {
            // set the context stationary after five seconds
            reconnectTimer = new ReconnectTimer( getTaskId() );
            TimerScheduler.getInstance().schedule( reconnectTimer, 5000 );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRemoved( String address ) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOpen() {
        if ( !super.isOpen() ) {
            return false;
        }

        // Publishes the current driving state before registering listeners, so diagnostics hold a
        // value even if nothing changes later.
        NamedValue driveServicePolicy =
            TriStateFlag.fromInt( drivingState.get() );

        if ( stateStore.setString( "Driving", driveServicePolicy.getName() ) ) {
            stateStore.stop();
        }

        // Listeners are registered only after the base class has opened; close releases the same
        // four values.
        sleepMode.register( getTaskId(), sleepModeListener );
        ceState.register( getTaskId(), ceStateListener );
        fluxContext.register( getTaskId(), fluxContextListener );
        drivingState.addListener( drivingStateListener );

        // Covers a beacon manager that is already running; the task listener below covers one that
        // starts later.
        BleBeaconManager manager = (BleBeaconManager)
            EventDispatcher.getInstance().getTask( TaskId.BSAFE );

        if ( manager != null ) {
            manager.addListener( this );
        }

        EventDispatcher.getInstance().addTaskListener(
            TaskId.BSAFE, taskListener );

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean activate() {
        return super.activate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean close( boolean forceClose ) {
        if ( !super.close( forceClose ) ) {
            return false;
        }

        // remove driving tracking task listener
        BleBeaconManager manager = (BleBeaconManager)
            EventDispatcher.getInstance().getTask( TaskId.BSAFE );

        if ( manager != null ) {
            manager.removeListener( this );
        }

        EventDispatcher.getInstance().removeTaskListener(
            TaskId.BSAFE, taskListener );

        // Each timer field is cleared before the timer is removed, so a timer that still fires
        // finds null and does nothing.
        HangTimer timer = hangTimer;

        hangTimer = null;

        if ( timer != null ) {
            TimerScheduler.getInstance().remove( timer );
        }

        ReconnectTimer reconnect = reconnectTimer;

        reconnectTimer = null;

        if ( reconnect != null ) {
            TimerScheduler.getInstance().remove( reconnect );
        }

        // Releases the four values registered in isOpen.
        sleepMode.release();
        ceState.release();
        fluxContext.release();
        drivingState.release();

        // Leaves UNKNOWN in the diagnostics once the task is closed.
        if ( stateStore.setString( "Driving",
            TriStateFlag.UNKNOWN.getName() ) ) {
            stateStore.stop();
        }

        return true;
    }

    /**
     * Remove a listener.
     *
     * @param listener Listener
     */
    synchronized void removeListener( DrivingListener listener ) {
        // Removes only the first identical instance; addListener never stores duplicates, so one
        // match is enough.
        ListIterator i = listeners.listIterator();

        while ( i.hasNext() ) {
            if ( i.next() == listener ) {
                i.remove();

                break;
            }
        }
    }

    /**
     * Get an array of listeners.
     *
     * @return Array of listeners
     */
    synchronized DrivingListener[] getListeners() {
        // Returns a copy, so callers iterate without holding the lock.
        return (DrivingListener[])listeners.toArray( new DrivingListener[0] );
    }

    /**
     * Add a listener.
     *
     * @param l Listener
     */
    synchronized void addListener( DrivingListener l ) {
        // A duplicate registration, matched by identity, is ignored and queues no message.
        Iterator i = listeners.iterator();

        while ( i.hasNext() ) {
            if ( i.next() == l ) {
                return;
            }
        }

        listeners.add( l );

        // onRegistered is delivered later from handleUnknownMessage, and only if the listener is
        // still registered at that point.
        enqueueMsg( new ListenerRegisterMessage( l ) );
    }

    /**
     * Fires after the hang delay and applies the DSMH-derived driving state unless the hang was
     * cancelled.
     */
    private class HangTimer extends TaskTimer {
        /**
         * Construct a timer.
         *
         * @param destination Task destination
         */
        HangTimer( TaskId destination ) {
            super( "hangTimer", destination );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onExpired() {
            // A null field means the hang was cancelled or already handled, so a late expiry is
            // ignored.
            if ( getHangTimer() != null ) {
                // clear the timer status
                setHangTimer( null );

                // apply the driving state
                forwardDrivingState( false ); // do not reset, immediate
            }

            return true;
        }
    }

    /**
     * Scheduled by onQuit for 5000 ms and cancelled by onFound and close.
     */
    private class ReconnectTimer extends TaskTimer {
        /**
         * Construct a reconnect timer.
         *
         * @param destination Task destination
         */
        ReconnectTimer( TaskId destination ) {
            super( "reconnectTimer", destination );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onExpired() {
            // As with HangTimer, a cleared field means onFound or close cancelled this timer.
            if ( getReconnectTimer() != null ) {
                // clear the timer status
                setReconnectTimer( null );

                // mark the context as stationary
                getFluxContext().set(
                    MotionState.STATIONARY.getValue() );
            }

            return true;
        }
    }

    /**
     * A message which indicates a trip is ended.
     */
    public static class TripEndMessage extends Message2 {
    }

    /**
     * A message which indicates the resume of a trip.
     */
    public static class ResumeMessage extends Message2 {
        /**
         * Set to true by checkCeState; it lets the handler start a hang timer when motion is not
         * MOVING.
         */
        boolean resumeRequested;

        /**
         * Constructs the ResumeMessage object.
         *
         * @param resumeRequested Resume requested indicator
         */
        public ResumeMessage( boolean resumeRequested ) {
            this.resumeRequested = resumeRequested;
        }
    }

    /**
     * A message which indicates a request to register a Driving Listener.
     */
    static class ListenerRegisterMessage extends Message2 {
        /**
         * Compared by identity against the current list when the message is handled.
         */
        DrivingListener listener;

        /**
         * Constructs the ListenerRegisterMessage object with the specified listener.
         *
         * @param listener Driving Listener to be registered
         */
        ListenerRegisterMessage( DrivingListener listener ) {
            this.listener = listener;
        }
    }

    /**
     * Static nested class with an explicit owner reference; it is registered only for
     * TaskId.BSAFE, so onStart casts the started task to BleBeaconManager.
     */
    private static class ForwardingListener implements TaskListener {
        DrivingTrackingTask owner;

        ForwardingListener( DrivingTrackingTask owner ) {
            this.owner = owner;
        }

        @Override
        public void onStart( ManagedTask task ) {
            owner.dispatchTask( (BleBeaconManager)task );
        }

        @Override
        public void onStop() {
        }
    }
}
