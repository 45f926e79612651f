/*
 * Rejects a repeat tap on the same id within one second. The timestamp and id are shared by all
 * callers, so a tap on a different id always passes and restarts the window.
 */
package com.nt.utils;

import android.os.SystemClock;

/**
 * 防止按钮连续点击
 */
public class ButtonUtils {

    private static final long DIFF = 1000;
    private static long lastClickTime = 0;
    private static int lastButtonId = -1;

    /**
     * 同一个按钮在DIFF毫秒内再次点击时返回true
     */
    public static boolean isFastDoubleClick(int buttonId) {
        long time = SystemClock.elapsedRealtime();
        if (lastButtonId == buttonId && time - lastClickTime < DIFF) {
            return true;
        }
        lastClickTime = time;
        lastButtonId = buttonId;
        return false;
    }
}
