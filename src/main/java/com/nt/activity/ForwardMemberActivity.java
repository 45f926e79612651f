package com.nt.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.nt.R;
import com.nt.adapter.ClusterTransferAdapter;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.ContactsInfo;
import com.nt.bean.MessageInfo;
import com.nt.db.DBManager;
import com.nt.thread.SyncMessageThread;

import java.util.ArrayList;

/**
 * Lists the contacts the app holds; a tap sends a copy of the message in the "message" extra to
 * that person, as ChatActivity sends one, and closes.
 */
public class ForwardMemberActivity extends BaseSwipeBackCompatActivity implements ClusterTransferAdapter.OnClickListener {

    private ArrayList<ContactsInfo> contactsInfos = new ArrayList<ContactsInfo>();

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_forward_member;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        DBManager.instance(this).getContactsInfoDb().queryContactsInfoList(contactsInfos);
        ClusterTransferAdapter adapter = new ClusterTransferAdapter(this, contactsInfos);
        adapter.setOnClickListener(this);
        ((ListView) findViewById(R.id.list_view)).setAdapter(adapter);
    }

    /** An empty id makes SyncMessageThread store the copy as a new message with its own id and time. */
    @Override
    public void selected(ContactsInfo contactsInfo) {
        MessageInfo mMessageInfo = (MessageInfo) getIntent().getSerializableExtra("message");
        mMessageInfo.setId("");
        mMessageInfo.setToJid(contactsInfo.getEmpNo());
        mMessageInfo.setToName(contactsInfo.getfName());
        mMessageInfo.setAudienceID(contactsInfo.getEmpNo());
        new SyncMessageThread(this, mMessageInfo, 0).executeThread();
        finish();
    }

}
