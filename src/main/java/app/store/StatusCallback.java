/*
 * Reports completion, integer status updates, and errors carried by a RawSampleListener.
 */
package app.store;

import app.motion.RawSampleListener;

public interface StatusCallback {
    void onComplete();

    void onError(RawSampleListener listener);

    void onStatus(int status);
}
