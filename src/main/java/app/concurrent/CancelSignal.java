/*
 * A one-shot cancellation flag. The first cancel() runs the registered listener and then cancels
 * an attached platform CancellationSignal, both outside the lock. While those callbacks run,
 * setOnCancelListener waits, so a listener swap never overlaps a callback already under way. A
 * listener set after cancellation is called at once.
 */
package app.concurrent;

import android.os.CancellationSignal;

public final class CancelSignal {
    private OnCancelListener listener;
    private Object cancellationSignal;
    private boolean cancelled;
    private boolean inProgress;

    /**
     * Must be called while holding this monitor. wait() releases the monitor until cancel() clears
     * inProgress and calls notifyAll; interrupts are swallowed and the loop retries.
     */
    private void waitWhileInProgress() {
        while(this.inProgress) {
            try {
                this.wait();
            } catch (InterruptedException ignored) {
            }
        }

    }
    public void cancel() {
        Object signal;
        OnCancelListener cancelListener;
        synchronized(this) {
            // Repeated calls return here, so the callbacks run at most once.
            if(this.cancelled) {
                return;
            }

            this.cancelled = true;
            this.inProgress = true;
            cancelListener = this.listener;
            signal = this.cancellationSignal;
        }

        // The finally block clears inProgress even if a callback throws, so threads waiting in
        // setOnCancelListener are always released.
        try {
            if(cancelListener != null) {
                cancelListener.onCancel();
            }

            if(signal != null) {
                ((CancellationSignal)signal).cancel();
            }
        } finally {
            synchronized(this) {
                this.inProgress = false;
                this.notifyAll();
            }
        }

    }

    public boolean isCancelled() {
        synchronized(this) {
            return this.cancelled;
        }
    }

    public void setOnCancelListener(OnCancelListener newListener) {
        synchronized(this) {
            this.waitWhileInProgress();
            if(this.listener == newListener) {
                return;
            }
            this.listener = newListener;
            // A null listener, or a signal not yet cancelled, needs no immediate callback;
            // otherwise the call below runs outside the lock.
            if(!this.cancelled || newListener == null) {
                return;
            }
        }

        // Already cancelled: notify the new listener right away.
        newListener.onCancel();
    }

    public interface OnCancelListener {
        void onCancel();
    }
}
