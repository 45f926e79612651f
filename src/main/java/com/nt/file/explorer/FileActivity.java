/*
 * Keeps the current directory and its visible entries in the shared files list, which FileAdapter
 * reads directly. showDir is the only method that replaces that list and notifies the adapter.
 * Tapping a folder calls showDir, and back walks up until the root. Tapping a file opens a confirm
 * dialog whose send button builds a MessageInfo, hands it to SyncMessageThread and closes the
 * activity.
 */
package com.nt.file.explorer;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nt.R;
import com.nt.application.App;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.MessageInfo;
import com.nt.thread.SyncMessageThread;
import com.nt.utils.FileSizeUtil;
import com.nt.view.SelfDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 选择本机文件发送给聊天对象（jid/type/toName）：从存储卡根目录浏览，点文件夹进入，返回键回上一级，
 * 点文件确认后发送
 */
public class FileActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {

    /**
     * Recipient extras are copied unchanged into the message; type defaults to 0 and is passed
     * as-is to SyncMessageThread.
     */
    private String jid;
    private int type;
    private String toName;
    /**
     * The root is the lowest level back navigation walks up to before the activity closes.
     */
    private File rootDir;
    private File currentDir;
    private final List<File> files = new ArrayList<>();
    private FileAdapter fileAdapter;
    private TextView tvPath;

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_file;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        jid = getIntent().getStringExtra("jid");
        type = getIntent().getIntExtra("type", 0);
        toName = getIntent().getStringExtra("toName");
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText("选择文件");
        tvPath = (TextView) findViewById(R.id.tv_path);
        ListView listView = (ListView) findViewById(R.id.list_view);
        fileAdapter = new FileAdapter();
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                if (file.isDirectory()) {
                    showDir(file);
                } else {
                    confirmSend(file);
                }
            }
        });
        // If the root cannot be listed, showDir shows a toast and leaves currentDir null, so back
        // simply closes the activity.
        rootDir = Environment.getExternalStorageDirectory();
        showDir(rootDir);
    }

    /**
     * 列出目录：文件夹在前，按名称排序，不显示隐藏文件
     */
    private void showDir(File dir) {
        File[] list = dir.listFiles();
        // listFiles returns null for unreadable paths or non-directories; the current listing is
        // then left unchanged.
        if (list == null) {
            Toast.makeText(this, "无法读取该目录", Toast.LENGTH_SHORT).show();
            return;
        }
        // The directory becomes current only after a successful listing, so back navigation always
        // matches what is shown.
        currentDir = dir;
        tvPath.setText(dir.getAbsolutePath());
        files.clear();
        for (File file : list) {
            if (!file.isHidden()) {
                files.add(file);
            }
        }
        File[] sorted = files.toArray(new File[0]);
        // Folders come first, then names compared case-insensitively: [b.txt, Music, a.jpg, DCIM]
        // becomes [DCIM, Music, a.jpg, b.txt].
        Arrays.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        files.clear();
        files.addAll(Arrays.asList(sorted));
        fileAdapter.notifyDataSetChanged();
    }

    private void confirmSend(final File file) {
        final SelfDialog selfDialog = new SelfDialog(this);
        selfDialog.setTitle("发送文件");
        // A missing toName is shown as nothing in the prompt.
        selfDialog.setMessage("发送“" + file.getName() + "”给" + (toName == null ? "" : toName) + "？");
        selfDialog.setYesOnclickListener("发送", new SelfDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                // Dismissed before sending because sendFile finishes the activity.
                selfDialog.dismiss();
                sendFile(file);
            }
        });
        selfDialog.setNoOnclickListener("取消", new SelfDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfDialog.dismiss();
            }
        });
        selfDialog.show();
    }

    /**
     * 与聊天界面选择文件发送相同：mp3/amr按语音文件，png/jpg按图片，其他按文件
     */
    private void sendFile(File file) {
        // Without a network the activity stays open so the user can pick again.
        if (!App.mIsNetConnect) {
            Toast.makeText(this, "目前网络不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        String path = file.getAbsolutePath();
        // The suffix is everything after the last dot; with no dot the whole path becomes the
        // suffix and falls through to the generic branch. "song.MP3" yields "MP3", which matches
        // mp3 case-insensitively.
        String fileSuffix = path.substring(path.lastIndexOf(".") + 1);
        MessageInfo mMessageInfo = new MessageInfo();
        if (fileSuffix.equalsIgnoreCase("mp3") || fileSuffix.equalsIgnoreCase("amr")) {
            mMessageInfo.setMessageType(21);
            mMessageInfo.setFileUrl(path);
        } else if (fileSuffix.equalsIgnoreCase("png") || fileSuffix.equalsIgnoreCase("jpg")) {
            mMessageInfo.setMessageType(2);
            // Images go into setImgContent, while the other two branches use setFileUrl.
            mMessageInfo.setImgContent(path);
        } else {
            mMessageInfo.setMessageType(20);
            mMessageInfo.setFileUrl(path);
        }
        mMessageInfo.setToJid(jid);
        mMessageInfo.setToName(toName);
        mMessageInfo.setAudienceID(jid);
        mMessageInfo.setTitle(file.getName());
        mMessageInfo.setSize(String.valueOf(FileSizeUtil.getFileOrFilesSize(path, 1)));
        new SyncMessageThread(this, mMessageInfo, type).executeThread();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back moves to the parent until the root, or a directory with no parent, is reached; only
        // then does it close the activity.
        if (currentDir != null && !currentDir.equals(rootDir) && currentDir.getParentFile() != null) {
            showDir(currentDir.getParentFile());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // The header back button closes the activity at any depth, unlike the system back key.
        switch (v.getId()) {
            case R.id.rl_left_back:
                finish();
                break;
        }
    }

    /**
     * Reads the activity's files list directly, so any change to it must be followed by
     * notifyDataSetChanged.
     */
    private class FileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, but the child views are looked up on every bind.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_file_explorer, parent, false);
            }
            // Folders show a fixed label; for files the size text is recomputed from disk on every
            // bind.
            File file = files.get(position);
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(file.getName());
            ((TextView) convertView.findViewById(R.id.tv_info)).setText(file.isDirectory()
                    ? "文件夹" : FileSizeUtil.getAutoFileOrFilesSize(file.getAbsolutePath()));
            return convertView;
        }
    }
}
