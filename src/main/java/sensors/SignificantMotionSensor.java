package sensors;

import app.defect.AppLogger;
import app.defect.Subsystem;
import app.store.EventSource;
import app.store.Platform;
import app.task.EventDispatcher;
import app.task.TaskId;

import acorn.core.LibraryLoader;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import sensor.ClosingSensorData;
import sensor.SampleTask;
import sensor.Schedule;
import sensor.SensorData;

import java.util.ArrayList;

/**
 * This class dispatches a one shot sample task to pending schedules when significant motion is detected.
 */
public class SignificantMotionSensor implements EventSource {

    /**
     * This class manages the Android significant motion sensor trigger.
     */
    private class SignificantMotionTrigger {

        /**
         * The pending schedules.
         */
        private final ArrayList pending = new ArrayList();

        /**
         * The sensor manager instance.
         */
        private final SensorManager sensorManager = (SensorManager)((Context)platform.getContext()).getSystemService(Context.SENSOR_SERVICE);

        /**
         * The trigger sensor instance.
         */
        private final Sensor motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);

        /**
         * The event listener for significant motion triggers.
         */
        private final TriggerEventListener triggerListener = new TriggerEventListener() {

            /**
             * Dispatches a sample task for every pending schedule and clears the pending list.
             */
            @Override
            public void onTrigger(TriggerEvent event) {
                // Android disables the significant motion sensor once it fires. Every pending
                // schedule is served now and the list emptied, so the next add requests the
                // trigger again.
                logger.info(this,"detected significant motion");
                int size = pending.size();
                for (int i = 0; i < size; i++) {
                    Schedule s = (Schedule)pending.get(i);
                    logger.info(this, "triggering schedule id: " + s.getSerial());
                    // Each schedule gets its own data object, holding a store opened for this
                    // trigger.
                    ClosingSensorData sensorData = new ClosingSensorData(s,platform.openStore("SIGNIFICANT-MOTION-LOCK",true));
                    // If the dispatcher refuses the task, the data is closed here because no task
                    // will own it.
                    if (!EventDispatcher.getInstance().dispatch(s.getHandler(), new SampleTask(s.getName(), s.getListener(), sensorData, 1, 1), s.getHandler())) {
                        logger.error(this, getName() + ": send sensor data failed");
                        sensorData.close();
                    }
                }
                pending.clear();
            }
        };

        /**
         * This handler processes schedule removals.
         */
        volatile Handler removeHandler;

        /**
         * This handler processes schedule additions.
         */
        volatile Handler addHandler;

        /**
         * This is the constructor for the significant motion sensor trigger.
         */
        public SignificantMotionTrigger() {
            super();
            logger.info(this,"significant motion sensor looper started");
            // Add and remove both run on the main looper, so changes to pending are applied one at
            // a time in posting order.
            addHandler = new Handler(Looper.getMainLooper(),new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Schedule schedule = (Schedule)msg.obj;
                    // The trigger is requested only on the change from empty to non-empty, and
                    // later schedules share that request. The same schedule added twice is kept
                    // twice.
                    boolean firstSchedule = pending.isEmpty();
                    logger.info(this,"adding schedule id: " + schedule.getSerial());
                    pending.add(schedule);
                    if (firstSchedule) {
                        logger.info(this, "request significant motion trigger");
                        // A failure is only logged, and the schedule stays pending with no trigger
                        // requested.
                        if (!sensorManager.requestTriggerSensor(triggerListener, motionSensor)) {
                            logger.error(this, "unable to set significant motion trigger");
                        }
                    }
                    return true;
                }
            });
            removeHandler = new Handler(Looper.getMainLooper(),new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Schedule schedule = (Schedule)msg.obj;
                    boolean wasEmpty = pending.isEmpty();
                    // A message without a schedule means clear all, as sent by requestClear.
                    if (schedule != null) {
                        logger.info(this, "removing schedule id: " + schedule.getSerial());
                        // Removes only the first equal entry.
                        pending.remove(schedule);
                    }
                    else {
                        logger.info(this,"clearing all schedules");
                        pending.clear();
                    }
                    // if we had some pending and now don't, cancel the trigger.
                    if (!wasEmpty && pending.isEmpty()) {
                        logger.info(this, "cancel significant motion trigger");
                        sensorManager.cancelTriggerSensor(triggerListener, motionSensor);
                    }
                    return true;
                }
            });
        }

        /**
         * Clear all pending schedules.
         */
        final synchronized void requestClear() {
            removeHandler.sendMessage(Message.obtain(removeHandler));
        }

        /**
         * Removes a schedule from the pending list.
         */
        final synchronized void requestRemove(Schedule schedule) {
            removeHandler.sendMessage(Message.obtain(removeHandler, 0, schedule));
        }

        /**
         * Adds a schedule to the pending list.
         */
        final synchronized void requestAdd(Schedule schedule) {
            addHandler.sendMessage(Message.obtain(addHandler, 0, schedule));
        }
    }

    /**
     * The class logger.
     */
    private final AppLogger logger = new AppLogger(Subsystem.SENSOR);

    /**
     * The current platform.
     */
    private final Platform platform = LibraryLoader.getLibrary();

    /**
     * The trigger manager.
     */
    private final SignificantMotionTrigger trigger = new SignificantMotionTrigger();

    /**
     * The singleton instance for the significant motion sensor.
     */
    abstract static class InstanceHolder {
        /**
         * Construction runs the field initializers in declaration order. trigger's initializers
         * read platform, so platform must stay declared above trigger.
         */
        static SignificantMotionSensor instance = new SignificantMotionSensor();
    }

    /**
     * This private constructor defeats instantiation by clients.
     */
    private SignificantMotionSensor() {
    }

    /**
     * Gets the singleton instance.
     * @return A handle to the singleton instance.
     */
    public static SignificantMotionSensor getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * @return Returns true if the device has a significant motion sensor and it is
     * a wake up sensor.
     */
    public static boolean isAvailable() {
        // Static, so it can be checked without creating the instance and its handlers. A sensor
        // that is not a wake-up sensor counts as unavailable.
        SensorManager mgr = (SensorManager)((Context)LibraryLoader.getLibrary().getContext()).getSystemService(Context.SENSOR_SERVICE);
        Sensor s = mgr.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        if (s == null) {
            AppLogger.info(Subsystem.SENSOR, SensorData.class,"significant motion sensor is noy available");
            return false;
        }
        else if (!s.isWakeUpSensor()) {
            AppLogger.info(Subsystem.SENSOR, SensorData.class,"significant motion sensor is noy a wakeup sensor");
            return false;
        }
        else {
            AppLogger.info(Subsystem.SENSOR, SensorData.class,"significant motion sensor is available and it is a wakeup sensor");
            return true;
        }
    }

    /**
     * Cancel a pending trigger
     * @param schedule The schedule that is being cancelled.
     */
    @Override
    public void onEvent(Schedule schedule) {
        logger.info(this,"canceling significant motion trigger event");
        // The trigger is cancelled only when this removal leaves no schedules pending.
        trigger.requestRemove(schedule);
    }

    @Override
    public SensorData createRequest(Schedule schedule,int referenceDate) {
        return null;
    }

    @Override
    public void start() {
    }

    @Override
    public String getName() {
        return "significantMotionSensor";
    }

    @Override
    public void stop() {
    }

    @Override
    public void pause() {
    }

    @Override
    public TaskId getState() {
        return null;
    }

    /**
     * Cancel all pending triggers.
     */
    @Override
    public void resume() {
        logger.info(this,"cancelling significant motion trigger");
        // Clears every pending schedule, not just one.
        trigger.requestClear();
    }

    @Override
    public void setName(String newName) {
    }

    @Override
    public boolean accepts(Schedule schedule) {
        logger.info(this,"requesting significant motion trigger event");
        // Always accepts. The schedule waits until the next significant motion is detected.
        trigger.requestAdd(schedule);
        return true;
    }
}
