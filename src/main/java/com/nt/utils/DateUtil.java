/*
 * Looks up a string resource by id through the given context.
 */
package com.nt.utils;

import android.content.Context;

public class DateUtil {

    public static String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }
}
