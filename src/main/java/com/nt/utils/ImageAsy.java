/*
 * Holds one Universal Image Loader options object and displays URLs into ImageViews through the
 * shared ImageLoader, which must be initialized before showImage is called.
 */
package com.nt.utils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 通过ImageLoader异步加载网络图片
 */
public class ImageAsy {

    private DisplayImageOptions options;

    /**
     * @param defaultImageRes 加载中、地址为空、加载失败时显示的图片
     * @param roundPx         圆角像素
     */
    public ImageAsy(Context context, int defaultImageRes, int roundPx) {
        // One placeholder covers the loading, empty-URL and failed states. Results are cached in
        // memory and on disk and drawn with corners rounded by roundPx.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultImageRes)
                .showImageForEmptyUri(defaultImageRes)
                .showImageOnFail(defaultImageRes)
                .cacheInMemory(true).cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(roundPx)).build();
    }

    /**
     * Uses the given options as they are; context and defaultImageRes are not read.
     */
    public ImageAsy(Context context, DisplayImageOptions options, int defaultImageRes) {
        this.options = options;
    }

    public void showImage(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }
}
