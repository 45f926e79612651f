/*
 * A full-width drop-down popup offering two entries whose labels and targets depend on the app
 * code given at construction. Tapping an entry reads the stored account name and token, looks up
 * the menu entry for a sibling app code in the local database, builds a URL from it and opens it
 * in WebViewActivity, then dismisses the popup. While the popup is shown, the host activity's
 * window is dimmed to half opacity, and the dismiss listener restores full opacity.
 */
package com.nt.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nt.R;
import com.nt.bean.MenuItemPower;
import com.nt.db.DBManager;
import com.nt.utils.SPUtils;
import com.nt.web.WebViewActivity;

public class SelectPopWindow extends PopupWindow implements View.OnClickListener {
    /**
     * Must be an Activity: its window manager gives the screen width, its window is dimmed, and it
     * starts the web activity.
     */
    private Activity context;
    private View view;
    private TextView tvFirst, tvSecond;
    /**
     * Must not be null, since switching on a null String throws NullPointerException. Only "035",
     * "036" and "037" get labels and actions; any other code keeps the layout's labels, and taps
     * only dismiss.
     */
    private String appCode;

    public SelectPopWindow(Activity context, String appCode) {
        this.context = context;
        this.appCode = appCode;
        LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, because the popup becomes its container through
        // setContentView.
        view = mLayoutInflater.inflate(R.layout.popupwindow_dialog_select_im, null);
        tvFirst = (TextView) view.findViewById(R.id.tv_first);
        tvSecond = (TextView) view.findViewById(R.id.tv_second);
        View llSecond = view.findViewById(R.id.ll_second);
        View llFirst = view.findViewById(R.id.ll_first);
        llSecond.setOnClickListener(this);
        llFirst.setOnClickListener(this);
        // Runs after both text views are found, since it writes to them.
        setTv();
        //获取手机屏幕的尺寸 点(px,px)
        Point size = new Point();
        // Gives the display size in pixels, so the popup spans the full screen width.
        context.getWindowManager().getDefaultDisplay().getSize(size);
        //获取手机屏幕的宽度
        int width = size.x;
        //设置PopupWindow的内容布局
        this.setContentView(view);
        //设置PopupWindow的宽高
        this.setWidth(width);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        //这是设置PopupWindow可获取到焦点
        this.setFocusable(true);
        //点击外部可关闭PopupWindow
        this.setOutsideTouchable(true);
        update();
        // A fully transparent background, so only the inflated layout is visible.
        this.setBackgroundDrawable(new ColorDrawable(0));
        //动画
        setAnimationStyle(R.style.AnimTop2);
        // Restores window opacity however the popup closes: outside touch, back key, a tap on an
        // entry, or a second showPopupWindow call.
        setOnDismissListener(new popDismissListener());


    }

    private void setTv() {
        // Labels must match the targets chosen in onClick; for example, "037" shows 我的待办 first and
        // 新建工作 second.
        switch (appCode) {
            case "036":
                tvFirst.setText("新建工作");
                tvSecond.setText("工作查询");
                break;
            case "037":
                tvFirst.setText("我的待办");
                tvSecond.setText("新建工作");
                break;
            case "035":
                tvFirst.setText("我的待办");
                tvSecond.setText("工作查询");
                break;
        }
    }


    @Override
    public void onClick(View v) {
        // Both values are read on every tap, so the URL always carries the current stored account
        // and token.
        String account_username = SPUtils.getSPString(v.getContext(), "account_username");
        String userToken = SPUtils.getSPString(v.getContext(), "userToken");
        String url;
        // Targets per code: "036" opens 035 first and 037 second; "037" opens 036 first and 035
        // second; "035" opens 036 first and 037 second.
        switch (v.getId()) {
            case R.id.ll_first:
                switch (appCode) {
                    case "036":
                        // The lookup is keyed by account and target code; a null result means no
                        // entry, and then nothing is started, though the popup still closes.
                        MenuItemPower item22 = DBManager.instance(context).getMenuItemPowerTable().queryMenuItemsByAPPCode(account_username, "035");
                        if (item22 != null) {
                            // With mobile URL base, account u1 and token t, this gives
                            // base?empno=u1&imServer=u1&specialUserToken=t; the account fills both
                            // empno and imServer.
                            url = item22.getMobileUrl() + "?empno=" + account_username + "&imServer=" + account_username + "&specialUserToken=" + userToken;
                            Intent intent22 = new Intent(v.getContext(), WebViewActivity.class);
                            intent22.putExtra("url", url);
                            // Passed along with the target code as extras for WebViewActivity.
                            intent22.putExtra("from", 1);
                            intent22.putExtra("appCode", "035");
                            context.startActivity(intent22);
                        }
                        break;
                    case "037":
                        MenuItemPower item23 = DBManager.instance(context).getMenuItemPowerTable().queryMenuItemsByAPPCode(account_username, "036");
                        if (item23 != null) {
                            url = item23.getMobileUrl() + "?empno=" + account_username + "&imServer=" + account_username + "&specialUserToken=" + userToken;
                            Intent intent22 = new Intent(v.getContext(), WebViewActivity.class);
                            intent22.putExtra("url", url);
                            intent22.putExtra("from", 1);
                            intent22.putExtra("appCode", "036");
                            context.startActivity(intent22);
                        }
                        break;
                    case "035":
                        MenuItemPower item24 = DBManager.instance(context).getMenuItemPowerTable().queryMenuItemsByAPPCode(account_username, "036");
                        if (item24 != null) {
                            url = item24.getMobileUrl() + "?empno=" + account_username + "&imServer=" + account_username + "&specialUserToken=" + userToken;
                            Intent intent22 = new Intent(v.getContext(), WebViewActivity.class);
                            intent22.putExtra("url", url);
                            intent22.putExtra("from", 1);
                            intent22.putExtra("appCode", "036");
                            context.startActivity(intent22);
                        }
                        break;
                }

                // Dismissal happens whether or not a page was opened, which also triggers the
                // opacity restore.
                dismiss();
                break;

            case R.id.ll_second:
                switch (appCode) {
                    case "036":
                        MenuItemPower item = DBManager.instance(context).getMenuItemPowerTable().queryMenuItemsByAPPCode(account_username, "037");
                        if (item != null) {
                            url = item.getMobileUrl() + "?empno=" + account_username + "&imServer=" + account_username + "&specialUserToken=" + userToken;
                            Intent intent2 = new Intent(v.getContext(), WebViewActivity.class);
                            intent2.putExtra("url", url);
                            intent2.putExtra("from", 1);
                            intent2.putExtra("appCode", "037");
                            context.startActivity(intent2);
                        }
                        break;
                    case "037":
                        MenuItemPower item2 = DBManager.instance(context).getMenuItemPowerTable().queryMenuItemsByAPPCode(account_username, "035");
                        if (item2 != null) {
                            url = item2.getMobileUrl() + "?empno=" + account_username + "&imServer=" + account_username + "&specialUserToken=" + userToken;
                            Intent intent2 = new Intent(v.getContext(), WebViewActivity.class);
                            intent2.putExtra("url", url);
                            intent2.putExtra("from", 1);
                            intent2.putExtra("appCode", "035");
                            context.startActivity(intent2);
                        }
                        break;
                    case "035":
                        MenuItemPower item3 = DBManager.instance(context).getMenuItemPowerTable().queryMenuItemsByAPPCode(account_username, "037");
                        if (item3 != null) {
                            url = item3.getMobileUrl() + "?empno=" + account_username + "&imServer=" + account_username + "&specialUserToken=" + userToken;
                            Intent intent3 = new Intent(v.getContext(), WebViewActivity.class);
                            intent3.putExtra("url", url);
                            intent3.putExtra("from", 1);
                            intent3.putExtra("appCode", "037");
                            context.startActivity(intent3);
                        }
                        break;
                }
                // Same as the first entry: the popup closes even when the lookup found nothing.
                dismiss();
                break;

        }

    }

    /**
     * Acts as a toggle: the first call dims the window and shows the popup below the anchor, and a
     * second call closes it. The x offset is half the anchor's layout-params width, so a fixed
     * width of 200px shifts it 100px, WRAP_CONTENT (-2) gives -1, and MATCH_PARENT (-1) gives 0
     * through integer division.
     */
    public void showPopupWindow(View view) {
        if (!this.isShowing()) {
            // Dimming happens before showing, and it is undone only by the dismiss listener.
            backgroundAlpha(0.5f);
            this.showAsDropDown(view, view.getLayoutParams().width / 2, 0);
        } else {
            this.dismiss();
        }
    }

    /**
     * 设置添加屏幕的背景透明度
     */
    private void backgroundAlpha(float bgAlpha) {

        // The alpha applies to the whole activity window; the popup draws in its own window, so it
        // stays opaque.
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        context.getWindow().setAttributes(lp);
    }

    /**
     * 添加pop窗口关闭事件，主要是实现关闭时改变背景的透明度
     */
    private class popDismissListener implements OnDismissListener {

        @Override
        public void onDismiss() {
            // Resets to full opacity, undoing the 0.5 set in showPopupWindow.
            backgroundAlpha(1f);
        }

    }

}
