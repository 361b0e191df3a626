/*
 * Receives progress and timestamp updates for a TaskTimer, each with a duration and started and
 * finished flags, and says whether it is ready for a given timer.
 */
package app.store;

import java.util.Date;

import app.task.TaskTimer;

public interface ProgressListener {
    boolean isReady(TaskTimer timer);

    void onProgress(TaskTimer timer, long position, long duration, boolean started, boolean finished);

    void onTimestamp(TaskTimer timer, Date date, long duration, boolean started, boolean finished);
}
