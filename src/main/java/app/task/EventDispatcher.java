package app.task;

import app.timer.Clock;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The process-wide table of open tasks. Delivers messages, events, timers and topic messages to
 * the target task's queue, to be handled on its thread, and tells task listeners when a task is
 * registered or unregistered.
 */
public class EventDispatcher {
    private static EventDispatcher instance;

    private final Hashtable tasks = new Hashtable();
    private final Hashtable incarnations = new Hashtable();
    private final Hashtable taskListeners = new Hashtable();
    private final Hashtable subscribers = new Hashtable();
    private int lastIncarnation;

    public static synchronized EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    /**
     * A new incarnation, never 0, for a task created under the id.
     */
    public synchronized int nextIncarnation(TaskId id) {
        this.incarnations.put(id, ++this.lastIncarnation);
        return this.lastIncarnation;
    }

    public long now() {
        return Clock.getWallClock();
    }

    public long getEventTime() {
        return now();
    }

    public void register(TaskId id, ManagedTask task) {
        Vector listeners;
        synchronized (this) {
            this.tasks.put(id, task);
            listeners = listenersOf(id);
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((TaskListener) listeners.elementAt(i)).onStart(task);
        }
    }

    public void unregister(TaskId id) {
        Vector listeners;
        synchronized (this) {
            if (this.tasks.remove(id) == null) {
                return;
            }
            listeners = listenersOf(id);
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((TaskListener) listeners.elementAt(i)).onStop();
        }
    }

    private Vector listenersOf(TaskId id) {
        Vector listeners = (Vector) this.taskListeners.get(id);
        return listeners == null ? new Vector() : (Vector) listeners.clone();
    }

    /**
     * The listener hears of the task with the id being opened and closed from now on.
     */
    public synchronized void addTaskListener(TaskId id, TaskListener listener) {
        Vector listeners = (Vector) this.taskListeners.get(id);
        if (listeners == null) {
            listeners = new Vector();
            this.taskListeners.put(id, listeners);
        }
        listeners.addElement(listener);
    }

    public synchronized void removeTaskListener(TaskId id, TaskListener listener) {
        Vector listeners = (Vector) this.taskListeners.get(id);
        if (listeners != null) {
            listeners.removeElement(listener);
        }
    }

    public void register(TaskId id, TaskListener listener) {
        addTaskListener(id, listener);
    }

    public void unregister(TaskId id, TaskListener listener) {
        removeTaskListener(id, listener);
    }

    /**
     * The open task with the id, or null.
     */
    public synchronized ManagedTask getTask(TaskId id) {
        return id == null ? null : (ManagedTask) this.tasks.get(id);
    }

    public ManagedTask find(TaskId id) {
        return getTask(id);
    }

    public ManagedTask findTask(TaskId id) {
        return getTask(id);
    }

    public ManagedTask lookup(TaskId id) {
        return getTask(id);
    }

    /**
     * Queues the message on the target task; false when no such task is open or its queue refuses
     * it. An event runs, and a timer is handled, on the target's thread; any other message goes to
     * its handleUnknownMessage.
     */
    public boolean dispatch(TaskId target, Message2 message, TaskId source) {
        ManagedTask task = getTask(target);
        if (task == null || message == null) {
            return false;
        }
        message.setSourceTask(source);
        if (message instanceof TaskEvent || message instanceof TaskTimer) {
            MessageBlock block = new MessageBlock(message instanceof TaskEvent ? 3 : 4);
            block.setPayload(message);
            message.setIncarnation(incarnationOf(target));
            return task.putMessage(block) >= 0;
        }
        return task.enqueueMsg(message) >= 0;
    }

    private synchronized int incarnationOf(TaskId id) {
        Integer incarnation = (Integer) this.incarnations.get(id);
        return incarnation == null ? 0 : incarnation.intValue();
    }

    public boolean send(TaskId target, Message2 message, TaskId source) {
        return dispatch(target, message, source);
    }

    public boolean post(TaskId target, Message2 message, TaskId source) {
        return dispatch(target, message, source);
    }

    public boolean sendMsg(TaskId target, Message2 message, TaskId source) {
        return dispatch(target, message, source);
    }

    public boolean postEvent(TaskId target, Message2 event, TaskId source) {
        return dispatch(target, event, source);
    }

    public boolean sendEvent(TaskId target, TaskEvent event, TaskId source) {
        return dispatch(target, event, source);
    }

    public boolean dispatchTimer(TaskId target, TaskTimer timer, TaskId source) {
        return dispatch(target, timer, source);
    }

    public synchronized void subscribe(String topic, TaskId id) {
        Vector ids = (Vector) this.subscribers.get(topic);
        if (ids == null) {
            ids = new Vector();
            this.subscribers.put(topic, ids);
        }
        if (!ids.contains(id)) {
            ids.addElement(id);
        }
    }

    public synchronized void unsubscribe(String topic, TaskId id) {
        Vector ids = (Vector) this.subscribers.get(topic);
        if (ids != null) {
            ids.removeElement(id);
        }
    }

    /**
     * Gives each open task subscribed to the topic its own copy; false when none got one.
     */
    public boolean publish(String topic, TopicMessage message, TaskId source) {
        Vector ids;
        synchronized (this) {
            ids = (Vector) this.subscribers.get(topic);
            ids = ids == null ? new Vector() : (Vector) ids.clone();
        }
        boolean delivered = false;
        for (Enumeration e = ids.elements(); e.hasMoreElements(); ) {
            TaskId id = (TaskId) e.nextElement();
            ManagedTask task = getTask(id);
            if (task != null) {
                TopicMessage copy = message.copy();
                copy.setTopic(topic);
                copy.setSourceTask(source);
                copy.setIncarnation(incarnationOf(id));
                MessageBlock block = new MessageBlock(5);
                block.setPayload(copy);
                delivered |= task.putMessage(block) >= 0;
            }
        }
        return delivered;
    }
}
