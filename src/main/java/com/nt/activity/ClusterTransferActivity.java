/*
 * Moves ownership of a group to another member. The intent supplies the group id, the creator id
 * and the manager and member lists. These are merged into one list without the creator and shown
 * through ClusterTransferAdapter. Tapping a row calls selected(), which keeps exactly one row
 * marked. The confirm button posts a TRANSFER_CLUSTER event on EventBus with a JSON body. The
 * reply event, handled on the main thread, shows the outcome; on success the activity requests a
 * member reload and closes.
 */
package com.nt.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nt.R;
import com.nt.adapter.ClusterTransferAdapter;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.ContactsInfo;
import com.nt.event.IContactsEvent;
import com.nt.utils.L;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class ClusterTransferActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener, ClusterTransferAdapter.OnClickListener {

    /**
     * Backing list shared with the adapter; every change to it is followed by notifyDataSetChanged
     * so the rows redraw.
     */
    private ArrayList<ContactsInfo> contactsInfos = new ArrayList<ContactsInfo>();
    private ClusterTransferAdapter adapter;
    /**
     * Current pick, null until a row is chosen; onClick checks it before any request is sent.
     */
    private ContactsInfo contactsInfo = null;
    private String groupId;

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_cluster_transfer;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // EventBus throws if the same subscriber is registered twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        groupId = getIntent().getStringExtra("groupId");
        String creatorId = getIntent().getStringExtra("creatorId");
        ArrayList<ContactsInfo> managersList = (ArrayList<ContactsInfo>) getIntent().getSerializableExtra("managersList");
        ArrayList<ContactsInfo> memberList = (ArrayList<ContactsInfo>) getIntent().getSerializableExtra("memberList");
        // Both extras must be present; a missing list makes addAll throw here.
        contactsInfos.addAll(managersList);
        contactsInfos.addAll(memberList);
        // The current owner cannot be the transfer target
        if (contactsInfos.size() > 0) {
            // Removal goes through the iterator so the list can shrink during the walk, and every
            // entry matching creatorId is dropped, duplicates included.
            for (Iterator<ContactsInfo> it = contactsInfos.iterator(); it.hasNext(); ) {
                ContactsInfo info = it.next();
                if (info.getEmpNo().equals(creatorId)) {
                    it.remove();
                }
            }
        }
        initTitle("转让群主");
        ListView listView = (ListView) findViewById(R.id.list_view);
        adapter = new ClusterTransferAdapter(this, contactsInfos);
        listView.setAdapter(adapter);
        // Row taps come back through selected(), so the listener must be set on the adapter that
        // the list view shows.
        adapter.setOnClickListener(this);
    }

    private void initTitle(String title) {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        Button btnAppear = (Button) findViewById(R.id.btn_appear);
        tvTitle.setText(title);
        btnAppear.setText("确定");
        btnAppear.setVisibility(View.VISIBLE);
        btnAppear.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_appear:
                if (contactsInfo == null) {
                    Toast.makeText(this, "请选择群主", Toast.LENGTH_SHORT).show();
                    return;
                }
                transferCreator();
                break;
            case R.id.rl_left_back:
                finish();
                break;
        }
    }

    @Override
    public void selected(ContactsInfo contactsInfo) {
        // A null pick is still stored, which clears the choice, so confirm then shows the prompt
        // instead of sending.
        this.contactsInfo = contactsInfo;
        if (contactsInfo == null) {
            return;
        }
        // Clearing every flag before setting one keeps the choice single: pick A, then B, and only
        // B ends up marked.
        for (ContactsInfo info : contactsInfos) {
            info.setSelected(false);
        }
        this.contactsInfo.setSelected(true);
        adapter.notifyDataSetChanged();
    }

    private void transferCreator() {
        try {
            L.e("groupId : " + groupId);
            // Without a group id nothing is posted and no message is shown.
            if (TextUtils.isEmpty(groupId)) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("groupId", groupId);
            // Body looks like {"groupId":"g1","groupOwner":"e7"}; a JSONException from put is
            // caught below.
            jsonObject.put("groupOwner", contactsInfo.getEmpNo());
            L.e("jsonObject : " + jsonObject.toString());
            // The activity only posts the request; it learns the result through onIContactsEvent.
            EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.TRANSFER_CLUSTER,
                    jsonObject.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIContactsEvent(IContactsEvent event) {
        // Other actions on the bus are ignored here.
        if (event.getEContactsAction() == IContactsEvent.EContactsAction.TRANSFER_CLUSTER_SUCCEED) {
            Toast.makeText(this, "转让成功", Toast.LENGTH_SHORT).show();
            // The member refresh is posted before finish so subscribers reload the group with its
            // new owner.
            EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.GET_CLUSTER_MEMBER,
                    groupId));
            finish();
        } else if (event.getEContactsAction() == IContactsEvent.EContactsAction.TRANSFER_CLUSTER_FAILURE) {
            Toast.makeText(this, "转让失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initViewsAndEvents so the finished activity gets no more
        // events.
        EventBus.getDefault().unregister(this);
    }
}
