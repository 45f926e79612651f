/*
 * Encodes bytes as padded Base64 text and decodes that text back to bytes. Both directions share
 * one alphabet, so a character's index in it is its 6-bit value.
 */
package com.nt.utils;

import java.io.ByteArrayOutputStream;

/**
 * 标准Base64（RFC 4648，带=补位，不换行），不依赖Android
 */
public class Base64 {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode(byte[] data) {
        // Each group of up to three input bytes becomes four characters, so 5 bytes reserve
        // (5+2)/3*4 = 8 characters.
        StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            // Missing trailing bytes stay zero in the 24-bit group, and the characters that would
            // come from them are written as '=' instead.
            int b = (data[i] & 0xff) << 16;
            if (i + 1 < data.length)
                b |= (data[i + 1] & 0xff) << 8;
            if (i + 2 < data.length)
                b |= data[i + 2] & 0xff;
            sb.append(ALPHABET.charAt(b >> 18 & 63)).append(ALPHABET.charAt(b >> 12 & 63));
            sb.append(i + 1 < data.length ? ALPHABET.charAt(b >> 6 & 63) : '=');
            sb.append(i + 2 < data.length ? ALPHABET.charAt(b & 63) : '=');
        }
        return sb.toString();
    }

    /**
     * 空白字符被忽略，遇到=结束
     */
    public static byte[] decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
        int buf = 0;
        int bits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Everything after the first '=' is ignored, including any later data.
            if (c == '=')
                break;
            int v = ALPHABET.indexOf(c);
            if (v < 0) {
                if (Character.isWhitespace(c))
                    continue;
                throw new IllegalArgumentException("Illegal base64 character: " + c);
            }
            // The int is never cleared, and older bits shift off its top. This is harmless because
            // only the newest bits+8 bits are ever read. For example, "TQ" gives 12 bits: the byte
            // 0x4D is written and 4 leftover bits are dropped.
            buf = (buf << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((buf >> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }
}
