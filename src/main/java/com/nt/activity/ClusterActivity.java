/*
 * Shows the user's group chats and opens either a chat or the group-creation flow from them.
 * getData loads groups from the local cluster table into the list the adapter shares. When that
 * table is empty, getData requests the list over EventBus, and onIContactsEvent fills it in when
 * RETURN_CLUSTER_LIST arrives. A change_cluster chat event and every onResume reload from the
 * database. The activity stays registered on EventBus from setup until onDestroy.
 */
package com.nt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nt.R;
import com.nt.adapter.ClusterAdapter;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.ClusterInfo;
import com.nt.db.DBManager;
import com.nt.event.IChatEvent;
import com.nt.event.IContactsEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClusterActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The adapter holds this same list object, so every update clears and refills it in place.
     * Assigning a new list would leave the adapter showing stale rows.
     */
    private List<ClusterInfo> clusters = new ArrayList<>();                     //群组数据集合
    private ClusterAdapter clusterAdapter;                                      //群组适配器

    public static void startAction(Context context) {
        context.startActivity(new Intent(context, ClusterActivity.class));
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_cluster;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Guarded because EventBus throws when a subscriber that is already registered is
        // registered again.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        initTitle("群聊");
        initView();

        // On first start, getData runs here and again in onResume, so the database is read twice.
        getData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 初始化标题
     */
    private void initTitle(String title) {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        Button btnAppear = (Button) findViewById(R.id.btn_appear);
        btnAppear.setText("创建群聊");
        btnAppear.setVisibility(View.VISIBLE);
        btnAppear.setOnClickListener(this);
        tvTitle.setText(title);
    }

    /**
     * 初始化UI控件
     */
    private void initView() {
        ListView listView = (ListView) findViewById(R.id.list_view);

        clusterAdapter = new ClusterAdapter(this, clusters);
        listView.setAdapter(clusterAdapter);

        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getData();
    }

    /**
     * 获取数据
     */
    private void getData() {
        // Cleared first so rows no longer in the table disappear. The query then fills the passed
        // list.
        clusters.clear();
        DBManager.instance(ClusterActivity.this).getClusterInfoDb().queryClusterInfoList(clusters);
        // An empty local table triggers a network request; the list fills later through
        // onIContactsEvent with RETURN_CLUSTER_LIST and shows empty until then.
        if(clusters.size() == 0) {
            clusterAdapter.notifyDataSetChanged();
            //本地无数据时请求群组列表
            EventBus.getDefault().post(new IContactsEvent<List<ClusterInfo>>(IContactsEvent.EContactsAction.GET_CLUSTER_LIST));
        } else {
            clusterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 联系人事件回调
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIContactsEvent(IContactsEvent event) {
        if (event.getEContactsAction() == IContactsEvent.EContactsAction.RETURN_CLUSTER_LIST) {
            clusters.clear();
            // Replaces the whole list with the returned one. The cast is unchecked because the
            // event is received as a raw type.
            clusters.addAll((List<ClusterInfo>)event.getList());
            clusterAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IChatEvent event) {
        // A group change reloads from the database, which re-requests from the network if the
        // table is still empty.
        if(event.getType() == IChatEvent.MsgType.change_cluster) {
            getData();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left_back:
                finish();
                break;
            // Opens contact selection with from set to 1. When the user comes back, onResume
            // reloads the list.
            case R.id.btn_appear:
                Intent intent = new Intent(this, ContactsActivity.class);
                intent.putExtra("from", 1);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ClusterInfo clusterInfo = clusters.get(position);
        // A null row is skipped instead of opening a chat with no id.
        if(clusterInfo == null)
            return;

        // The group id travels as the jid extra, and type is 2, the value this screen uses when
        // opening group chats.
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("jid", clusterInfo.getGroupId());
        intent.putExtra("name", clusterInfo.getName());
        intent.putExtra("type", 2);
        startActivity(intent);
    }
}
