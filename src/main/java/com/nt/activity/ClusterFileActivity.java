/*
 * Lists the files of one group and opens a download screen for a tapped entry. On start it
 * registers for EventBus, shows the empty state and posts QUERY_CREATION_FILE with the group id
 * from the intent. The RETURN_CREATION_FILE reply refills mList, which the adapter shares, and
 * setNoFile switches between the list and the empty placeholder. The search row hands the current
 * list to ClusterFileSearchActivity.
 */
package com.nt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nt.R;
import com.nt.adapter.ClusterFileAdapter;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.ClusterFile;
import com.nt.event.IContactsEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 群文件记录
 */

public class ClusterFileActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener
, AdapterView.OnItemClickListener{

    /**
     * Shared with mAdapter, so updates are made in place (clear, then addAll) and followed by
     * notifyDataSetChanged instead of swapping in a new list.
     */
    private List<ClusterFile> mList = new ArrayList<>();
    private ImageView ivNoFile;
    private TextView tvNoFile;
    private ListView mListView;
    private ClusterFileAdapter mAdapter;

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_cluster_file;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        initTitle("群文件记录");
        String groupID = getIntent().getStringExtra("groupId");
        mListView = (ListView) findViewById(R.id.list_view);
        ivNoFile = (ImageView) findViewById(R.id.iv_no_file);
        tvNoFile = (TextView) findViewById(R.id.tv_no_file);
        mAdapter = new ClusterFileAdapter(this, mList);
        findViewById(R.id.rl_search).setOnClickListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // The list is still empty at this point, so the placeholder shows until the reply arrives.
        setNoFile();

        EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.QUERY_CREATION_FILE, groupID));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initTitle(String title) {
        TextView textView = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        textView.setText(title);
    }

    private void setNoFile() {
        // Either the list or the "no file" image and text are visible, never both, chosen by
        // whether mList is empty.
        if (mList.size() == 0) {
            mListView.setVisibility(View.GONE);
            ivNoFile.setVisibility(View.VISIBLE);
            tvNoFile.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            ivNoFile.setVisibility(View.GONE);
            tvNoFile.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIContactsEvent(final IContactsEvent event) {
        if (event.getEContactsAction() == IContactsEvent.EContactsAction.RETURN_CREATION_FILE) {
            mList.clear();
            mList.addAll(event.getList());
            mAdapter.notifyDataSetChanged();
            setNoFile();
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left_back:
                finish();
                break;
            case R.id.rl_search:
                Intent mIntent = new Intent(this, ClusterFileSearchActivity.class);
                // Passes the list as a Serializable extra; the search screen reads it back as an
                // ArrayList, which matches because mList is created as one.
                mIntent.putExtra("files", (Serializable) mList);
                startActivity(mIntent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ClusterFile mBean = mList.get(position);
        // Null entries are skipped; otherwise the file's URL, name and size go to the download
        // screen.
        if (null == mBean){
            return;
        }
        Intent mIntent = new Intent(this, DownLoadActivity.class);
        mIntent.putExtra("fileUrl", mBean.getDownloadUrl());
        mIntent.putExtra("fileName", mBean.getFileName());
        mIntent.putExtra("fileSize", mBean.getSize());
        startActivity(mIntent);
    }
}
