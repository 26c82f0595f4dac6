/*
 * Draws a divider drawable after each visible RecyclerView child and reserves the room for it.
 * getItemOffsets adds the drawable's intrinsic height below each item in a vertical list, or its
 * intrinsic width to the right in a horizontal one. onDraw paints the drawable into that gap
 * before the items are drawn. In vertical lists a positive padding insets the drawable from both
 * ends, after the paint color first fills the whole row so the inset ends show that color.
 */
package com.valratix.voicebox.wiaget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valratix.voicebox.R;

/**
 * RecyclerView条目的分割线
 */
@SuppressWarnings("unused")
public class CustomDecoration extends RecyclerView.ItemDecoration {

    /**
     * Either LinearLayoutManager.HORIZONTAL or VERTICAL. Gaps and lines follow this value, not the
     * layout manager's own orientation.
     */
    private int orientation;
    private Drawable divider;
    /**
     * Pixels cut from each end of a horizontal-line divider; zero or less draws it across the full
     * width.
     */
    private int dividerPadding;
    private Context context;
    private Paint paint;

    public CustomDecoration(Context context, int orientation, int mDividerId, int dividerPadding) {
        // Loaded once. Its intrinsic height or width is both the reserved gap and the drawn
        // thickness, so the drawable needs an intrinsic size.
        divider = context.getResources().getDrawable(mDividerId);
        this.context = context;
        this.dividerPadding = dividerPadding;
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.color_white_fff));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        setOrientation(orientation);
    }

    private void setOrientation(int orientation) {
        // Any other value throws at construction.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // A vertical list stacks items, so its dividers are horizontal lines; a horizontal list
        // gets vertical lines.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontalDivider(canvas, parent);
        } else {
            drawVerticalDivider(canvas, parent);
        }
    }

    private void drawVerticalDivider(Canvas canvas, RecyclerView parent) {
        // Lines span the parent's height inside its padding.
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        // Every attached child gets a line in the space getItemOffsets reserves after it.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            // Starts just past the child's right margin, inside the reserved gap. For example, a
            // child whose right edge is at 300 with margin 8 and a 2 px wide drawable gets a line
            // from 308 to 310.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    private void drawHorizontalDivider(Canvas canvas, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            // Same placement below the child: with bottom 400, margin 0 and a 1 px tall drawable,
            // the line runs from 400 to 401.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            // With padding 16 on a 1080 px parent that has no padding, the paint fills 0 to 1080
            // and the drawable covers 16 to 1064.
            if (dividerPadding > 0) {
                canvas.drawRect(left, top, right, bottom, paint);
                divider.setBounds(left + dividerPadding, top, right - dividerPadding, bottom);
            } else {
                divider.setBounds(left, top, right, bottom);
            }
            divider.draw(canvas);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        // Called for every item, the last one included, so the last item also gets a trailing gap.
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
