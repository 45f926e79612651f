/*
 * Lets the user pick group members to promote to managers. Both lists arrive as intent extras, and
 * selection flags live on the ContactsInfo objects the adapter shows. The finish button posts an
 * IContactsEvent with the chosen employee numbers. The reply comes back on the main thread through
 * onIContactsEvent, which moves the chosen members into the manager list and returns both lists as
 * the activity result.
 */
package com.nt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nt.R;
import com.nt.adapter.AddManagementAdapter;
import com.nt.application.App;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.ContactsInfo;
import com.nt.event.IContactsEvent;
import com.nt.utils.L;
import com.nt.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 添加群管理员：从群成员中勾选，提交后把选中的成员移到管理员列表，两个列表返回给ManagementActivity
 */
public class AddManagementActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener, AddManagementAdapter.OnClickListener {

    private String groupId;
    /**
     * Replaced by the intent's list in initViewsAndEvents; the adapter and the result share these
     * same objects.
     */
    private ArrayList<ContactsInfo> managersList = new ArrayList<>();
    private ArrayList<ContactsInfo> memberList = new ArrayList<>();
    private AddManagementAdapter addManagementAdapter;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_management;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // EventBus throws if the same subscriber registers twice, hence the check; onDestroy
        // unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        groupId = getIntent().getStringExtra("groupId");
        // These casts assume the caller put ArrayList extras under these keys.
        managersList = (ArrayList<ContactsInfo>) getIntent().getSerializableExtra("managersList");
        memberList = (ArrayList<ContactsInfo>) getIntent().getSerializableExtra("memberList");
        // ManagementActivity的“添加”占位项不是管理员
        Iterator<ContactsInfo> it = managersList.iterator();
        while (it.hasNext()) {
            if ("add_id".equals(it.next().getId())) {
                it.remove();
            }
        }
        // Clears flags left over from the calling screen so nothing starts preselected or gets
        // submitted by accident.
        for (ContactsInfo contactsInfo : memberList) {
            contactsInfo.setSelected(false);
        }
        initTitle("添加管理员");
        // The adapter holds memberList itself, so toggles made in selected() show after
        // notifyDataSetChanged.
        addManagementAdapter = new AddManagementAdapter(this, memberList);
        addManagementAdapter.setOnClickListener(this);
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(addManagementAdapter);
    }

    private void initTitle(String title) {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        Button btnAppear = (Button) findViewById(R.id.btn_appear);
        tvTitle.setText(title);
        btnAppear.setText("完成");
        btnAppear.setVisibility(View.VISIBLE);
        btnAppear.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left_back:
                finish();
                break;
            case R.id.btn_appear:
                addManagement();
                break;
        }
    }

    @Override
    public void selected(ContactsInfo contactsInfo) {
        // Called by the adapter's row click; toggles the member in place.
        contactsInfo.setSelected(!contactsInfo.isSelected());
        addManagementAdapter.notifyDataSetChanged();
    }

    /**
     * 提交选中的成员：{"groupId":..., "managers":[empNo...], "type":"1"}
     */
    private void addManagement() {
        if (!App.mIsNetConnect) {
            ToastUtils.showShort(this, "目前网络不可用");
            return;
        }
        try {
            // Without a group id nothing is sent and no message is shown.
            if (TextUtils.isEmpty(groupId)) {
                return;
            }
            JSONArray managers = new JSONArray();
            // Sends employee numbers from getEmpNo, not contact ids; members A, B, C with B and C
            // ticked give the empNo of B and of C.
            for (ContactsInfo contactsInfo : memberList) {
                if (contactsInfo.isSelected()) {
                    managers.put(contactsInfo.getEmpNo());
                }
            }
            if (managers.length() == 0) {
                ToastUtils.showShort(this, "请选择成员");
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("groupId", groupId);
            jsonObject.put("managers", managers);
            jsonObject.put("type", "1");
            L.e("jsonObject : " + jsonObject.toString());
            // The dialog stays up until a success or failure event hides it; the user cannot
            // cancel it.
            showLoadingDialog("添加管理员", "正在提交...");
            // Nothing waits here; the result arrives later as another IContactsEvent.
            EventBus.getDefault().post(new IContactsEvent(IContactsEvent.EContactsAction.ADD_CLUSTER_MANAGEMENT, jsonObject.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIContactsEvent(IContactsEvent event) {
        // On success the members still selected are the ones just submitted.
        if (event.getEContactsAction() == IContactsEvent.EContactsAction.ADD_CREATION_MANAGEMENT_SUCCEED) {
            hideLoadingDialog();
            // Removing through the iterator avoids ConcurrentModificationException while filtering
            // memberList.
            Iterator<ContactsInfo> it = memberList.iterator();
            while (it.hasNext()) {
                ContactsInfo contactsInfo = it.next();
                if (contactsInfo.isSelected()) {
                    // Flag cleared so moved members don't show as selected anywhere else.
                    contactsInfo.setSelected(false);
                    // Members A, B, C with B selected end as managers [..., B] and members [A, C].
                    managersList.add(contactsInfo);
                    it.remove();
                }
            }
            Toast.makeText(this, "添加成功", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra("managersList", managersList);
            intent.putExtra("memberList", memberList);
            // The caller receives both updated lists through onActivityResult.
            setResult(RESULT_OK, intent);
            finish();
        } else if (event.getEContactsAction() == IContactsEvent.EContactsAction.ADD_CREATION_MANAGEMENT_FAILURE) {
            hideLoadingDialog();
            // On failure the selection is kept so the user can submit again.
            Toast.makeText(this, "添加失败", Toast.LENGTH_SHORT).show();
        }
    }
}
