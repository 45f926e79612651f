/*
 * Plays one video in a square VideoView as wide as the screen. The URI comes from the VIDEO_PATH
 * extra of the launching intent, and playback starts at once with the platform MediaController.
 * The back button finishes the screen, and onDestroy stops playback.
 */
package com.nt.activity;

import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.nt.R;
import com.nt.base.BaseSwipeBackCompatActivity;

/**
 * 主要用于 播放视频
 */
public class VideoPlayerActivity extends BaseSwipeBackCompatActivity implements
        View.OnClickListener {
    private VideoView vVideoPlayer;
    /**
     * Intent extra key under which callers pass the video URI string that init reads.
     */
    public final static String VIDEO_PATH = "videoPath";

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_video_player;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        init();
    }

    private void init() {
        ImageButton ibBack = (ImageButton) findViewById(R.id.ib_back);
        ibBack.setOnClickListener(this);
        vVideoPlayer = (VideoView) findViewById(R.id.vv_video_player);
        DisplayMetrics dm = new DisplayMetrics();
        //取得窗口属性
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //窗口的宽度
        int screenWidth = dm.widthPixels;
        //设置播放窗口大小
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vVideoPlayer.getLayoutParams();
        // Height equals width, giving a square the width of the screen, for example 1080 by 1080
        // on a 1080-pixel-wide display. The cast requires the VideoView's parent to be a
        // LinearLayout.
        layoutParams.width = screenWidth;
        layoutParams.height = screenWidth;
        vVideoPlayer.setLayoutParams(layoutParams);
        vVideoPlayer.setMediaController(new MediaController(this));
        Bundle bundle = getIntent().getExtras();
        String videoPath = "";
        if (bundle != null && bundle.getString(VIDEO_PATH) != null) {
            videoPath = bundle.getString(VIDEO_PATH);
        }
        Uri uri = Uri.parse(videoPath);
        vVideoPlayer.setVideoURI(uri);
        vVideoPlayer.requestFocus();
        vVideoPlayer.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback and drops the reference when the activity is destroyed; the null check
        // covers a destroy before init has bound the view.
        if (vVideoPlayer != null) {
            vVideoPlayer.stopPlayback();
            vVideoPlayer = null;
        }
    }
}
