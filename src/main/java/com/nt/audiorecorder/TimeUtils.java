/*
 * Formats a recording length as zero-padded minutes and seconds.
 */
package com.nt.audiorecorder;

import java.util.Locale;

/**
 * 录音时长格式
 */
public class TimeUtils {

    /**
     * 毫秒转“分:秒”，如 65000 -> "01:05"
     */
    public static String long2String(long time) {
        // Fractions of a second are dropped and minutes are not capped: 3,600,000 gives "60:00".
        long seconds = time / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }
}
