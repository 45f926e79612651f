/*
 * Plays the video named by the "url" extra full-screen in landscape in a VideoView with the
 * standard media controller, and closes the screen when the video ends. A progress bar stays
 * visible until the video is prepared and reappears while it buffers. Tapping the video toggles a
 * popup title bar holding the back controls, which a shared Runnable dismisses after three
 * seconds. A playback error reloads the same URI and resumes from the position where it failed.
 */
package com.nt.web;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.nt.R;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.utils.L;

/**
 * WEB 视频播放页面
 */
public class VideoViewActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {

    private VideoView videoView;

    private ImageView backImageView;
    private PopupWindow mPop;
    private View popupWindowView;

    private ProgressBar progressBar;
    // 用于延时关闭弹出窗口
    private Handler mHandler = new Handler();

    // 定义一个Runnable对象
    Runnable runnable = new Runnable() {
        // Posted each time the popup is shown and removed when a tap hides it early, so a stale
        // dismissal cannot close a later popup.
        public void run() {
            mPop.dismiss(); // 关闭窗口
        }
    };

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Orientation and full-screen flags are set before anything is shown, so the player fills
        // a landscape screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String videoUrl = getIntent().getStringExtra("url");
        L.d("url:" + videoUrl);

        // 弹出窗口
        popupWindowView = LayoutInflater.from(this).inflate(R.layout.layout_videoview_title, null);
        backImageView = (ImageView) popupWindowView.findViewById(R.id.back);
        backImageView.setOnClickListener(this);
        popupWindowView.findViewById(R.id.back_text).setOnClickListener(this);
        // The popup spans the parent's width and is 80 pixels high; it is created once and reused
        // on every tap.
        mPop = new PopupWindow(popupWindowView, ViewGroup.LayoutParams.FILL_PARENT, 80);

        progressBar = (ProgressBar) findViewById(R.id.progress);

        //存放视频的路径
        final Uri uri = Uri.parse(videoUrl);
        videoView = (VideoView) this.findViewById(R.id.videoview);
        //使用MediaController控制视频的播放
        videoView.setMediaController(new MediaController(this));
        //设置视频路径
        videoView.setVideoURI(uri);
        // Preparation hides the loading indicator. start() below is called before preparation, and
        // VideoView begins playback once the video is ready.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressBar.setVisibility(View.GONE);
            }
        });
        //开始播放
        videoView.start();
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setClickable(true);

        // The info listener is wrapped so that a NoSuchMethodError, raised where setOnInfoListener
        // is absent, is logged instead of ending setup.
        try {
            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener()
            {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Only the buffering start and end codes toggle the indicator; returning false
                    // leaves every event to other handling.
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        progressBar.setVisibility(View.VISIBLE);
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        progressBar.setVisibility(View.GONE);
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }

        //播放错误监听
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Takes the failed player's position before reloading the same URI releases it,
                // then seeks there and restarts. Returning true stops the default error dialog and
                // completion callback, so a source that keeps failing retries without end.
                int currentPosition = mp.getCurrentPosition();
                videoView.setVideoURI(uri);
                videoView.seekTo(currentPosition);
                videoView.start();
                return true;
            }
        });

        //触摸监听
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only ACTION_DOWN toggles the popup, so each tap shows or hides it once.
                // Returning false lets the VideoView still handle the touch, for example by
                // showing its media controller.
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        if (mPop.isShowing()) {
                            mHandler.removeCallbacks(runnable);
                            mPop.dismiss();
                        } else {
                            mPop.setAnimationStyle(R.style.AnimTop2);
                            mPop.setOutsideTouchable(true);
                            mPop.setFocusable(false);
                            ColorDrawable dw = new ColorDrawable(0xb0000000);
                            mPop.setBackgroundDrawable(dw);
                            // A y offset of minus the view's height places the popup over the top
                            // edge of the video instead of below it.
                            mPop.showAsDropDown(v, 0, -v.getHeight());
                            mHandler.postDelayed(runnable, 3000); // 3秒后关闭
                        }
                        break;
                }
                return false;
            }
        });

        videoView.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The activity finishes, and the key is still passed on to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Dismissing the popup here keeps it from outliving the window it is attached to.
        if (mPop != null) {
            mPop.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Both the arrow and the text in the popup dismiss it before finishing. back_text is
        // looked up again on each click so the view identities can be compared.
        if (v == backImageView) {
            mPop.dismiss();
            finish();
        }else if (v == popupWindowView.findViewById(R.id.back_text)) {
            mPop.dismiss();
            finish();
        }
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_videoview;
    }
}
