/*
 * Team management screen that sets its title bar and sends two clicks through one onClick. The
 * back area finishes the activity, and the team-view row opens TeamViewActivity.
 */
package com.nt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nt.R;
import com.nt.base.BaseSwipeBackCompatActivity;

/**
 * 团队管理
 */
public class TeamMMTActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_team_mmt;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        initTitle("团队管理");
        // The row registers this activity as its listener here; without it, the rl_team_view case
        // in onClick would never run.
        findViewById(R.id.rl_team_view).setOnClickListener(this);
    }

    private void initTitle(String title) {
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        TextView tvTitle= (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(title);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_left_back:
                finish();
                break;
            case R.id.rl_team_view:
                // Starts TeamViewActivity on top of this one, so pressing back there returns to
                // this screen.
                startActivity(new Intent(this,TeamViewActivity.class));
                break;
        }
    }
}
