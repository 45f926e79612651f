/*
 * Runs the launch screen: it loads a background image, watches connectivity, requests runtime
 * permissions and then asks the server for its configuration before sending the user on.
 * setPermissions leads to setContinue, which calls getIps; the reply may start an update check,
 * show a quit dialog, or replace service addresses and read ad data, after which autoLogin picks
 * the intro screen, the login screen or a silent login. A silent login runs LoginTask in the
 * background, and its success is posted as a LoginEvent that onEventMainThread turns into the ad
 * or main screen. When the configuration request fails, a countdown thread drives InnerHandler to
 * update the button text and finally end the process.
 */
package com.nt.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nt.R;
import com.nt.base.BaseAppCompatActivity;
import com.nt.bean.AppUpdate;
import com.nt.bean.ServiceAddress;
import com.nt.conmon.Constants;
import com.nt.conmon.GetInterFace;
import com.nt.db.DBManager;
import com.nt.event.LoginEvent;
import com.nt.http.callback.StringCallback;
import com.nt.permission.Acp;
import com.nt.permission.AcpListener;
import com.nt.permission.AcpOptions;
import com.nt.service.ConnectionService;
import com.nt.update.AppUpDate;
import com.nt.utils.DeviceUtils;
import com.nt.utils.JsonParseUtils;
import com.nt.utils.JsonUtils;
import com.nt.utils.L;
import com.nt.utils.NetworkControl;
import com.nt.utils.OkHttpUtils;
import com.nt.utils.SPUtils;
import com.nt.utils.ToastUtils;
import com.nt.utils.VersionUtils;
import com.nt.view.QuitAppDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页
 */
public class StartActivity extends BaseAppCompatActivity implements View.OnClickListener {
    private ImageView ivBg;
    private VideoView videoViewGuide;
    private Button btnCountDown;
    /**
     * Seconds left in the exit countdown. TaskThread decrements it off the main thread,
     * InnerHandler reads it for the button text, and a tap on the button sets it to 0. Nothing
     * resets it, so a countdown started again resumes from whatever value is left.
     */
    private int second = 10;
    /**
     * Message codes that TaskThread sends to InnerHandler: one to redraw the countdown text, one
     * to end the process.
     */
    private static final int REFRESH_SECOND = 0x0FF1;
    private static final int FINISH = 0x0FF2;
    /**
     * Set while the device is offline, so that the receiver can tell a real reconnection from a
     * repeated connected broadcast.
     */
    private boolean isUnConnected = false;
    private RelativeLayout noNetworkTips;
    /**
     * Created in a field initializer, so it is bound to the thread that builds the activity, and
     * its messages run on the main thread.
     */
    private final InnerHandler mHandler = new InnerHandler(this);
    /**
     * The current countdown thread. It is volatile because the worker thread reads it on every
     * loop. The loop keeps running only while this field still points at that thread, and FINISH
     * is ignored once the field is null, so writing null cancels the countdown.
     */
    private volatile TaskThread taskThread;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_count_down://结束倒计时
                // Setting second to 0 ends TaskThread's loop before it can post FINISH, so a tap
                // only closes this screen and does not end the process.
                second = 0;
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is registered in initViewsAndEvents and must be released here, or the
        // activity leaks the registration.
        unregisterReceiver(tipsReceiver); // 注销广播
        EventBus.getDefault().unregister(this);
        if (videoViewGuide != null) {
            videoViewGuide.stopPlayback();
        }
        // Pauses requests on the application-level Glide manager, which is the one that loads the
        // background image.
        Glide.with(getApplicationContext()).pauseRequests();

    }

    @Override
    protected int getContentViewLayoutID() {
        // Clears the base class flag as the layout id is requested, before the base class uses it.
        statusBarCompat = false;
        return R.layout.activity_start;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        try {
            // The guard is needed because EventBus throws when the same subscriber registers
            // twice.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            noNetworkTips = findViewById(R.id.no_network_tips);
            ivBg = findViewById(R.id.iv_bg);
            videoViewGuide = findViewById(R.id.videoview_guide);
            btnCountDown = findViewById(R.id.btn_count_down);
            btnCountDown.setOnClickListener(this);
            // The image is loaded without disk caching, so each launch fetches it again. The
            // bundled start drawable is shown if the load fails.
            Glide.with(getApplicationContext())
                    .load(Constants.StartPageImageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)//不设置缓存
                    .error(R.drawable.start)//加载失败时显示的图片
                    .into(ivBg);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            //注册广播
            registerReceiver(tipsReceiver, intentFilter);
            // Permissions are requested last, after the receiver is in place. Their callback is
            // what starts the configuration request.
            setPermissions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not close the launch screen. It opens the home screen and leaves this activity
        // in the background.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            //监听返回键动作
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        }
        return false;
    }


    /**
     * 网络状态变化广播
     */
    private BroadcastReceiver tipsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Offline shows the banner and remembers the state. Online hides the banner.
            if (!NetworkControl.getNetworkState(context)) {
                noNetworkTips.setVisibility(View.VISIBLE);
                isUnConnected = true;
            } else {
                noNetworkTips.setVisibility(View.GONE);
                // Only a change from offline to online retries the startup, so extra connected
                // broadcasts do not send the configuration request twice.
                if (isUnConnected) {
                    L.e("BroadcastReceiver  NetworkControl setContinue ");
                    setContinue();
                    isUnConnected = false;
                }
            }
        }
    };

    /**
     * 开始
     */
    private void setContinue() {
        //初始化Activity步骤2
        taskThread = null;
        // taskThread was cleared just before this, which stops any running countdown and makes a
        // pending FINISH do nothing, so a retry after reconnecting does not end the app. The video
        // is hidden in favour of the static image.
        ivBg.setVisibility(View.VISIBLE);
        //隐藏video
        videoViewGuide.setVisibility(View.GONE);
        //获取地址
        getIps();
    }

    /**
     * 设置动态申请权限
     */
    private void setPermissions() {
        //初始化Activity步骤1
        try {
            // Both outcomes go on to setContinue, so the configuration request always runs. A
            // denial only adds a toast that lists each refused permission on its own line.
            Acp.getInstance(this).request(new AcpOptions.Builder()
                            .setPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
                                    Manifest.permission.READ_PHONE_STATE)
                            .setRationalMessage("以下权限需要您授权，否则将不能正常使用App。\n1、文件访问\n2、网络访问")
                            .build(),
                    new AcpListener() {
                        @Override
                        public void onGranted() {
                            setContinue();
                        }

                        @Override
                        public void onDenied(List<String> permissions) {
                            String DeniedList = "";
                            for (String DeniedPermission : permissions) {
                                DeniedList += (DeniedPermission + "\n");
                            }
                            ToastUtils.showShort(StartActivity.this, DeniedList + "权限拒绝，可能会引起APP异常退出");
                            setContinue();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取域名
     */
    private void getIps() {
        // Requests the server configuration. Its reply decides between an update check, a quit
        // dialog, or new addresses plus ad data followed by autoLogin.
        GetInterFace getInterFace = new GetInterFace(StartActivity.this);
        getInterFace.getIPs(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // The dialog stays up until onError or onResponse hides it.
                showLoadingDialog("正在与服务器建立连接", "正在加载。。。");
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                hideLoadingDialog();
                com.nt.utils.T.showMsg(StartActivity.this, "网络异常");
                // With no configuration there is no login. The button shows the countdown, and the
                // app ends when second reaches 0 unless a reconnection calls setContinue first.
                btnCountDown.setVisibility(View.VISIBLE);
                //开启子线程倒计时
                taskThread = new TaskThread();
                taskThread.start();
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    hideLoadingDialog();
                    JSONObject jsonObject1 = new JSONObject(response);
                    int code = jsonObject1.getInt("code");

                    // Any code other than 1 skips every server setting and goes straight to
                    // autoLogin without ads.
                    if (code == 1) {
                        JSONObject jsonObject = jsonObject1.getJSONObject("data");
                        String androidVersionin = jsonObject.getString("androidVersionin");
                        AppUpdate appUpdate = JsonParseUtils.parseAppUpdate(androidVersionin);
                        // Any difference from the installed version counts, whether newer or
                        // older. For example, installed "1.2.0" against a server value of "1.2.1"
                        // takes this branch, while "1.2.0" against "1.2.0" or an empty version
                        // goes on below.
                        if (appUpdate != null && !TextUtils.isEmpty(appUpdate.getVersion()) &&
                                !(VersionUtils.getVersion(StartActivity.this).equalsIgnoreCase(appUpdate.getVersion()))) {
                            AppUpDate appUpDate = new AppUpDate(StartActivity.this, false);
                            // The update check runs, addresses are replaced, and then the method
                            // returns without calling autoLogin, so this screen does not move on
                            // from here.
                            appUpDate.checkUpDate(appUpdate.getDownloadUrl(), appUpdate.getDiscription(), appUpdate.getMandatoryUpdate());
                            try {
                                List<ServiceAddress> serviceAddresses = new ArrayList<>();
                                JSONArray jsonArray2 = jsonObject.getJSONArray("serviceAddress");
                                if (jsonArray2 != null) {
                                    for (int j = 0; j < jsonArray2.length(); j++) {
                                        serviceAddresses.add(JsonParseUtils.parseServiceAddress(jsonArray2.getString(j)));
                                    }
                                }
                                if (serviceAddresses.size() > 0) {
                                    // Addresses are replaced only when at least one entry was
                                    // parsed. An empty array keeps the current ones.
                                    Constants.replace(serviceAddresses);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Ends the update path. Login is not attempted on it.
                            return;
                        } else {
                            String serviceStatus = jsonObject.getString("serviceStatus");
                            // A status of "0" stops the startup. The dialog's only button closes
                            // this screen, and no login follows.
                            if ("0".equals(serviceStatus)) {
                                final QuitAppDialog selfDialog = new QuitAppDialog(StartActivity.this);
                                selfDialog.setTitle(getResources().getString(R.string.quitHint));
                                selfDialog.setMessage(jsonObject.getString("serviceStatusMsg"));
                                selfDialog.setYesOnclickListener(getResources().getString(R.string.quitApp), new QuitAppDialog.onYesOnclickListener() {
                                    @Override
                                    public void onYesClick() {
                                        finish();
                                        selfDialog.dismiss();
                                    }
                                });
                                selfDialog.show();
                                return;
                            } else {
                                //重置域名
                                btnCountDown.setVisibility(View.GONE);
                                List<ServiceAddress> serviceAddresses = new ArrayList<>();
                                JSONArray jsonArray2 = jsonObject.getJSONArray("serviceAddress");
                                if (jsonArray2 != null) {
                                    for (int j = 0; j < jsonArray2.length(); j++) {
                                        serviceAddresses.add(JsonParseUtils.parseServiceAddress(jsonArray2.getString(j)));
                                    }
                                }
                                if (serviceAddresses.size() > 0) {
                                    Constants.replace(serviceAddresses);
                                }

                                // All of these ad keys are read with strict getters, so a missing
                                // key throws JSONException, and the catch below falls back to
                                // autoLogin without ads.
                                JSONObject jsonObject2 = jsonObject.getJSONObject("adMoblie");
                                ArrayList<String> adThumbnailList = new ArrayList<>();
                                boolean autoPlay = jsonObject2.getBoolean("autoPlay");
                                String token = jsonObject2.getString("token");
                                int type = jsonObject2.getInt("type");
                                int total = jsonObject2.getInt("total");
                                JSONArray mbAds = jsonObject2.getJSONArray("mbAds");
                                if (mbAds != null) {
                                    for (int j = 0; j < mbAds.length(); j++) {
                                        adThumbnailList.add(mbAds.getString(j));
                                    }
                                }
                                // An ad list with entries carries the ad settings into autoLogin.
                                // An empty list takes the no-ad path, with a null list.
                                if (mbAds.length() != 0) {
                                    autoLogin(autoPlay, token, type, total, adThumbnailList);
                                } else {
                                    autoLogin(false, "", 0, 0, null);
                                }
                            }
                        }
                    } else {
                        // Same fallback as a parse failure: proceed to login with no ad data.
                        autoLogin(false, "", 0, 0, null);
                    }
                } catch (JSONException e) {
                    //登陆
                    autoLogin(false, "", 0, 0, null);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Ad settings from the configuration reply. They are kept here because onEventMainThread needs
     * them after the asynchronous login finishes.
     */
    private boolean autoPlay;
    private String token;
    private int type;
    private int total;
    private ArrayList<String> list;

    /**
     * 自动登陆
     */
    private void autoLogin(boolean autoPlay, String token, int type, int total, ArrayList<String> list) {
        this.autoPlay = autoPlay;
        this.token = token;
        this.type = type;
        this.total = total;
        this.list = list;
        // Saved credentials and flags. Silent login needs a stored user, a stored password and the
        // remember flag all at once.
        String userNo = SPUtils.getSPString(this, "user");
        String widgetValue = SPUtils.getSPString(this, "password");
        boolean rempwd = SPUtils.getSPBoolean(StartActivity.this, "rem_pwd");
        boolean isPresent = SPUtils.getSPBoolean(StartActivity.this, "key_start");
        // key_start unset means the intro screen has not been marked as seen, so PresentActivity
        // opens instead of any login.
        if (isPresent) {
            // Any missing piece sends the user to LoginActivity with the ad settings. Otherwise
            // LoginTask logs in silently and the screen waits for its LoginEvent.
            if (TextUtils.isEmpty(userNo) || TextUtils.isEmpty(widgetValue) || !rempwd) {
                LoginActivity.startAction(this, autoPlay, token, type, total, list);
                finish();
            } else {
                login(userNo, widgetValue);
            }
        } else {
            startActivity(new Intent(StartActivity.this, PresentActivity.class));
            finish();
        }
    }

    /**
     * Receives LoginEvents on the main thread. The loading dialog is hidden for every status.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginEvent loginEvent) {
        hideLoadingDialog();
        if (loginEvent.getStatus() == LoginEvent.eConnect.login_successful) {
            L.d("StartActivity-login-successful");
            com.nt.utils.T.showMsg(StartActivity.this, "登录成功");
            // The list stored by autoLogin decides the target. For example, a list of three ad
            // entries opens AdvertisingActivity, while null from the no-ad paths, or an empty
            // list, opens MainActivity.
            if (list != null && list.size() != 0) {
                AdvertisingActivity.startAction(this, autoPlay, token, type, total, list);
            } else {
                MainActivity.startAction(this);
            }
            finish();
        } else if (loginEvent.getStatus() == LoginEvent.eConnect.login_password_wrong) {

        } else if (loginEvent.getStatus() == LoginEvent.eConnect.conflict) {
            // A conflict status sends the user to manual login. The other statuses leave this
            // screen as it is, with only the dialog hidden.
            com.nt.utils.T.showMsg(StartActivity.this, "会话过期，需重新登录");
            LoginActivity.startAction(StartActivity.this);
            finish();
        } else if (loginEvent.getStatus() == LoginEvent.eConnect.login_fail || loginEvent.getStatus() == LoginEvent.eConnect.error) {
        } else if (loginEvent.getStatus() == LoginEvent.eConnect.not_availability_net) {

        }
    }

    /**
     * 登陆
     */
    private synchronized void login(String userNo, String widgetValue) {
        // Passes empty SMS fields, so from here LoginTask always builds a password login of type
        // 1.
        LoginTask loginTask = new LoginTask(userNo, widgetValue, "", "");
        loginTask.execute();
    }

    /**
     * 登陆网络请求
     */
    public class LoginTask extends AsyncTask<String, Void, String> {
        /**
         * Account and password for type 1. The SMS pair selects type 2 when both are filled.
         */
        private String userAccount;
        private String passwords;
        private String smsAccount;//短信登录账号
        private String smsPassword;//短信登录验证码

        public LoginTask(String userAccount, String passwords, String smsAccount, String smsPassword) {
            this.userAccount = userAccount;
            this.passwords = passwords;
            this.smsAccount = smsAccount;
            this.smsPassword = smsPassword;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // The device id is chosen in this order: a stored sp_devices_id, then
                // readDeviceID, then getDeviceId. Only the last one is written back to
                // preferences, so later launches reuse it.
                String deviceId = DeviceUtils.readDeviceID(mContext);
                String deviceIdStr = SPUtils.getSPString(mContext, "sp_devices_id");
                if (!TextUtils.isEmpty(deviceIdStr)) {
                    deviceId = deviceIdStr;
                } else if (TextUtils.isEmpty(deviceId)) {
                    deviceId = DeviceUtils.getDeviceId(mContext);
                    SPUtils.put(mContext, "sp_devices_id", deviceId);
                }
                JSONObject jsonObject = new JSONObject();
                // Non-empty SMS values select loginType 2 with mobileNo and verifyCode. Otherwise
                // type 1 sends account and password with blank SMS fields.
                if (smsAccount != null && smsAccount.length() > 0 && smsPassword != null && smsAccount.length() > 0) {
                    jsonObject.put("loginType", 2);
                    jsonObject.put("mobileNo", smsAccount);
                    jsonObject.put("verifyCode", smsPassword);
                } else {
                    jsonObject.put("loginType", 1);
                    jsonObject.put("account", userAccount);
                    jsonObject.put("password", passwords);
                    jsonObject.put("mobileNo", "");
                    jsonObject.put("verifyCode", "");
                }
                // uuid and clientType are sent with either login type.
                jsonObject.put("uuid", deviceId);
                jsonObject.put("clientType", "mobile");
                jsonObject.put("mobileArea", "");
                // Returns the response body. Any exception while building or sending gives null,
                // which onPostExecute treats as a network error.
                return OkHttpUtils.post("https://service.example/newPda/app/entrance/login/mobile", jsonObject, null);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                // A null response means the request failed, so the user is sent to manual login.
                if (response == null) {
                    Toast.makeText(StartActivity.this, "网络异常！", Toast.LENGTH_SHORT).show();
                    LoginActivity.startAction(StartActivity.this);
                    finish();
                    return;
                }
                JSONObject jsonObject = new JSONObject(response);
                String code = JsonUtils.isNull(jsonObject, "code");
                // 响应含令牌，只记录返回码
                L.i("response code: " + code);
                JsonUtils.isNull(jsonObject, "msg");
                // "000000" is the only success code. Any other value, or a missing code, leads to
                // manual login.
                if (code != null && code.equals("000000")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    String mobAccount = JsonUtils.isNull(data, "userNo"); // 账号
                    String portalToken = JsonUtils.isNull(data, "token");  // token
                    String mobileToken = JsonUtils.isNull(data, "userToken"); //接口请求的token
                    String name = JsonUtils.isNull(data, "userName"); //姓名
                    String company = JsonUtils.isNull(data, "userCompany");//公司
                    String phone = JsonUtils.isNull(data, "phone");//手机号
                    // Saves the session tokens and profile from data, along with the password that
                    // was used, so later screens can read them from preferences.
                    SPUtils.put(StartActivity.this, "userToken", mobileToken);
                    SPUtils.put(StartActivity.this, "userPhone", phone);
                    SPUtils.put(StartActivity.this, "apiToken", portalToken);
                    SPUtils.put(StartActivity.this, "account_name", name);
                    SPUtils.put(StartActivity.this, "account_company", company);
                    SPUtils.put(StartActivity.this, "account_head_url", "");
                    SPUtils.put(StartActivity.this, "account_username", mobAccount);
                    SPUtils.put(StartActivity.this, "account_password", passwords);
                    // DBManager.instance is called here, before the success event moves the user
                    // on.
                    DBManager.instance(StartActivity.this);
                    // Posted from the main thread to a MAIN-mode subscriber, so onEventMainThread
                    // runs at once and opens the next screen.
                    EventBus.getDefault().post(new LoginEvent(LoginEvent.eConnect.login_successful));
                } else {
                    Toast.makeText(StartActivity.this, "网络异常！", Toast.LENGTH_SHORT).show();
                    LoginActivity.startAction(StartActivity.this);
                    finish();
                }
            } catch (Exception e) {
                // Failures after a response arrives, such as a missing data object, are only
                // printed, and the screen stays where it is.
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the user number and both tokens for app authorization. Code "1" starts QueryImAppKey,
     * stores the permission array through JsonParseUtils and posts a successful LoginEvent. An
     * empty response, another code or an exception sends the user to LoginActivity.
     */
    public class AuthAppTask extends AsyncTask<String, Void, String> {
        String token;
        String userToken;
        String userNo;

        public AuthAppTask(String userNo, String userToken, String portalToken) {
            this.userNo = userNo;
            this.userToken = userToken;
            this.token = portalToken;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userNo", userNo);
                jsonObject.put("userToken", userToken);
                jsonObject.put("token", token);
                jsonObject.put("useType", "");
                return OkHttpUtils.post("https://service.example/composite/im/menu/auth/app", jsonObject, null);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                if (response == null || response.length() == 0) {
                    Toast.makeText(StartActivity.this, "网络异常！", Toast.LENGTH_SHORT).show();
                    LoginActivity.startAction(StartActivity.this);
                    finish();
                    return;
                }
                JSONObject jsonObject = new JSONObject(response);
                L.i("response: " + jsonObject.toString());
                String code = JsonUtils.isNull(jsonObject, "code");
                JsonUtils.isNull(jsonObject, "msg");
                if (code.equals("1")) {
                    QueryImAppKey queryImAppKey = new QueryImAppKey(userToken, userNo);
                    queryImAppKey.execute();
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONArray portalAuthapp = data.getJSONArray("portalAuthapp"); // 权限
                    // The permission array is serialized only when it has entries. An empty array
                    // leaves the stored permissions alone.
                    if (portalAuthapp != null && portalAuthapp.length() > 0)
                        JsonParseUtils.serializeUserPower(StartActivity.this, userNo, portalAuthapp);
                    EventBus.getDefault().post(new LoginEvent(LoginEvent.eConnect.login_successful));
                } else {
                    Toast.makeText(StartActivity.this, "网络异常！", Toast.LENGTH_SHORT).show();
                    LoginActivity.startAction(StartActivity.this);
                    finish();
                }
            } catch (Exception e) {
                Toast.makeText(StartActivity.this, "网络异常！", Toast.LENGTH_SHORT).show();
                LoginActivity.startAction(StartActivity.this);
                finish();
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the messaging key for the account and starts ConnectionService with it. If the fetch
     * fails, it falls back to the key cached earlier.
     */
    public class QueryImAppKey extends AsyncTask<String, Void, String> {
        String userToken;
        String account;

        public QueryImAppKey(String userToken, String account) {
            this.userToken = userToken;
            this.account = account;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("account", account);
                jsonObject.put("userToken", userToken);
                return OkHttpUtils.post("https://service.example/composite/im/query/appKey", jsonObject, null);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                // The stored account name and the last cached key are read first, so every branch
                // below can use them.
                String account = SPUtils.getSPString(StartActivity.this, "account_username");
                String password = SPUtils.getSPString(StartActivity.this, "im_app_key");
                // No response: the cached key starts the service if there is one. Otherwise a
                // toast warns that contacts will be affected.
                if (response == null || response.length() == 0) {
                    // 获取秘钥失败使用旧的秘钥登录
                    if (password != null && password.length() > 0) {
                        Intent intent = new Intent(StartActivity.this, ConnectionService.class);
                        intent.putExtra("empno", account);
                        intent.putExtra("password", password);
                        startService(intent);
                    }else{
                        Toast.makeText(StartActivity.this, "获取秘钥失败，会影响通讯录功能", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                JSONObject jsonObject = new JSONObject(response);
                String code = JsonUtils.isNull(jsonObject, "code");
                // 响应含秘钥，只记录返回码
                L.i("response code: " + code);
                // On "000000", data holds the new key. It is cached under im_app_key for later
                // fallbacks and used to start the service.
                if (code.equals("000000")) {
                    String data = JsonUtils.isNull(jsonObject, "data");
                    SPUtils.put(StartActivity.this, "im_app_key", data);
                    Intent intent = new Intent(StartActivity.this, ConnectionService.class);
                    intent.putExtra("empno", account);
                    intent.putExtra("password", data);
                    startService(intent);
                } else {
                    // A failure code gets the same fallback as an empty response.
                    if (password != null && password.length() > 0) {
                        Intent intent = new Intent(StartActivity.this, ConnectionService.class);
                        intent.putExtra("empno", account);
                        intent.putExtra("password", password);
                        startService(intent);
                    }else{
                        Toast.makeText(StartActivity.this, "获取秘钥失败，会影响通讯录功能", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 倒计时子线程
     */
    private class TaskThread extends Thread {
        /**
         * Counts down once per second. For example, from 10 it posts REFRESH_SECOND with 9, 8 and
         * so on; at 0 it posts REFRESH_SECOND and FINISH together, about nine seconds after it
         * starts. It stops early when second is zeroed or taskThread points at another thread.
         */
        @Override
        public void run() {
            super.run();
            while (second > 0 && taskThread == this) {
                try {
                    second--;
                    mHandler.sendEmptyMessage(REFRESH_SECOND);
                    if (second == 0) {
                        mHandler.sendEmptyMessage(FINISH);
                    }
                    // The sleep comes after the posts, so each new value appears at once. An
                    // interrupt is only printed, and the loop goes on.
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Static, holding only a weak reference, so queued countdown messages do not keep a finished
     * activity alive. Messages are dropped once the activity has been collected.
     */
    private static class InnerHandler extends Handler {
        private final WeakReference<StartActivity> mActivity;

        private InnerHandler(StartActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            StartActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case FINISH:
                        // A cleared taskThread means setContinue has cancelled the countdown, so a
                        // late FINISH is ignored.
                        if (activity.taskThread == null) {
                            break;
                        }
                        try {
                            activity.finish();
                            // Ends the whole process, not just this screen.
                            System.exit(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case REFRESH_SECOND:
                        // At 0 the button is hidden, just before FINISH arrives.
                        if (activity.second == 0) {
                            activity.btnCountDown.setVisibility(View.GONE);
                        }
                        activity.btnCountDown.setText("倒计时 " + String.valueOf(activity.second) + " 秒，退出应用系统");
                        break;
                }
            }
        }

    }
}
