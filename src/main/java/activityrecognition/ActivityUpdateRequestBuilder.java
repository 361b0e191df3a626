/*
 * Builds an ActivityUpdateRequest in which only the interval is configurable; build supplies fixed
 * values for every other field.
 */
package activityrecognition;

import com.google.android.gms.common.internal.Preconditions;

public final class ActivityUpdateRequestBuilder {
    /**
     * Long.MIN_VALUE marks the interval as unset; setIntervalMillis rejects negatives, so the
     * marker can't be set by hand.
     */
    private long intervalMillis = Long.MIN_VALUE;

    public final ActivityUpdateRequestBuilder setIntervalMillis(long intervalMillis) {
        Preconditions.checkArgument(intervalMillis >= 0L, "intervalMillis can't be negative.");
        this.intervalMillis = intervalMillis;
        return this;
    }

    public final ActivityUpdateRequest build() {
        Preconditions.checkState(this.intervalMillis != Long.MIN_VALUE, "Must set intervalMillis.");
        return new ActivityUpdateRequest(this.intervalMillis, true, null, null, null, false, null, 0L, null);
    }
}
