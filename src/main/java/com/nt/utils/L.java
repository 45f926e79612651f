/*
 * Writes to android.util.Log under the tag "NT", or a caller's tag, but only while the public
 * isDebug flag is true. Setting it to false silences every call at once.
 */
package com.nt.utils;

import android.util.Log;

/**
 * 日志工具类，只有isDebug为true时才输出
 */
public class L {

    public static boolean isDebug = true;

    private static final String TAG = "NT";

    public static void i(String msg) {
        if (isDebug)
            Log.i(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        if (isDebug)
            Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        if (isDebug)
            Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (isDebug)
            Log.e(tag, String.valueOf(msg));
    }
}
