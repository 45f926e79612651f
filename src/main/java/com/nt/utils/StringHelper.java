/*
 * Delegates MD5 hashing of a string to MD5Util.MD5EX unchanged.
 */
package com.nt.utils;

public class StringHelper {

    /** 32位小写MD5 */
    public static String md5(String str) {
        return MD5Util.MD5EX(str);
    }
}
