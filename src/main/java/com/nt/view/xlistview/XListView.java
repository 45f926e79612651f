/*
 * A ListView with a footer text row and drag detection for refresh and load-more. The constructor
 * builds the footer hidden. setPullLoadEnable shows or hides it and clears any load in progress.
 * Tapping the footer, or releasing a drag of more than 50 dp upward while the last row is visible,
 * calls startLoadMore. startLoadMore calls onLoadMore once and then ignores repeats until
 * setPullLoadEnable is called again. Releasing a drag of more than 50 dp downward while the list
 * is at its top calls onRefresh. Touch tracking only records positions; every event still reaches
 * ListView.
 */
package com.nt.view.xlistview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 可加载更多的列表：开启后底部显示“查看更多”，点击它或在底部上拉时回调onLoadMore；
 * 开启下拉刷新时，在顶部下拉后松手回调onRefresh。再次调用setPullLoadEnable时底部恢复。
 */
public class XListView extends ListView {

    /**
     * The threshold in dp for both directions, converted on each release. At density 2, a drag
     * must exceed 100 px.
     */
    private static final int PULL_DISTANCE_DP = 50;

    private IXListViewListener mListViewListener;
    private final TextView mFooterView;
    private boolean mEnablePullRefresh = true;
    private boolean mEnablePullLoad;
    /**
     * Set by startLoadMore and cleared only by setPullLoadEnable, so footer taps and upward pulls
     * in between call nothing.
     */
    private boolean mPullLoading;
    /**
     * Raw Y of the last ACTION_DOWN, or -1 while no gesture is tracked. Raw screen coordinates
     * keep the delta unaffected by the list's own scrolling.
     */
    private float mDownY = -1;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFooterView = new TextView(context);
        mFooterView.setGravity(Gravity.CENTER);
        mFooterView.setTextColor(Color.parseColor("#999999"));
        mFooterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = dp(12);
        mFooterView.setPadding(0, padding, 0, padding);
        mFooterView.setText("查看更多");
        mFooterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        mFooterView.setVisibility(GONE);
        // 隐藏时外层高度为0，不占一行
        LinearLayout footer = new LinearLayout(context);
        footer.addView(mFooterView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Added with null data and not selectable. It counts in getCount(), so the last position
        // is the footer row even when its height is 0.
        addFooterView(footer, null, false);
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        // Calling this with either value ends a load: the flag and the footer text are reset,
        // which lets the next pull or tap load again.
        mPullLoading = false;
        mFooterView.setText("查看更多");
        mFooterView.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListViewListener = listener;
    }

    private void startLoadMore() {
        // A tap while disabled, or a second tap during a load, does nothing.
        if (!mEnablePullLoad || mPullLoading) {
            return;
        }
        mPullLoading = true;
        mFooterView.setText("正在加载...");
        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // An ACTION_UP with no ACTION_DOWN seen since the last reset is ignored.
                if (mDownY != -1) {
                    float deltaY = ev.getRawY() - mDownY;
                    // Down at 300 and up at 420 give a delta of 120; at density 2 that exceeds
                    // 100, so onRefresh is called if the list is at its top. The refresh branch is
                    // tried first, and only an upward delta can reach the load branch.
                    if (deltaY > dp(PULL_DISTANCE_DP) && mEnablePullRefresh && isAtTop()) {
                        if (mListViewListener != null) {
                            mListViewListener.onRefresh();
                        }
                    } else if (-deltaY > dp(PULL_DISTANCE_DP) && getLastVisiblePosition() == getCount() - 1) {
                        startLoadMore();
                    }
                }
                mDownY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDownY = -1;
                break;
        }
        // Always handed to ListView so scrolling and clicks keep working; the return value is
        // ListView's.
        return super.onTouchEvent(ev);
    }

    private boolean isAtTop() {
        // The list is at its top when adapter position 0 is first visible and its top edge is not
        // above the top padding. A list with no children counts as at the top.
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    private int dp(float value) {
        // applyDimension gives a float, and the cast truncates it.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * 刷新和加载更多的回调
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
