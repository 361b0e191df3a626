package animation;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import interpolation.PathInterpolatorFactory;

import res.Attrs;

/**
 * A base class that provides common functionality for maintaining a reference to a view, its context,
 * and animation context.
 */
public abstract class BaseMotion {

  /** A reference to the underlying view. */
  protected final View view;

  /** The interpolator to apply to the motion spec. */
  private final TimeInterpolator interpolator;

  /** A standard, medium duration animation. */
  protected final int mediumDuration;

  /** A standard, short duration animation. */
  protected final int shortDuration;

  /** A standard, fast duration animation. */
  protected final int fastDuration;

  /**
   * Create a new animation motion for the view.
   * @param view The view to base the animation on.
   */
  public BaseMotion(View view) {
    this.view = view;
    Context context = view.getContext();
    // The theme's easing attribute is used when present. Otherwise a cubic path with control
    // points (0,0) and (0,1) is used, which starts fast and eases out.
    interpolator = MotionUtils.getInterpolator(
            context,
            Attrs.motionEasing,
            PathInterpolatorFactory.create(0f, 0f, 0f, 1f));

    // The fallbacks of 300, 150 and 100 ms apply only when the theme does not supply these
    // duration attributes.
    mediumDuration = MotionUtils.getInteger(context, Attrs.motionDurationMedium, 300);
    shortDuration = MotionUtils.getInteger(context, Attrs.motionDurationShort, 150);
    fastDuration = MotionUtils.getInteger(context, Attrs.motionDurationFast, 100);
  }
}
