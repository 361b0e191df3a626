/*
 * Declares an enable switch, plus registration and unregistration of a SystemEventListener under a
 * string key; registration also carries a TaskId.
 */
package app.store;

import acorn.core.SystemEventListener;
import app.task.TaskId;

public interface Registry {
    boolean isEnabled();

    boolean setEnabled(boolean z);

    void unregister(String str, SystemEventListener listener);

    void registerWith(String str, TaskId taskId, SystemEventListener listener);
}
