/*
 * Hides the soft keyboard for the window that holds the given EditText. hideInputMethod gets the
 * service from the field's own context.
 */
package com.nt.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 软键盘工具类
 */
public class KeyBoardUtils {

    /**
     * 关闭软键盘
     */
    public static void closeKeyBord(EditText mEditText, Context mContext) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A flags value of 0 hides the keyboard however it was shown.
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    public static void hideInputMethod(EditText mEditText) {
        closeKeyBord(mEditText, mEditText.getContext());
    }
}
