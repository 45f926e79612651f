/*
 * Runs a three-page swipeable intro screen. A ViewPager shows three inflated guide layouts, and a
 * page-change listener updates three dot indicators to match the current page. Tapping the third
 * page stores the key_start preference, opens LoginActivity and finishes this screen.
 */
package com.nt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nt.R;
import com.nt.base.BaseAppCompatActivity;
import com.nt.utils.SPUtils;

import java.util.ArrayList;

public class PresentActivity extends BaseAppCompatActivity {

    /**
     * Dot indicators, one per page: the current page shows dot2 and the others show dot1, and all
     * three are hidden on the last page.
     */
    private ImageView mPage0;
    private ImageView mPage1;
    private ImageView mPage2;
    private ViewPager mViewPager;

    @Override
    protected int getContentViewLayoutID() {
        // Clears the base class's statusBarCompat flag for this screen before the layout ID is
        // handed back.
        statusBarCompat = false;
        return R.layout.activity_present;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        mViewPager = (ViewPager) findViewById(R.id.present_viewpager);
        mViewPager.addOnPageChangeListener(new MyOnPageChangeListener());

        mPage0 = (ImageView) findViewById(R.id.page0);
        mPage1 = (ImageView) findViewById(R.id.page1);
        mPage2 = (ImageView) findViewById(R.id.page2);
        LayoutInflater mInflater = LayoutInflater.from(this);
        // Inflated with no parent because instantiateItem adds each view to the pager's container
        // itself.
        View view1 = mInflater.inflate(R.layout.layout_guide_page_one, null);
        View view2 = mInflater.inflate(R.layout.layout_guide_page_two, null);
        View view3 = mInflater.inflate(R.layout.layout_guide_page_three, null);
        // The list order is the page order, so index 0, 1 and 2 here match cases 0, 1 and 2 in
        // onPageSelected; final lets the anonymous adapter capture it.
        final ArrayList<View> views = new ArrayList<View>();
        views.add(view1);
        views.add(view2);
        views.add(view3);

        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                // instantiateItem returns the page view itself as the key object, so an identity
                // comparison is enough.
                return view == o;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the same view object that instantiateItem added at this position, so a
                // page can be added again when the user swipes back.
                container.removeView(views.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(views.get(position));
                return views.get(position);
            }
        };
        mViewPager.setAdapter(pagerAdapter);

        // Only the last page is clickable; the first two pages can only be swiped past.
        view3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startButton();
            }
        });

    }

    /**
     * 启动LoginActivity，并将 key_start 保存为 true
     */
    public void startButton() {
        SPUtils.put(this, "key_start", true);
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
        // Finishing means Back from the login screen does not return to the intro.
        finish();
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    mPage0.setImageDrawable(getResources().getDrawable(R.drawable.dot2));
                    mPage1.setImageDrawable(getResources().getDrawable(R.drawable.dot1));
                    mPage0.setVisibility(View.VISIBLE);
                    mPage1.setVisibility(View.VISIBLE);
                    mPage2.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    mPage1.setImageDrawable(getResources().getDrawable(R.drawable.dot2));
                    mPage0.setImageDrawable(getResources().getDrawable(R.drawable.dot1));
                    mPage2.setImageDrawable(getResources().getDrawable(R.drawable.dot1));
                    mPage0.setVisibility(View.VISIBLE);
                    mPage1.setVisibility(View.VISIBLE);
                    mPage2.setVisibility(View.VISIBLE);
                    break;
                // On the last page all dots are hidden; swiping back to page 0 or 1 makes them
                // visible again.
                case 2:
                    mPage0.setVisibility(View.GONE);
                    mPage1.setVisibility(View.GONE);
                    mPage2.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }
}
