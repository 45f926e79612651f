/*
 * Shows local image files through Universal Image Loader. It uses one options object built by a
 * lazily created single instance.
 */
package com.nt.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nt.R;

/**
 * 通过ImageLoader显示本地图片
 */
public class LoadLocalImageUtil {

    private static LoadLocalImageUtil instance;
    private DisplayImageOptions options;

    private LoadLocalImageUtil() {
        // Images are cached in memory but not on disk, downsampled by an integer factor, and
        // decoded as RGB_565 at two bytes per pixel.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_bg_icon)
                .showImageForEmptyUri(R.drawable.error_bg_icon)
                .showImageOnFail(R.drawable.error_bg_icon)
                .cacheInMemory(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    public static LoadLocalImageUtil getInstance() {
        // Created on first use.
        if (instance == null)
            instance = new LoadLocalImageUtil();
        return instance;
    }

    public void displayFromSDCard(String path, ImageView imageView) {
        // wrap prefixes the path with the file scheme that ImageLoader uses to read local files.
        ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(path), imageView, options);
    }
}
