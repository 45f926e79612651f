/*
 * List of items grouped under index rows, built from a RecyclerView, a pinned copy of the current
 * group's index row, and a letter side bar on the right. The adapter supplies the rows and their
 * group names; after any full data change, or when the adapter is replaced, the side bar reloads
 * its letters and the pinned header is rebound. Every scroll recomputes which group is at the top
 * and how far the next index row pushes the pinned one up. The children are stacked as list,
 * pinned header, side bar, so the side bar stays on top.
 */
package com.nt.view.indexlist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.nt.view.indexlist.adapter.IndexHeaderFooterAdapter;
import com.nt.view.indexlist.adapter.IndexStickyViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 带吸顶索引和右侧字母索引栏的列表（RecyclerView）
 */
public class IndexStickyView extends FrameLayout {

    private final RecyclerView mRecyclerView;
    private final LinearLayoutManager mLayoutManager;
    private final SideBar mSideBar;
    private IndexStickyViewAdapter mAdapter;
    /**
     * A separate index-type holder owned by this view, not by the RecyclerView; it is rebound to
     * whichever group is at the top.
     */
    private RecyclerView.ViewHolder mStickyHolder;

    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            // Posting defers the work until this notification has reached every observer,
            // including the adapter's own rebuild of its row table, so the side bar and header
            // read fresh rows.
            post(new Runnable() {
                @Override
                public void run() {
                    mSideBar.refresh();
                    updateSticky();
                }
            });
        }
    };

    public IndexStickyView(Context context) {
        this(context, null);
    }

    public IndexStickyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mSideBar = new SideBar(context);
        addView(mSideBar, new LayoutParams(dp(24), LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        // Each scroll step updates the pinned header, so it follows both finger scrolls and
        // side-bar jumps.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateSticky();
            }
        });
    }

    public void setAdapter(IndexStickyViewAdapter adapter) {
        // Detaches from the old adapter and removes its pinned view, so a replaced adapter neither
        // calls back here nor leaves a stale header.
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mObserver);
        }
        if (mStickyHolder != null) {
            removeView(mStickyHolder.itemView);
            mStickyHolder = null;
        }
        mAdapter = adapter;
        mRecyclerView.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
            mStickyHolder = adapter.onCreateIndexViewHolder(this);
            // Starts hidden; updateSticky shows it once a top row with a group name exists.
            mStickyHolder.itemView.setVisibility(GONE);
            // 吸顶索引在列表之上、索引栏之下
            addView(mStickyHolder.itemView, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        // Called directly so the side bar and header refresh right away, also for a null adapter,
        // which hides both.
        mObserver.onChanged();
    }

    public void addItemDecoration(RecyclerView.ItemDecoration decoration) {
        mRecyclerView.addItemDecoration(decoration);
    }

    public void addIndexHeaderAdapter(IndexHeaderFooterAdapter adapter) {
        // Requires setAdapter to have been called first, since it goes straight to mAdapter.
        mAdapter.addHeaderAdapter(adapter);
    }

    /**
     * 顶部显示第一行所在分组的索引；下一组的索引行顶上来时把它推上去
     */
    private void updateSticky() {
        if (mStickyHolder == null) {
            return;
        }
        View sticky = mStickyHolder.itemView;
        int first = mLayoutManager.findFirstVisibleItemPosition();
        // Rows whose group has no name, such as a header group without indexName, hide the pinned
        // header.
        String indexName = first == RecyclerView.NO_POSITION ? null : mAdapter.getIndexName(first);
        if (indexName == null) {
            sticky.setVisibility(GONE);
            return;
        }
        mAdapter.onBindIndexViewHolder(mStickyHolder, first, indexName);
        sticky.setVisibility(VISIBLE);
        float translationY = 0;
        // Only an index row directly below the top row can push the header. Example: header height
        // 40 and the next index row's top at 25 give translationY -15, so the header slides up; at
        // 40 or more it stays at 0.
        View next = mLayoutManager.findViewByPosition(first + 1);
        if (next != null && mAdapter.getItemViewType(first + 1) == IndexStickyViewAdapter.TYPE_INDEX) {
            int height = sticky.getHeight();
            if (next.getTop() < height) {
                translationY = next.getTop() - height;
            }
        }
        sticky.setTranslationY(translationY);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * 右侧字母索引栏：按住或滑过一个字，列表滚到该组
     */
    private class SideBar extends View {

        /**
         * Parallel lists: each letter and the adapter position of its index row.
         */
        private final List<String> mValues = new ArrayList<>();
        private final List<Integer> mPositions = new ArrayList<>();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Index of the letter under the finger, or -1 when none is pressed; it picks the highlight
         * colour and blocks repeat scrolls within one cell.
         */
        private int mTouched = -1;

        SideBar(Context context) {
            super(context);
            mPaint.setTextSize(dp(11));
            mPaint.setTextAlign(Paint.Align.CENTER);
        }

        void refresh() {
            mValues.clear();
            mPositions.clear();
            if (mAdapter != null) {
                // Collects one entry per index row with a non-empty value; the side bar is hidden
                // when there are none.
                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                    String value = mAdapter.getIndexValue(i);
                    if (value != null && value.length() > 0) {
                        mValues.add(value);
                        mPositions.add(i);
                    }
                }
            }
            setVisibility(mValues.isEmpty() ? GONE : VISIBLE);
            invalidate();
        }

        /**
         * Cells are at most 18dp, shrinking to fit when the letters outnumber the height;
         * Math.max(1, ...) avoids dividing by zero when the list is empty.
         */
        private float cellHeight() {
            return Math.min(dp(18), getHeight() / (float) Math.max(1, mValues.size()));
        }

        /**
         * Centres the column of letters vertically. Example: height 600, 5 letters and an 18dp
         * cell of 54px give top = (600 - 270) / 2 = 165.
         */
        private float top() {
            return (getHeight() - cellHeight() * mValues.size()) / 2;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cell = cellHeight();
            float top = top();
            for (int i = 0; i < mValues.size(); i++) {
                mPaint.setColor(i == mTouched ? Color.parseColor("#1E88E5") : Color.parseColor("#666666"));
                // Subtracting half of (descent + ascent) moves the baseline so the glyph sits
                // centred in its cell, since ascent is negative.
                canvas.drawText(mValues.get(i), getWidth() / 2f, top + cell * i + cell / 2 - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Maps the finger's y to a cell. Example: with top 165 and cell 54, y = 250
                    // gives (85 / 54) = 1.57, so cell 1.
                    int index = (int) ((event.getY() - top()) / cellHeight());
                    if (index >= 0 && index < mValues.size() && index != mTouched) {
                        mTouched = index;
                        // Scrolls so the group's index row sits at the very top; the scroll
                        // listener then updates the pinned header.
                        mLayoutManager.scrollToPositionWithOffset(mPositions.get(index), 0);
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mTouched = -1;
                    invalidate();
                    return true;
            }
            return super.onTouchEvent(event);
        }
    }
}
