/*
 * Hosts one web page in a WebView and connects it to native code. The intent extras "url",
 * "title", "appCode" and "from" choose the page, the header controls and which JavaScript bridge
 * object is registered. The page talks back through the BackType and DownLoadUrl callbacks. Most
 * native-to-page work goes through TaskHandler messages on the main thread, and those messages
 * read activity fields (title, backType, rTdata, attachment data), so each field must be written
 * before its message is sent. A connectivity receiver, registered during setup and unregistered in
 * onDestroy, tells the page when the network goes away or returns.
 */
package com.nt.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nt.R;
import com.nt.activity.DownLoadActivity;
import com.nt.activity.ShowImageActivity;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.MenuItemPower;
import com.nt.conmon.Constants;
import com.nt.db.DBManager;
import com.nt.http.OkHttpUtils;
import com.nt.interfac.BackType;
import com.nt.interfac.DownLoadUrl;
import com.nt.utils.FileChooseUtil;
import com.nt.utils.JsonUtils;
import com.nt.utils.L;
import com.nt.utils.SPUtils;
import com.nt.utils.SoftKeyBoardListener;
import com.nt.view.SelectPopWindow;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.Arrays;

import okhttp3.Headers;

import org.json.JSONObject;

/**
 * 页面js调用java
 */
public class WebViewActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener, BackType,DownLoadUrl {
    /**
     * These are the "what" codes that TaskHandler switches on. They are public, and mHandler is
     * passed to both bridge objects in initWebView.
     */
    public static final int CLOSE_WEB_VIEW = 1;
    public static final int NO_NET = 2;
    public static final int HAS_NET = 3;
    /**
     * In onActivityResult, a result with this request code has its "code" extra passed to
     * executeCode. No call in this class starts an activity with this code.
     */
    public static final int REQUEST_CODE = 1000;
    /**
     * systemFile starts the file picker with this code. An OK result resolves the picked file to a
     * path and uploads it.
     */
    private static final int REQUEST_CHOOSE_FILE = 1001;
    private TextView tvTitle;
    private RelativeLayout rlTitle;
    private ImageView ivRight;
    private ImageButton ibSearch;
    private TextView tvkeyReading;
    private ImageButton newRight;
    private SelectPopWindow selectPopWindow;
    private TextView tvBackground;
    private SmoothProgressBar progressBar;
    private WebView mWebView;
    /**
     * Read from the intent. A value of 2 registers JavaScriptInterOA as "bridgeOA", and any other
     * value registers JavaScriptInter as "bridge". The new_right tap later sets it to 1, but the
     * bridge is already registered by then.
     */
    private int from = 0;
    /**
     * Drives the switches in setView, onClick and onKeyDown. If the intent has no "appCode" extra
     * it is set to the empty string, which matches no case, so those switches fall to their
     * defaults.
     */
    private String appCode;
    private String title;
    /**
     * Written by the page through backType(). In onKeyDown, "1" makes the back key close the
     * screen for most appCodes, and other values turn the back key into a page function call.
     */
    private String backType = "1";
    private ValueCallback<Uri> uploadFile;
    private ValueCallback<Uri[]> uploadFileL;
    /**
     * Created during field initialisation on the main thread, so its messages and posted runnables
     * run there. It holds the activity only through a weak reference.
     */
    private final TaskHandler mHandler = new TaskHandler(this);
    /**
     * isFeedAttach, runId, flowId and prcsId are stored by systemFile and read later by the upload
     * thread. Whether runId is null decides which upload endpoint is used.
     */
    private String isFeedAttach;
    private String runId;
    private String flowId;
    private String prcsId;
    /**
     * Written on the upload thread from the "rTdata" response header. Message 99 inserts it into
     * the script unquoted, as raw script text.
     */
    private String rTdata;
    private String rtState;
    /**
     * The stored account name. uploadFile appends it as the empno query parameter on both upload
     * URLs.
     */
    private String login;
    /**
     * Set when the soft keyboard appears. Hiding the keyboard does not reset it.
     */
    public int keyboardHeight = 0;
    public int screenHeight = 0;
    /**
     * Filled in by the mail-attachment upload and read when message 110 calls adFile.
     */
    private String attachmentId;
    private String attachmentName;
    /**
     * Stays 0 until the first layout pass has measured the title bar. Until then, jianpan receives
     * the full screen height.
     */
    private int titleHeight = 0;

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_webview;
    }

    /**
     * Static, and holds the activity only weakly, so a message still in the queue does not keep a
     * finished activity alive. Every case reads or changes the activity's views and fields on the
     * main thread.
     */
    private static class TaskHandler extends Handler {
        private final WeakReference<WebViewActivity> mActivity;

        private TaskHandler(WebViewActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WebViewActivity activity = mActivity.get();
            switch (msg.what) {
                // Destroys the WebView without finishing the activity or clearing the mWebView
                // field.
                case CLOSE_WEB_VIEW:
                    if (activity.mWebView != null) {
                        activity.mWebView.destroy();
                    }
                    if (activity.mWebView != null) {
                        activity.mWebView.destroy();
                    }
                    break;
                // NO_NET and HAS_NET are posted by broadcastReceiver. They call the page functions
                // noNet() and hasNet().
                case NO_NET:
                    if (activity.mWebView != null) {
                        activity.mWebView.loadUrl("javascript:noNet()");
                    }
                    break;
                case HAS_NET:
                    if (activity.mWebView != null) {
                        activity.mWebView.loadUrl("javascript:hasNet()");
                    }
                    break;
                // Sent by uploadFile after a workflow attachment upload. The rTdata header text is
                // JSON, so it enters successUploadAttach as an object literal, followed by
                // rtState.
                case 99:
                    activity.mWebView.loadUrl("javascript:successUploadAttach("+activity.rTdata+","+activity.rtState+")");
                    break;
                // Sent by backType() after backType changes. It re-applies the header controls for
                // the current title. For example, with title "通知公告", backType "2" hides both
                // key-reading and search, and any other value shows them.
                case 100:
                        switch (activity.title){
                            case "收件箱":
                                activity.tvkeyReading.setVisibility(View.VISIBLE);
                                break;
                            case "通知公告":
                                if ("2".equals(activity.backType)){
                                    activity.tvkeyReading.setVisibility(View.GONE);
                                    activity.ibSearch.setVisibility(View.GONE);
                                }else {
                                    activity.tvkeyReading.setVisibility(View.VISIBLE);
                                    activity.ibSearch.setVisibility(View.VISIBLE);
                                }
                                break;
                            case "公示":
                                if ("2".equals(activity.backType)){
                                    activity.tvkeyReading.setVisibility(View.GONE);
                                    activity.ibSearch.setVisibility(View.GONE);
                                }else {
                                    activity.tvkeyReading.setVisibility(View.VISIBLE);
                                    activity.ibSearch.setVisibility(View.VISIBLE);
                                }
                                break;
                            case "新闻":
                                if ("2".equals(activity.backType)){
                                    activity.tvkeyReading.setVisibility(View.GONE);
                                }else {
                                    activity.tvkeyReading.setVisibility(View.VISIBLE);
                                }
                                break;
                            // For "新建工作", ivRight and newRight end up hidden whatever backType is.
                            // Only whether tvTitle and ivRight keep this activity as their click
                            // listener depends on backType being "1".
                            case "新建工作":
                                if ("1".equals(activity.backType)){
                                    activity.tvTitle.setOnClickListener(activity);
                                    activity.ivRight.setOnClickListener(activity);
                                    activity.ivRight.setVisibility(View.GONE);
                                }else {
                                    activity.tvTitle.setOnClickListener(null);
                                    activity.ivRight.setOnClickListener(null);
                                    activity.ivRight.setVisibility(View.GONE);
                                }
                                activity.newRight.setVisibility(View.GONE);
                                activity.ivRight.setVisibility(View.GONE);
                                break;
                            case "我的待办":
                                if ("1".equals(activity.backType)){
                                    activity.tvTitle.setOnClickListener(activity);
                                    activity.ivRight.setOnClickListener(activity);
                                    activity.ivRight.setVisibility(View.VISIBLE);
                                }else {
                                    activity.tvTitle.setOnClickListener(null);
                                    activity.ivRight.setOnClickListener(null);
                                    activity.ivRight.setVisibility(View.GONE);
                                }
                                break;
                            case "工作查询":
                                if ("1".equals(activity.backType)){
                                    activity.tvTitle.setOnClickListener(activity);
                                    activity.ivRight.setOnClickListener(activity);
                                    activity.ivRight.setVisibility(View.VISIBLE);
                                }else {
                                    activity.tvTitle.setOnClickListener(null);
                                    activity.ivRight.setOnClickListener(null);
                                    activity.ivRight.setVisibility(View.GONE);
                                }
                                break;
                            // This title and every unlisted title lose the title and right-icon
                            // listeners, and the right icon is hidden.
                            case "财务共享":
                                activity.tvTitle.setOnClickListener(null);
                                activity.ivRight.setOnClickListener(null);
                                activity.ivRight.setVisibility(View.GONE);
                                break;
                            default:
                                activity.tvTitle.setOnClickListener(null);
                                activity.ivRight.setOnClickListener(null);
                                activity.ivRight.setVisibility(View.GONE);
                                break;
                    }
                    break;
                // Sent by setView for appCodes "035", "036" and "037", and handled only after
                // setView returns, so it overrides the visibility setView just set. For example,
                // with appCode "037" and title "工作查询", setView hides ivRight, and then this case
                // makes it visible again with its listeners.
                case 103:
                    if ("财务共享".equals(activity.title)) {
                        activity.tvTitle.setOnClickListener(null);
                        activity.ivRight.setOnClickListener(null);
                        activity.ivRight.setVisibility(View.GONE);
                    } else if ("新建工作".equals(activity.title)) {
                        activity.tvTitle.setOnClickListener(activity);
                        activity.ivRight.setOnClickListener(activity);
                        activity.newRight.setVisibility(View.GONE);
                        activity.ivRight.setVisibility(View.GONE);
                    } else if ("工作查询".equals(activity.title)) {
                        activity.tvTitle.setOnClickListener(activity);
                        activity.ivRight.setOnClickListener(activity);
                        activity.ivRight.setVisibility(View.VISIBLE);
                    }
                    break;
                // Sent after the mail attachment upload. JSONObject.quote turns the id and the
                // decoded name into JavaScript string literals, so quotes in a file name cannot
                // break the adFile call.
                case 110:
                    activity.runScript("adFile(" + JSONObject.quote(activity.attachmentId) + "," + JSONObject.quote(activity.attachmentName) + ")");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives connectivity changes and forwards them as NO_NET or HAS_NET. Going through the
     * handler keeps the page call on the main thread.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!isNetworkAvailable(context)){
                Toast.makeText(context, "网络不可以用",Toast.LENGTH_SHORT).show();
                try {
                    mHandler.sendEmptyMessage(NO_NET);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else {
                try {
                    mHandler.sendEmptyMessage(HAS_NET);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        /**
         * 判断网络是否连接
         */
        private boolean isNetworkAvailable(Context context) {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= 21) {
                NetworkInfo[] networkInfos = connectivity.getAllNetworkInfo();
                if (networkInfos != null) {
                    for (int i = 0; i < networkInfos.length; i++) {
                        if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED)
                            return true;
                    }
                }
            }
            return false;
        }
    };

    /**
     * Posting through mHandler makes the activity starts and the toast run on the main thread,
     * whichever thread calls in. setDownLoadUrl hands this activity to the bridge object as this
     * callback.
     */
    @Override
    public void getDownLoadUrl(final String url, final String fileName, final String size) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Requires the URL to start with "http", which also accepts "https". A null, empty
                // or non-http URL only shows a toast.
                if (!TextUtils.isEmpty(url) && url.startsWith("http")){
                    // The extension is taken as the text after the last dot. A URL ending in
                    // photo.JPG opens the image viewer, clip.mp4 opens the video screen, and
                    // report.pdf goes to the download screen. A trailing query turns "png" into
                    // "png?x=1", which is sent to download. A URL with no dot yields the whole URL
                    // as the extension, which also goes to download.
                    String s = url.substring(url.lastIndexOf(".") + 1);
                    if (s.equalsIgnoreCase("png")||s.equalsIgnoreCase("jpg")){
                        Intent oaIntent = new Intent(WebViewActivity.this, ShowImageActivity.class);
                        oaIntent.putExtra("url",url);
                        startActivity(oaIntent);
                    }else if (s.equalsIgnoreCase("MP4")){
                        Intent oaIntent = new Intent();
                        oaIntent.setClass(WebViewActivity.this, VideoViewActivity.class);
                        oaIntent.putExtra("url",url);
                        startActivity(oaIntent);
                    }else {
                        Intent oaIntent = new Intent(WebViewActivity.this, DownLoadActivity.class);
                        oaIntent.putExtra("fileUrl", url);
                        oaIntent.putExtra("fileName", fileName);
                        oaIntent.putExtra("fileSize", size);
                        oaIntent.putExtra("from", 1);
                        startActivity(oaIntent);
                    }
                }else {
                    Toast.makeText(WebViewActivity.this, "打开链接有误", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Finds the views, reads the extras, registers the receiver and builds and loads the WebView
     * before hooking layout and keyboard events. Everything is inside one try, so an exception at
     * any step skips every later step and is only printed.
     */
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        try {
            tvTitle = findViewById(R.id.tv_title);
            rlTitle = findViewById(R.id.rl_title);
            findViewById(R.id.ib_close).setOnClickListener(this);
            ibSearch = findViewById(R.id.ib_search);
            tvkeyReading = findViewById(R.id.tv_key_reading);
            ivRight = findViewById(R.id.iv_right);
            newRight = findViewById(R.id.new_right);
            newRight.setOnClickListener(this);
            tvBackground = findViewById(R.id.tv_background);
            from = getIntent().getIntExtra("from", 0);
            String url = getIntent().getStringExtra("url");
            L.e(" WebViewActivity url : " + url);
            title = getIntent().getStringExtra("title");
            appCode = getIntent().hasExtra("appCode") ? getIntent().getStringExtra("appCode") : ""; // chat's links come without one
            login = SPUtils.getSPString(getApplicationContext(), "account_username");
            register();
            initWebView(url);
            // A one-shot listener. It removes itself first, so titleHeight is captured once, after
            // the first layout gives the title bar a real height.
            rlTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rlTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    titleHeight = rlTitle.getHeight();
                }
            });
            // Tells the page the keyboard height and the height below the title bar. For example,
            // with mScreenHeight 1920, a title bar of 144 and a keyboard of 800, showing calls
            // jianpan(800,1776) and hiding calls jianpan(0,1776).
            SoftKeyBoardListener.setListener(WebViewActivity.this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
                @Override
                public void keyBoardShow(int height) {
                    keyboardHeight = height;
                    mWebView.loadUrl("javascript:jianpan(" + height + "," + (mScreenHeight - titleHeight) + ")");
                }
                @Override
                public void keyBoardHide(int height) {
                    mWebView.loadUrl("javascript:jianpan(" +0+ "," +(mScreenHeight-titleHeight)+ ")");
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the connectivity receiver. It is paired with unregisterReceiver in onDestroy.
     */
    private void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Callback from the bridge object. The UI change is deferred to message 100 so it runs on the
     * main thread after backType has been stored.
     */
    @Override
    public void backType(String back_type) {
        backType = back_type;
        mHandler.sendEmptyMessage(100);
    }

    /**
     * Called from onReceivedTitle each time the page title changes. It stores the title for the
     * handler, onClick and the header text, then shows controls per appCode. newRight is reset to
     * hidden first, but key-reading and search visibility is never reset here, so it carries over
     * from earlier titles.
     */
    private void setView(String title) {
        this.title = title;
        tvTitle.setText(title);
        newRight.setVisibility(View.GONE);
        switch (appCode) {
            case "026":
                tvkeyReading.setVisibility(View.VISIBLE);
                tvkeyReading.setOnClickListener(this);
                break;
            case "027":
                tvkeyReading.setVisibility(View.VISIBLE);
                ibSearch.setVisibility(View.VISIBLE);
                tvkeyReading.setOnClickListener(this);
                ibSearch.setOnClickListener(this);
                break;
            case "028":
                tvkeyReading.setVisibility(View.VISIBLE);
                ibSearch.setVisibility(View.VISIBLE);
                tvkeyReading.setOnClickListener(this);
                ibSearch.setOnClickListener(this);
                break;
            // For this appCode, only the "收件箱" title shows the key-reading control; any other
            // title hides it.
            case "01001":
                if ("收件箱".equals(title)) {
                    tvkeyReading.setVisibility(View.VISIBLE);
                    tvkeyReading.setOnClickListener(this);
                } else {
                    tvkeyReading.setVisibility(View.GONE);
                }
                break;
            // Only this appCode shows newRight, whose tap loads the new-work page in place.
            case "036":
                newRight.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessage(103);
                if ("我的待办".equals(this.title)){
                    ivRight.setVisibility(View.GONE);
                }
                break;
            case "035":
                mHandler.sendEmptyMessage(103);
                if ("新建工作".equals(this.title)){
                    ivRight.setVisibility(View.GONE);
                }
                break;
            case "037":
                mHandler.sendEmptyMessage(103);
                if ("工作查询".equals(this.title)){
                    ivRight.setVisibility(View.GONE);
                }
                break;
            // Replaces the displayed text only. this.title keeps the page title that the handler
            // and onClick compare against.
            case "01003":
                tvTitle.setText("工资条");
                break;
            default:
                break;
        }
    }

    /**
     * Configures settings, the bridge and both clients before loadUrl, so the first page load
     * already has every hook in place. Any exception is printed and leaves the page unloaded.
     */
    private void initWebView(String url) {
        try {
            progressBar = findViewById(R.id.progress_bar);
            mWebView = findViewById(R.id.web_view);
            mWebView.setDownloadListener(new WebViewDownLoadListener());
            mWebView.getSettings().setJavaScriptEnabled(true);
            // A later setCacheMode call replaces this one, so pages load with LOAD_NO_CACHE.
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            mWebView.setInitialScale(100);//页面加载
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setSupportZoom(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setDisplayZoomControls(false);
            mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);//滚动条在WebView外侧显示
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
            mWebView.getSettings().setDomStorageEnabled(true);
            // mContext and mScreenHeight are inherited, not declared in this class.
            String cacheDirPath = mContext.getCacheDir().getAbsolutePath();
            mWebView.getSettings().setAppCachePath(cacheDirPath);//设置应用缓存路径
            mWebView.getSettings().setAllowFileAccess(true);//允许文件访问
            mWebView.getSettings().setAppCacheEnabled(true);
            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
            // File access stays on for the view itself, but scripts on file URLs may not reach
            // other file or web origins.
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            //允许加载图片
            mWebView.getSettings().setBlockNetworkImage(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// 设置https和http图片都加载
                // Lets images and other subresources served over http load inside an https page.
                mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            // The page sees the bridge as a global object named "bridgeOA" or "bridge", so page
            // scripts must use the name that matches the "from" extra.
            if (from == 2) {
                JavaScriptInterOA javaScriptInterOA = new JavaScriptInterOA(this, mWebView, mHandler);
                javaScriptInterOA.setBackType(this);
                javaScriptInterOA.setDownLoadUrl(this);
                mWebView.addJavascriptInterface(javaScriptInterOA, "bridgeOA");
            } else {
                JavaScriptInter javaScriptInter = new JavaScriptInter(this, mWebView, mHandler);
                javaScriptInter.setBackType(this);
                javaScriptInter.setDownLoadUrl(this);
                mWebView.addJavascriptInterface(javaScriptInter, "bridge");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    L.e("title : " + title);
                    if (title.contains("登录")) {
                        setView(" ");
                    } else {
                        setView(title);
                    }
                }
                @Override
                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                    if (defaultValue.contains("File") || message.contains("File")) {
                        result.confirm();
                        String scheme = Uri.parse(message).getScheme();
                        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                            mWebView.loadUrl(message);
                        }
                        return true;
                    }
                    result.confirm();
                    return true;
                }

                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    L.e("MainActivity PermissionRequest :  " + Arrays.toString(request.getResources()));
                    // Only the site this screen opened gets the camera or microphone it asks for.
                    Uri origin = request.getOrigin(), opened = Uri.parse(url);
                    if (String.valueOf(origin.getScheme()).equals(opened.getScheme()) && origin.getPort() == opened.getPort()
                            && String.valueOf(origin.getHost()).equalsIgnoreCase(opened.getHost())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    try {
                        if ((newProgress == 100)) {
                            progressBar.setVisibility(View.GONE);
                            tvBackground.setVisibility(View.GONE);
                        } else {
                            if (progressBar.getVisibility() == View.GONE) {
                                progressBar.setVisibility(View.VISIBLE);
                                tvBackground.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    super.onProgressChanged(view, newProgress);
                }
            });
            // CookieManager is shared by the whole app, so every WebView in the app loses its
            // cookies when this screen opens. The removal completes asynchronously and its result
            // is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {
                    }
                });
                CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
            }
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    final String url = request.getUrl().toString();
                    if (!TextUtils.isEmpty(url)&&url.contains("http")){
                        boolean flagHref = false;
                        for (int i = 0; i < Constants.NEED_INTERCEPT_URL.length; i++) {
                            if (url.contains(Constants.NEED_INTERCEPT_URL[i])){
                                flagHref = true;
                                break;
                            }
                        }
                        if (flagHref) {
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    runScript("doJsMethod('gotoForword'," + JSONObject.quote("{\"url\":" + JSONObject.quote(url) + "}") + ")");
                                }
                            });
                            return true;
                        }
                        return super.shouldOverrideUrlLoading(view, request);
                    }else {
                        return super.shouldOverrideUrlLoading(view, request);
                    }
                }
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    handler.cancel();
                    L.e("onReceivedSslError  error : ===>  " + error);
                }
            });
            // Copies the inherited screen height into the public field.
            screenHeight = mScreenHeight;
            mWebView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        event.getKeyCode();
        return super.dispatchKeyEvent(event);
    }

    /**
     * Unregisters the receiver added in register. The WebView itself is torn down in finish, not
     * here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Maps appCode to an index, then the index plus backType to an action. For example, appCode
     * "036" with backType "2" calls comeBack(), with "1" closes the screen, and with anything else
     * calls back(). appCode "01001" closes on "0" and calls previousStep() on "8". Unlisted
     * appCodes, including the empty one, go to WebView history. The back key is always consumed;
     * other keys return false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            L.e("backType : " + backType);
            int index = -1;
            switch (appCode) {
                case "028":
                    index = 1;
                    break;
                case "026":
                    index = 2;
                    break;
                case "035":
                    index = 3;
                    break;
                case "036":
                    index = 4;
                    break;
                case "037":
                    index = 5;
                    break;
                case "018":
                    index = 6;
                    break;
                case "0100":
                    index = 7;
                    break;
                case "077":
                    index = 8;
                    break;
                case "01002":
                    index = 9;
                    break;
                case "01003":
                    index = 10;
                    break;
                case "01004":
                    index = 11;
                    break;
                case "01005":
                    index = 12;
                    break;
                case "142":
                    index = 13;
                    break;
                case "999999":
                    index = 14;
                    break;
                case "0101":
                    index = 15;
                    break;
                case "01001":
                    index = 16;
                    break;
                case "027":
                    index = 0;
                    break;
                default:
                    break;
            }
            // Indexes 7 through 15 close the screen whatever backType is. Only 0 to 6 and 16
            // consult it.
            switch (index) {
                case 0:
                    if ("1".equals(backType)) {
                        finish();
                    }else {
                        mWebView.loadUrl("javascript:returnJump()");
                    }
                    break;
                case 1:
                    if ("1".equals(backType)) {
                        finish();
                    }else {
                        mWebView.loadUrl("javascript:returnJump()");
                    }
                    break;
                case 2:
                    if ("1".equals(backType)) {
                        finish();
                    }else {
                        mWebView.loadUrl("javascript:fallbackNews()");
                    }
                    break;
                case 3:
                    if ("1".equals(backType)) {
                        finish();
                    }else {
                        mWebView.loadUrl("javascript:bankParent()");
                    }
                    break;
                case 4:
                    if ("1".equals(backType)) {
                        finish();
                    }else if ("2".equals(backType)){
                        mWebView.loadUrl("javascript:comeBack()");
                    }else {
                        mWebView.loadUrl("javascript:back()");
                    }
                    break;
                case 5:
                    if ("1".equals(backType)) {
                        finish();
                    }else {
                        mWebView.loadUrl("javascript:back()");
                    }
                    break;
                case 6:
                    if ("1".equals(backType)) {
                        finish();
                    }else {
                        mWebView.loadUrl("javascript:back()");
                    }
                    break;
                case 7:
                    finish();
                    break;
                case 8:
                    finish();
                    break;
                case 9:
                    finish();
                    break;
                case 10:
                    finish();
                    break;
                case 11:
                    finish();
                    break;
                case 12:
                    finish();
                    break;
                case 13:
                    finish();
                    break;
                case 14:
                    finish();
                    break;
                case 15:
                    finish();
                    break;
                case 16:
                    if ("0".equals(backType)) {
                        finish();
                    }else if ("8".equals(backType)) {
                        mWebView.loadUrl("javascript:previousStep()");
                    }else {
                        mWebView.loadUrl("javascript:back()");
                    }
                    break;
                // The WebView goes back one history entry if it can; otherwise the screen closes.
                default:
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                        return true;
                    }
                    finish();
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * After super.finish, the clients are detached so no callbacks reach a finishing activity,
     * JavaScript is disabled, the cache (including disk files) is cleared and the view is
     * destroyed. Exceptions during teardown are only printed.
     */
    @Override
    public void finish() {
        super.finish();
        try {
            if (mWebView != null) {
                mWebView.setWebChromeClient(null);
                mWebView.setWebViewClient(null);
                mWebView.getSettings().setJavaScriptEnabled(false);
                mWebView.clearCache(true);
                mWebView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every download hands its URL to an ACTION_VIEW intent, so another app opens or downloads it.
     * The user agent, content disposition, MIME type and length are ignored.
     */
    private class WebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * ib_close and new_right get their listeners during setup, key-reading and search get theirs
     * in setView, and title and right-icon get theirs through handler messages 100 and 103.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_close:
                finish();
                break;
            // The popup is created on the first tap with the appCode of that moment and is reused
            // on later taps.
            case R.id.iv_right:
                if ("036".equals(appCode) || "035".equals(appCode)||"037".equals(appCode)) {
                    if (selectPopWindow == null) {
                        selectPopWindow = new SelectPopWindow(this,appCode);
                    }
                    selectPopWindow.showPopupWindow(tvTitle);
                }
                break;
            // Looks up the local menu permission row for the stored user and app code "035". When
            // it exists and the current appCode is "035", "036" or "037", the new-work page loads
            // in this WebView with the user name and token as query parameters. appCode becomes
            // "035", so the back key and popup checks follow the "035" rules afterwards. With no
            // row, nothing happens.
            case R.id.new_right:
                String userName = SPUtils.getSPString(v.getContext(), "account_username");
                String userToken = SPUtils.getSPString(v.getContext(), "userToken");
                MenuItemPower menuItemPower = DBManager.instance(this).getMenuItemPowerTable().queryMenuItemsByAPPCode(userName, "035");
                if (menuItemPower != null) {
                    if ("036".equals(appCode) || "035".equals(appCode)||"037".equals(appCode)) {
                        String url = menuItemPower.getMobileUrl() + "?empno=" + userName + "&imServer=" + userName + "&specialUserToken=" + userToken;
                        newRight.setVisibility(View.GONE);
                        ivRight.setVisibility(View.GONE);
                        appCode = "035";
                        from = 1;
                        mWebView.loadUrl(url);
                    }
                }
                break;
            // The "收件箱" title calls readAllEmail(); every other title calls readyBtnClick().
            case R.id.tv_key_reading://全部已读
                if ("收件箱".equals(title)) {
                    mWebView.loadUrl("javascript:readAllEmail()");
                } else {
                    mWebView.loadUrl("javascript:readyBtnClick()");
                }
                break;
            case R.id.ib_search://搜索
                mWebView.loadUrl("javascript:searchIconBtnClick()");
                break;
            case R.id.tv_title:
                if ("036".equals(appCode) || "035".equals(appCode)||"037".equals(appCode)) {
                    if (selectPopWindow == null) {
                        selectPopWindow = new SelectPopWindow(this,appCode);
                    }
                    selectPopWindow.showPopupWindow(tvTitle);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles two request codes. A "code" result is forwarded only while the WebView is visible. A
     * picked file must resolve to a non-empty path before it is uploaded; an empty path or an
     * exception shows a toast instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String code = data.getStringExtra("code");
                if (mWebView.getVisibility() == View.VISIBLE) {
                    executeCode(code);
                }
            }
        }else if (requestCode == REQUEST_CHOOSE_FILE) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    return;
                }
                try {
                    Uri uri = data.getData();
                    String path = FileChooseUtil.getInstance(WebViewActivity.this).getChooseFileResultPath(uri);
                    if (!TextUtils.isEmpty(path)){
                        uploadFile(path);
                    }else {
                        Toast.makeText(WebViewActivity.this, "获取文件失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(WebViewActivity.this, "获取文件失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Null or empty code is ignored. JSONObject.quote escapes quotes and backslashes, so the code
     * ab"c becomes callBackJS("ab\"c"). The leading "javascript:" is read by the script engine as
     * a statement label, so the same string works with both loadUrl and evaluateJavascript. The
     * script's return value is only logged.
     */
    public void executeCode(String code) {
        if (!TextUtils.isEmpty(code)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mWebView.loadUrl("javascript:callBackJS(" + JSONObject.quote(code) + ")");
            } else {
                mWebView.evaluateJavascript("javascript:callBackJS(" + JSONObject.quote(code) + ")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        // js 返回值
                        L.e(s);
                    }
                });
            }
        }
    }

    /**
     * Runs a script on the page and discards its result, using evaluateJavascript on KitKat and
     * later and a javascript: URL before that.
     */
    private void runScript(String script) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(script, null);
        } else {
            mWebView.loadUrl("javascript:" + script);
        }
    }

    /**
     * Stores the workflow ids for the upload that follows, then opens the system picker for any
     * openable content. The choice comes back in onActivityResult under REQUEST_CHOOSE_FILE. A
     * null runId sends the upload to the mail endpoint instead.
     */
    public void systemFile(String isFeedAttach, String runId, String flowId, String prcsId) {
        this.isFeedAttach = isFeedAttach;
        this.runId = runId;
        this.flowId = flowId;
        this.prcsId = prcsId;
        Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
        openAlbumIntent.setType("*/*");
        openAlbumIntent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(openAlbumIntent, REQUEST_CHOOSE_FILE);
    }

    /**
     * Uploads on a new thread because execute() blocks until the response arrives. The multipart
     * field "formFile" is named after the text past the last "/", so a path ending in /report.pdf
     * uploads as report.pdf. The response data comes from the "rTdata" header, not the body. Any
     * failure, including a missing header that leaves nothing to parse, is only printed, and the
     * page is not told.
     */
    private void uploadFile(final String filePath) throws IOException {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A non-null runId means systemFile was called for a workflow step. Its ids go
                    // as form parameters, and the result is reported through message 99.
                    if (runId!=null){
                        Headers headers = OkHttpUtils.post()
                                .url(Constants.BASE_EAML_URL + "/oa/oa/core/funcs/workflow/act/AttachmentAct/uploadFileAN.act?empno=" + login)
                                .addFile("formFile", filePath.substring(filePath.lastIndexOf("/") + 1), new File(filePath))
                                .addParams("isFeedAttach",isFeedAttach)
                                .addParams("runId",runId)
                                .addParams("flowId",flowId)
                                .addParams("prcsId", prcsId)
                                .addParams("empno","00000")
                                .build()
                                .execute()
                                .headers();
                        // The fields are written before the message is sent, so the handler reads
                        // the values from this upload.
                        rTdata = headers.get("rTdata");
                        JSONObject jsonObject = new JSONObject(rTdata);
                        rtState = JsonUtils.isNull(jsonObject, "rtState");
                        mHandler.sendEmptyMessage(99);
                    }else {
                        // With no runId, the file goes to the mail attachment endpoint with only
                        // the file part.
                        Headers headers = OkHttpUtils.post()
                                .url(Constants.BASE_EAML_URL + "/oa/oa/pda/email/act/PdaEmailAct/sendMailAttachment.act?empno=" + login)
                                .addFile("formFile", filePath.substring(filePath.lastIndexOf("/") + 1), new File(filePath))
                                .build().execute()
                                .headers();
                        rTdata = headers.get("rTdata");
                        JSONObject jsonObject = new JSONObject(rTdata);
                        attachmentId = JsonUtils.isNull(jsonObject, "attachmentId");
                        attachmentName = JsonUtils.isNull(jsonObject, "attachmentName");
                        // The name arrives URL-encoded and is decoded as UTF-8; for example
                        // a%20b.pdf becomes a b.pdf. Message 110 then passes the id and name to
                        // adFile.
                        attachmentName = URLDecoder.decode(attachmentName, "UTF-8");
                        mHandler.sendEmptyMessage(110);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
