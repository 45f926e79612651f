/*
 * Turns a Uri returned by a file picker into a local file path. getChooseFileResultPath tries
 * these in order: the file scheme, primary external-storage documents, the provider's _data
 * column, and finally copying the content into a "choose" folder in the app cache. One lazily
 * created instance holds the application context, so no Activity is kept alive by it.
 */
package com.nt.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 选择文件返回的Uri转为文件路径
 */
public class FileChooseUtil {

    private static FileChooseUtil instance;
    private Context context;

    private FileChooseUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FileChooseUtil getInstance(Context context) {
        // Only the first call's context is used; later arguments are ignored.
        if (instance == null)
            instance = new FileChooseUtil(context);
        return instance;
    }

    /**
     * file://直接取路径；content://先查_data列，查不到时复制到缓存目录后返回副本路径
     */
    public String getChooseFileResultPath(Uri uri) {
        if (uri == null)
            return null;
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)
                && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // A document id such as "primary:Download/a.pdf" splits into the volume and the
            // relative path. Only the primary volume is mapped to a real path; other volumes
            // continue to the lookups below.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("primary".equalsIgnoreCase(split[0]) && split.length > 1)
                return Environment.getExternalStorageDirectory() + "/" + split[1];
        }
        String path = getDataColumn(uri);
        // A _data path is accepted only if a file really exists there; otherwise the content is
        // copied instead.
        if (path != null && new File(path).exists())
            return path;
        return copyToCache(uri);
    }

    private String getDataColumn(Uri uri) {
        Cursor cursor = null;
        try {
            // Providers without a _data column may throw here; the catch logs the error and the
            // method returns null.
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        } catch (Exception e) {
            L.e(e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    private String copyToCache(Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
                if (name != null)
                    name = new File(name).getName();
            }
        } catch (Exception e) {
            L.e(e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (name == null)
            name = uri.getLastPathSegment() == null ? String.valueOf(System.currentTimeMillis()) : new File(uri.getLastPathSegment()).getName();
        File dir = new File(context.getCacheDir(), "choose");
        dir.mkdirs();
        // A file with the same name already in the folder is overwritten.
        File file = new File(dir, name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            out = new FileOutputStream(file);
            byte[] buf = new byte[8 * 1024];
            int len;
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            while ((len = in.read(buf)) != -1)
                out.write(buf, 0, len);
            return file.getAbsolutePath();
        } catch (Exception e) {
            L.e(e.getMessage());
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
