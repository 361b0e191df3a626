/*
 * Lets list rows be swiped left or right to report their position, and draws a red strip with a
 * delete icon behind a row as it moves. The constructor allows both swipe directions and no drag.
 * When swipeEnabled is false, getSwipeDirs offers no directions, so swipes never start, and
 * onSwiped ignores any that arrive. onChildDraw sizes the strip to the swipe distance and places
 * the icon at the edge being uncovered.
 */
package com.drarotec.policy.screen;

import com.drarotec.policy.R;
import androidx.core.content.ContextCompat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
    private IndexListener listener;
    private Drawable deleteIcon;
    private ColorDrawable background;
    private boolean swipeEnabled;

    SwipeToDeleteCallback(IndexListener listener, Context context, boolean swipeEnabled) {
        // 0 allows no drag directions, which matches onMove refusing every move.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.listener = listener;
        deleteIcon = ContextCompat.getDrawable(context, R.drawable.delete);
        background = new ColorDrawable(Color.RED);
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView,
                     @NonNull RecyclerView.ViewHolder viewHolder,
                     @NonNull RecyclerView.ViewHolder target) {

        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // Second guard for when swiping is turned off; getSwipeDirs already keeps swipes from
        // starting in that case.
        if (!swipeEnabled) return;
        int position = viewHolder.getAdapterPosition();
        listener.onIndexChanged(position);

    }

    @Override
    public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        if (!swipeEnabled) { return 0; }
        else return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The superclass moves the row by dX, uncovering the area the strip and icon are drawn
        // into below.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View itemView = viewHolder.itemView;

        // The icon's vertical margin is reused as its inset from the side edge. For example, a 120
        // px row with a 48 px icon gives (120 - 48) / 2 = 36 px, so the icon sits 36 px from the
        // top and 36 px from the edge.
        int iconMarginVertical = (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;

        int iconTop = itemView.getTop() + (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
        int iconBottom = iconTop + deleteIcon.getIntrinsicHeight();

        if (dX > 0) { // Swiping to the right
            int iconLeft = itemView.getLeft() + iconMarginVertical;
            int iconRight = itemView.getLeft() + iconMarginVertical + deleteIcon.getIntrinsicWidth();
            deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            // The strip reaches 20 px past the swipe distance. With the left edge at 0 and dX =
            // 100, it covers 0 to 120, so it stays under the row's edge while the row moves.
            background.setBounds(itemView.getLeft(), itemView.getTop(),
                    itemView.getLeft() + ((int) dX) + 20, itemView.getBottom());
        } else if (dX < 0) { // Swiping to the left
            // Mirrors the right-swipe case, measuring the icon inward from the row's right edge.
            int iconLeft = itemView.getRight() - iconMarginVertical - deleteIcon.getIntrinsicWidth();
            int iconRight = itemView.getRight() - iconMarginVertical;
            deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            // dX is negative here, so right + dX - 20 starts the strip 20 px beyond the row's
            // moved right edge.
            background.setBounds(itemView.getRight() + ((int) dX) - 20,
                    itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else { // view is unSwiped
            // An empty rectangle makes the strip paint nothing while the row is at rest.
            background.setBounds(0, 0, 0, 0);
        }

        // The strip is drawn first so the icon appears on top of it.
        background.draw(c);
        deleteIcon.draw(c);

    }

}
