/*
 * Renames a group. save() checks the new name and sends the update as JSON over EventBus. The
 * success reply refreshes the group's members, stores the name in the local database and closes
 * the screen. A failure reply only shows a message, so the user can try again.
 */
package com.nt.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nt.R;
import com.nt.application.App;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.db.DBManager;
import com.nt.event.IContactsEvent;
import com.nt.utils.ToastUtils;
import com.nt.view.MyEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class EditActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {

    private MyEditText editText;
    /**
     * Starts as the current group name and becomes the submitted name once a request is sent.
     */
    private String name;
    private String groupId;

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_edit;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        name = getIntent().getStringExtra("name");
        groupId = getIntent().getStringExtra("groupId");
        initTitle("修改群名称");
        initView();
    }

    private void initTitle(String title) {
        TextView mTitle = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        Button mAppear = (Button) findViewById(R.id.btn_appear);
        mAppear.setText("保存");
        mAppear.setVisibility(View.VISIBLE);
        mAppear.setOnClickListener(this);
        mTitle.setText(title);
    }

    private void initView() {
        editText = (MyEditText) findViewById(R.id.editText);

        editText.setText(name);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIContactsEvent(IContactsEvent event) {
        // Replies are not matched to a group id, so any success reply is applied to this screen's
        // group.
        if(event.getEContactsAction() == IContactsEvent.EContactsAction.UPDATE_CLUSTER_NAME_SUCCEED) {
            EventBus.getDefault().post(new IContactsEvent<>(
                    IContactsEvent.EContactsAction.GET_CLUSTER_MEMBER,groupId));
            DBManager.instance(this).getClusterInfoDb().updateClusterName(name,groupId);
            Toast.makeText(this,"修改成功",Toast.LENGTH_SHORT).show();
            finish();
        }else if(event.getEContactsAction() == IContactsEvent.EContactsAction.UPDATE_CLUSTER_NAME_FAILURE) {
            Toast.makeText(this,"修改失败",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_left_back:
                finish();
                break;
            case R.id.btn_appear:
                save();
                break;
        }
    }

    /**
     * Does nothing for empty text, unchanged text, a missing groupId or no network; only the last
     * case tells the user why.
     */
    private void save() {
        try {
            String name1 = editText.getText().toString();

            if(TextUtils.isEmpty(name1)) {
                return;
            }
            // A missing "name" extra makes this throw, and the catch below only prints it.
            if(name.equals(name1)) {
                return;
            }
            if(TextUtils.isEmpty(groupId)) {
                return;
            }
            if(!App.mIsNetConnect) {
                ToastUtils.showShort(EditActivity.this,"目前网络不可用");
                return;
            }
            // Set before posting, so the success handler writes the new name to the database.
            name = name1;
            JSONObject object = new JSONObject();
            object.put("groupName",name1);
            object.put("groupId",groupId);
            // The description and announcement are sent empty along with the new name.
            object.put("discription","");
            object.put("announce","");
            EventBus.getDefault().post(new IContactsEvent<>(
                    IContactsEvent.EContactsAction.UPDATE_CLUSTER_NAME,
                    object.toString()));
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
