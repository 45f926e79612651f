/*
 * Wraps a transparent, non-focusable, non-touchable PopupWindow around a given view, with show and
 * dismiss calls that do nothing when it is already in that state.
 */
package com.nt.audiorecorder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 录音时在屏幕上显示的浮窗
 */
public class PopupWindowFactory {

    private final PopupWindow mPop;

    public PopupWindowFactory(Context context, View view) {
        mPop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Neither focusable nor touchable, so touches keep going to the window below while it
        // shows.
        mPop.setFocusable(false);
        mPop.setTouchable(false);
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Showing again while visible would not move it; the call is simply ignored.
        if (mPop.isShowing()) {
            return;
        }
        mPop.showAtLocation(parent, gravity, x, y);
    }

    public void dismiss() {
        if (mPop.isShowing()) {
            mPop.dismiss();
        }
    }
}
