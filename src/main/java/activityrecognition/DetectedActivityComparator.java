/*
 * Comparator for sorting DetectedActivity values; each argument is cast and null-checked before
 * the comparison.
 */
package activityrecognition;

import java.util.Comparator;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.DetectedActivity;

final class DetectedActivityComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        DetectedActivity da1 = (DetectedActivity) o1;
        DetectedActivity da2 = (DetectedActivity) o2;
        Preconditions.checkNotNull(da1);
        Preconditions.checkNotNull(da2);

        // higher confidence first, then by type
        int obj = Integer.valueOf(da2.getConfidence()).compareTo(da1.getConfidence());
        // Example: confidences 80 and 60 give a negative result, so 80 sorts first; with equal
        // confidences, type 3 precedes type 7.
        return obj == 0 ? Integer.valueOf(da1.getType()).compareTo(da2.getType()) : obj;
    }
}
