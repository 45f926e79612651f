/*
 * Shows a message as a short Toast from any context.
 */
package com.nt.utils;

import android.content.Context;
import android.widget.Toast;

public class T {

    public static void showMsg(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
