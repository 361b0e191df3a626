/*
 * Stateless static wrappers that resolve a color state list or a drawable from a resource id
 * through the AndroidX compatibility classes.
 */
package app.resources2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

public abstract class ResourceHelper {
    public static ColorStateList getColorStateList(Context context, int colorStateListResId) {
        return ContextCompat.getColorStateList(context, colorStateListResId);
    }

    public static Drawable getDrawable(Context context, int drawableResId) {
        // AppCompatResources can also load vector drawables on older API levels.
        return AppCompatResources.getDrawable(context, drawableResId);
    }
}
