/*
 * onCreate fixes the order every subclass relies on: read the screen size, call
 * getContentViewLayoutID, set that layout, tint the status bar if statusBarCompat is still true,
 * then call initViewsAndEvents. A single ProgressDialog is created on first use and reused by
 * showLoadingDialog and hideLoadingDialog. onDestroy dismisses that dialog and drops it.
 */
package com.nt.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.nt.R;

/**
 * 所有界面的基类：布局、状态栏、屏幕尺寸和加载框
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity {

    /**
     * true：状态栏染成标题栏的颜色
     */
    protected boolean statusBarCompat = true;
    /**
     * The activity itself, assigned in onCreate.
     */
    protected Context mContext;
    protected int mScreenWidth;
    protected int mScreenHeight;

    private ProgressDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Pixel size of the display, read once in onCreate.
        mScreenWidth = displayMetrics.widthPixels;
        mScreenHeight = displayMetrics.heightPixels;
        // 先取布局（子类可在其中修改statusBarCompat），再设置状态栏
        int layoutId = getContentViewLayoutID();
        // Returning 0 lets a subclass skip setContentView.
        if (layoutId != 0) {
            setContentView(layoutId);
        }
        if (statusBarCompat) {
            setStatusBarColor();
        }
        // Runs after setContentView, so findViewById works inside it.
        initViewsAndEvents(savedInstanceState);
    }

    private void setStatusBarColor() {
        // Below Android 5.0 the status bar is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The translucent flag must be cleared and bar backgrounds enabled for
            // setStatusBarColor to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
    }

    /**
     * 显示加载框
     */
    protected void showLoadingDialog(String title, String message) {
        // A finishing activity's window may already be gone, and showing a dialog then can throw.
        if (isFinishing()) {
            return;
        }
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(this);
            // Neither back nor outside touches close it; only hideLoadingDialog does.
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.setCanceledOnTouchOutside(false);
        }
        mLoadingDialog.setTitle(title);
        mLoadingDialog.setMessage(message);
        // Calling again while it is shown only updates the title and message.
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    /**
     * 隐藏加载框
     */
    protected void hideLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            try {
                mLoadingDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // 窗口已脱离
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the window goes away so the dialog's window is not leaked.
        hideLoadingDialog();
        mLoadingDialog = null;
        super.onDestroy();
    }

    /**
     * 布局ID，0表示不设置布局
     */
    protected abstract int getContentViewLayoutID();

    /**
     * 初始化界面和事件
     */
    protected abstract void initViewsAndEvents(Bundle savedInstanceState);
}
