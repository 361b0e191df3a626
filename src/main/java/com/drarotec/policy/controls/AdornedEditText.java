package com.drarotec.policy.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Adorned editText.
 *
 * <p>This class extends the AppCompatEditText so that a drawable icon placed on the edit
 * text control can react to touches. It allows us to specify a listener for
 * each of the four drawable icons, top, left, right and bottom</p>
 */
public class AdornedEditText extends AppCompatEditText {

    private View.OnClickListener topClickListener;
    private View.OnClickListener leftClickListener;
    private View.OnClickListener rightClickListener;
    private View.OnClickListener bottomClickListener;

    /**
     * Constructor.
     *
     * <p>We take the same constructor arguments as our super class.</p>
     *
     * @param context The context for the adorned edit text.
     * @param attrs The attributes of the adorned edit text.
     */
    public AdornedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
      * When our adorned edit text is touched we check to see if it was
      * on top of a drawable that we have specified and we call the drawable's
      * listener.
      *
      * @param event the current motion event to analyze.
      * @return True if the event has been handled.
      */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP is tested, so a touch ending over an icon counts as a tap. All other
        // actions go straight to the superclass.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Only check for touch events inside a margin of 50 pixels.
            int distance = 50;

            // Zones are tested right, left, top, then bottom, so the side zones win in corners.
            // Example: width 400 and total right padding 60 give a
            // threshold of 400-60-50 = 290.
            if (event.getX() >= (getWidth() - getTotalPaddingRight() - distance)) {
                if (rightClickListener != null) {
                    rightClickListener.onClick(this);
                    // When a zone's listener is null, the event goes to the superclass without
                    // testing the remaining zones.
                    return true;
                }
            }
            else if (event.getX() <= (getTotalPaddingLeft() + distance)) {
                if (leftClickListener != null) {
                    leftClickListener.onClick(this);
                    return true;
                }
            }
            else if (event.getY() <= getTotalPaddingTop()) {
                if (topClickListener != null) {
                    topClickListener.onClick(this);
                    return true;
                }
            }
            else if (event.getY() >= (getHeight() + getTotalPaddingTop() - getTotalPaddingBottom())) {
                if (bottomClickListener != null) {
                    bottomClickListener.onClick(this);
                    return true;
                }
            }
        }
        return  super.onTouchEvent(event);
    }

    /**
     * Set the on click handler for when a bottom drawable is pressed.
     *
     * @param listener The listener to assign to the edit text.
     */
    public void setOnBottomClickListener(final View.OnClickListener listener) {
        bottomClickListener = listener;
    }

    /**
     * Set the on click handler for when a left drawable is pressed.
     *
     * @param listener The listener to assign to the edit text.
     */
    public void setOnLeftClickListener(final View.OnClickListener listener) {
        leftClickListener = listener;
    }

    /**
     * Set the on click handler for when a right drawable is pressed.
     *
     * @param listener The listener to assign to the edit text.
     */
    public void setOnRightClickListener(final View.OnClickListener listener) {
        rightClickListener = listener;
    }

    /**
     * Set the on click handler for when a top drawable is pressed.
     *
     * @param listener The listener to assign to the edit text.
     */
    public void setOnTopClickListener(final View.OnClickListener listener) {
        topClickListener = listener;
    }
}
