package animation;

import android.content.res.Resources;
import android.view.View;

import res.Dimens;

/**
 * The TwoDimMotion class holds two shift dimensions for animating a view.
 */
public class TwoDimMotion extends BaseMotion {

  /** The first shift dimension to apply to the view animation. */
  private final float firstDimension;

  /** The second shift dimension to apply to the view animation. */
  private final float secondDimension;

  /**
   * Create a new animation motion for the view.
   * @param view The view to base the animation on.
   */
  public TwoDimMotion(View view) {
    super(view);
    Resources resources = view.getResources();
    // getDimension returns pixels scaled by density. For example, 8dp gives 16f at density 2.
    firstDimension = resources.getDimension(Dimens.twoDimFirstShift);
    secondDimension = resources.getDimension(Dimens.twoDimSecondShift);
  }
}
