/*
 * Left slide-out menu built on HorizontalScrollView, for which scroll offset 0 shows the menu and
 * offset mMenuWidth hides it. On first measure it sizes the menu child and the content child of
 * its single LinearLayout. After each layout change it snaps to the offset matching isOpen. Touch
 * scrolling is disabled, so toggle is the only way the offset changes.
 */
package com.nt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * 左侧滑菜单。布局：本控件内一个横向LinearLayout，第一个子控件为菜单，第二个为内容。
 * 菜单宽度为屏宽减去80dp，内容宽度为屏宽；只通过toggle()打开/关闭（手指拖动不滚动，
 * 以免和内容里的横向滑动冲突）。
 */
public class SlidingMenu extends HorizontalScrollView {

    private static final int MENU_RIGHT_PADDING_DP = 80;

    /**
     * Menu width in pixels: screen width minus 80dp; for example 1080 - 240 = 840 at density 3.
     * This is also the scroll offset used when the menu is closed.
     */
    private int mMenuWidth;
    /**
     * Makes the width setup run only once, so later measures, such as after rotation, keep the
     * first sizes.
     */
    private boolean once;
    /**
     * Public, but writing it directly does not scroll; use toggle so the flag and the scroll
     * position stay in step.
     */
    public boolean isOpen;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!once && getChildCount() > 0) {
            // Assumes the only child is a LinearLayout with at least two children: menu first,
            // content second.
            LinearLayout wrapper = (LinearLayout) getChildAt(0);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    MENU_RIGHT_PADDING_DP, getResources().getDisplayMetrics());
            mMenuWidth = screenWidth - padding;
            ViewGroup.LayoutParams menuParams = wrapper.getChildAt(0).getLayoutParams();
            menuParams.width = mMenuWidth;
            ViewGroup.LayoutParams contentParams = wrapper.getChildAt(1).getLayoutParams();
            contentParams.width = screenWidth;
            once = true;
        }
        // The widths are set before the super call, so this same measure pass already uses them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            // 保持当前状态：关闭时隐藏菜单
            scrollTo(isOpen ? 0 : mMenuWidth, 0);
        }
    }

    /**
     * Both touch methods return false, so a finger drag neither intercepts child touches nor
     * scrolls this view.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * 打开菜单
     */
    private void openMenu() {
        if (isOpen) {
            return;
        }
        // smoothScrollTo animates the change, while isOpen flips at once, so the flag already
        // shows the target state during the animation.
        smoothScrollTo(0, 0);
        isOpen = true;
    }

    /**
     * 关闭菜单
     */
    private void closeMenu() {
        if (!isOpen) {
            return;
        }
        smoothScrollTo(mMenuWidth, 0);
        isOpen = false;
    }

    /**
     * 切换菜单
     */
    public void toggle() {
        if (isOpen) {
            closeMenu();
        } else {
            openMenu();
        }
    }
}
