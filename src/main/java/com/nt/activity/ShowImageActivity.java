/*
 * A full-screen viewer for the image given in the "url" extra. Values starting with "http" load
 * through Universal Image Loader, which shows a progress bar and placeholder or error images. Any
 * other value is treated as a local file path and shown through LoadLocalImageUtil. After the
 * first layout, DragImageView is given this activity and the usable screen size, which is the
 * display height minus the status bar height.
 */
package com.nt.activity;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nt.R;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.utils.LoadLocalImageUtil;
import com.nt.view.DragImageView;

public class ShowImageActivity extends BaseSwipeBackCompatActivity {
    private DragImageView dragImageView;
    private ProgressBar progressBar;
    /**
     * Built once in initViewsAndEvents and used only by imageLoader.
     */
    private DisplayImageOptions options;
    private String local;

    private int windowWidth;
    private int windowHeight;
    /**
     * A value of 0 means the status bar has not been measured yet, and the layout listener checks
     * for it.
     */
    private int stateHeight;// 状态栏的高度

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_show_image;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        try {
            // Caches in memory and on disk, and decodes with RGB_565 and power-of-two downsampling
            // to keep large images small in memory.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.default_bg_big_icon)
                    .showImageForEmptyUri(R.drawable.error_bg_big_icon)
                    .showImageOnFail(R.drawable.error_bg_big_icon)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new SimpleBitmapDisplayer()).build();

            local = getIntent().getStringExtra("url");
            progressBar = (ProgressBar) findViewById(R.id.progressBar1);
            dragImageView = (DragImageView) findViewById(R.id.image_view);
            dragImageView.setmActivity(this);
            Point point = new Point();
            getWindowManager().getDefaultDisplay().getSize(point);
            windowWidth = point.x;
            windowHeight = point.y;
            if (TextUtils.isEmpty(local)) {
                finish();
            }
            // The "http" prefix also matches "https" addresses.
            if (local.startsWith("http")) {
                imageLoader();
            } else {
                LoadLocalImageUtil.getInstance().displayFromSDCard(local, dragImageView);
            }

            // The window's visible frame is only correct after layout, so it is measured in a
            // global layout listener, not right away.
            dragImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // 获取状况栏高度
                    if (stateHeight == 0) {
                        // frame.top is the status bar height. For example, a display height of
                        // 1920 with a top of 72 passes 1848 as the screen height. If the top is
                        // still 0, the measurement repeats on the next layout.
                        Rect frame = new Rect();
                        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                        stateHeight = frame.top;

                        dragImageView.setScreenH(windowHeight - stateHeight);
                        dragImageView.setScreenW(windowWidth);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * loader image
     */
    public void imageLoader(){
        // The progress bar shows on start and hides on completion or failure; a cancelled load
        // leaves it as it is.
        ImageLoader.getInstance().displayImage(
                local,
                dragImageView,
                options,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        // On failure the error drawable from options is shown along with this
                        // toast.
                        Toast.makeText(ShowImageActivity.this,getResources().getString(R.string.pic_download_error), Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri,
                                                  View view, Bitmap loadedImage) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
    }

}
