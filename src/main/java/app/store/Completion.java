package app.store;

/**
 * Handed along with a message and completed once the message has been handled, for example to
 * release the wake lock held for it.
 */
public interface Completion {
    void complete();
}
