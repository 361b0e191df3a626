/*
 * A color filter that draws one color over the content only where the content is already drawn,
 * keeping its alpha (SRC_ATOP).
 */
package app.animation;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public class TintColorFilter extends PorterDuffColorFilter {
    public TintColorFilter(int color) {
        super(color, PorterDuff.Mode.SRC_ATOP);
    }

}
