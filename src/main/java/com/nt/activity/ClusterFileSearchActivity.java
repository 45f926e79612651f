/*
 * Searches a group's file list passed in the intent and opens a download screen for a hit. A query
 * matches a file by its file name or, failing that, by its uploader name. The keyboard action
 * wraps the first matched part of the file name in a font-color tag, while the search button
 * copies the name unchanged. Each search rebuilds result, and setNoFile shows it through a fresh
 * adapter or shows the not-found placeholder.
 */
package com.nt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nt.R;
import com.nt.adapter.ClusterFileAdapter;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.ClusterFile;
import com.nt.view.MyEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * 群文件搜索
 */

public class ClusterFileSearchActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener
, AdapterView.OnItemClickListener{

    private ListView listView;
    private ClusterFileAdapter mAdapter;
    private TextView tvSearch, tvNoFound;
    private MyEditText etSearch;
    /**
     * Full file list from the "files" extra; it is never changed here, only read by each search.
     */
    private List<ClusterFile> clusterFiles = new ArrayList<>();
    private String searchContent;
    /**
     * Hits of the latest search; cleared at the start of every search and used as the data of the
     * adapter made in setNoFile.
     */
    private List<ClusterFile> result = new ArrayList<>();
    private ImageView ivNoFound;

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_cluster_file_search;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        listView = (ListView) findViewById(R.id.lv_list);
        tvSearch = (TextView) findViewById(R.id.tv_search);
        tvSearch.setOnClickListener(this);
        tvNoFound = (TextView) findViewById(R.id.tv_no_content);
        ivNoFound = (ImageView) findViewById(R.id.iv_no_content);
        etSearch = (MyEditText) findViewById(R.id.et_search);
        findViewById(R.id.iv_back).setOnClickListener(this);
        clusterFiles = (ArrayList<ClusterFile>) getIntent().getSerializableExtra("files");
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, done, go, send and no-action keys are treated alike: hide the keyboard,
                // then run the search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_NONE
                        || actionId == EditorInfo.IME_ACTION_SEND) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    searchContent = etSearch.getText().toString();
                    result.clear();
                    for (ClusterFile data : clusterFiles) {
                        String fileName = data.getFileName();
                        // An empty query matches nothing, so result stays empty and the not-found
                        // view shows. A file-name hit yields a copy whose name carries markup,
                        // leaving the entry in clusterFiles unchanged.
                        if (!searchContent.isEmpty() && fileName.contains(searchContent)) {
                            ClusterFile cluster = new ClusterFile();
                            // indexOf finds the first match only. Example: name "report.pdf" with
                            // query "port" gives start 2, so the pieces are "re", the tagged
                            // "port" and ".pdf".
                            int start = fileName.indexOf(searchContent);
                            String preStr = fileName.substring(0, start);
                            String mainStr = "<font color='#2296f9'>"
                                    + fileName.substring(start, start + searchContent.length())
                                    + "</font>";
                            String nextStr = fileName.substring(start + searchContent.length(),
                                    fileName.length());
                            String content = preStr + mainStr + nextStr;
                            cluster.setFileName(content);
                            cluster.setUploadFname(data.getUploadFname());
                            cluster.setCreatTime(data.getCreatTime());
                            cluster.setDownloadUrl(data.getDownloadUrl());
                            cluster.setGroupId(data.getGroupId());
                            cluster.setId(data.getId());
                            cluster.setSize(data.getSize());
                            cluster.setUploaderId(data.getUploaderId());
                            result.add(cluster);
                        } else if (!searchContent.isEmpty() && data.getUploadFname().contains(searchContent)) {
                            result.add(data);
                        }
                    }
                    setNoFile();
                    return true;
                }
                return false;
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_search:
                searchContent = etSearch.getText().toString();
                result.clear();
                for (ClusterFile data : clusterFiles) {
                    String fileName = data.getFileName();
                    // Same matching as the keyboard action, but the copy keeps the plain file name
                    // with no highlight tag.
                    if (!searchContent.isEmpty() && fileName.contains(searchContent)) {
                        ClusterFile cluster = new ClusterFile();
                        cluster.setFileName(fileName);
                        cluster.setUploadFname(data.getUploadFname());
                        cluster.setCreatTime(data.getCreatTime());
                        cluster.setDownloadUrl(data.getDownloadUrl());
                        cluster.setGroupId(data.getGroupId());
                        cluster.setId(data.getId());
                        cluster.setSize(data.getSize());
                        cluster.setUploaderId(data.getUploaderId());
                        result.add(cluster);
                    } else if (!searchContent.isEmpty() && data.getUploadFname().contains(searchContent)) {
                        result.add(data);
                    }
                }
                setNoFile();
                break;
        }
    }

    private void setNoFile() {
        if (result.size() == 0) {
            listView.setVisibility(View.GONE);
            ivNoFound.setVisibility(View.VISIBLE);
            tvNoFound.setVisibility(View.VISIBLE);
        } else {
            // A new adapter over result is built for each search with hits; when nothing matches,
            // the list is only hidden and keeps its previous adapter.
            mAdapter = new ClusterFileAdapter(this, result);
            listView.setAdapter(mAdapter);
            listView.setVisibility(View.VISIBLE);
            listView.setOnItemClickListener(this);
            ivNoFound.setVisibility(View.GONE);
            tvNoFound.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent mIntent = new Intent(this, DownLoadActivity.class);
        // Positions index straight into result because the adapter shown was built over that same
        // list.
        mIntent.putExtra("fileUrl", result.get(position).getDownloadUrl());
        // The name shown can carry the highlight markup; the file's own name is passed on. "from"
        // = 1 tells DownLoadActivity it was opened from search.
        mIntent.putExtra("fileName", Html.fromHtml(result.get(position).getFileName()).toString());
        mIntent.putExtra("fileSize", result.get(position).getSize());
        mIntent.putExtra("from", 1);
        startActivity(mIntent);
    }
}
