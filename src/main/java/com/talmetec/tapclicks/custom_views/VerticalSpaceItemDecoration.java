package com.talmetec.tapclicks.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talmetec.tapclicks.R;

/**
 * Custom class for RecyclerView objects that separates them with a line
 */

public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int verticalSpaceHeight;
    private final int paddingSides;
    private final int initialPosition;
    private Drawable mDivider;

    /**
     * Space-only variant: no divider drawable is loaded, so onDrawOver draws nothing and only the
     * item offsets apply.
     */
    public VerticalSpaceItemDecoration(int verticalSpaceHeight) {
        this.verticalSpaceHeight = verticalSpaceHeight;
        paddingSides = 0;
        initialPosition = 0;
    }

    /**
     * @param context           required context
     * @param verticalSpaceHeight called with the distance between the RecyclerView items
     * @param paddingSides  called with the padding of the line divider from the sides of the RecyclerView
     */
    public VerticalSpaceItemDecoration(Context context, int verticalSpaceHeight, int paddingSides) {
        this.verticalSpaceHeight = verticalSpaceHeight;
        this.paddingSides = paddingSides;
        this.initialPosition = 0;
        mDivider = ContextCompat.getDrawable(context, R.drawable.line_divider);
    }

    /**
     * @param context           required context
     * @param verticalSpaceHeight called with the distance between the RecyclerView items
     * @param paddingSides  called with the padding of the line divider from the sides of the RecyclerView
     * @param initialPosition   called with the position of the first element in RecyclerView where we need to get line divider
     */
    public VerticalSpaceItemDecoration(Context context, int verticalSpaceHeight, int paddingSides, int initialPosition) {
        this.verticalSpaceHeight = verticalSpaceHeight;
        this.paddingSides = paddingSides;
        this.initialPosition = initialPosition;
        mDivider = ContextCompat.getDrawable(context, R.drawable.line_divider);
    }

    /*
    * Draws the divider After the item was drawn. This method is called after onDraw.
    */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = paddingSides;
        // The line spans the width minus paddingSides on each side, e.g. width 1080 and padding 32
        // draws from 32 to 1048.
        int right = parent.getWidth() - paddingSides;
        int childCount = parent.getChildCount();

        // Stops one short of the last attached child so no line sits under the final visible view;
        // items before initialPosition, by adapter position, get no line.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && position < initialPosition)
                continue;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (mDivider != null) {
                // The line starts just below the child's bottom margin and is as tall as the
                // drawable's intrinsic height.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = paddingSides;
        outRect.right = paddingSides;

        // Every item except the last adapter item gets the bottom gap, so the list ends flush;
        // left and right insets apply to all items.
        if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1) {
            outRect.bottom = verticalSpaceHeight;
        }
    }
}
