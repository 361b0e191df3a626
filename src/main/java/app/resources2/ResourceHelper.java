package app.resources2;

import B.b_2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.X_2;

/**
 * Static-only access point for resource lookups; being abstract, the class itself cannot be
 * instantiated.
 */
public abstract class ResourceHelper {
    public static ColorStateList getColorStateList(Context context, int colorStateListResId) {
        return b_2.e(context, colorStateListResId);
    }

    public static Drawable getDrawable(Context context, int drawableResId) {
        return X_2.g().i(context, drawableResId);
    }
}
