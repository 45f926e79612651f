/*
 * Login screen that signs a user in with an account and password, or additionally with a mobile
 * number and an SMS code when the server asks for one, and then opens the next screen. A tap on
 * the login button checks the network flag and the fields, then runs LoginTask in the background.
 * On a success code, LoginTask stores the returned profile in SPUtils and posts a LoginEvent,
 * which onEventMainThread handles by saving the credentials and leaving the screen.
 * SendLoginSmsTask requests a code and drives the countdown on the SMS button through handler and
 * runnable. A BroadcastReceiver keeps mIsNetAvailable current, and it is registered and
 * unregistered together with the EventBus subscription.
 */
package com.nt.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nt.R;
import com.nt.application.App;
import com.nt.base.BaseAppCompatActivity;
import com.nt.db.DBManager;
import com.nt.event.LoginEvent;
import com.nt.service.ConnectionService;
import com.nt.utils.ButtonUtils;
import com.nt.utils.DeviceUtils;
import com.nt.utils.JsonUtils;
import com.nt.utils.KeyBoardUtils;
import com.nt.utils.L;
import com.nt.utils.OkHttpUtils;
import com.nt.utils.SPUtils;
import com.nt.utils.T;
import com.nt.view.QuitAppDialog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * Tracks whether the password field currently shows plain text; the btn_password_show click
     * flips it and the input type together.
     */
    private boolean isShowPassword = false;

    /**
     * Extras read from the launching Intent and only forwarded to AdvertisingActivity after a
     * successful login; they keep their defaults (false, null, 0) when the short startAction
     * overload is used.
     */
    private boolean autoPlay;
    private String token;
    private int type;
    private int total;
    private ArrayList<String> list;

    public static void startAction(BaseAppCompatActivity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Launches the screen with playback data to hand on after login; the login success handler
     * checks whether pathList is non-empty to choose AdvertisingActivity over MainActivity.
     */
    public static void startAction(BaseAppCompatActivity activity, boolean autoPlay, String token, int type, int total, ArrayList<String> pathList) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("autoPlay", autoPlay);
        intent.putExtra("token", token);
        intent.putExtra("type", type);
        intent.putExtra("total", total);
        intent.putExtra("picPaths", pathList);
        activity.startActivity(intent);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // When the launch only brought an existing task to the front, this new instance closes at
        // once, before setRegister runs, so it never registers the receiver or the EventBus
        // subscriber.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        // Any failure reading the extras sets list to null, so after login the code takes the
        // MainActivity branch.
        try {
            autoPlay = getIntent().getBooleanExtra("autoPlay", false);
            token = getIntent().getStringExtra("token");
            type = getIntent().getIntExtra("type", 0);
            total = getIntent().getIntExtra("total", 0);
            list = getIntent().getStringArrayListExtra("picPaths");
        } catch (Exception e) {
            e.printStackTrace();
            list = null;
        }

        // setRegister must run before the first login attempt because mIsNetAvailable starts false
        // and only the receiver sets it; initView must precede setView and the listener setup,
        // which use the views it looks up.
        setRegister();
        initView();
        setView();
        doTouchEvent();
        doOnFocusEvent();
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_login;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The EventBus registration stands in for the receiver registration too, since setRegister
        // always performs both; an instance that finished early in initViewsAndEvents skips both
        // unregister calls.
        if (EventBus.getDefault().isRegistered(this)) {
            unregisterReceiver(mReceiver);
            EventBus.getDefault().unregister(this);
        }
    }

    private EditText smsUserAccount;
    private EditText smsPassword;
    private Button getSmsBtn;
    private LinearLayout smsView;
    private LinearLayout passwordView;
    private TextView forgetPwd;

    /**
     * Looks up the account/password views and the SMS views and attaches this activity as the
     * click handler; the SMS views stay in their layout state until LoginTask receives code 15011
     * or 15012.
     */
    private void initView() {
        etUser = (EditText) findViewById(R.id.et_user);
        etPassword = (EditText) findViewById(R.id.et_password);
        btnClear = (Button) findViewById(R.id.btn_password_show);
        btnClear.setOnClickListener(this);
        findViewById(R.id.login_btn).setOnClickListener(this);

        cbRemember = (CheckBox) findViewById(R.id.login_rem_check);
        cbRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Keeps isChecked in step with the checkbox so that saveUserInfo, called after
                // login, sees the latest choice.
                isChecked = b;
            }
        });

        passwordView = (LinearLayout) findViewById(R.id.password_view);
        smsView = (LinearLayout) findViewById(R.id.sms_view);
        smsUserAccount = (EditText) findViewById(R.id.sms_user);
        smsPassword = (EditText) findViewById(R.id.sms_password);
        getSmsBtn = (Button) findViewById(R.id.getSms);
        getSmsBtn.setOnClickListener(this);
        forgetPwd = (TextView) findViewById(R.id.forget_pwd);
        forgetPwd.setOnClickListener(this);
        // The forgot-password link is hidden unless App.showSecurity is set.
        if (!App.showSecurity)
            forgetPwd.setVisibility(View.GONE);
    }

    /**
     * Prefills the fields from saved preferences; after a login with "remember" unchecked, the
     * stored password is the empty string, so the password field comes up blank.
     */
    private void setView() {
        etUser.setText(SPUtils.getSPString(LoginActivity.this, "user"));
        etPassword.setText(SPUtils.getSPString(LoginActivity.this, "password"));
        isChecked = SPUtils.getSPBoolean(LoginActivity.this, "rem_pwd");
        cbRemember.setChecked(isChecked);
    }

    private Button btnClear;
    private EditText etUser;
    private EditText etPassword;
    private CheckBox cbRemember;
    private boolean isChecked;

    /**
     * Tapping the empty area around the form clears focus from both fields and hides the keyboard;
     * returning false leaves the touch unconsumed.
     */
    private void doTouchEvent() {
        LinearLayout llOuter = (LinearLayout) findViewById(R.id.login_content);
        llOuter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                etUser.clearFocus();
                etPassword.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });
    }

    /**
     * Each input field has an underline view whose colour follows that field's focus state.
     */
    private void doOnFocusEvent() {
        final TextView textView1 = (TextView) findViewById(R.id.username_line);
        final TextView textView2 = (TextView) findViewById(R.id.password_line);
        etUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    textView1.setBackgroundResource(R.color.bottom_line_focus);
                } else {
                    textView1.setBackgroundResource(R.color.bottom_line_nofocus);
                }
            }
        });
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    textView2.setBackgroundResource(R.color.bottom_line_focus);
                } else {
                    textView2.setBackgroundResource(R.color.bottom_line_nofocus);
                }
            }
        });
    }

    /**
     * Stays false until a connectivity broadcast reports an available active network;
     * passwordLogin refuses to start while it is false.
     */
    private boolean mIsNetAvailable;
    /**
     * 监听网络广播
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only connectivity changes are handled; on each one the flag is recomputed from the
            // current active network, and a missing network counts as unavailable.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isAvailable()) {
                    // 网络连接可用
                    mIsNetAvailable = true;
                } else {
                    mIsNetAvailable = false;
                }
            }
        }

    };

    /**
     * Registers the connectivity receiver and the EventBus subscriber together; onDestroy depends
     * on this pairing to decide whether to unregister the receiver.
     */
    private void setRegister() {
        // 使用代码注册，注册网络监听广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, filter);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                // ButtonUtils debounces repeated login taps so that a burst of taps starts only
                // one LoginTask.
                if (!ButtonUtils.isFastDoubleClick(R.id.login_btn)) {
                    passwordLogin();
                }
                break;
            case R.id.btn_password_show:
                // Hiding combines the text class with the password variation; showing sets only
                // the visible-password variation.
                if (isShowPassword) {
                    isShowPassword = false;
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    btnClear.setBackgroundResource(R.drawable.login_pwd_close);
                } else {
                    isShowPassword = true;
                    etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    btnClear.setBackgroundResource(R.drawable.login_pwd_open);
                }
                break;
            case R.id.getSms:
                // SMS requests use this activity's own one-second debounce instead of ButtonUtils.
                if (!isFastClick()) {
                    getSmsCode();
                }
                break;
            case R.id.forget_pwd:
                Intent intentFogetActivity = new Intent(this, UserForgetPasswordActivity.class);
                startActivity(intentFogetActivity);
                break;
            default:
                break;
        }
    }

    /**
     * Minimum gap in milliseconds between SMS button taps, and the time of the previous tap used
     * to measure it.
     */
    private int FAST_CLICK_DELAY_TIME = 1000;  // 快速点击间隔
    private long lastClickTime = 0;

    /**
     * A tap counts as fast when it comes within FAST_CLICK_DELAY_TIME of the previous tap.
     * lastClickTime is updated on every call, including fast ones, so steady tapping keeps being
     * blocked. Taps at 0, 600 and 1500 ms give not fast, fast (600 < 1000), then fast again (900 <
     * 1000).
     */
    public boolean isFastClick() {
        long curClickTime = System.currentTimeMillis();
        boolean flag = false;
        if ((curClickTime - lastClickTime) >= FAST_CLICK_DELAY_TIME) {
            flag = false;
        } else {
            flag = true;
            System.out.println("重复点击了");
        }
        lastClickTime = curClickTime;
        return flag;
    }

    /**
     * Closes the keyboard, then requests a code only when the button shows its idle label; while
     * the countdown shows seconds, taps are ignored.
     */
    private void getSmsCode() {
        KeyBoardUtils.closeKeyBord(smsUserAccount, this);
        if (!getSmsBtn.getText().toString().equals("获取验证码"))
            return;
        getSmsCodeFromServer();
        // Resets the countdown start to 60 for every request; the countdown itself only begins
        // when SendLoginSmsTask gets a success code.
        getSmsTime = 60;
    }

    private void getSmsCodeFromServer() {
        String mobileNo = smsUserAccount.getText().toString();
        String account = etUser.getText().toString();
        String password = etPassword.getText().toString();
        // The mobile number is required, while the account and password go along with whatever the
        // fields hold, even when empty.
        if (mobileNo != null && mobileNo.length() != 0) {
            SendLoginSmsTask sendLoginSmsTask = new SendLoginSmsTask(mobileNo, account, password);
            sendLoginSmsTask.execute();
        } else {
            T.showMsg(this, "请输入你绑定的手机号");
        }
    }

    /**
     * Trimmed account and password from the last login attempt; onEventMainThread saves these, so
     * they must be set before LoginTask is started.
     */
    private String login;
    private String password;

    /**
     * Runs on the main thread for every LoginEvent. Only login_successful moves on: it saves the
     * credentials, opens AdvertisingActivity when picture paths came in with the launch or
     * MainActivity otherwise, and finishes this screen. conflict and not_availability_net only
     * show a message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginEvent event) {
        hideLoadingDialog();
        if (event.getStatus() == LoginEvent.eConnect.login_successful) {   // 登录成功
            L.d("LoginActivity-login-successful");
            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
            saveUserInfo(login, password, isChecked);
            if (list != null && list.size() != 0) {
                AdvertisingActivity.startAction(this, autoPlay, token, type, total, list);
            } else {
                MainActivity.startAction(this);
            }
            finish();
        } else if (event.getStatus() == LoginEvent.eConnect.login_password_wrong) {  // 登录失败
        } else if (event.getStatus() == LoginEvent.eConnect.conflict) {
            T.showMsg(this, "会话已经过期，需重新登录");
        } else if (event.getStatus() == LoginEvent.eConnect.login_fail) {
        } else if (event.getStatus() == LoginEvent.eConnect.error) {
        } else if (event.getStatus() == LoginEvent.eConnect.not_availability_net) {
            T.showMsg(this, getResources().getString(R.string.no_available_network));
        }
    }


    /**
     * Reads all four fields, including the SMS ones, which are blank unless the SMS view was used.
     * LoginTask then decides from those two values whether this is a type 1 or a type 2 login.
     */
    private synchronized void passwordLogin() {
        String user = etUser.getText().toString().trim();
        String pwd = etPassword.getText().toString().trim();
        String mobile = smsUserAccount.getText().toString().trim();
        String smsPass = smsPassword.getText().toString().trim();
        KeyBoardUtils.closeKeyBord(etUser, this);
        KeyBoardUtils.closeKeyBord(etPassword, this);
        // login and password are stored before validation, so a rejected attempt still replaces
        // the previous values.
        password = pwd;
        login = user;
        // Checked first, so with no network the user is told about that even when the fields are
        // empty.
        if (!mIsNetAvailable) {
            T.showMsg(this, "没有可用的网络");
            return;
        }
        if (android.text.TextUtils.isEmpty(user)) {
            T.showMsg(this, "用户名不能为空");
            return;
        }
        if (android.text.TextUtils.isEmpty(pwd)) {
            T.showMsg(this, "密码不能为空");
            return;
        }
        // The loading dialog stays up until LoginTask's onPostExecute or the LoginEvent handler
        // hides it.
        showLoadingDialog("登录", "连接服务器。。。。");
        LoginTask loginTask = new LoginTask(user, pwd, mobile, smsPass);
        loginTask.execute();
    }

    /**
     * 存储用户信息
     *
     * @param user      用户名
     * @param password  密码
     * @param isCheck   是否记住密码
     */
    private void saveUserInfo(String user, String password, boolean isCheck) {
        // The user name is always saved. The password is saved only when rememberPassword is on;
        // otherwise it is overwritten with the empty string so that setView shows it blank next
        // time.
        SPUtils.put(LoginActivity.this, "user", user);
        if (isCheck) {
            SPUtils.put(LoginActivity.this, "password", password);
            SPUtils.put(LoginActivity.this, "rem_pwd", isCheck);
        } else {
            SPUtils.put(LoginActivity.this, "password", "");
            SPUtils.put(LoginActivity.this, "rem_pwd", isCheck);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the user to the home screen rather than closing this activity, so the login
        // screen stays in its task.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        }
        // Returning false leaves the key event unconsumed for the rest of the framework handling.
        return false;
    }

    /**
     * 显示登录过程中的错误
     *
     * @param errorTitle
     * @param errorContent
     * @param buttonName
     */
    private void showErrorDialog(String errorTitle, String errorContent, String buttonName) {
        // Shows a one-button QuitAppDialog whose button only dismisses it; every server error path
        // in the tasks goes through here.
        final QuitAppDialog selfDialog = new QuitAppDialog(LoginActivity.this);
        selfDialog.setTitle(errorTitle);
        selfDialog.setMessage(errorContent);
        selfDialog.setYesOnclickListener(buttonName, new QuitAppDialog.onYesOnclickListener() {

            @Override
            public void onYesClick() {
                selfDialog.dismiss();
            }
        });
        selfDialog.show();
    }

    /**
     * Created on the main thread, so runnable's button updates run there.
     */
    Handler handler = new Handler();
    private int getSmsTime = 60;
    /**
     * Each run decrements first and then shows the value. Posted first after one second from 60,
     * it shows 59, 58, ... 0 at one-second steps; the next run reaches -1, restores the idle label
     * and stops reposting. That label makes getSmsCode accept taps again.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            //handler自带方法实现定时器
            getSmsTime--;
            if (getSmsTime < 0) {
                getSmsBtn.setText("获取验证码");
            } else {
                getSmsBtn.setText(getSmsTime + "秒");
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Posts the login request off the main thread and turns the reply into stored profile data
     * plus a LoginEvent, or into an error dialog or toast.
     */
    public class LoginTask extends AsyncTask<String, Void, String> {

        private String userAccount;
        private String passwords;
        private String smsAccount;
        private String smsPassword;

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
        protected String doInBackground(String... params) {
            try {
                // Device id priority: a value saved under sp_devices_id wins; otherwise the id
                // from readDeviceID is used. Only when that id is empty is getDeviceId used, and
                // its result is saved so that later logins send the same uuid.
                String deviceidString = DeviceUtils.readDeviceID(mContext);
                String deviceids = SPUtils.getSPString(mContext, "sp_devices_id");
                if (!TextUtils.isEmpty(deviceids)) {
                    deviceidString = deviceids;
                } else if (TextUtils.isEmpty(deviceidString)) {
                    deviceidString = DeviceUtils.getDeviceId(mContext);
                    SPUtils.put(mContext, "sp_devices_id", deviceidString);
                }
                JSONObject jsonObject = new JSONObject();
                // loginType 2 is sent only when both the mobile number and the SMS code are
                // non-empty; otherwise it is type 1 with empty mobile fields. Account and password
                // are sent in both cases.
                if (smsAccount != null && smsAccount.length() > 0 && smsPassword != null && smsPassword.length() > 0) {
                    jsonObject.put("loginType", 2);
                    jsonObject.put("mobileNo", smsAccount);
                    jsonObject.put("verifyCode", smsPassword);
                    jsonObject.put("account", userAccount);
                    jsonObject.put("password", passwords);
                } else {
                    jsonObject.put("loginType", 1);
                    jsonObject.put("account", userAccount);
                    jsonObject.put("password", passwords);
                    jsonObject.put("mobileNo", "");
                    jsonObject.put("verifyCode", "");
                }
                jsonObject.put("uuid", deviceidString);
                jsonObject.put("clientType", "mobile");
                jsonObject.put("mobileArea", "");
                String url = "https://service.example/newPda/app/entrance/login/mobile";
                // Any exception while building or sending the request is printed and
                // doInBackground returns null, which onPostExecute treats as a network error.
                String jsonObj = OkHttpUtils.post(url, jsonObject, null);
                return jsonObj;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A null or empty body, or a reply without a code, gives the same retry toast as a
                // thrown exception.
                if (result == null || result.length() == 0) {
                    hideLoadingDialog();
                    Toast.makeText(LoginActivity.this, "网络异常！麻烦再试试", Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject response = new JSONObject(result);
                    L.i("response code: " + JsonUtils.isNull(response, "code"));
                    String code = JsonUtils.isNull(response, "code");
                    if (code == null || code.length() == 0) {
                        hideLoadingDialog();
                        Toast.makeText(LoginActivity.this, "网络异常！麻烦再试试", Toast.LENGTH_SHORT).show();
                    } else {
                        // Only code 000000 counts as success; data must then hold an object, or
                        // getJSONObject throws and the catch block shows the network toast.
                        if (code.equals("000000")) {// 获取成功
                            JSONObject data = response.getJSONObject("data");
                            String userNo = JsonUtils.isNull(data, "userNo");//工号
                            String userToken = JsonUtils.isNull(data, "token");//apiToken
                            // The response key "token" is stored as apiToken and the key
                            // "userToken" as userToken; code that reads these preferences depends
                            // on that mapping.
                            String token = JsonUtils.isNull(data, "userToken");//userToken
                            String userName = JsonUtils.isNull(data, "userName");
                            String userCompany = JsonUtils.isNull(data, "userCompany");
                            String phtoUrl = "";
                            String phoneName = JsonUtils.isNull(data, "phone");
                            SPUtils.put(LoginActivity.this, "userToken", token);
                            SPUtils.put(LoginActivity.this, "userPhone", phoneName);
                            SPUtils.put(LoginActivity.this, "apiToken", userToken);
                            SPUtils.put(LoginActivity.this, "account_name", userName);
                            SPUtils.put(LoginActivity.this, "account_company", userCompany);
                            SPUtils.put(LoginActivity.this, "account_head_url", phtoUrl);
                            SPUtils.put(LoginActivity.this, "account_username", userNo);
                            // Saves the outer activity's password field, which passwordLogin set
                            // from the trimmed password input, not this task's own passwords
                            // field.
                            SPUtils.put(LoginActivity.this, "account_password", password);

                            // DBManager.instance is called here only after the profile preferences
                            // have been written.
                            DBManager.instance(LoginActivity.this);

                            hideLoadingDialog();
                            // Success is reported through EventBus, so onEventMainThread does the
                            // navigation on the main thread.
                            EventBus.getDefault().post(new LoginEvent(LoginEvent.eConnect.login_successful));

                        } else {// 获取失败
                            hideLoadingDialog();
                            // Codes 15011 and 15012 swap the password view for the SMS view, so
                            // the next login sends a mobile number and code as a type 2 login.
                            if (code.equals("15011")) {
                                passwordView.setVisibility(View.GONE);
                                smsView.setVisibility(View.VISIBLE);
                                showErrorDialog("触发安全策略", "设备号验证错误,请再进行短信登录验证", "确定");
                            } else if (code.equals("15012")) {
                                passwordView.setVisibility(View.GONE);
                                smsView.setVisibility(View.VISIBLE);
                                showErrorDialog("触发安全策略", "登录错误次数过多,请再进行短信登录验证", "确定");
                            } else if (code.equals("15009")) {
                                showErrorDialog("注意", "你输入的账号或者密码错误，请重试", "确定");
                            } else if (code.equals("15014")) {
                                showErrorDialog("注意", "登录校验失败，请联系管理员或稍后再试", "确定");
                            } else if (code.equals("15015")) {
                                showErrorDialog("注意", "绑定的手机号验证失败，请联系管理员", "确定");
                            } else if (code.equals("15020")) {
                                showErrorDialog("注意", "你输入的手机号和绑定的手机号不一致", "确定");
                            } else if (code.equals("C8010") || code.equals("C8009")) {
                                showErrorDialog("注意", "你输入的验证码错误或者过期了，请重试", "确定");
                            } else {
                                Toast.makeText(LoginActivity.this, "输入信息错误", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Parsing failures hide the loading dialog too, so it never stays on screen after
                // a bad reply.
                hideLoadingDialog();
                Toast.makeText(LoginActivity.this, "网络异常！麻烦再试试", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests the app menu permissions for a user and token. On success it starts QueryImAppKey
     * and posts login_successful when the permission list is not empty.
     */
    public class AuthAppTask extends AsyncTask<String, Void, String> {
        String userNo;
        String userToken;
        String token;

        public AuthAppTask(String userNo, String userToken, String token) {
            this.userNo = userNo;
            this.userToken = userToken;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userNo", userNo);
                jsonObject.put("userToken", userToken);
                jsonObject.put("token", token);
                jsonObject.put("useType", "");
                String url = "https://service.example/composite/im/menu/auth/app";
                String jsonObj = OkHttpUtils.post(url, jsonObject, null);
                return jsonObj;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The loading dialog is hidden before the reply is examined, so every outcome
                // below clears it.
                hideLoadingDialog();
                if (result == null || result.length() == 0) {
                    Toast.makeText(LoginActivity.this, "获取应用失败,请重试!!!", Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject response = new JSONObject(result);
                    L.i("response: " + response.toString());
                    String code = JsonUtils.isNull(response, "code");
                    // Success here is code "1", unlike the 000000 used by the other requests; a
                    // missing code leads to the catch block's toast.
                    if (!code.equals("1")) {
                        Toast.makeText(LoginActivity.this, "获取应用失败,请重试!!!", Toast.LENGTH_SHORT).show();
                    } else {
                        // The IM key lookup starts before data is parsed, so it runs even when
                        // data is missing or malformed.
                        new QueryImAppKey(userToken, userNo).execute();
                        JSONObject data = response.getJSONObject("data");
                        JSONArray portalAuthapp = data.getJSONArray("portalAuthapp");
                        // An empty portalAuthapp list finishes silently: no event, no message, and
                        // this screen stays open.
                        if (portalAuthapp != null && portalAuthapp.length() > 0) {
                            EventBus.getDefault().post(new LoginEvent(LoginEvent.eConnect.login_successful));
                        }
                    }
                }
            } catch (Exception e) {
                Toast.makeText(LoginActivity.this, "获取应用配置失败,请重试!!!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the mobile number together with the current account and password to request a login
     * SMS code, then starts the button countdown or explains the failure code.
     */
    public class SendLoginSmsTask extends AsyncTask<String, Void, String> {

        String mobileValue;
        String accountValue;
        String passwordValue;

        public SendLoginSmsTask(String mobileValue, String accountValue, String passwordValue) {
            this.mobileValue = mobileValue;
            this.accountValue = accountValue;
            this.passwordValue = passwordValue;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("mobileNo", mobileValue);
                jsonObject.put("account", accountValue);
                jsonObject.put("password", passwordValue);
                String url = "https://service.example/newPda/app/entrance/login/sendSms";
                String jsonObj = OkHttpUtils.post(url, jsonObject, null);
                return jsonObj;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result == null || result.length() == 0) {
                    Toast.makeText(LoginActivity.this, "获取短信验证码失败，请重试", Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject response = new JSONObject(result);
                    L.i("response: " + response.toString());
                    String code = JsonUtils.isNull(response, "code");
                    // A reply with an empty or missing code shows nothing at all.
                    if (code != null && code.length() > 0) {
                        if (code.equals("000000")) {// 获取成功
                            Toast.makeText(LoginActivity.this, "获取短信验证码成功", Toast.LENGTH_SHORT).show();
                            // The countdown starts only after the server accepts the request, so a
                            // failed request leaves the button idle and tappable.
                            handler.postDelayed(runnable, 1000);
                        } else {// 获取失败
                            if (code.equals("15014")) {
                                showErrorDialog("注意", "获取信息失败，请稍后再试", "明白了");
                            } else if (code.equals("15015")) {
                                showErrorDialog("注意", "你还没绑定手机号!", "明白了");
                            } else if (code.equals("15020")) {
                                showErrorDialog("注意", "你输入的手机号和你绑定的手机号不一致", "明白了");
                            } else if (code.equals("15009")) {
                                showErrorDialog("注意", "你输入的用户名或密码错误", "明白了");
                            } else if (code.equals("15025")) {
                                showErrorDialog("注意", "每人每天最多发送5条短信，今天发送的短信过多了", "明白了");
                            } else if (code.equals("15029")) {
                                // Code 15029 gets a short toast rather than a dialog.
                                Toast.makeText(LoginActivity.this, "你请求验证码频率过快，请等待1分钟后再试", Toast.LENGTH_SHORT).show();
                            } else if (code.equals("15026")) {
                                showErrorDialog("注意", "请求短信失败,请重试", "明白了");
                            } else {
                                Toast.makeText(LoginActivity.this, "获取短信验证码失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Parse errors here are only printed; the user sees no message.
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the IM app key and starts ConnectionService with the saved account_username and the
     * key, falling back to the key cached under im_app_key when the request fails.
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
        protected String doInBackground(String... params) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("account", account);
                jsonObject.put("userToken", userToken);
                String url = "https://service.example/composite/im/query/appKey";
                String jsonObj = OkHttpUtils.post(url, jsonObject, null);
                return jsonObj;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Both values are read from preferences before the reply is checked, so every
                // fallback branch uses the account saved by the last successful LoginTask.
                String account = SPUtils.getSPString(LoginActivity.this, "account_username");
                String imKey = SPUtils.getSPString(LoginActivity.this, "im_app_key");
                // With no reply, the service still starts if a key was cached earlier; only when
                // no key exists does the user see an error.
                if (result == null || result.length() == 0) {
                    if (imKey != null && imKey.length() > 0) {
                        Intent serviceIntent = new Intent(LoginActivity.this, ConnectionService.class);
                        serviceIntent.putExtra("empno", account);
                        serviceIntent.putExtra("password", imKey);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(LoginActivity.this, "获取秘钥失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    JSONObject response = new JSONObject(result);
                    L.i("response code: " + JsonUtils.isNull(response, "code"));
                    String code = JsonUtils.isNull(response, "code");
                    // On success the new key replaces the cached one before the service is
                    // started, so later fallbacks use it.
                    if (code.equals("000000")) {// 获取成功
                        String data = JsonUtils.isNull(response, "data");
                        SPUtils.put(LoginActivity.this, "im_app_key", data);
                        Intent serviceIntent = new Intent(LoginActivity.this, ConnectionService.class);
                        serviceIntent.putExtra("empno", account);
                        serviceIntent.putExtra("password", data);
                        startService(serviceIntent);
                    } else {// 获取失败
                        // A failure code falls back to the cached key the same way as an empty
                        // reply.
                        if (imKey != null && imKey.length() > 0) {
                            Intent serviceIntent = new Intent(LoginActivity.this, ConnectionService.class);
                            serviceIntent.putExtra("empno", account);
                            serviceIntent.putExtra("password", imKey);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(LoginActivity.this, "获取秘钥失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions, including a reply without a code, are only printed, so the service
                // is not started and no message appears.
                e.printStackTrace();
            }
        }
    }
}
