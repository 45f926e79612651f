/*
 * Provides a smaller JavaScript bridge for an OA page. The page can navigate the same WebView, but
 * only to http or https URLs, and can return email data to a BackType listener, request a
 * download, open the scanner or a file picker, close the window, or log out. Listener calls are
 * dropped unless the matching setter ran first. Navigation is posted through the supplied handler,
 * while the other calls act on the host Activity directly.
 */
package com.nt.web;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.nt.activity.DownLoadActivity;
import com.nt.activity.LoginActivity;
import com.nt.application.App;
import com.nt.db.DBManager;
import com.nt.event.LoginEvent;
import com.nt.interfac.BackType;
import com.nt.interfac.DownLoadUrl;
import com.nt.kernel.KernelHouse;
import com.nt.scan.ScanActivity;

import org.greenrobot.eventbus.EventBus;

public class JavaScriptInterOA {
    private Activity mContext;
    private WebView bridgeWebView;
    private Handler mHandler;

    private DownLoadUrl downLoadUrl;

    private BackType backType;

    /**
     * The Activity is used for finish and starting activities; the handler carries WebView loads
     * off the bridge thread.
     */
    public JavaScriptInterOA(Activity context, WebView webView, Handler handler) {
        mContext = context;
        bridgeWebView = webView;
        mHandler = handler;
    }

    public void setBackType(BackType backType) {
        this.backType = backType;
    }

    public void setDownLoadUrl(DownLoadUrl downLoadUrl) {
        this.downLoadUrl = downLoadUrl;
    }

    /**
     * Anything that is not an http or https URL returns without effect; an accepted URL is loaded
     * by posting to the handler rather than touching the WebView from the bridge thread.
     */
    @JavascriptInterface
    public void gotoOaPanel(final String src) {
        if (!isWebUrl(src)) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                bridgeWebView.loadUrl(src);
            }
        });
    }

    private static boolean isWebUrl(String src) {
        if (src == null) {
            return false;
        }
        String scheme = Uri.parse(src).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Sends the page data to BackType only if setBackType was called; otherwise it is ignored.
     */
    @JavascriptInterface
    public void emailBack(String data) {
        if (this.backType != null) {
            this.backType.backType(data);
        }
    }

    /**
     * Finishes whatever Activity was passed in, whereas closeCurrentWindow needs a
     * WebViewActivity.
     */
    @JavascriptInterface
    public void closeWindow() {
        mContext.finish();
    }

    @JavascriptInterface
    public void downLoadUrl(String fileUrl, String fileName, String userId) {
        if (this.downLoadUrl != null) {
            this.downLoadUrl.getDownLoadUrl(fileUrl, fileName, userId);
        }
    }

    /**
     * 下载附件
     * 
     * @param fileUrl
     * @param fileName
     */
    @JavascriptInterface
    public void download(String fileUrl, String fileName) {
        // Uses the same extras as JavaScriptInter.downLoadFile: fileSize empty and from set to 1.
        Intent mIntent = new Intent(mContext, DownLoadActivity.class);
        mIntent.putExtra("fileUrl", fileUrl);
        mIntent.putExtra("fileName", fileName);
        mIntent.putExtra("fileSize", "");
        mIntent.putExtra("from", 1);
        mContext.startActivity(mIntent);
    }

    @JavascriptInterface
    public void showScan() {
        // Request code 1000 identifies the scan result in the host's onActivityResult.
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                Intent mIntent = new Intent(mContext, ScanActivity.class);
                mContext.startActivityForResult(mIntent, 1000);
            }
        });
    }

    /**
     * 调用系统文件选择
     */
    @JavascriptInterface
    public void getFileUrl() {
        ((WebViewActivity) mContext).systemFile(null, null, null, null);
    }

    // 关闭当前窗口
    @JavascriptInterface
    public void closeCurrentWindow() {
        // If the host is not a WebViewActivity, the cast failure is swallowed and nothing happens.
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
     * Runs the same logout sequence as JavaScriptInter.quitApk; a failure at any step skips the
     * rest and is only printed.
     */
    public void quitApk(Context context) {
        try {
            Intent intent1 = new Intent();
            intent1.setComponent(new ComponentName("com.nt",
                    "com.nt.service.ConnectionService"));
            context.stopService(intent1);
            DBManager.instance(context).closeDatabase();
            App.todoCount = 0;
            App.noticeCount = 0;
            App.notifyCount = 0;
            App.newsCount = 0;
            App.emailCount = 0;
            App.instance.setDepartment(null);
            EventBus.getDefault().post(
                    new LoginEvent(LoginEvent.eConnect.on_login_out));
            KernelHouse.instance().clear();
            Intent intent = new Intent();
            intent.setClass(context, LoginActivity.class);
            // NEW_TASK allows the start even when context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
