/*
 * Casts any callback object to OutcomeReceiver; a non-receiver throws ClassCastException.
 */
package R;

import android.os.OutcomeReceiver;

public abstract class OutcomeReceiverCompat {
    public static OutcomeReceiver asOutcomeReceiver(Object callback) {
        return (OutcomeReceiver) callback;
    }
}
