/*
 * Downloads and installs an update APK for the running app. checkUpdate stores the caller's URL
 * and description on a worker thread. downloadPackage fetches that URL with OkHttpUtils into the
 * folder chosen by getApkPath. installApk hands the saved file to the system package installer.
 * Every outcome becomes a message on updateHandler, which passes it to the UpdateCallback on the
 * looper of the thread that built this object. Values such as progress, path, hasNewVersion,
 * newVersion and the static UPDATE_DOWN_URL are written by background callbacks and read when
 * those messages are handled.
 */
package com.nt.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.nt.http.OkHttpUtils;
import com.nt.http.callback.FileCallBack;
import com.nt.utils.L;

import java.io.File;

import okhttp3.Call;

public class UpdateManager {

    /* 检查更新 */
    private static final int UPDATE_CHECK_COMPLETED = 1;
    /* 下载中 */
    private static final int UPDATE_DOWNLOADING = 2;
    /* 下载错误 */
    private static final int UPDATE_DOWNLOAD_ERROR = 3;
    /* 下载完成 */
    private static final int UPDATE_DOWNLOAD_COMPLETED = 4;
    /* 下载中断 */
    private static final int UPDATE_DOWNLOAD_CANCELED = 5;
    /* 文件名 */
    public static final String UPDATE_SAVE_NAME = "ntoffice.apk";
    /* 下载的apk文件的地址 */
    public static String UPDATE_DOWN_URL = "http://www.baidu.com/update/update_test.apk";
    /* 上下文 */
    private Context ctx;
    /* 是否有新版本 */
    private Boolean hasNewVersion;
    /* 新版本说明 */
    private String newVersion;
    /* 当前版本号 */
    private String curVersion;
    /* 下载进度 */
    private float progress;
    /**
     * Recomputed on every getApkPath call, so it always holds the folder of the latest download
     * attempt.
     */
    private String saveFolder = "";
    /**
     * The absolute path of the last successfully downloaded file, read when the completion message
     * is handled.
     */
    private String path = "";
    /* 取消标识 */
    private Boolean canceled;

    private UpdateCallback callback;

    public UpdateManager(Context context, UpdateCallback updateCallback) {
        ctx = context;
        this.callback = updateCallback;
        canceled = false;
        // The installed version name is read once, during construction.
        getCurVersion();
    }

    private void getCurVersion() {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0);
            curVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the app's own package cannot be found, a fixed fallback string is used instead.
            curVersion = "1.1.1000";
        }
    }

    /**
     * 检测更新程序
     *
     * @param down_url    下载apk的地址
     * @param discription 更新说明
     */
    public void checkUpdate(final String down_url, final String discription) {
        // The worker never compares versions and always sets this to true, so checkUpdateCompleted
        // always receives true.
        hasNewVersion = false;
        Thread checkThread = new Thread() {
            @Override
            public void run() {
                L.e(">>>>>>>>>>>>>>>>>>>>>>>>>>>"+curVersion);
                try {
                    newVersion = discription;
                    // This field is static, so the URL is shared by every UpdateManager, and the
                    // latest check decides what downloadPackage fetches.
                    UPDATE_DOWN_URL = down_url;
                    hasNewVersion = true;
                } catch (Exception ex) {
                    L.e("update", ex.getMessage());
                }
                // The message is sent after the try, so the callback runs exactly once per check
                // even if the body throws.
                updateHandler.sendEmptyMessage(UPDATE_CHECK_COMPLETED);
            }
        };
        checkThread.start();
    }

    /**
     * If external storage is mounted, it uses its download folder, creating it with mkdir (one
     * level only) and deleting any earlier ntoffice.apk first. Otherwise it uses the app's
     * internal files directory. Any exception returns an empty string.
     */
    private String getApkPath() {
        try {
            // 是否安装sd卡
            String sdCardExist = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(sdCardExist)) {
                saveFolder = Environment
                        .getExternalStorageDirectory() + "/" + "download";
                File file = new File(saveFolder);
                if (!file.exists()) {
                    file.mkdir();
                }
                File fileApk = new File(saveFolder, UPDATE_SAVE_NAME);
                if (fileApk.exists()) {
                    fileApk.delete();
                }
            } else {
                saveFolder = ctx.getFilesDir().getAbsolutePath();
            }
            return saveFolder;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * getApkPath runs once, when the FileCallBack is built, before the request starts. Failures
     * thrown while setting up the request are reported through the same error message as network
     * errors.
     */
    public void downloadPackage() {
        try {
            OkHttpUtils
                    .get()
                    .url(UPDATE_DOWN_URL)
                    .build()
                    .execute(new FileCallBack(getApkPath(), UPDATE_SAVE_NAME) {
                        @Override
                        public void inProgress(float v, long l, int i) {
                            // Only the latest value is kept, and the message carries no payload,
                            // so the handler reports whatever progress is current when it runs,
                            // which may be newer than the update that posted it.
                            progress = v;

                            updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOADING));
                        }

                        @Override
                        public void onError(Call call, Exception e, int i) {
                            // getMessage may return null; the handler turns a null object into an
                            // empty string.
                            updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR,
                                    e.getMessage()));
                        }

                        @Override
                        public void onResponse(File file, int i) {
                            path = file.getAbsolutePath();
                            updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_COMPLETED);
                        }
                    });
            // canceled is read only here, after execute has been called; a value set by
            // cancelDownload later is not seen by this attempt.
            if (canceled) {
                updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_CANCELED);
            }
        } catch (Exception e) {
            updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR,
                    e.getMessage()));
        }
    }

    //根据设备sdk版本自适应进行安装
    public void installApk(Context mContext, String apkPath) {
        // Returns silently when there is no context or no path, for example after a failed
        // download.
        if (null == mContext || TextUtils.isEmpty(apkPath))
            return;
        File apkFile = new File(apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        //兼容7.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            /**参数说明
             * 1. 上下文
             * 2. FileProvider的authority
             * 3. 要安装的apk文件
             */
            Uri apkUri = FileProvider.getUriForFile(mContext , "com.nt.fileprovider" , apkFile);
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // From Android N on, passing a file URI in an intent throws FileUriExposedException.
            // So a content URI from the FileProvider authority is used, and the read grant above
            // lets the installer open it.
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        }else {
            // Older versions accept the plain file URI.
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        mContext.startActivity(intent);
    }

    public void cancelDownload() {
        // Only sets the flag; downloadPackage reads it after it has started a request.
        canceled = true;
    }

    /**
     * Every method is called from updateHandler, so implementations run on the looper thread that
     * created the manager and may touch UI there.
     */
    public interface UpdateCallback {

        void downloadProgressChanged(float progress);

        void downloadCompleted(Boolean sucess, CharSequence errorMsg, String apkPath);

        void downloadCanceled();

        void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo);
    }

    /**
     * A Handler built without arguments binds to the looper of the constructing thread. That
     * thread therefore needs a Looper, or the Handler constructor throws a RuntimeException.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_CHECK_COMPLETED :
                    callback.checkUpdateCompleted(hasNewVersion, newVersion);
                    break;
                case UPDATE_DOWNLOADING :
                    callback.downloadProgressChanged(progress);
                    break;
                case UPDATE_DOWNLOAD_ERROR :
                    // Failure always carries an empty path, which sends AppUpDate down its retry
                    // branch.
                    callback.downloadCompleted(false, msg.obj == null ? "" : msg.obj.toString(), "");
                    break;
                case UPDATE_DOWNLOAD_COMPLETED :
                    callback.downloadCompleted(true, "", path);
                    break;
                case UPDATE_DOWNLOAD_CANCELED :
                    callback.downloadCanceled();
                    break;
            }
        }
    };
}
