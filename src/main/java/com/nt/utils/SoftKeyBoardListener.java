/*
 * Infers keyboard show and hide events from the decor view's visible display height, which is read
 * on every global layout pass. setListener builds an instance and then stores the callback. The
 * layout listener stays registered on the decor view's tree, so the caller needs to keep no
 * reference. Only the first pass and large jumps change the stored baseline height.
 */
package com.nt.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 通过根布局可见高度的变化监听软键盘显示和隐藏
 */
public class SoftKeyBoardListener {

    private View rootView;
    private int rootViewVisibleHeight;
    private OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener;

    private SoftKeyBoardListener(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int visibleHeight = r.height();
                // The first layout pass only records the baseline height and reports nothing.
                if (rootViewVisibleHeight == 0) {
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }
                // With no callback set, changes are ignored and the baseline is not updated.
                if (onSoftKeyBoardChangeListener == null || rootViewVisibleHeight == visibleHeight)
                    return;
                // 可见高度变化超过200像素视为软键盘显示或隐藏
                if (rootViewVisibleHeight - visibleHeight > 200) {
                    // Example: baseline 1800 and visible 1000 report keyBoardShow(800) and make
                    // 1000 the new baseline; going back to 1800 reports keyBoardHide(800). A
                    // change of 200 or less keeps the old baseline.
                    onSoftKeyBoardChangeListener.keyBoardShow(rootViewVisibleHeight - visibleHeight);
                    rootViewVisibleHeight = visibleHeight;
                } else if (visibleHeight - rootViewVisibleHeight > 200) {
                    onSoftKeyBoardChangeListener.keyBoardHide(visibleHeight - rootViewVisibleHeight);
                    rootViewVisibleHeight = visibleHeight;
                }
            }
        });
    }

    public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
        new SoftKeyBoardListener(activity).onSoftKeyBoardChangeListener = listener;
    }

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }
}
