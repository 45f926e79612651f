/*
 * Resolves a device identifier from the phone service, then ANDROID_ID, then a random UUID, and
 * stores it in .device_id under the FileUtils base directory. getDeviceId rewrites that file on
 * every call with whatever value it resolved. readDeviceID only reads the file back and never
 * generates an ID. I/O and permission errors are logged through L and swallowed, so callers get a
 * value or "" rather than an exception.
 */
package com.nt.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * 设备ID：优先IMEI，其次ANDROID_ID，最后随机UUID；生成后保存到外部存储，卸载重装后仍可读取
 */
public class DeviceUtils {

    private static File getIdFile() {
        return new File(FileUtils.getBaseDir(), ".device_id");
    }

    public static String getDeviceId(Context context) {
        String deviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        } catch (Exception e) {
            // 没有READ_PHONE_STATE权限或系统不再提供IMEI
            L.e(e.getMessage());
        }
        // TextUtils.isEmpty treats both null and "" as missing, so an empty IMEI also falls
        // through to the next source.
        if (TextUtils.isEmpty(deviceId))
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(deviceId))
            deviceId = UUID.randomUUID().toString().replace("-", "");
        // Runs even when the value came from the phone or settings, so the file always holds the
        // latest resolved ID.
        saveDeviceID(deviceId);
        return deviceId;
    }

    /**
     * 读取保存的设备ID，没有时返回""
     */
    public static String readDeviceID(Context context) {
        File file = getIdFile();
        if (!file.exists())
            return "";
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buf = new byte[(int) file.length()];
            int len = in.read(buf);
            // An empty file reads as 0 or -1 bytes and yields ""; trim drops surrounding
            // whitespace.
            return len > 0 ? new String(buf, 0, len, "UTF-8").trim() : "";
        } catch (Exception e) {
            L.e(e.getMessage());
            return "";
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private static void saveDeviceID(String deviceId) {
        FileOutputStream out = null;
        try {
            File file = getIdFile();
            // Creates the base directory when it is missing; if that fails, opening the stream
            // throws and the error is only logged.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            out.write(deviceId.getBytes("UTF-8"));
        } catch (Exception e) {
            L.e(e.getMessage());
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
