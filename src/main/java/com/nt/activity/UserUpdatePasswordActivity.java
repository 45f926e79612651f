/*
 * Runs a two-step password change for the logged-in account. Step one checks the typed phone
 * number and has SendSmsApiTask ask the server for an SMS code, sending the stored account and
 * password. A success reply swaps to step two and starts a 60-second resend countdown driven by
 * mHandler and runnable. Step two checks the SMS code and new password, then UpdatePasswordTask
 * posts the change; on success it saves the new password through SPUtils and closes the screen.
 * Both tasks use the values initData loads, and a 401 or session-expiry reply makes quitApk clear
 * the session and open LoginActivity.
 */
package com.nt.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nt.R;
import com.nt.application.App;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.db.DBManager;
import com.nt.event.LoginEvent;
import com.nt.kernel.KernelHouse;
import com.nt.utils.ButtonUtils;
import com.nt.utils.JsonUtils;
import com.nt.utils.KeyBoardUtils;
import com.nt.utils.L;
import com.nt.utils.OkHttpUtils;
import com.nt.utils.SPUtils;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UserUpdatePasswordActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {
    private LinearLayout updateLayoutOne, updateLayoutTwo;
    private Button goNext, updateComplete;
    private ImageView updateCancelOneBtn, updateCancelTwoBtn;
    private String userNo;
    private TextView userAccount, updateErrorTip, noGetSms;
    private EditText userPhone, userOldPassword, userNewPassword,
            userConfirmPassword, userSmsCode;
    private String token;
    private String uuid;
    /**
     * Minimum gap in milliseconds between two clicks for isFastClick to accept the second; the
     * go-next button and the resend link share it through lastClickTime.
     */
    private int FAST_CLICK_DELAY_TIME = 1000;
    /**
     * Time of the most recent click on either debounced control; isFastClick overwrites it on
     * every call, including calls it rejects.
     */
    private long lastClickTime = 0;
    private String userToken;
    private boolean isMyShowLoading = false;
    /**
     * Phone and password saved under SPUtils keys; initView uses the phone to decide between
     * filling the field and showing the bind hint, and both tasks send the stored password as the
     * old password.
     */
    private String userPhoneStr, oldPasswordStr;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // initData must run first so that userNo and userPhoneStr are loaded before setText and
        // initView use them.
        initData();
        updateLayoutOne = (LinearLayout) findViewById(R.id.update_layout_one);
        updateLayoutTwo = (LinearLayout) findViewById(R.id.update_layout_two);

        // Tapping the background of either step hides that step's keyboard through onClick.
        updateLayoutOne.setOnClickListener(this);
        updateLayoutTwo.setOnClickListener(this);

        userAccount = (TextView) findViewById(R.id.update_et_user);
        userPhone = (EditText) findViewById(R.id.et_update_phone);
        userSmsCode = (EditText) findViewById(R.id.et_sms_code);
        userOldPassword = (EditText) findViewById(R.id.et_old_password);
        userNewPassword = (EditText) findViewById(R.id.et_new_password);
        userConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);
        updateErrorTip = (TextView) findViewById(R.id.update_error_tip);

        goNext = (Button) findViewById(R.id.update_go_next);
        goNext.setOnClickListener(this);

        updateComplete = (Button) findViewById(R.id.update_complete);
        updateComplete.setOnClickListener(this);

        updateCancelOneBtn = (ImageView) findViewById(R.id.update_cancel_btn);
        updateCancelTwoBtn = (ImageView) findViewById(R.id.update_two_cancel_btn);
        updateCancelOneBtn.setOnClickListener(this);
        updateCancelTwoBtn.setOnClickListener(this);

        userAccount.setText(userNo);

        noGetSms = (TextView) findViewById(R.id.no_get_sms);
        noGetSms.setOnClickListener(this);
        // Runs last because it needs both updateErrorTip and userPhone already bound.
        initView();
    }

    private void initView() {

        // With no bound phone the field stays empty and the tip tells the user where to bind one;
        // sendSmsAndGoNext refuses to continue in the same case.
        if (userPhoneStr == null || userPhoneStr.length() == 0) {
            updateErrorTip.setText("发现你还没有绑定手机号，请到 我的->账户与安全->绑定手机号进行绑定");
        } else {
            userPhone.setText(userPhoneStr);
        }
    }

    private void initData() {
        userNo = SPUtils.getSPString(this, "account_username");
        token = SPUtils.getSPString(this, "apiToken");
        uuid = SPUtils.getSPString(mContext, "sp_devices_id");
        userToken = SPUtils.getSPString(this, "userToken");
        userPhoneStr = SPUtils.getSPString(this, "userPhone");
        oldPasswordStr = SPUtils.getSPString(this, "account_password");
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_update_password;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onClick(View view) {
        // Routes each click by view id; every branch first hides the keyboard of the step the view
        // belongs to.
        switch (view.getId()) {
            case R.id.update_layout_one:
                closeKeyBoardOne();
                break;
            case R.id.update_layout_two:
                closeKeyBoardTwo();
                break;
            case R.id.update_cancel_btn:
                closeKeyBoardOne();
                finish();
                break;
            // Going back from step two only swaps the layouts; a countdown already posted to
            // mHandler keeps running and updating noGetSms.
            case R.id.update_two_cancel_btn:
                closeKeyBoardTwo();
                updateLayoutOne.setVisibility(View.VISIBLE);
                updateLayoutTwo.setVisibility(View.GONE);
                break;
            // The go-next button and the resend link share lastClickTime, so a tap on one within a
            // second of a tap on the other is also rejected.
            case R.id.update_go_next:
                closeKeyBoardOne();
                if (isFastClick()) {
                    Toast.makeText(this, "连续点击了两次", Toast.LENGTH_SHORT).show();
                } else {
                    sendSmsAndGoNext();
                }
                break;
            case R.id.update_complete:
                closeKeyBoardTwo();
                // The complete button uses ButtonUtils' own per-id guard instead of isFastClick
                // and shows no toast when it rejects a click.
                if (!ButtonUtils.isFastDoubleClick(R.id.update_complete)) {
                    updatePassword();
                }
                break;
            case R.id.no_get_sms:
                closeKeyBoardTwo();
                if (isFastClick()) {
                    Toast.makeText(this, "连续点击了两次", Toast.LENGTH_SHORT).show();
                } else {
                    getSmsCode();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when this click comes less than FAST_CLICK_DELAY_TIME ms after the previous
     * one. Because lastClickTime is updated even on a rejected click, taps at 0, 800 and 1600 ms
     * are all rejected after the first (each gap is 800). Only a pause of at least 1000 ms lets
     * the next click through.
     */
    public boolean isFastClick() {
        long time = System.currentTimeMillis();
        boolean flag = true;
        if (time - lastClickTime >= FAST_CLICK_DELAY_TIME) {
            flag = false;
        } else {
            System.out.println("重复点击了");
        }
        lastClickTime = time;
        return flag;
    }

    /**
     * Seconds left before a resend is allowed; runnable decrements the value before showing it, so
     * a fresh 60 first shows as 59.
     */
    private int getSmsTime = 60;
    // 每秒刷新一次重新获取验证码的倒计时
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Each run removes one second and reposts itself after 1000 ms while the count is 0 or
            // more. After 0 has been shown, the next run drops the count to -1, sets the plain
            // label and stops. getSmsCode waits for exactly that label.
            getSmsTime--;
            if (getSmsTime < 0) {
                noGetSms.setText("重新获取");
            } else {
                noGetSms.setText("重新获取(" + getSmsTime + ")秒");
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Static nested class that reaches the activity only through a WeakReference; handleMessage is
     * empty, so mHandler only schedules runnable on the thread that created it.
     */
    private static class InnerHandler extends Handler {
        private final WeakReference<UserUpdatePasswordActivity> mActivity;

        private InnerHandler(UserUpdatePasswordActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }

    private final InnerHandler mHandler = new InnerHandler(this);

    // 获取验证码
    private void getSmsCode() {
        // A resend is allowed only when the link shows exactly 重新获取, the label the countdown sets
        // when it runs out; while a number is shown the tap is ignored.
        String tvNoGetCodeInfo = noGetSms.getText().toString();
        if (!tvNoGetCodeInfo.equals("重新获取")) {
            return;
        }
        getSmsCodeFromServer();

        // The count is reset here, but only a successful SendSmsApiTask reply posts runnable again
        // to restart the countdown.
        getSmsTime = 60;
    }

    private void getSmsCodeFromServer() {
        String smsPhoneNum = userPhone.getText().toString();
        if (smsPhoneNum == null || smsPhoneNum.length() == 0) {
            Toast.makeText(UserUpdatePasswordActivity.this, "请输入手机号码",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the length is checked here; the characters themselves are not tested.
        if (smsPhoneNum.length() != 11) {
            Toast.makeText(UserUpdatePasswordActivity.this, "请输入11位手机号码",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The resend passes an empty password, while sendSmsAndGoNext passes the stored one.
        new SendSmsApiTask(smsPhoneNum, "", token, userNo).execute();
    }


    //发送短信验证码 //校验手机号 //校验密码
    private void sendSmsAndGoNext() {
        String smsPhoneNum = userPhone.getText().toString();
        // The stored bound phone is checked first. The typed number in userPhone, not
        // userPhoneStr, is what SendSmsApiTask sends.
        if (userPhoneStr == null || userPhoneStr.length() == 0) {
            Toast.makeText(UserUpdatePasswordActivity.this, "你还没有绑定手机号",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (smsPhoneNum == null || smsPhoneNum.length() == 0) {
            Toast.makeText(UserUpdatePasswordActivity.this, "请输入手机号码",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (smsPhoneNum.length() != 11) {
            Toast.makeText(UserUpdatePasswordActivity.this, "请输入11位手机号码",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(UserUpdatePasswordActivity.this, "处理中...稍后",
                Toast.LENGTH_SHORT).show();
        // The task itself switches to step two on success; on any failure the user stays on step
        // one.
        new SendSmsApiTask(smsPhoneNum, oldPasswordStr, token, userNo).execute();
    }

    //密码修改
    private void updatePassword() {
        // Checks run in order and stop at the first failure with a toast: phone present and 11
        // characters long, SMS code present, new password present, both entries equal, then the
        // letter-and-digit rule.
        String smsPhoneNum = userPhone.getText().toString();
        String smsCode = userSmsCode.getText().toString();
        String newPassword1 = userNewPassword.getText().toString();
        String newPassword2 = userConfirmPassword.getText().toString();

        if (smsPhoneNum == null || smsPhoneNum.length() == 0) {
            Toast.makeText(UserUpdatePasswordActivity.this, "请输入手机号码",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (smsPhoneNum.length() != 11) {
            Toast.makeText(UserUpdatePasswordActivity.this, "请输入11位手机号码",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (smsCode == null || smsCode.length() == 0) {
            Toast.makeText(UserUpdatePasswordActivity.this, "请输入你刚收到的短信验证码",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (newPassword1 == null || newPassword1.length() == 0) {
            Toast.makeText(UserUpdatePasswordActivity.this, "请输入你的新密码",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (!newPassword2.equals(newPassword1)) {
            Toast.makeText(UserUpdatePasswordActivity.this, "你两次输入的密码不一致",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        //校验新密码为字母加数字的组合，否则提醒重新输入
        if (!isLetterDigit(newPassword2)) {
            Toast.makeText(UserUpdatePasswordActivity.this, "请输入8~16位，字母加数字的密码",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog is closed by UpdatePasswordTask.onPostExecute, which calls hideLoadingDialog
        // before handling the reply.
        showLoadingDialog("更新密码中", "连接服务器。。。。");
        new UpdatePasswordTask(smsPhoneNum, oldPasswordStr, smsCode, token, newPassword2).execute();
    }

    /**
     * Posts the password change off the main thread and handles the reply on the main thread. The
     * form values are copied in when the task is built, so later edits to the fields do not change
     * the request.
     */
    public class UpdatePasswordTask extends AsyncTask<String, Void, String> {
        private String phoneEditValue;
        private String oldPwdValue;
        private String verifyBindCode;
        private String token;
        private String newPwdValue;

        public UpdatePasswordTask(String phoneEditValue, String oldPwdValue,
                                  String verifyBindCode, String token, String newPwdValue) {
            this.phoneEditValue = phoneEditValue;
            this.oldPwdValue = oldPwdValue;
            this.verifyBindCode = verifyBindCode;
            this.token = token;
            this.newPwdValue = newPwdValue;
        }

        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            // Stays null if building the JSON or the post throws; the exception is only printed.
            String response = null;
            try {
                JSONObject jb = new JSONObject();
                jb.put("mobileNo", this.phoneEditValue);
                jb.put("oldPwd", this.oldPwdValue);
                jb.put("verificationCode", this.verifyBindCode);
                jb.put("newPassword", this.newPwdValue);
                String path = "https://api.example/newPda/app/user/modifyPwd";

                // onPostExecute treats the literal reply 401 as an expired session and parses
                // anything else as JSON.
                response = OkHttpUtils.post(path, jb, this.token);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        protected void onPostExecute(String result) {
            hideLoadingDialog();
            try {
                if (result.equals("401")) {
                    Toast.makeText(UserUpdatePasswordActivity.this, "会话已经过期,重新登录", Toast.LENGTH_SHORT).show();
                    quitApk(UserUpdatePasswordActivity.this);
                    return;
                }
                JSONObject jsonObj = new JSONObject(result);
                L.i("response: " + jsonObj.toString());
                // Only code 000000 followed by a passing JsonUtils.isBoolean check on data saves
                // the password and closes. A 000000 reply that fails that check shows no toast and
                // keeps the screen open.
                String codeId = JsonUtils.isNull(jsonObj, "code");
                if (codeId != null && codeId.equals("000000")) {
                    if (JsonUtils.isBoolean(jsonObj, "data")) {
                        //只需要更新密码信息到数据里面
                        SPUtils.put(UserUpdatePasswordActivity.this, "account_password", newPwdValue);
                        // Saving the new password means the next change on this screen sends it as
                        // oldPwd.
                        Toast.makeText(UserUpdatePasswordActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else if (codeId != null && codeId.equals("C8010")) {
                    //验证码过期 或者 错误
                    Toast.makeText(UserUpdatePasswordActivity.this, "验证码错误或者过期了，请返回重试", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(UserUpdatePasswordActivity.this, "密码修改失败,请重新试试", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Any parse failure, including a reply that is not JSON, ends here without a
                // toast.
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server to send an SMS code for the phone, account and password. A success reply is
     * the only path that moves the screen to step two and starts the countdown.
     */
    public class SendSmsApiTask extends AsyncTask<String, Void, String> {
        private String phoneEditValue;
        /**
         * Empty for a resend from getSmsCode; the stored password when sent from sendSmsAndGoNext.
         */
        private String oldPwdValue;
        private String token;
        private String oldAccountValue;

        public SendSmsApiTask(String phoneEditValue, String oldPwdValue,
                              String token, String oldAccountValue) {
            this.phoneEditValue = phoneEditValue;
            this.oldPwdValue = oldPwdValue;
            this.token = token;
            this.oldAccountValue = oldAccountValue;
        }

        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            String response = null;
            try {
                JSONObject jb = new JSONObject();
                jb.put("mobileNo", this.phoneEditValue);
                jb.put("account", oldAccountValue);
                jb.put("password", this.oldPwdValue);
                String path = "https://api.example/newPda/app/entrance/login/sendSms";
                // The token travels with the request through OkHttpUtils.post; an exception leaves
                // response null, and the null check in onPostExecute handles it.
                response = OkHttpUtils.post(path, jb, this.token);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        protected void onPostExecute(String result) {
            try {
                // The constant is compared first, so a null result falls through to the empty
                // check below.
                if ("401".equals(result)) {
                    Toast.makeText(UserUpdatePasswordActivity.this, "会话已经过期,重新登录", Toast.LENGTH_SHORT).show();
                    quitApk(UserUpdatePasswordActivity.this);
                    return;
                }
                if (result == null || result.length() == 0) {
                    Toast.makeText(UserUpdatePasswordActivity.this, "发送短信失败,请重新发送", Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject jsonObj = new JSONObject(result);
                L.i("response: " + jsonObj.toString());
                // Each known code maps to its own toast; 15001 also logs the user out, as a 401
                // does, and any other code gets the generic failure toast.
                String codeId = JsonUtils.isNull(jsonObj, "code");
                if (codeId != null && codeId.equals("000000")) {
                    if (JsonUtils.isBoolean(jsonObj, "data")) {
                        updateLayoutOne.setVisibility(View.GONE);
                        updateLayoutTwo.setVisibility(View.VISIBLE);
                        // First tick after one second. getSmsTime is already 60 at this point,
                        // either from its initial value or from the reset in getSmsCode.
                        mHandler.postDelayed(runnable, 1000);
                        Toast.makeText(UserUpdatePasswordActivity.this, "发送短信成功,注意接收", Toast.LENGTH_SHORT).show();
                    }
                } else if (codeId != null && codeId.equals("15001")) {
                    Toast.makeText(UserUpdatePasswordActivity.this, "session过期，需重新登录", Toast.LENGTH_SHORT).show();
                    quitApk(UserUpdatePasswordActivity.this);
                } else if (codeId != null && codeId.equals("15013")) {
                    Toast.makeText(UserUpdatePasswordActivity.this, "你输入的手机号被占用了", Toast.LENGTH_SHORT).show();
                } else if (codeId != null && codeId.equals("15009")) {
                    Toast.makeText(UserUpdatePasswordActivity.this, "校验出错了", Toast.LENGTH_SHORT).show();
                } else if (codeId != null && (codeId.equals("15022") || codeId.equals("15020"))) {
                    Toast.makeText(UserUpdatePasswordActivity.this, "你输入的手机号和绑定的手机号不一致", Toast.LENGTH_SHORT).show();
                } else if (codeId != null && codeId.equals("15025")) {
                    Toast.makeText(UserUpdatePasswordActivity.this, "监听到你今天发送短信条数过多，请改天发送", Toast.LENGTH_SHORT).show();
                } else if (codeId != null && codeId.equals("15029")) {
                    Toast.makeText(UserUpdatePasswordActivity.this, "你请求验证码频率过快，请等待1分钟后再试", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(UserUpdatePasswordActivity.this, "发送短信失败,请重新发送", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the keyboard for step one's fields; step two uses closeKeyBoardTwo.
     */
    private void closeKeyBoardOne() {
        KeyBoardUtils.closeKeyBord(userPhone, this);
        KeyBoardUtils.closeKeyBord(userOldPassword, this);
    }

    private void closeKeyBoardTwo() {
        KeyBoardUtils.closeKeyBord(userSmsCode, this);
        KeyBoardUtils.closeKeyBord(userNewPassword, this);
        KeyBoardUtils.closeKeyBord(userConfirmPassword, this);
    }

    //判断是否为字母+数字组合 true 是字母+数字
    public boolean isLetterDigit(String str) {
        boolean isDigit = false;//定义一个boolean值，用来表示是否包含数字
        boolean isLetter = false;//定义一个boolean值，用来表示是否包含字母
        for (int i = 0; i < str.length(); i++) {   //循环遍历字符串
            if (Character.isDigit(str.charAt(i))) {     //用char包装类中的判断数字的方法判断每一个字符
                isDigit = true;
            } else if (Character.isLetter(str.charAt(i))) {  //用char包装类中的判断字母的方法判断每一个字符
                isLetter = true;
            }
        }
        // Final gate: the string must contain at least one digit and one letter and match 8 to 32
        // ASCII letters or digits. For example, abc12345 passes, abcdefgh fails with no digit, and
        // abc1234 fails at seven characters. Non-ASCII letters pass the loop's Character test but
        // the regex rejects them.
        String regex = "^[a-zA-Z0-9]{8,32}$";
        boolean isRight = isDigit && isLetter && str.matches(regex);
        return isRight;
    }

    /**
     * Logs the user out. It stops the connection service, closes the database, blanks the saved
     * password and profile keys, zeroes App's counters, posts on_login_out on EventBus, clears
     * KernelHouse and starts LoginActivity. An exception stops the remaining steps and is only
     * printed.
     */
    public void quitApk(Context context) {
        try {
            Intent serviceIntent = new Intent();
            serviceIntent.setComponent(new ComponentName("com.nt",
                    "com.nt.service.ConnectionService"));
            context.stopService(serviceIntent);

            DBManager.instance(context).closeDatabase();
            SPUtils.put(context, "account_password", "");
            SPUtils.put(context, "account_name", "name");
            SPUtils.put(context, "account_company", "");
            SPUtils.put(context, "account_head_url", "");//clear the login user icon
            SPUtils.put(context, "rem_pwd", false);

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
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed from any Context passed in, not only
            // an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
