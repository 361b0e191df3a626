/*
 * Reads an ActivityUpdateRequest back from the layout written by its writeToParcel, using the same
 * field ids 1 to 9. Headers are read until the object's end offset, and each id fills one local
 * variable. Unknown ids are skipped, and the locals are then passed to the package-private
 * constructor.
 */
package activityrecognition;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.WorkSource;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ActivityUpdateRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        // Returns the end offset of the object, so the loop below stops at the object's last byte
        // even when more data follows in the parcel.
        int length = SafeParcelReader.validateObjectHeader(in);
        WorkSource workSource = null;
        String packageName = null;
        int[] activityTypes = null;
        String rationale = null;
        String tag = null;
        // These defaults apply when a field is absent, for example a null WorkSource that the
        // writer omitted: zero interval and expiry, false flags and null references.
        long intervalMillis = 0L;
        long expiryMillis = 0L;
        boolean isSilent = false;
        boolean isSecure = false;
        int type;

        while (in.dataPosition() < length) {
            type = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(type)) {
                case 1:
                    intervalMillis = SafeParcelReader.readLong(in, type);
                    break;
                case 2:
                    isSilent = SafeParcelReader.readBoolean(in, type);
                    break;
                case 3:
                    workSource = SafeParcelReader.createParcelable(in, type, WorkSource.CREATOR);
                    break;
                case 4:
                    packageName = SafeParcelReader.createString(in, type);
                    break;
                case 5:
                    activityTypes = SafeParcelReader.createIntArray(in, type);
                    break;
                case 6:
                    isSecure = SafeParcelReader.readBoolean(in, type);
                    break;
                case 7:
                    rationale = SafeParcelReader.createString(in, type);
                    break;
                case 8:
                    expiryMillis = SafeParcelReader.readLong(in, type);
                    break;
                case 9:
                   tag = SafeParcelReader.createString(in, type);
                   break;
                default:
                    SafeParcelReader.skipUnknownField(in, type);
            }
        }

        // Throws if the read position overshot or fell short of the end offset, which marks the
        // object as malformed.
        SafeParcelReader.ensureAtEnd(in, length);
        return new ActivityUpdateRequest(intervalMillis,
                isSilent, workSource,
                packageName, activityTypes,
                isSecure, rationale,
                expiryMillis, tag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ActivityUpdateRequest[size];
    }
}
