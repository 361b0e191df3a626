/*
 * Rebuilds an ActivityRecognitionResult from the SafeParcel format by reading field headers up to
 * the object's end and dispatching on each field id. The collected values are then passed to the
 * result constructor. A field that never appears keeps its default: a null activity list and
 * extras, zero timestamps and a zero version. Unknown ids are skipped rather than failing the
 * read.
 */
package activityrecognition;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ActivityRecognitionResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        // validateObjectHeader returns the end offset of the object, not its size, which is why
        // the loop compares dataPosition against it.
        int length = SafeParcelReader.validateObjectHeader(in);
        ArrayList activities = null;
        Bundle extras = null;
        int respVersion = 0;
        long timestamp = 0L;
        long elapsedTime = 0L;
        int type;

        while (in.dataPosition() < length) {
            type = SafeParcelReader.readHeader(in);
            int fieldId = SafeParcelReader.getFieldId(type);
            switch (fieldId) {
                case 1:
                    activities = SafeParcelReader.createTypedList(in, type, DetectedActivity.CREATOR);
                    break;
                case 2:
                    timestamp = SafeParcelReader.readLong(in, type);
                    break;
                case 3:
                    elapsedTime = SafeParcelReader.readLong(in, type);
                    break;
                case 4:
                    respVersion = SafeParcelReader.readInt(in, type);
                    break;
                case 5:
                    extras = SafeParcelReader.createBundle(in, type);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, type);
            }
        }

        // Fails if reading did not stop exactly at the object's end offset.
        SafeParcelReader.ensureAtEnd(in, length);
        return new ActivityRecognitionResult(activities, timestamp,
                elapsedTime, respVersion, extras);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ActivityRecognitionResult[size];
    }

}
