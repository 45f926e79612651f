/*
 * Shows the account and security menu with a back control and two entries. Each entry starts its
 * own activity, one for phone binding and one for password change; the back control finishes this
 * screen.
 */
package com.nt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nt.R;
import com.nt.base.BaseSwipeBackCompatActivity;

// 账户与安全的Activity
public class UserSecretActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_user_secret;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        initTitle("账户与安全");
        findViewById(R.id.bind_setting).setOnClickListener(this);
        findViewById(R.id.password_setting).setOnClickListener(this);
    }

    private void initTitle(String title) {
        // The back control's listener is attached here, next to setting the title text, rather
        // than in initViewsAndEvents.
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        TextView ltv = (TextView) findViewById(R.id.tv_title);
        ltv.setText(title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Each menu entry starts a new screen on top of this one without finishing it, so going
        // back returns here.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.rl_left_back : // 点击返回键
                finish();
                break;
            case R.id.bind_setting : // 绑定设置与更改
                intent = new Intent(UserSecretActivity.this, UserBindPhoneActivity.class);
                startActivity(intent);
                break;
            case R.id.password_setting : // 密码修改与管理
                intent = new Intent(UserSecretActivity.this, UserUpdatePasswordActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
