/*
 * Shows a swipe-back screen from the activity_subordinate layout, sets its title bar text and
 * closes when the back area of the title bar is tapped; startAction launches it from any Context
 * without extras.
 */
package com.nt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nt.R;
import com.nt.base.BaseSwipeBackCompatActivity;

public class SubordinateActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {

    public static void startAction(Context mContext) {
        mContext.startActivity(new Intent(mContext, SubordinateActivity.class));
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        initTitle("我的下属");
    }

    /**
     * Needs tv_title and rl_left_back in the layout. Without them findViewById returns null and
     * the calls below fail.
     */
    private void initTitle(String name) {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        View backRL = findViewById(R.id.rl_left_back);
        backRL.setOnClickListener(this);
        tvTitle.setText(name);
    }

    /**
     * 标题栏点击事件监听
     */
    @Override
    public void onClick(View v) {
        // Only the back area is handled. Other views that reach this listener do nothing.
        switch (v.getId()) {
            case R.id.rl_left_back:
                finish();
                break;
        }
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_subordinate;
    }
}
