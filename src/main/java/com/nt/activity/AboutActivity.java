/*
 * Shows the installed version and, when the launching intent carries an AppUpdate, the latest
 * version and its description. The update button appears only if the two version strings differ.
 * Tapping it hands the download URL, description and mandatory flag to AppUpDate.
 */
package com.nt.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nt.R;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.AppUpdate;
import com.nt.update.AppUpDate;
import com.nt.utils.VersionUtils;

/**
 * 关于：当前版本、最新版本说明，有新版本时可更新
 */
public class AboutActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {

    private AppUpdate appUpdate;

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_about;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Null when the caller passed no "appUpdate" extra; then only the current version is
        // shown.
        appUpdate = (AppUpdate) getIntent().getSerializableExtra("appUpdate");
        initTitle("关于");
        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        TextView tvNewVersion = (TextView) findViewById(R.id.tv_new_version);
        TextView tvDiscription = (TextView) findViewById(R.id.tv_discription);
        Button btnUpdate = (Button) findViewById(R.id.btn_update);
        String version = VersionUtils.getVersion(this);
        tvVersion.setText("当前版本：" + version);
        if (appUpdate == null) {
            return;
        }
        tvNewVersion.setText("最新版本：" + appUpdate.getVersion());
        tvDiscription.setText(appUpdate.getDiscription());
        // Any case-insensitive difference counts, not only a higher number: installed "1.2"
        // against "1.3" or "1.1" both show the button.
        if (!TextUtils.isEmpty(appUpdate.getVersion()) && !version.equalsIgnoreCase(appUpdate.getVersion())) {
            btnUpdate.setVisibility(View.VISIBLE);
            btnUpdate.setOnClickListener(this);
        }
    }

    private void initTitle(String title) {
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left_back:
                finish();
                break;
            case R.id.btn_update:
                AppUpDate appUpDate = new AppUpDate(this, false);
                // appUpdate is non-null here because the button only gets this listener after the
                // null check above.
                appUpDate.checkUpDate(appUpdate.getDownloadUrl(), appUpdate.getDiscription(), appUpdate.getMandatoryUpdate());
                break;
        }
    }
}
