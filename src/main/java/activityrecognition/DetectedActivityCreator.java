/*
 * Rebuilds a DetectedActivity from the SafeParcel format: field 1 is the type and field 2 the
 * confidence, other ids are skipped, and either field is 0 when absent.
 */
package activityrecognition;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class DetectedActivityCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        // End offset of the object; headers are read until the data position reaches it.
        int length = SafeParcelReader.validateObjectHeader(in);
        int type = 0;
        int confidence = 0;
        int actType;

        while (in.dataPosition() < length) {
            actType = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(actType)) {
                case 1:
                    type = SafeParcelReader.readInt(in, actType);
                    break;
                case 2:
                    confidence = SafeParcelReader.readInt(in, actType);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, actType);
            }
        }

        // Rejects the object if reading did not end exactly at that offset.
        SafeParcelReader.ensureAtEnd(in, length);
        return new DetectedActivity(type, confidence);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DetectedActivity[size];
    }
}
