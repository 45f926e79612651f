/*
 * Shows a centered confirmation dialog with a title, optional title color, message and one confirm
 * button. The setters only store values in fields, and onCreate copies them onto the views, so
 * values set after the dialog is first created are not shown. onCreate inflates the layout, looks
 * up the views, applies the stored values, wires the confirm button to the registered callback,
 * and then sizes the window.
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
 * 退出窗口
 */
public class QuitAppDialog extends Dialog {


    private Button yes;
    private TextView titleTv;
    private TextView messageTv;
    private int titleColor;
    private String noStr, yesStr;
    private String titleStr;
    private String messageStr;


    private onYesOnclickListener yesOnclickListener;


    /**
     * A null text keeps the current label (an earlier value or the layout's own text), but the
     * listener is always replaced, even with null.
     */
    public void setYesOnclickListener(String str, onYesOnclickListener onYesOnclickListener) {
        if (str != null) {
            yesStr = str;
        }
        this.yesOnclickListener = onYesOnclickListener;
    }



    /**
     * The theme resource supplies the dialog's base window styling; everything else is set in
     * onCreate.
     */
    public QuitAppDialog(Context context) {
        super(context, R.style.alert_dialog_theme);
    }

    /**
     * Runs when the confirm button is tapped; the click handler does not dismiss the dialog, so
     * the callback must close it if needed.
     */
    public interface onYesOnclickListener {
        void onYesClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_quitapp_exercise_sure);
        //点击外面不消失
        setCanceledOnTouchOutside(false);
        // The views must be looked up first, because initData and initEvent dereference them; all
        // of this must come after setContentView.
        initView();
        initData();
        initEvent();
        initWindow();
    }


    /**
     * Stretches the window to full width, lets its height follow the content, and centers it; the
     * changed attributes take effect only when passed back through setAttributes.
     */
    private void initWindow() {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setWindowAnimations(R.style.popupAnimation);
        dialogWindow.setAttributes(lp);
    }

    private void initEvent() {

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
    }


    private void initData() {

        if (titleStr != null) {
            titleTv.setText(titleStr);
        }
        // A color of 0 is treated as unset, so a fully transparent color (ARGB 0) can never be
        // applied.
        if (titleColor != 0) {
            titleTv.setTextColor(titleColor);
        }
        if (messageStr != null) {
            messageTv.setText(messageStr);
        }

        if (yesStr != null) {
            yes.setText(yesStr);
        }
    }

    private void initView() {

        yes = (Button) findViewById(R.id.yes);
        titleTv = (TextView) findViewById(R.id.tv_title);
        messageTv = (TextView) findViewById(R.id.message);
    }

    public void setTitle(String title) {
        this.titleStr = title;
    }

    /**
     * Stores both values for initData; the two-argument form is the only way to set a title color.
     */
    public void setTitle(String title,int titleColor) {
        this.titleStr = title;
        this.titleColor = titleColor;
    }

    public void setMessage(String message) {
        this.messageStr = message;
    }

}
