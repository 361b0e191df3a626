package app.task;

/**
 * Carries a callback to a listener so that it runs on the receiving task's thread.
 */
public abstract class ListenerMessage extends Message2 {
    private final String tripId;

    protected ListenerMessage(String tripId) {
        this.tripId = tripId;
    }

    public String getTripId() {
        return this.tripId;
    }

    /**
     * Calls the listener; run by the receiving task.
     */
    protected abstract void deliver(Object message);
}
