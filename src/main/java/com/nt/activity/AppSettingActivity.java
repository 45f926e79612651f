/*
 * Lists every app menu item stored for the logged-in account and opens one when tapped. The item
 * list is shared by the adapter and the click handler. It is filled from the local database by
 * user code after the adapter is attached, and MenuIControl decides what a tap does.
 */
package com.nt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nt.R;
import com.nt.adapter.MenuSettingAdapter;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.MenuItemPower;
import com.nt.control.MenuIControl;
import com.nt.db.DBManager;
import com.nt.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用设置：当前账号的全部应用，按分类列出，点击打开
 */
public class AppSettingActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {

    /**
     * Same instance the adapter shows and the click handler indexes, so a row position maps
     * straight to an item.
     */
    private final List<MenuItemPower> menuItemPowers = new ArrayList<>();
    private MenuIControl menuIControl;

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_app_setting;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        initTitle("应用设置");
        menuIControl = new MenuIControl(this);
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(new MenuSettingAdapter(this, menuItemPowers));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes the shared list, matching the adapter's rows.
                menuIControl.onClickListener(menuItemPowers.get(position));
            }
        });
        try {
            // The account key is the value stored under "account_username".
            String userCode = SPUtils.getSPString(this, "account_username");
            DBManager.instance(this).getMenuItemPowerTable().queryMenuItems(userCode, menuItemPowers);
        } catch (Exception e) {
            e.printStackTrace();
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
        }
    }
}
