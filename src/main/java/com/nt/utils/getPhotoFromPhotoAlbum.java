/*
 * Resolves a picked content Uri to a file path by delegating to FileChooseUtil's
 * getChooseFileResultPath.
 */
package com.nt.utils;

import android.content.Context;
import android.net.Uri;

/**
 * 相册返回的Uri转为图片路径
 */
public class getPhotoFromPhotoAlbum {

    public static String getRealPathFromUri(Context context, Uri uri) {
        return FileChooseUtil.getInstance(context).getChooseFileResultPath(uri);
    }
}
