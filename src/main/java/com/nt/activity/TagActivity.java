/*
 * Shows a tag list screen: the layout-id hook returns activity_tag, and the view setup hook fills
 * the shared title bar with a title, a back area and an "编辑" button made visible. Clicks on the
 * title bar come back to this activity's onClick, which finishes the screen when the back area is
 * tapped.
 */
package com.nt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nt.R;
import com.nt.base.BaseSwipeBackCompatActivity;

/**
 * 标签列表
 */
public class TagActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_tag;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        initTitle("标签列表");
    }

    private void initTitle(String title) {
        TextView tvTitle= (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        tvTitle.setText(title);
        Button btnAppear = (Button) findViewById(R.id.btn_appear);
        btnAppear.setText("编辑");
        btnAppear.setVisibility(View.VISIBLE);
        btnAppear.setOnClickListener(this);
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
