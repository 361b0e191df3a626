package widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button the user can drag about its parent by changing its left and top margins. A touch
 * that moves less than the touch slop is a click. While locked the button only clicks.
 */
public class DraggableButton extends AppCompatImageButton {

    /** Told the new left and top margins when a drag ends. */
    public interface OnMoveListener {
        void onMove(int x, int y);
    }

    private final int touchSlop;
    private OnMoveListener moveListener;
    private boolean locked;
    private boolean dragging;
    private float downX;
    private float downY;
    private int startLeft;
    private int startTop;

    public DraggableButton(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setOnMoveListener(OnMoveListener listener) {
        moveListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startLeft = params.leftMargin;
                startTop = params.topMargin;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (!dragging && !locked && Math.hypot(dx, dy) > touchSlop) {
                    // The press becomes a drag: the button forgets it, so no click follows.
                    dragging = true;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    params.leftMargin = startLeft + (int) dx;
                    params.topMargin = startTop + (int) dy;
                    setLayoutParams(params);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    if (moveListener != null) {
                        moveListener.onMove(params.leftMargin, params.topMargin);
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
