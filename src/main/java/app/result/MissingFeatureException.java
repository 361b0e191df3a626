/*
 * Unsupported-operation exception that holds a Feature and builds its message on each call as
 * "Missing " followed by the feature's string form.
 */
package app.result;

import com.google.android.gms.common.Feature;

public final class MissingFeatureException extends UnsupportedOperationException
{
    private final Feature missingFeature;

    public MissingFeatureException(Feature feature)
    {
        missingFeature = feature;
    }

    @Override
    public String getMessage()
    {
        return "Missing ".concat(String.valueOf(missingFeature));
    }
}
