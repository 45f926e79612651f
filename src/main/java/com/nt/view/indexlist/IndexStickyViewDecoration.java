/*
 * Draws a thin line under each list row whose own row and next row are both non-index, leaving
 * index rows without lines above or below. getItemOffsets reserves the same height that onDraw
 * fills, so lines never overlap items. Rows are classified by the adapter's view type against
 * TYPE_INDEX.
 */
package com.nt.view.indexlist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nt.view.indexlist.adapter.IndexStickyViewAdapter;

/**
 * 索引列表的分隔线：条目之间画一条细线，索引行上下不画
 */
public class IndexStickyViewDecoration extends RecyclerView.ItemDecoration {

    private final Paint mPaint = new Paint();
    private final int mHeight;

    public IndexStickyViewDecoration(Context context) {
        mPaint.setColor(Color.parseColor("#E5E5E5"));
        // Half a dp, at least 1px; density 3 gives (int) 1.5 = 1 and density 4 gives 2.
        mHeight = Math.max(1, (int) (context.getResources().getDisplayMetrics().density / 2));
    }

    private boolean hasDivider(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter adapter = parent.getAdapter();
        // The last row, a detached view and a missing adapter never get a line.
        if (position == RecyclerView.NO_POSITION || adapter == null || position + 1 >= adapter.getItemCount()) {
            return false;
        }
        return adapter.getItemViewType(position) != IndexStickyViewAdapter.TYPE_INDEX
                && adapter.getItemViewType(position + 1) != IndexStickyViewAdapter.TYPE_INDEX;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The space is reserved below the row, matching where onDraw paints.
        outRect.set(0, 0, 0, hasDivider(view, parent) ? mHeight : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasDivider(child, parent)) {
                // Adds the child's translation so the line follows rows while they animate.
                int top = child.getBottom() + (int) child.getTranslationY();
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + mHeight, mPaint);
            }
        }
    }
}
