/*
 * Chooses reduced motion only when a context is given and its animation scale is exactly zero;
 * otherwise, including for a null context, standard motion.
 */
package motion;

import animation.AnimationScale;

import android.content.Context;

public class MotionStyleProvider
	implements MotionPolicy
{
	@Override
	public MotionStyle getMotionStyle(Context context)
	{
		if (context != null
			&& AnimationScale.getScale(context) == 0.0f)
		{
			return MotionStyle.REDUCED_MOTION;
		}
		return MotionStyle.STANDARD_MOTION;
	}
}
