/*
 * Reads and writes key-value pairs in the single private preferences file nt_share_data; the
 * getters fall back to an empty string or false when a key is missing.
 */
package com.nt.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences工具类，所有数据保存在同一个文件中
 */
public class SPUtils {

    private static final String FILE_NAME = "nt_share_data";

    private static SharedPreferences getSP(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 不存在时返回""
     */
    public static String getSPString(Context context, String key) {
        return getSP(context).getString(key, "");
    }

    public static boolean getSPBoolean(Context context, String key) {
        return getSP(context).getBoolean(key, false);
    }

    /**
     * 根据value的类型调用对应的put方法
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getSP(context).edit();
        // Dispatches on the runtime type; anything else, such as a Double, String or
        // StringBuilder, is stored as its toString text and can be read back here only through
        // getSPString.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        // commit writes synchronously and blocks until the file is saved.
        editor.commit();
    }
}
