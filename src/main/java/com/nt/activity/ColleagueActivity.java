/*
 * Shows a titled screen whose only wired control is the back button, which closes it; startAction
 * opens it from any Context.
 */
package com.nt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nt.R;
import com.nt.base.BaseSwipeBackCompatActivity;

public class ColleagueActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_colleague;
    }

    /**
     * Starts with an empty intent, so initViewsAndEvents reads no extras.
     */
    public static void startAction(Context context) {
        context.startActivity(new Intent(context, ColleagueActivity.class));
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        initTitle("关注的同事");
    }

    /**
     * Sets the title text and wires the back area to this activity's onClick.
     */
    private void initTitle(String title) {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        tvTitle.setText(title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left_back:
                finish();
                break;
        }
    }
}
