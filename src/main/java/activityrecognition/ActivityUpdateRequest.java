/*
 * Request for activity updates, with every field final except tag, that writes itself in the
 * SafeParcel format. Instances come from ActivityUpdateRequestBuilder or from
 * ActivityUpdateRequestCreator. The creator reads back the field ids 1 to 9 written here, so any
 * id change must be made in both places.
 */
package activityrecognition;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.WorkSource;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ActivityUpdateRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ActivityUpdateRequest> CREATOR = new ActivityUpdateRequestCreator();
    private final long intervalMillis;
    private final boolean isSilent;
    private final WorkSource workSource;
    private final String packageName;
    private final int[] activityTypes;
    private final boolean isSecure;
    private final String rationale;
    private final long expiryMillis;
    private String tag;

    ActivityUpdateRequest(long intervalMillis, boolean isSilent,
                          WorkSource workSource, String packageName, int[] activityTypes,
                          boolean isSecure, String rationale, long expiryMillis, String tag) {
        this.intervalMillis = intervalMillis;
        this.isSilent = isSilent;
        this.workSource = workSource;
        this.packageName = packageName;
        this.activityTypes = activityTypes;
        this.isSecure = isSecure;
        this.rationale = rationale;
        this.expiryMillis = expiryMillis;
        this.tag = tag;
    }

    /**
     * Mutates and returns this same instance rather than a copy, so every holder of the request
     * sees the new tag.
     */
    public final ActivityUpdateRequest withTag(String tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        Preconditions.checkNotNull(dest);
        // The position returned here must be passed to finishObjectHeader so the object's total
        // length can be filled in after all fields are written.
        int begin = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeLong(dest, 1, this.intervalMillis);
        SafeParcelWriter.writeBoolean(dest, 2, this.isSilent);
        // With the final argument false, a null value writes no field, so the reader keeps its
        // default null; the builder passes null for this field and for the string and array
        // fields.
        SafeParcelWriter.writeParcelable(dest, 3, this.workSource, flags, false);
        SafeParcelWriter.writeString(dest, 4, this.packageName, false);
        SafeParcelWriter.writeIntArray(dest, 5, this.activityTypes, false);
        SafeParcelWriter.writeBoolean(dest, 6, this.isSecure);
        SafeParcelWriter.writeString(dest, 7, this.rationale, false);
        SafeParcelWriter.writeLong(dest, 8, this.expiryMillis);
        SafeParcelWriter.writeString(dest, 9, this.tag, false);
        SafeParcelWriter.finishObjectHeader(dest, begin);
    }
}
