/*
 * Member viewing screen with two radio buttons that switch between a department panel and a group
 * panel. The four views are looked up once in the setup hook and kept in fields, so onClick can
 * toggle them without looking them up again. The back area in the title bar finishes the activity.
 */
package com.nt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nt.R;
import com.nt.base.BaseSwipeBackCompatActivity;

/**
 * 组织成员查看
 */
public class TeamViewActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {
    private LinearLayout llDept,llGroup;
    private RadioButton rbDept,rbGroup;
    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_team_view;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        llDept = (LinearLayout) findViewById(R.id.ll_dept);
        llGroup = (LinearLayout) findViewById(R.id.ll_group);
        rbDept = (RadioButton) findViewById(R.id.rb_dept);
        rbGroup = (RadioButton) findViewById(R.id.rb_group);

        // Starts on the department tab by checking rbDept and showing llDept; llGroup keeps
        // whatever visibility the layout gives it.
        rbDept.setChecked(true);
        llDept.setVisibility(View.VISIBLE);
        rbDept.setOnClickListener(this);
        rbGroup.setOnClickListener(this);

        initTitle("组织成员查看");
    }

    private void initTitle(String title) {
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Each tab case hides the other panel before showing its own, so after any tab click
            // exactly one panel is visible.
            case R.id.rb_dept:
                llGroup.setVisibility(View.GONE);
                llDept.setVisibility(View.VISIBLE);
                break;
            case R.id.rb_group:
                llDept.setVisibility(View.GONE);
                llGroup.setVisibility(View.VISIBLE);
                break;
            case R.id.rl_left_back:
                finish();
                break;
        }
    }
}
