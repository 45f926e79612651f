/*
 * Full-screen ad pages shown after login. One Handler drives both the per-second countdown on the
 * skip button and, with autoPlay and more than one picture, a page advance every three seconds.
 * Every exit path (countdown end, skip, back, no pictures) goes through goMain, which stops both
 * runnables, opens MainActivity and finishes exactly once.
 */
package com.nt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.nt.R;
import com.nt.application.NTApplication;
import com.nt.base.BaseAppCompatActivity;

import java.util.ArrayList;

/**
 * 广告页：登录后显示广告图片，倒计时结束或点“跳过”进入主界面。autoPlay时图片自动轮播。
 */
public class AdvertisingActivity extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * Used when the total extra is missing or not positive.
     */
    private static final int DEFAULT_SECONDS = 5;
    private static final long AUTO_PLAY_INTERVAL = 3000;

    private final Handler mHandler = new Handler();
    private ViewPager viewPager;
    private Button btnSkip;
    private ArrayList<String> picPaths;
    private boolean autoPlay;
    private int second;
    /**
     * Set by the first goMain call so later calls return at once.
     */
    private boolean finished;

    /**
     * picPaths are handed to Glide as load strings; total is the countdown length in seconds.
     */
    public static void startAction(BaseAppCompatActivity activity, boolean autoPlay, String token, int type, int total, ArrayList<String> picPaths) {
        Intent intent = new Intent(activity, AdvertisingActivity.class);
        intent.putExtra(NTApplication.INTENT_AUTOPLAY, autoPlay);
        intent.putExtra(NTApplication.INTENT_TOKEN, token);
        intent.putExtra(NTApplication.INTENT_TYPE, type);
        intent.putExtra(NTApplication.INTENT_TOTAL, total);
        intent.putExtra(NTApplication.INTENT_PICPATHS, picPaths);
        activity.startActivity(intent);
    }

    @Override
    protected int getContentViewLayoutID() {
        // Set here because the base onCreate reads statusBarCompat after this method and before
        // tinting, so this page's status bar is left untinted.
        statusBarCompat = false;
        return R.layout.activity_advertising;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        autoPlay = getIntent().getBooleanExtra(NTApplication.INTENT_AUTOPLAY, false);
        int total = getIntent().getIntExtra(NTApplication.INTENT_TOTAL, 0);
        picPaths = getIntent().getStringArrayListExtra(NTApplication.INTENT_PICPATHS);
        // Nothing to show: go straight to the main screen without setting up the views.
        if (picPaths == null || picPaths.isEmpty()) {
            goMain();
            return;
        }
        // A total of 0 or below falls back to 5 seconds.
        second = total > 0 ? total : DEFAULT_SECONDS;
        viewPager = (ViewPager) findViewById(R.id.vp_advertising);
        btnSkip = (Button) findViewById(R.id.btn_skip);
        btnSkip.setOnClickListener(this);
        viewPager.setAdapter(new AdPagerAdapter());
        // post, not postDelayed, so the button shows the count at once.
        mHandler.post(countDown);
        if (autoPlay && picPaths.size() > 1) {
            mHandler.postDelayed(nextPage, AUTO_PLAY_INTERVAL);
        }
    }

    /**
     * 倒计时，每秒一次
     */
    private final Runnable countDown = new Runnable() {
        @Override
        public void run() {
            // With second = 3 the button reads 3, 2, 1 at 0, 1 and 2 seconds, and goMain runs at
            // about 3 seconds.
            if (second <= 0) {
                goMain();
                return;
            }
            btnSkip.setText("跳过 " + second);
            second--;
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * 自动轮播
     */
    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            // Wraps to the first page: with three pictures, page 2 goes to 0.
            viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % picPaths.size());
            mHandler.postDelayed(this, AUTO_PLAY_INTERVAL);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_skip:
                goMain();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like skip, entering the main screen instead of only closing this page.
        goMain();
    }

    /**
     * 进入主界面（只进一次）
     */
    private void goMain() {
        if (finished) {
            return;
        }
        finished = true;
        // Drops pending countdown and carousel ticks so neither fires after leaving.
        mHandler.removeCallbacksAndMessages(null);
        MainActivity.startAction(this);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Covers destruction that happens without goMain, so no runnable touches destroyed views.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private class AdPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return picPaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the ImageView that instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(AdvertisingActivity.this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The application context keeps the load independent of this activity's lifecycle.
            Glide.with(getApplicationContext()).load(picPaths.get(position)).into(imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are created fresh each time and removed once out of the pager's range.
            container.removeView((View) object);
        }
    }
}
