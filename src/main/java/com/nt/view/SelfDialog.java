/*
 * Confirm/cancel dialog whose title, message, button labels and callbacks are set through setters
 * before it is shown. The values are only stored in fields; onCreate inflates the layout, then
 * copies them into the views and wires the buttons, so anything set after the first show does not
 * reach the screen. Tapping a button only calls the matching listener and does not close the
 * dialog, so listeners must dismiss it themselves.
 */
package com.nt.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.nt.R;

/**
 * 确认/取消窗口
 */
public class SelfDialog extends Dialog {

    private Button yes, no;
    private TextView titleTv;
    private TextView messageTv;
    /**
     * 0 means "keep the layout's colour", so a fully transparent colour value of 0 cannot be
     * applied.
     */
    private int titleColor;
    private String noStr, yesStr;
    private String titleStr;
    private String messageStr;

    private onNoOnclickListener noOnclickListener;
    private onYesOnclickListener yesOnclickListener;

    public SelfDialog(Context context) {
        super(context, R.style.alert_dialog_theme);
    }

    public interface onYesOnclickListener {
        void onYesClick();
    }

    public interface onNoOnclickListener {
        void onNoClick();
    }

    /**
     * A null str keeps the label from the layout, while the listener is always replaced, even with
     * null.
     */
    public void setYesOnclickListener(String str, onYesOnclickListener onYesOnclickListener) {
        if (str != null) {
            yesStr = str;
        }
        this.yesOnclickListener = onYesOnclickListener;
    }

    public void setNoOnclickListener(String str, onNoOnclickListener onNoOnclickListener) {
        if (str != null) {
            noStr = str;
        }
        this.noOnclickListener = onNoOnclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Steps run in order: the layout must be set before initView can find its views, and the
        // views must exist before initData and initEvent use them.
        setContentView(R.layout.dialog_self);
        //点击外面不消失
        setCanceledOnTouchOutside(false);
        initView();
        initData();
        initEvent();
        initWindow();
    }

    private void initWindow() {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Fills the screen width with a height that wraps the content, centred, and uses the
        // popupAnimation style for enter and exit.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setWindowAnimations(R.style.popupAnimation);
        dialogWindow.setAttributes(lp);
    }

    private void initEvent() {
        // A null listener makes the button do nothing; there is no dismiss() here.
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noOnclickListener != null) {
                    noOnclickListener.onNoClick();
                }
            }
        });
    }

    /**
     * Only non-null strings and non-zero colours are applied; anything else keeps the layout's
     * defaults.
     */
    private void initData() {
        if (titleStr != null) {
            titleTv.setText(titleStr);
        }
        if (titleColor != 0) {
            titleTv.setTextColor(titleColor);
        }
        if (messageStr != null) {
            messageTv.setText(messageStr);
        }
        if (yesStr != null) {
            yes.setText(yesStr);
        }
        if (noStr != null) {
            no.setText(noStr);
        }
    }

    private void initView() {
        yes = (Button) findViewById(R.id.yes);
        no = (Button) findViewById(R.id.no);
        titleTv = (TextView) findViewById(R.id.tv_title);
        messageTv = (TextView) findViewById(R.id.message);
    }

    /**
     * This overloads Dialog.setTitle(CharSequence); a String argument picks this version, which
     * only stores the text for initData and sets no window title.
     */
    public void setTitle(String title) {
        this.titleStr = title;
    }

    public void setTitle(String title, int titleColor) {
        this.titleStr = title;
        this.titleColor = titleColor;
    }

    public void setMessage(String message) {
        this.messageStr = message;
    }
}
