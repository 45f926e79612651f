/*
 * Shows a small horizontal menu of text items next to the finger when a view, or an item of an
 * AdapterView, is long-pressed. bind installs a touch listener that records the raw screen point
 * of each press, plus a long-click listener that asks the caller whether to show the menu.
 * showPopupList then builds the strip, places it using that stored point and reports the chosen
 * item back through PopupListListener. The last window is kept in mPopupWindow, so a new long
 * press first closes any menu still showing.
 */
package com.nt.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * 长按列表行时在手指处弹出一排菜单（如“删除”）
 */
public class PopupList {

    private final Context mContext;
    /**
     * Raw screen coordinates of the latest ACTION_DOWN on the bound view; showPopupList reads them
     * later to place the menu at the finger.
     */
    private float mRawX, mRawY;
    /**
     * Only the most recently built window is kept, so at most one menu from this instance is open
     * at a time.
     */
    private PopupWindow mPopupWindow;

    public PopupList(Context context) {
        this.mContext = context;
    }

    /**
     * contextPosition为行在列表中的位置（含列表头）
     */
    public void bind(View anchorView, final List<String> popupItemList, final PopupListListener popupListListener) {
        // Returning false leaves the touch unconsumed, so normal click and long-click detection
        // still run after the coordinates are stored.
        anchorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mRawX = event.getRawX();
                    mRawY = event.getRawY();
                }
                return false;
            }
        });
        // AdapterViews report the pressed row and its position; any other view reports itself as
        // both views, with position 0.
        if (anchorView instanceof AdapterView) {
            ((AdapterView<?>) anchorView).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The caller's showPopupList acts as a gate; the long press is consumed (true)
                    // whether or not the menu appears.
                    if (popupListListener.showPopupList(parent, view, position)) {
                        showPopupList(view, position, popupItemList, popupListListener);
                    }
                    return true;
                }
            });
        } else {
            anchorView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (popupListListener.showPopupList(v, v, 0)) {
                        showPopupList(v, 0, popupItemList, popupListListener);
                    }
                    return true;
                }
            });
        }
    }

    private void showPopupList(final View contextView, final int contextPosition, List<String> popupItemList,
                               final PopupListListener popupListListener) {
        // Closes the previous menu before a new one is built, because mPopupWindow is about to be
        // replaced.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#CC000000"));
        background.setCornerRadius(dp(5));
        layout.setBackground(background);
        // One TextView per string in popupItemList, in list order; an empty list gives an empty
        // strip.
        for (int i = 0; i < popupItemList.size(); i++) {
            // The loop index is copied into a final local so each click handler reports its own
            // item index.
            final int position = i;
            TextView textView = new TextView(mContext);
            textView.setText(popupItemList.get(i));
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setPadding(dp(16), dp(10), dp(16), dp(10));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the pressed row and the item's index in popupItemList, then closes
                    // the menu.
                    popupListListener.onPopupListClick(contextView, contextPosition, position);
                    mPopupWindow.dismiss();
                }
            });
            layout.addView(textView);
        }
        // The final true makes the window focusable; with the transparent background and outside
        // touches enabled, a tap outside the strip closes it.
        mPopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        // Measures the strip before it is shown so its width and height are known for placement.
        layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Centres the strip horizontally on the finger and puts it 10dp above it. Example: at
        // density 3, rawY 50 and height 120 give y = 50 - 120 - 30 = -100, so it moves below the
        // finger to y = 80; rawX 100 and width 300 give x = -50, which is clamped to 0.
        int x = (int) mRawX - layout.getMeasuredWidth() / 2;
        int y = (int) mRawY - layout.getMeasuredHeight() - dp(10);
        if (y < 0) {
            y = (int) mRawY + dp(10);
        }
        mPopupWindow.showAtLocation(contextView, Gravity.LEFT | Gravity.TOP, Math.max(0, x), y);
    }

    /**
     * Converts dp to pixels and truncates; at density 2.75, dp(5) = 13.75, which becomes 13.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mContext.getResources().getDisplayMetrics());
    }

    /**
     * Callback for both stages: whether to show the menu on a long press, and which item was then
     * chosen.
     */
    public interface PopupListListener {
        /**
         * 返回true才弹出
         */
        boolean showPopupList(View adapterView, View contextView, int contextPosition);

        /**
         * position is the index of the tapped string in the list given to bind; contextPosition is
         * the row position reported by the long press.
         */
        void onPopupListClick(View contextView, int contextPosition, int position);
    }
}
