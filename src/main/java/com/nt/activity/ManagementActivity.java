/*
 * Lists a group's managers with the creator first and lets the creator add or remove managers. The
 * group id, creator id, and manager and member lists arrive as intent extras. When the logged-in
 * account is the creator, an edit button and a placeholder "add_id" row are shown. Adding opens
 * AddManagementActivity for a result and reloads both lists from it. Removing posts request events
 * on EventBus, and the matching success event moves the removed contact from the manager list to
 * the member list.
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
import com.nt.adapter.ManagementAdapter;
import com.nt.application.App;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.ContactsInfo;
import com.nt.event.IContactsEvent;
import com.nt.utils.L;
import com.nt.utils.SPUtils;
import com.nt.utils.ToastUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class ManagementActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener, ManagementAdapter.OnClickListener {

    private Button btnAppear;
    private static final int REQUEST_CODE = 1000;
    private String account;
    private String groupId;
    private String creatorId;
    /**
     * Replaced by the intent extra in initViewsAndEvents. Later code clears and refills this same
     * object, which is the one handed to the adapter.
     */
    private ArrayList<ContactsInfo> managersList = new ArrayList<>();
    private ArrayList<ContactsInfo> memberList = new ArrayList<>();
    private ManagementAdapter managementAdapter;
    private ContactsInfo contactsInfo;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Registration is guarded because EventBus rejects registering the same subscriber twice;
        // onDestroy undoes it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        groupId = getIntent().getStringExtra("groupId");
        creatorId = getIntent().getStringExtra("creatorId");
        managersList = (ArrayList<ContactsInfo>) getIntent().getSerializableExtra("managersList");
        memberList = (ArrayList<ContactsInfo>) getIntent().getSerializableExtra("memberList");
        // initTitle must run before setManagementDate, because it loads the account that
        // setManagementDate compares with the creator id.
        initTitle("管理员");
        setManagementDate();
        managementAdapter = new ManagementAdapter(this, managersList, creatorId);
        managementAdapter.setOnClickListener(this);
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(managementAdapter);

    }

    /**
     * Moves the manager whose employee number equals the creator id to the front (the last match
     * if there are several). Then, for the creator only, appends a placeholder row with id
     * "add_id". Call it only on a list without that row, as in init and after clearing in
     * onActivityResult, or a second placeholder is added.
     */
    private void setManagementDate() {
        ContactsInfo findContactsInfo = null;
        for (ContactsInfo contactsInfo : managersList) {
            if (contactsInfo.getEmpNo().equals(creatorId)) {
                findContactsInfo = contactsInfo;
            }
        }
        if (findContactsInfo != null) {
            managersList.remove(findContactsInfo);
            managersList.add(0, findContactsInfo);
        }
        if (!TextUtils.isEmpty(creatorId) && creatorId.equals(account)) {
            ContactsInfo contactsInfo = new ContactsInfo();
            contactsInfo.setId("add_id");
            contactsInfo.setfName(""); // the adapter reads a name off every row
            managersList.add(contactsInfo);
        }
    }

    private void initTitle(String titleName) {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        btnAppear = (Button) findViewById(R.id.btn_appear);

        tvTitle.setText(titleName);
        account = SPUtils.getSPString(this, "account_username");
        if (!TextUtils.isEmpty(creatorId) && creatorId.equals(account)) {
            btnAppear.setText("编辑");
            btnAppear.setVisibility(View.VISIBLE);
            btnAppear.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left_back:
                finish();
                break;
            case R.id.btn_appear:
                editManagement();
                break;
        }
    }

    /**
     * Toggles the adapter between view and edit mode, switches the button label between "编辑" and
     * "完成", and redraws the rows.
     */
    private void editManagement() {
        if (managementAdapter.isEdit()) {
            btnAppear.setText("编辑");
            managementAdapter.setEdit(false);
        } else {
            btnAppear.setText("完成");
            managementAdapter.setEdit(true);
        }
        managementAdapter.notifyDataSetChanged();
    }

    @Override
    public void addManagement() {
        Intent intent = new Intent(this, AddManagementActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("creatorId", creatorId);
        // The manager list passed on includes the creator's placeholder row when it is present.
        intent.putExtra("managersList", managersList);
        intent.putExtra("memberList", memberList);
        startActivityForResult(intent, REQUEST_CODE);
    }


    @Override
    public void deleteManagement(ContactsInfo contactsInfo) {
        // Without a network, a toast is shown and nothing is sent; an empty group id also sends
        // nothing.
        if (!App.mIsNetConnect) {
            ToastUtils.showShort(this, "目前网络不可用");
            return;
        }
        try {
            // Remembered so that the success event can move this contact; it is set even when no
            // request goes out.
            this.contactsInfo = contactsInfo;
            L.e("groupId : " + groupId);
            if (TextUtils.isEmpty(groupId))
                return;
            // The request body is {"groupId": id, "managers": [empNo], "type": "0"}, and a member
            // refresh is posted right after it.
            JSONArray managers = new JSONArray();
            managers.put(contactsInfo.getEmpNo());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("groupId", groupId);
            jsonObject.put("managers", managers);
            jsonObject.put("type", "0");
            L.e("jsonObject : " +jsonObject.toString());
            EventBus.getDefault().post(new IContactsEvent(IContactsEvent.EContactsAction.DELETE_CLUSTER_MANAGEMENT, jsonObject.toString()));
            EventBus.getDefault().post(new IContactsEvent(IContactsEvent.EContactsAction.GET_CLUSTER_MEMBER, groupId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIContactsEvent(IContactsEvent event) {
        // Only the success action changes the lists; the removed contact is appended to the end of
        // the members.
        if (event.getEContactsAction() == IContactsEvent.EContactsAction.DELETE_CREATION_MANAGEMENT_SUCCEED) {

            if (contactsInfo != null) {
                memberList.add(contactsInfo);
                managersList.remove(contactsInfo);
                managementAdapter.notifyDataSetChanged();
            }
            Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();
        } else if (event.getEContactsAction() == IContactsEvent.EContactsAction.DELETE_CREATION_MANAGEMENT_FAILURE) {

            Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The lists are cleared and refilled rather than replaced, so the adapter keeps the same
        // object. setManagementDate then reorders the managers and restores the placeholder row
        // that clearing dropped.
        if (requestCode == REQUEST_CODE && RESULT_OK == resultCode) {
            EventBus.getDefault().post(new IContactsEvent(IContactsEvent.EContactsAction.GET_CLUSTER_MEMBER, groupId));
            managersList.clear();
            memberList.clear();
            managersList.addAll((ArrayList<ContactsInfo>) data.getSerializableExtra("managersList"));
            memberList.addAll((ArrayList<ContactsInfo>) data.getSerializableExtra("memberList"));
            setManagementDate();
            managementAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_management;
    }
}
