/*
 * Lets the user drag the whole activity content to the right from the left screen edge, then
 * either finishes the activity or springs the content back. dispatchTouchEvent tracks each gesture
 * in mEdgeDown and mSwiping. DOWN checks whether the touch began at the edge. MOVE decides once
 * whether to take over the gesture. UP or CANCEL chooses close or return and hands that choice to
 * settle. The VelocityTracker exists only from an edge DOWN until the gesture ends.
 */
package com.nt.base;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 右滑返回的界面基类：只有从屏幕左边缘开始的横向滑动才会拖动界面，松手超过三分之一屏宽
 * （或快速滑动）时关闭界面，否则弹回。界面内的ViewPager、WebView等不受影响。
 */
public abstract class BaseSwipeBackCompatActivity extends BaseAppCompatActivity {

    /**
     * Width of the edge strip, scaled by density: at density 3.0 it is 20 × 3.0 = 60 px.
     */
    private static final int EDGE_SIZE_DP = 20;
    /**
     * Speed that closes the screen however short the drag; at density 3.0 it is 3000 px/s.
     */
    private static final int FLING_VELOCITY_DP = 1000;

    private float mDownX, mDownY;
    private boolean mEdgeDown;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float density = getResources().getDisplayMetrics().density;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getRawX();
                mDownY = ev.getRawY();
                mEdgeDown = mDownX <= EDGE_SIZE_DP * density;
                mSwiping = false;
                if (mEdgeDown) {
                    recycleVelocityTracker();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mEdgeDown) {
                    break;
                }
                mVelocityTracker.addMovement(ev);
                float dx = ev.getRawX() - mDownX;
                float dy = ev.getRawY() - mDownY;
                // Needs rightward movement past the touch slop that is also more than twice the
                // vertical movement; for example, dx 40 with dy 15 passes because 40 > 30.
                if (!mSwiping && dx > ViewConfiguration.get(this).getScaledTouchSlop() && dx > Math.abs(dy) * 2) {
                    mSwiping = true;
                    // 子控件收到取消，不再处理本次手势
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // Goes through super because only the base dispatch delivers it down the view
                    // tree; the copy is recycled right after to return the pooled event.
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    getSwipeView().setTranslationX(Math.max(0, dx));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mVelocityTracker.addMovement(ev);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocityX = mVelocityTracker.getXVelocity();
                    float moved = ev.getRawX() - mDownX;
                    // A CANCEL never closes. With mScreenWidth 1080, a drag must exceed 360 px
                    // unless it is faster than the fling speed.
                    boolean close = ev.getActionMasked() == MotionEvent.ACTION_UP
                            && (moved > mScreenWidth / 3f || velocityX > FLING_VELOCITY_DP * density);
                    mSwiping = false;
                    mEdgeDown = false;
                    recycleVelocityTracker();
                    settle(close);
                    return true;
                }
                // A gesture that never became a swipe just clears its state and reaches the
                // children unchanged.
                mEdgeDown = false;
                recycleVelocityTracker();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void settle(boolean close) {
        final View view = getSwipeView();
        if (close) {
            view.animate().translationX(mScreenWidth).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    finish();
                    // Zero transitions, since the content has already slid off screen.
                    overridePendingTransition(0, 0);
                }
            }).start();
        } else {
            view.animate().translationX(0).setDuration(200).start();
        }
    }

    private View getSwipeView() {
        // Moving the content frame moves everything the activity shows, while the decor view
        // itself stays put.
        return getWindow().getDecorView().findViewById(android.R.id.content);
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
