/*
 * Declares a named event source that can start, pause, resume and stop, and reports its state as a
 * TaskId. It filters Schedules, and builds SensorData requests from a Schedule and a bit mask.
 * onEvent does nothing unless an implementation overrides it.
 */
package app.store;

import sensor.Schedule;
import sensor.SensorData;
import app.task.TaskId;

public interface EventSource {
    boolean accepts(Schedule schedule);

    TaskId getState();

    void stop();

    void pause();

    void resume();

    void setName(String str);

    void start();

    String getName();

    SensorData createRequest(Schedule schedule, int mask);

    default void onEvent(Schedule schedule) {
    }
}
