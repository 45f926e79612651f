/*
 * Shows a group chat's members, with managers first and the creator at the very top, and lets only
 * the creator add or delete members. The manager and member lists arrive as intent extras and
 * getDate merges them into contactsInfoList, the list handed to the adapter. Adding goes through
 * ContactsActivity started for a result, and onActivityResult rebuilds all three lists from what
 * comes back. Deleting posts the selected ids as an EventBus event, and onIContactsEvent handles
 * the success or failure event by pruning the lists and asking for a fresh member list. The
 * activity registers on EventBus during initialisation and unregisters in onDestroy.
 */
package com.nt.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nt.R;
import com.nt.adapter.MemberAdapter;
import com.nt.application.App;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.ContactsInfo;
import com.nt.event.IContactsEvent;
import com.nt.utils.L;
import com.nt.utils.SPUtils;
import com.nt.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 群聊成员
 */
public class MemberActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {
    /**
     * Combined rows shown by the adapter; it is only changed in place and never reassigned, and it
     * must stay in step with managersList and memberList when members are added or removed.
     */
    private ArrayList<ContactsInfo> contactsInfoList = new ArrayList<>();
    private ArrayList<ContactsInfo> managersList = new ArrayList<>();
    private ArrayList<ContactsInfo> memberList = new ArrayList<>();
    private MemberAdapter memberAdapter;
    private Button btnAppear;
    private int screenWidth;
    private String groupId;
    private String creatorId;
    /**
     * Marks the add-member pick so onActivityResult reacts only to that result.
     */
    public static final int REQUEST_CODE = 1000;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initViewsAndEvents so no events reach a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_management;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // EventBus throws if the same subscriber registers twice, so the check keeps a repeated
        // init from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Point point = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(point);
        screenWidth = point.x;
        groupId = getIntent().getStringExtra("groupId");
        creatorId = getIntent().getStringExtra("creatorId");
        // Callers must pass both list extras; getDate and the manager count below use them without
        // a null check.
        managersList = (ArrayList<ContactsInfo>) getIntent().getSerializableExtra("managersList");
        memberList = (ArrayList<ContactsInfo>) getIntent().getSerializableExtra("memberList");
        initTitle("群聊成员");
        // Must run before the adapter is built; afterwards the first managersList.size() rows are
        // managers, which is the count handed to the adapter.
        getDate();
        memberAdapter = new MemberAdapter(this, contactsInfoList, managersList.size());
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(memberAdapter);

    }

    /**
     * 标题栏
     */
    private void initTitle(String title) {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        btnAppear = (Button) findViewById(R.id.btn_appear);
        tvTitle.setText(title);
        String loginId = SPUtils.getSPString(this, "account_username");
        // The action button appears only when the logged-in account is the group creator; everyone
        // else gets a read-only list.
        if (!TextUtils.isEmpty(creatorId) && creatorId.equals(loginId)) {
            btnAppear.setText("操作");
            btnAppear.setVisibility(View.VISIBLE);
            btnAppear.setOnClickListener(this);
        }
    }


    /**
     * 获取数据
     */
    private void getDate() {
        // The creator is inserted at index 0 and the other managers keep their order behind it;
        // for managers [A, C, B] with C the creator and members [D], the list grows [A], [C, A],
        // [C, A, B], then [C, A, B, D]. Nothing is cleared here, so callers must empty
        // contactsInfoList first.
        for (ContactsInfo contactsInfo : managersList) {
            if (contactsInfo.getEmpNo().equals(creatorId)) {
                contactsInfoList.add(0, contactsInfo);
            } else {
                contactsInfoList.add(contactsInfo);
            }
        }
        contactsInfoList.addAll(memberList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left_back:
                this.finish();
                break;
            case R.id.btn_appear:
                // One button does two jobs: in edit mode it sends the deletion, otherwise it opens
                // the operation sheet.
                if (memberAdapter.isEdit()) {
                    deleteMember();
                } else {
                    operation();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 删除成员
     */
    private void deleteMember() {
        if (!App.mIsNetConnect) {
            ToastUtils.showShort(this, "目前网络不可用");
            return;
        }
        try {
            L.e("groupId : " + groupId);
            // With no group id the method returns quietly and nothing is posted.
            if (TextUtils.isEmpty(groupId)) {
                return;
            }
            JSONArray jsonArray = new JSONArray();
            // Collects the empNo of every ticked row, managers and members alike; if nothing is
            // ticked, the request still goes out with an empty members array.
            for (ContactsInfo contactsInfo : contactsInfoList) {
                if (contactsInfo.isSelected()) {
                    jsonArray.put(contactsInfo.getEmpNo());
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("groupId", groupId);
            jsonObject.put("members", jsonArray);
            L.e("jsonObject : " + jsonObject.toString());
            // The outcome comes back as a DELETE_CREATION_MEMBER_SUCCEED or FAILURE event, handled
            // in onIContactsEvent.
            EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.DELETE_CLUSTER_MEMBER, jsonObject.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Delivered on the main thread so the Toast and adapter updates can run directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIContactsEvent(IContactsEvent iContactsEvent) {
        if (iContactsEvent.getEContactsAction() == IContactsEvent.EContactsAction.DELETE_CREATION_MEMBER_SUCCEED) {
            Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();
            // Removing through the iterator avoids a ConcurrentModificationException, and each
            // removed entry is also dropped from the source lists so a later add or rebuild does
            // not bring it back.
            Iterator<ContactsInfo> it = contactsInfoList.iterator();
            while (it.hasNext()) {
                ContactsInfo contactsInfo = it.next();
                if (contactsInfo.isSelected()) {
                    it.remove();
                    managersList.remove(contactsInfo);
                    memberList.remove(contactsInfo);
                }
            }
            memberAdapter.notifyDataSetChanged();
            // Leaves edit mode and restores the label, so the next click opens the sheet again.
            memberAdapter.setEdit(false);
            btnAppear.setText("操作");
            // Asks for the group's member list again after the deletion.
            EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.GET_CLUSTER_MEMBER, groupId));
        } else if (iContactsEvent.getEContactsAction() == IContactsEvent.EContactsAction.DELETE_CREATION_MEMBER_FAILURE) {
            Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 操作
     */
    private void operation() {
        if (!App.mIsNetConnect) {
            ToastUtils.showShort(this, "目前网络不可用");
            return;
        }
        final View view = getLayoutInflater().inflate(R.layout.popupwindow_operation_bottom, null);
        final Dialog dlg = new Dialog(this, R.style.alert_dialog_theme);
        dlg.setContentView(view);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        // Add hands the group id and current lists to the picker; its answer is handled in
        // onActivityResult under REQUEST_CODE.
        view.findViewById(R.id.rl_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MemberActivity.this, ContactsActivity.class);
                intent.putExtra("from", 2);
                intent.putExtra("groupId", groupId);
                intent.putExtra("managersList", managersList);
                intent.putExtra("memberList", memberList);
                startActivityForResult(intent, REQUEST_CODE);
                dlg.dismiss();
            }
        });
        view.findViewById(R.id.rl_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete only switches the list into selection mode; nothing is sent until the
                // button, now labelled delete, is pressed again.
                memberAdapter.setEdit(true);
                btnAppear.setText("删除");
                memberAdapter.notifyDataSetChanged();
                dlg.dismiss();
            }
        });
        view.findViewById(R.id.ll_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewCancel) {
                dlg.dismiss();
            }
        });
        // Pins the sheet to the bottom edge at the full screen width measured during
        // initialisation.
        Window window = dlg.getWindow();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams p = window.getAttributes();
        p.y = 0;
        p.width = screenWidth;
        window.setWindowAnimations(R.style.AnimBottom); //添加动画
        window.setAttributes(p);
        dlg.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to a successful return from the add pick; the result intent must carry both
        // lists.
        if (requestCode == REQUEST_CODE && RESULT_OK == resultCode) {
            EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.GET_CLUSTER_MEMBER, groupId));
            // All three lists are emptied because getDate only appends; without this every row
            // would appear twice.
            managersList.clear();
            memberList.clear();
            contactsInfoList.clear();
            managersList.addAll((ArrayList<ContactsInfo>) data.getSerializableExtra("managersList"));
            memberList.addAll((ArrayList<ContactsInfo>) data.getSerializableExtra("memberList"));
            // the ones just added come back ticked from the picker, and would be taken for deletion
            for (ContactsInfo contactsInfo : memberList) {
                contactsInfo.setSelected(false);
            }
            getDate();
            memberAdapter.notifyDataSetChanged();
        }
    }
}
