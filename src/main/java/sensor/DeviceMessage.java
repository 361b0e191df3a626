package sensor;

import app.task.Message2;

import app.task.TaskId;

/**
 * Message used for sending device requests between the device driver and the
 * device manager.
 */
class DeviceMessage extends Message2 {

    /**
     * Value of type field, used to determine the type of message
     */
    private final int type;

    /**
     * Time when request was scheduled
     */
    private final long time;

    /**
     * Offset within the sample set
     */
    private final int offset;

    /**
     * Interval between samples
     */
    private final int interval;

    /**
     * Serial number of the schedule that sent this message
     */
    private final int count;

    /**
     * Schedule that sent this message, only set for read messages
     */
    private Schedule schedule;

    /**
     * Sensor device mode
     */
    private final int mode;

    /**
     * Open message constructor
     */
    DeviceMessage(Schedule schedule, long time, int serial) {

        // Type 1 is open, 2 is close and 3 is read, matching the switch in SensorThread. The
        // schedule is not stored here, so schedule-based getters apply only to read messages.
        type = 1;
        this.time = time;
        this.offset = 0;
        this.interval = 0;
        this.count = serial;
        this.mode = 0;
    }

    /**
     * Close message constructor
     */
    DeviceMessage(Schedule schedule, int offset, long time, int serial) {

        // The offset carries the number of reads the schedule had sent when it was cancelled.
        type = 2;
        this.time = time;
        this.offset = offset;
        this.interval = 0;
        this.count = serial;
        this.mode = 0;
    }

    /**
     * Read message constructor
     */
    DeviceMessage(Schedule schedule, long time, int offset, int interval,
                  int mode, int serial) {
        this.type = 3;
        this.schedule = schedule;
        this.time = time;
        // The offset is the 1-based number of this sample within its set.
        this.offset = offset;
        // The schedule's repeat interval. SensorThread reuses recent data read by another schedule
        // when that data is younger than this.
        this.interval = interval;
        // The schedule serial, compared with the serial that read the last valid data.
        this.count = serial;
        // The schedule's period, passed on to EventSource.createRequest.
        this.mode = mode;
    }

    /**
     * Get schedule name
     */
    String getSensorName() {
        return schedule.getName();
    }

    /**
     * Get schedule handler task id
     */
    TaskId getHandler() {
        return schedule.getHandler();
    }

    SampleListener getListener() {
        return schedule.getListener();
    }

    /**
     * Get schedule
     */
    Schedule getSchedule() {
        return schedule;
    }

    /**
     * Get the sequence number
     */
    int getCount() {
        return this.count;
    }

    /**
     * Get type value
     */
    int getType() {
        return this.type;
    }

    /**
     * Get the sample interval
     */
    int getInterval() {
        return this.interval;
    }

    /**
     * Get the position of the current sample in the sample set
     */
    int getOffset() {
        return offset;
    }

    /**
     * Get the size of the sample set
     */
    int getSampleSize() {
        return schedule.getSampleSize();
    }

    int getMode() {
        return this.mode;
    }
}
