package animation;

import android.content.res.Resources;
import android.view.View;

import res.Dimens;

/**
 * Holds three shift distances, resolved once from resources when the motion is constructed.
 */
public class ThreeDimMotion extends BaseMotion {

  /** The first shift dimension to apply to the view animation. */
  private final float firstDimension;

  /** The second shift dimension to apply to the view animation. */
  private final float secondDimension;

  /** The third shift dimension to apply to the view animation. */
  private final float thirdDimension;

  /**
   * Create a new animation motion for the view.
   *
   * @param view The view to base the animation on.
   */
  public ThreeDimMotion(View view) {
    super(view);
    Resources resources = view.getResources();
    // Values are in pixels: 8dp resolves to 24f at density 3.
    firstDimension = resources.getDimension(Dimens.threeDimFirstShift);
    secondDimension = resources.getDimension(Dimens.threeDimSecondShift);
    thirdDimension = resources.getDimension(Dimens.threeDimThirdShift);
  }
}
