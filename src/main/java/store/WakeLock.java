package store;

/**
 * A held CPU wake lock; release lets the device sleep again.
 */
public interface WakeLock {
    void release();
}
