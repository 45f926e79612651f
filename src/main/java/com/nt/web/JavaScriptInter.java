/*
 * Exposes native functions to JavaScript running in a WebView. It lets the page show toasts, keep
 * values in a key-value store shared by every instance, check connectivity, start downloads,
 * scanning and file picking, close the window, or log out to the login screen. Two calls reach
 * optional listeners: downLoadUrl goes to DownLoadUrl and getBackType goes to BackType, and each
 * is ignored unless its setter ran first. downLoadImage downloads on a worker thread and then
 * reports to a named JavaScript function through loadUrlOnThread, which posts a javascript: URL
 * via the handler.
 */
package com.nt.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.nt.activity.DownLoadActivity;
import com.nt.activity.LoginActivity;
import com.nt.application.App;
import com.nt.db.DBManager;
import com.nt.event.LoginEvent;
import com.nt.interfac.BackType;
import com.nt.interfac.DownLoadUrl;
import com.nt.kernel.KernelHouse;
import com.nt.scan.ScanActivity;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;

public class JavaScriptInter {
    private final static Map<String, Object> Classes = new ConcurrentHashMap<>();
    private Activity mContext;
    /**
     * Static, so a value put by one page stays visible to every other bridge instance until
     * removed or cleared, for as long as the process lives.
     */
    public static Map<String, String> memory = new HashMap<>();
    private Dialog zLoadingDialog = null;
    private WebView mWebView;
    private Handler mHandler;
    private DownLoadUrl downLoadUrl;
    private BackType backType;

    /**
     * The Activity is needed for finish, runOnUiThread and startActivityForResult; the handler is
     * where toast and WebView work from other threads gets posted.
     */
    public JavaScriptInter(Activity context, WebView webView, Handler handler) {
        mWebView = webView;
        mContext = context;
        mHandler = handler;
    }

    public void setDownLoadUrl(DownLoadUrl downLoadUrl) {
        this.downLoadUrl = downLoadUrl;
    }

    public void setBackType(BackType backType) {
        this.backType = backType;
    }

    /**
     * Returns the runtime class of each argument in order, so ("a", 1) gives [String, Integer]; no
     * arguments give an empty array, and a null argument throws NullPointerException.
     */
    public static Class[] getClassTypes(Object... args) {
        Class[] clazzs = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            clazzs[i] = args[i].getClass();
        }
        return clazzs;
    }

    /**
     * Reaches the DownLoadUrl listener only if setDownLoadUrl was called beforehand; otherwise the
     * call has no effect.
     */
    @JavascriptInterface
    public void downLoadUrl(String fileUrl, String fileName, String userId) {
        if (this.downLoadUrl != null) {
            this.downLoadUrl.getDownLoadUrl(fileUrl, fileName, userId);
        }
    }

    /**
     * 在主线程中显示消息内容
     * 
     * @param msg 消息内容
     */
    @JavascriptInterface
    public void showMsg(final String msg) {
        // Bridge methods are invoked off the UI thread, so the toast is handed to the UI thread.
        mContext.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void put(String k, String v) {
        memory.put(k, v);
    }

    @JavascriptInterface
    public void closeWindow() {
        mContext.finish();
    }

    /**
     * A missing key yields an empty string instead of null, so the page always receives a string.
     */
    @JavascriptInterface
    public String get(String k) {
        String r = memory.get(k);
        if (r == null)
            return "";
        return r;
    }

    @JavascriptInterface
    public void remove(String k) {
        memory.remove(k);
    }

    @JavascriptInterface
    public void clear() {
        memory.clear();
    }

    // 检测是否有已连接的网络
    @JavascriptInterface
    public boolean getNetWorkStatus() {
        // Becomes true if any network reports CONNECTED; an empty array leaves it false.
        boolean netState = false;
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] nwisArray = connectivity.getAllNetworkInfo();
        for (int i = 0; i < nwisArray.length; i++) {
            if (nwisArray[i].getState() == NetworkInfo.State.CONNECTED) {
                netState = true;
            }
        }

        return netState;
    }

    /**
     * Passes the flag to BackType only when setBackType has been called; otherwise it is dropped.
     */
    @JavascriptInterface
    public void getBackType(String flag) {
        if (this.backType != null) {
            this.backType.backType(flag);
        }
    }

    /**
     * 下载文件
     * 
     * @param fileUrl
     * @param fileName
     */
    @JavascriptInterface
    public void downLoadFile(String fileUrl, String fileName) {
        // Passes the URL and name under these exact extra keys, with fileSize sent empty and from
        // set to 1.
        Intent mIntent = new Intent(mContext, DownLoadActivity.class);
        mIntent.putExtra("fileUrl", fileUrl);
        mIntent.putExtra("fileName", fileName);
        mIntent.putExtra("fileSize", "");
        mIntent.putExtra("from", 1);
        mContext.startActivity(mIntent);
    }

    @JavascriptInterface
    public void showScan() {
        // Request code 1000 lets the host Activity's onActivityResult recognise the scan result.
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                Intent mIntent = new Intent(mContext, ScanActivity.class);
                mContext.startActivityForResult(mIntent, 1000);
            }
        });
    }

    /**
     * 调用系统文件选择，供页面上传文件使用
     */
    @JavascriptInterface
    public void uploadFile(final String endSuccess, final String endError, final String endComplete, final String option) {
        ((WebViewActivity) mContext).systemFile(endSuccess, endError, endComplete, option);
    }

    /**
     * Like uploadFile, it passes the callback names and option unchanged; if the host is not a
     * WebViewActivity, the cast throws back into the bridge call.
     */
    @JavascriptInterface
    public void getFileUrl(final String endSuccess, final String endError, final String endComplete, final String option) {
        ((WebViewActivity) mContext).systemFile(endSuccess, endError, endComplete, option);
    }

    /**
     * 下载图片
     * 
     * @param context 上下文
     * @param src 图片地址
     * @param nativePath 图片本地存储地址
     * @param messagePref
     * @param targetId
     * @param messageId
     * @param callBackName
     */
    public void downLoadImage(final Context context, final String src, final String nativePath,
            final String messagePref, final String targetId, final String messageId, final String callBackName) {
        // File creation and the network copy run on a new thread so the caller is not blocked.
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                File imageFile = new File(nativePath);
                File cacheDir = imageFile.getParentFile();
                // mkdir creates only the immediate parent, not any missing ancestors.
                if (!cacheDir.exists()) {
                    cacheDir.mkdir();
                }
                try {
                    // An existing file is replaced by an empty one; if this fails, a toast is
                    // shown and the download is still attempted.
                    if (imageFile.exists()) {
                        imageFile.delete();
                    }
                    imageFile.createNewFile();
                } catch (IOException e) {
                    mHandler.post(new Runnable()
                    { // 这里使用Handler来操作UI
                        public void run()
                        {
                            Toast.makeText(context, "创建图片目录失败！", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                URL url = null;
                try {
                    url = new URL(src);
                } catch (MalformedURLException e) {
                    mHandler.post(new Runnable()
                    { // 这里使用Handler来操作UI
                        public void run()
                        {
                            Toast.makeText(context, "图片下载失败！", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // A malformed src ends the thread here, so neither the copy nor the JavaScript
                // callback runs.
                if (url == null) {
                    return;
                }

                // If copying fails, a toast is shown, but the callback below still runs.
                try {
                    FileUtils.copyURLToFile(url, imageFile);
                } catch (IOException e) {
                    mHandler.post(new Runnable()
                    { // 这里使用Handler来操作UI
                        public void run()
                        {
                            Toast.makeText(context, "图片下载失败！", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // Values are inserted as they are, so messagePref "p", targetId "t", messageId "m"
                // give {"messagePref":"p","targetId":"t","messageId":"m"}.
                String data = "{\"messagePref\":\"" + messagePref + "\",\"targetId\":\"" + targetId
                        + "\",\"messageId\":\"" + messageId + "\"}";

                loadUrlOnThread(callBackName, data);

            }
        }).start();

    }

    /**
     * 在UI主线程调用Javascript方法返回数据
     * 
     * @param methodName 方法名称
     * @param data 数据
     */
    public void loadUrlOnThread(final String methodName, final String data) {
        // 转义反斜杠和单引号，避免数据跳出JS字符串
        final String safeData = data == null ? null : data.replace("\\", "\\\\").replace("'", "\\'");
        // For methodName "cb" and data it's, the posted URL is javascript:cb('it\'s'); null data
        // becomes the string 'null'.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mWebView.loadUrl("javascript:" + methodName + "('" + safeData + "')");
            }
        });
    }

    // 关闭当前窗口
    @JavascriptInterface
    public void closeCurrentWindow() {
        // If the host is not a WebViewActivity, the cast failure is caught and the window stays
        // open.
        try {
            ((WebViewActivity) mContext).finish();
        } catch (Exception e) {
        }
    }

    // 退出账号并返回登录页
    @JavascriptInterface
    public void closeCurrentToLogin() {
        try {
            quitApk(mContext);
        } catch (Exception e) {
        }
    }

    /**
     * Stops the connection service, closes the database, zeroes the App counters, clears the
     * department, posts the logout event and clears KernelHouse, then opens LoginActivity; an
     * exception at any step skips all later steps and is only printed.
     */
    public void quitApk(Context context) {
        try {
            Intent intent1 = new Intent();
            intent1.setComponent(new ComponentName("com.nt", "com.nt.service.ConnectionService"));
            context.stopService(intent1);
            DBManager.instance(context).closeDatabase();
            App.todoCount = 0;
            App.noticeCount = 0;
            App.notifyCount = 0;
            App.newsCount = 0;
            App.emailCount = 0;
            App.instance.setDepartment(null);
            EventBus.getDefault().post(new LoginEvent(LoginEvent.eConnect.on_login_out));
            KernelHouse.instance().clear();
            Intent intent = new Intent();
            intent.setClass(context, LoginActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when context is not an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
