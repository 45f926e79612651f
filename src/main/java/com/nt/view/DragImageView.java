/*
 * Shows one image through a Matrix so it can be pinch-zoomed between the fit-to-view scale and
 * four times that, panned while larger than the view, and toggled by double tap. fitCenter sets
 * mBaseScale and resets mMatrix whenever the drawable, view size or fallback screen size changes.
 * Every gesture then post-multiplies mMatrix and goes through applyMatrix, which re-clamps the
 * image to the view. With a ViewPager attached, onTouchEvent decides on each down or move event
 * whether the pager may take the touch.
 */
package com.nt.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 看大图：双指缩放、放大后拖动、双击放大/还原；单击关闭所在界面（setIFOneFingerUpFinish(false)时不关闭）。
 * 放在ViewPager里时，放大后拖动图片不翻页，拖到图片边缘再翻页。
 */
public class DragImageView extends ImageView {

    /**
     * Multiple of mBaseScale, so the largest on-screen scale is mBaseScale * 4.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix mMatrix = new Matrix();
    /**
     * Scratch array refilled by getScale on every call instead of allocating a new one.
     */
    private final float[] mValues = new float[9];
    /**
     * getImageRect returns this same instance, so a returned rect is overwritten by the next call.
     */
    private final RectF mRect = new RectF();
    /**
     * Scale at which the whole image fits; stays 1 until fitCenter has run with a drawable and a
     * non-zero size.
     */
    private float mBaseScale = 1f;
    private Activity mActivity;
    private ViewPager mViewPager;
    private boolean ifOneFingerUpFinish = true;
    /**
     * Fallback sizes used only while getWidth or getHeight is still 0, before the first layout.
     */
    private int screenW, screenH;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public DragImageView(Context context) {
        this(context, null);
    }

    public DragImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX is required for setImageMatrix to take effect; other scale types make ImageView
        // compute its own matrix.
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = detector.getScaleFactor();
                // Example: base 2, current 7 and factor 1.5 give 10.5, clamped to 8, so the matrix
                // is scaled by 8/7 about the pinch focus.
                float target = Math.max(mBaseScale, Math.min(mBaseScale * MAX_SCALE, scale * factor));
                mMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (ifOneFingerUpFinish && mActivity != null) {
                    mActivity.finish();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                // Scales within 1% of base count as not zoomed. Example with base 2: at 2 the
                // target is 4 about the tap point; at 3 it returns to 2.
                float target = scale > mBaseScale * 1.01f ? mBaseScale : mBaseScale * DOUBLE_TAP_SCALE;
                mMatrix.postScale(target / scale, target / scale, e.getX(), e.getY());
                applyMatrix();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is old position minus new, so it is negated to move the image with the
                // finger; applyMatrix then cancels movement on an axis where the image fits and
                // stops at the edges.
                mMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    public void setmActivity(Activity activity) {
        this.mActivity = activity;
    }

    public void setViewPager(ViewPager viewPager) {
        this.mViewPager = viewPager;
    }

    public void setIFOneFingerUpFinish(boolean ifOneFingerUpFinish) {
        this.ifOneFingerUpFinish = ifOneFingerUpFinish;
    }

    public void setScreenW(int screenW) {
        this.screenW = screenW;
        // Each fallback dimension refits immediately, which only takes effect once both it and a
        // drawable are available.
        fitCenter();
    }

    public void setScreenH(int screenH) {
        this.screenH = screenH;
        fitCenter();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // During ImageView's own constructor this view has no size and both screen sizes are 0, so
        // fitCenter returns before touching mMatrix, which is not yet initialised.
        fitCenter();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitCenter();
    }

    private int viewWidth() {
        return getWidth() > 0 ? getWidth() : screenW;
    }

    private int viewHeight() {
        return getHeight() > 0 ? getHeight() : screenH;
    }

    /**
     * 图片按比例缩放到完整显示并居中
     */
    private void fitCenter() {
        Drawable drawable = getDrawable();
        int width = viewWidth();
        int height = viewHeight();
        if (drawable == null || width <= 0 || height <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        // Example: a 1080x1920 view and a 540x540 image give base min(2, 3.56) = 2, an image of
        // 1080x1080, and an offset of (0, 420).
        mBaseScale = Math.min(width / dw, height / dh);
        mMatrix.reset();
        mMatrix.postScale(mBaseScale, mBaseScale);
        mMatrix.postTranslate((width - dw * mBaseScale) / 2, (height - dh * mBaseScale) / 2);
        setImageMatrix(mMatrix);
    }

    private float getScale() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    private RectF getImageRect() {
        Drawable drawable = getDrawable();
        // Maps the drawable's intrinsic bounds through mMatrix to its on-screen rect; the caller
        // must ensure a drawable is set.
        mRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(mRect);
        return mRect;
    }

    /**
     * 限制图片不离开视图：比视图小的方向居中，比视图大的方向不留空白
     */
    private void applyMatrix() {
        if (getDrawable() == null) {
            return;
        }
        RectF rect = getImageRect();
        int width = viewWidth();
        int height = viewHeight();
        float dx = 0, dy = 0;
        // Example with view width 1080: a rect 800 wide at left 50 moves by 140 - 50 = 90 to
        // centre; a rect 2160 wide at left 100 moves by -100 so no gap shows on the left.
        if (rect.width() <= width) {
            dx = (width - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < width) {
            dx = width - rect.right;
        }
        if (rect.height() <= height) {
            dy = (height - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < height) {
            dy = height - rect.bottom;
        }
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (mViewPager != null && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
            // 放大且未到左右边缘时不让ViewPager翻页
            RectF rect = getImageRect();
            boolean zoomed = getScale() > mBaseScale * 1.01f;
            // One-pixel tolerance: when either image edge meets the view edge the pager may
            // intercept, so dragging further turns the page. Two or more fingers always block the
            // pager to keep the pinch.
            boolean atEdge = rect.left >= -1 || rect.right <= viewWidth() + 1;
            mViewPager.requestDisallowInterceptTouchEvent(event.getPointerCount() > 1 || (zoomed && !atEdge));
        }
        // Both detectors see every event; returning true keeps the rest of the gesture coming to
        // this view.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }
}
