/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns 32 lowercase hex characters. Any
 * exception is rethrown as a RuntimeException.
 */
package com.nt.utils;

import java.security.MessageDigest;

public class MD5Util {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * 32位小写MD5（用作DiskLruCache的key，只能包含[a-z0-9_-]）
     */
    public static String MD5EX(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // Writes the high nibble, then the low one. The & 0xf removes the sign bits left
                // by the shift, so byte 0xA3 (-93) gives 'a' then '3'.
                out[i * 2] = HEX[(digest[i] >> 4) & 0xf];
                out[i * 2 + 1] = HEX[digest[i] & 0xf];
            }
            return new String(out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
