/*
 * Opens a file in another app with an ACTION_VIEW intent. The MIME type comes from the file's
 * extension, or is the package-archive type for APKs. On Android N and later the file is shared as
 * a FileProvider content Uri with read permission; earlier versions get a plain file Uri.
 */
package com.nt.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;

/**
 * 调用系统应用打开文件
 */
public class FileOpenUtil {

    public static void installApk(Context context, String apkPath) {
        openFile(context, apkPath, "application/vnd.android.package-archive");
    }

    /**
     * 按后缀名取MIME类型打开文件
     */
    public static void openFileByPath(Context context, String path) {
        String suffix = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
        openFile(context, path, type == null ? "*/*" : type);
    }

    private static void openFile(Context context, String path, String type) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the intent start from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // configured for this authority.
            uri = FileProvider.getUriForFile(context, "com.nt.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, type);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the intent, the user sees a toast instead of a crash.
            Toast.makeText(context, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
        }
    }
}
