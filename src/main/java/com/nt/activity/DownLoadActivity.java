/*
 * Shows a file's icon, name and size, downloads it with OkHttpUtils into the folder given by
 * FileUtils.getFilePath(), and opens it. With from 2 and a non-HTTP URL, the file is opened from
 * that local path instead. In every other case, any earlier copy with the same name is deleted
 * first, so the download writes a fresh file. While the download runs, the progress bar replaces
 * the button. On success the file is opened once automatically, and the button opens it again
 * later.
 */
package com.nt.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nt.R;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.http.OkHttpUtils;
import com.nt.http.callback.FileCallBack;
import com.nt.utils.FileOpenUtil;
import com.nt.utils.FileSizeUtil;
import com.nt.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;

public class DownLoadActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener{

    private Button btnDown;
    private ProgressBar progressBar;
    private RelativeLayout rlProgress;
    private String fileUrl;
    private String fileName;
    /**
     * Makes sure a finished download opens the file only once automatically.
     */
    private boolean isOpen = false;
    private TextView mSpeed;
    /**
     * 2 means fileUrl may be a local path; any other value always downloads.
     */
    private int from;

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_down_load;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // The extras are read as Serializable and cast, so they must have been put as Strings.
        fileUrl = (String) getIntent().getSerializableExtra("fileUrl");
        fileName = (String) getIntent().getSerializableExtra("fileName");
        String fileSize = (String) getIntent().getSerializableExtra("fileSize");
        from = getIntent().getIntExtra("from", 0);
        initTitle(fileName);
        ImageView view = (ImageView) findViewById(R.id.iv_file_type);
        TextView mVersion = (TextView) findViewById(R.id.tv_version);
        btnDown = (Button) findViewById(R.id.btn_down);
        btnDown.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setMax(100);
        rlProgress = (RelativeLayout) findViewById(R.id.rl_progress);
         TextView mSize = (TextView) findViewById(R.id.tv_size);
         mSpeed = (TextView) findViewById(R.id.tv_speed);

        view.setImageResource(FileUtils.getFileIcon(fileUrl));
        mVersion.setText(fileName);
        // An empty or "0" size leaves the size label and the button text as they are in the
        // layout.
        if(!TextUtils.isEmpty(fileSize) && !fileSize.equals("0")) {
            String size = FileSizeUtil.formartFileSize(fileSize);
            mSize.setText(size);
            btnDown.setText("打开文件(" + size +")");
        }

        if(TextUtils.isEmpty(fileUrl)) {
            Toast.makeText(this, "文件路径不对", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Empty when there is no earlier copy of the file in the download folder.
        String path = getFilePath(FileUtils.getFilePath(),fileName);

        if(from == 2) {
            if(fileUrl.startsWith("http")) {
                if(FileUtils.checkFile(path)) {
                    FileUtils.deleteFile(path);
                }
                btnDown.setVisibility(View.GONE);
                rlProgress.setVisibility(View.VISIBLE);
                downLoadFile(fileUrl,fileName);
            }else {
                showFile(fileUrl);
            }
        }else {
            if(FileUtils.checkFile(path)) {
                FileUtils.deleteFile(path);
            }
            btnDown.setVisibility(View.GONE);
            rlProgress.setVisibility(View.VISIBLE);
            downLoadFile(fileUrl,fileName);
        }

    }

    private void initTitle(String title) {
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        TextView mTitle = (TextView) findViewById(R.id.tv_title);
        mTitle.setText(title);
    }

    public void downLoadFile(String url,String fileName) {
        try {
            OkHttpUtils
                    .get()
                    .url(url)
                    .build()
                    .execute(new FileCallBack(FileUtils.getFilePath(), baseFileName(fileName)) {
                        @Override
                        public void onBefore(Request request, int id) {
                            rlProgress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void inProgress(final float progress, final long total, int id) {
                            //进度条
                            progressBar.setProgress((int) (100 * progress));
                            // progress is a fraction from 0 to 1, so it is scaled to the bar's max
                            // of 100 and truncated. For example, 0.375 shows as 37 on the bar and
                            // in the text.
                            mSpeed.setText("下载速度:" + (int) (100 * progress) + "%");
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            Toast.makeText(DownLoadActivity.this,
                                    "文件下载失败", Toast.LENGTH_SHORT).show();
                            rlProgress.setVisibility(View.GONE);
                            // A failed download closes the screen rather than leaving the button
                            // to retry.
                            finish();
                        }

                        @Override
                        public void onResponse(File file, int id) {
                            String filePath = file.getAbsolutePath();
                            Toast.makeText(DownLoadActivity.this,
                                    R.string.success, Toast.LENGTH_SHORT).show();
                            rlProgress.setVisibility(View.GONE);
                            btnDown.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(filePath)) {
                                if (!isOpen) {
                                    FileOpenUtil.openFileByPath(DownLoadActivity.this, filePath);
                                    isOpen = true;
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            // An error while building the request is only printed, and the progress area stays
            // visible.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_left_back:
                finish();
                break;
            case R.id.btn_down:
                isOpen = false;
                // A local file is opened from its own path; a downloaded one is looked up again in
                // the download folder.
                if (from == 2 && !fileUrl.startsWith("http")) {
                    showFile(fileUrl);
                } else {
                    showFile(getFilePath(FileUtils.getFilePath(), fileName));
                }
                break;
        }
    }


    private void showFile(String path) {
        try {
            if (!TextUtils.isEmpty(path)) {
                // A path with no dot makes lastIndexOf return -1 and substring throw. The catch
                // below then prints the error and nothing opens.
                String suffix = path.substring(path.lastIndexOf("."));
                // APKs, in any case of the suffix, are handed to the installer; everything else
                // goes to a viewer.
                if (suffix.equalsIgnoreCase(".apk")) {
                    FileOpenUtil.installApk(DownLoadActivity.this, path);
                } else {
                    FileOpenUtil.openFileByPath(DownLoadActivity.this, path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the absolute path of the file in folder noMedia whose name matches
     * baseFileName(fileName), ignoring case, or "" when there is none. The empty-name check reads
     * the field, not the parameter.
     */
    public String getFilePath(String noMedia, String fileName) {
        try {
            if (TextUtils.isEmpty(this.fileName)) return "";
            String filePath = null;
            File file = new File(noMedia);
            if (!file.exists()) {
                //如果文件夹不存在
                file.mkdirs();
            }

            // If mkdirs failed, this creates a plain file under that name, and listFiles then
            // returns null, which is treated like an empty folder.
            file = new File(noMedia);
            if (!file.exists()) {
                file.createNewFile();
            }

            // 取得文件夹中的所有数据
            File[] albumFiles = file.listFiles();
            if (albumFiles == null || albumFiles.length == 0) {
                return "";
            }
            String name = baseFileName(fileName);
            // If several names match apart from case, the last one listed wins.
            for (File f : albumFiles) {
                if (f.getName().equalsIgnoreCase(name)) {
                    f.getAbsoluteFile();
                    filePath = f.getAbsoluteFile().toString();
                }
            }
            if (filePath == null) return "";
            return filePath;
        } catch (IOException e1) {
            e1.printStackTrace();
            return "";
        }
    }

    /**
     * Strips any directory part; null passes through as null.
     */
    private static String baseFileName(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }
}
