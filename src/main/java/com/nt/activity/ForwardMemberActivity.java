package com.nt.activity;

import android.os.Bundle;

import com.nt.R;
import com.nt.base.BaseSwipeBackCompatActivity;

/**
 * Only sets up its layout; it registers no listeners and loads no data.
 */
public class ForwardMemberActivity extends BaseSwipeBackCompatActivity {
    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_forward_member;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

    }

}
