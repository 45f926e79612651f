/*
 * Builds paths to the app's folders under a com.nt directory on external storage and creates each
 * folder on request. Small helpers test for, delete, and pick an icon for files. getBaseDir is
 * package-private and is also used by DeviceUtils to place its ID file.
 */
package com.nt.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * 应用文件目录（在外部存储的com.nt目录下，FileProvider的external-path可以访问）
 */
public class FileUtils {

    static String getBaseDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.nt";
    }

    private static String getDir(String name) {
        File dir = new File(getBaseDir(), name);
        // The mkdirs result is not checked, so the path is returned even if the folder could not
        // be created.
        if (!dir.exists())
            dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** 图片目录 */
    public static String getResourceImages() {
        return getDir("images");
    }

    /** 视频目录 */
    public static String getResourceVideos() {
        return getDir("videos");
    }

    /** 下载目录 */
    public static String getFilePath() {
        return getDir("download");
    }

    public static boolean checkFile(String path) {
        // A null or empty path counts as missing.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static void deleteFile(String path) {
        if (checkFile(path))
            new File(path).delete();
    }

    /**
     * 根据文件后缀名返回图标
     */
    public static int getFileIcon(String fileName) {
        String suffix = "";
        // The suffix stays "" for null or dotless names; that matches none of the patterns and
        // falls through to the save icon.
        if (fileName != null && fileName.lastIndexOf(".") >= 0)
            suffix = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        // matches tests the whole suffix, so "jpg" matches but "xjpg" does not. Lower-casing lets
        // "PHOTO.JPG" match. Note that mp4 and other video types share the play icon with audio.
        if (suffix.matches("jpg|jpeg|png|gif|bmp|webp"))
            return android.R.drawable.ic_menu_gallery;
        if (suffix.matches("mp3|wav|amr|aac|m4a|mp4|3gp|avi|mov|wmv|mkv"))
            return android.R.drawable.ic_media_play;
        if (suffix.equals("apk"))
            return android.R.drawable.sym_def_app_icon;
        return android.R.drawable.ic_menu_save;
    }
}
