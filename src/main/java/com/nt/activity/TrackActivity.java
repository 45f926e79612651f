/*
 * Footprint screen that only sets up its title bar. The setup hook writes a fixed title that
 * includes the count 3 and registers the back area, and a click there finishes the activity in
 * onClick.
 */
package com.nt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nt.R;
import com.nt.base.BaseSwipeBackCompatActivity;

/**我的足迹
 */
public class TrackActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_track;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        initTitle("我的足迹(3)");
    }

    private void initTitle(String title) {
        // This registration is what routes a back tap to the rl_left_back case in onClick below.
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_left_back:
                finish();
                break;
        }
    }
}
