/*
 * Runs a two-step password reset screen. In step one the user enters an account and an 11-digit
 * phone number, and forgetGoNext sends them through SendLoginSmsTask. On a success code, that
 * task's onPostExecute swaps the first layout for the second and starts a 60-second resend
 * countdown, which runnable drives through mHandler. In step two, updatePassword checks the SMS
 * code and new password, and UpdatePasswordTask posts them with a stored device id, closing the
 * screen on confirmed success. Both tasks make the network call off the main thread and touch
 * views only in onPostExecute.
 */
package com.nt.activity;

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
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.utils.ButtonUtils;
import com.nt.utils.JsonUtils;
import com.nt.utils.KeyBoardUtils;
import com.nt.utils.L;
import com.nt.utils.OkHttpUtils;
import com.nt.utils.SPUtils;
import com.nt.view.QuitAppDialog;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

// 忘记密码的Activity
public class UserForgetPasswordActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {
    private LinearLayout forgetLayoutOne;
    private ImageView forgetCancelBtn;
    private ImageView forgetTwoCancelBtn;
    private EditText userName;
    private EditText userPhone;
    private TextView forgetErrorTip;
    private Button forgetGoNext;
    private Button forgetComplete;
    private EditText smsCode;
    private EditText newPassword;
    private EditText confirmPassword;

    private LinearLayout forgetLayoutTwo;
    private TextView noGetSms;
    // 60s倒计时
    private int getSmsTime = 60;
    /**
     * Used only for postDelayed of the countdown runnable; its handleMessage does nothing, so no
     * messages are processed here.
     */
    private final InnerHandler mHandler = new InnerHandler(this);

    // 防止重复点击
    private int FAST_CLICK_DELAY_TIME = 1000;
    /**
     * Shared by the next button and the resend text, so a tap on either counts toward the
     * one-second window of the other.
     */
    private long lastClickTime = 0;

    // 用于倒计时的Handler
    private static class InnerHandler extends Handler {
        private final WeakReference<UserForgetPasswordActivity> mActivity;

        private InnerHandler(UserForgetPasswordActivity activity) {
            mActivity = new WeakReference<UserForgetPasswordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // I am only handling delayed posts from the Runnable
        }
    }

    // 获取验证码倒计时
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Decrementing before the check means a countdown started at 60 shows 59 down to 0,
            // one second apart. The run that reaches -1 shows the bare resend text and stops
            // reposting, and that exact text is what getSmsCode waits for.
            getSmsTime--;
            if (getSmsTime < 0) {  // 不是 <=0
                noGetSms.setText("重新获取");
            } else {
                noGetSms.setText("重新获取(" + getSmsTime + ")秒");
                // 每1秒运行一次
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_forget;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        initTitle("忘记密码");
        // The two step layouts take clicks only so that tapping an empty area hides the keyboard,
        // and only one of them is visible at a time.
        forgetLayoutOne = (LinearLayout) findViewById(R.id.forget_layout_one);
        forgetLayoutTwo = (LinearLayout) findViewById(R.id.forget_layout_two);
        forgetLayoutOne.setOnClickListener(this);
        forgetLayoutTwo.setOnClickListener(this);

        userName = (EditText) findViewById(R.id.forget_et_user);
        userPhone = (EditText) findViewById(R.id.et_forget_phone);
        forgetErrorTip = (TextView) findViewById(R.id.forget_error_tip);
        forgetCancelBtn = (ImageView) findViewById(R.id.forget_cancel_btn);
        forgetCancelBtn.setOnClickListener(this);
        forgetGoNext = (Button) findViewById(R.id.forget_go_next);
        forgetGoNext.setOnClickListener(this);
        forgetComplete = (Button) findViewById(R.id.forget_complete);
        forgetComplete.setOnClickListener(this);

        smsCode = (EditText) findViewById(R.id.et_sms_code);
        newPassword = (EditText) findViewById(R.id.et_new_password);
        confirmPassword = (EditText) findViewById(R.id.et_confirm_password);
        forgetTwoCancelBtn = (ImageView) findViewById(R.id.forget_two_cancel_btn);
        forgetTwoCancelBtn.setOnClickListener(this);
        noGetSms = (TextView) findViewById(R.id.no_get_sms);
        noGetSms.setOnClickListener(this);
    }

    private void initTitle(String title) {
        TextView ltv = (TextView) findViewById(R.id.forget_tv_title);
        ltv.setText(title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The complete button is guarded by ButtonUtils keyed on its own id, while the next button
        // and the resend text share isFastClick. A rejected tap on next shows a toast, and a
        // rejected tap on resend is silently dropped.
        switch (v.getId()) {
            // 关闭第一步
            case R.id.forget_cancel_btn :
                finish();
                break;
            // 完成第二部
            case R.id.forget_complete :
                if(!ButtonUtils.isFastDoubleClick(R.id.forget_complete)){
                    updatePassword();
                }
                break;
            // 去下一步
            case R.id.forget_go_next :
                if(!isFastClick()){
                    forgetGoNext();
                }
                else {
                    Toast.makeText(this, "连续点击了两次", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.forget_layout_one :
                KeyBoardUtils.closeKeyBord(userName, UserForgetPasswordActivity.this);
                KeyBoardUtils.closeKeyBord(userPhone, UserForgetPasswordActivity.this);
                break;
            case R.id.forget_layout_two :
                KeyBoardUtils.closeKeyBord(smsCode, UserForgetPasswordActivity.this);
                KeyBoardUtils.closeKeyBord(newPassword, UserForgetPasswordActivity.this);
                KeyBoardUtils.closeKeyBord(confirmPassword, UserForgetPasswordActivity.this);
                break;
            case R.id.forget_two_cancel_btn :
                // Returning to step one only swaps visibility; the entered fields and the
                // countdown label keep their current values.
                forgetLayoutOne.setVisibility(View.VISIBLE);
                forgetLayoutTwo.setVisibility(View.GONE);
                break;
            case R.id.no_get_sms :
                KeyBoardUtils.closeKeyBord(smsCode, UserForgetPasswordActivity.this);
                KeyBoardUtils.closeKeyBord(newPassword, UserForgetPasswordActivity.this);
                KeyBoardUtils.closeKeyBord(confirmPassword, UserForgetPasswordActivity.this);
                // Resend is gated twice: here by the one-second click window, and in getSmsCode by
                // the countdown label text.
                if(!isFastClick()){
                    getSmsCode();
                }
                break;
            default:
                break;
        }
    }

    // 获取短信验证码
    private void getSmsCode(){
        String noGetSmsValue = noGetSms.getText().toString();
        // The label equals the plain resend text only after the countdown has gone past 0, so taps
        // while seconds are still shown return without any request.
        if(!noGetSmsValue.equals("重新获取")){
            return;
        }
        getSmsCodeFromServer();
        // The reset runs synchronously, before the task's onPostExecute can run on the main
        // thread, so a successful resend restarts the countdown from 60 rather than from -1.
        getSmsTime = 60; // 重置
    }

    /**
     * Example: taps at 10000 ms and 10600 ms differ by 600 ms, so the second one is rejected.
     * lastClickTime is updated even on rejected taps, so tapping every 900 ms keeps being
     * rejected.
     */
    public boolean isFastClick() {
        long curClickTime = System.currentTimeMillis();
        boolean flag = false;
        if ((curClickTime - lastClickTime) < FAST_CLICK_DELAY_TIME) {
            flag = true;
            System.out.println("重复点击了");
        }
        lastClickTime = curClickTime;
        return flag;
    }

    // 向服务器发出获取短息验证码
    private void getSmsCodeFromServer(){
        // Unlike forgetGoNext, this resend path does not re-validate the step-one fields before
        // sending them.
        String accountValue = userName.getText().toString().trim();
        String mobileValue = userPhone.getText().toString().trim();
        Toast.makeText(this, "请求中...稍后", Toast.LENGTH_SHORT).show();
        // 发短信
        SendLoginSmsTask sendLoginSmsTask = new SendLoginSmsTask(mobileValue, accountValue, "");
        sendLoginSmsTask.execute(); // 开启异步任务
    }

    private void forgetGoNext(){
        KeyBoardUtils.closeKeyBord(userName, UserForgetPasswordActivity.this);
        KeyBoardUtils.closeKeyBord(userPhone, UserForgetPasswordActivity.this);
        String userValue = userName.getText().toString().trim();
        String mobileValue = userPhone.getText().toString().trim();
        if(userValue == null || userValue.length() == 0) {
            Toast.makeText(this, "请输入你的登录账号", Toast.LENGTH_SHORT).show();
            return;
        }
        if(mobileValue == null || mobileValue.length() == 0) {
            Toast.makeText(this, "请输入你绑定的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the length is checked here: any 11 characters pass, whether or not they are digits.
        if(mobileValue.length() != 11){
            Toast.makeText(this, "请输入11位手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "请求中...稍后", Toast.LENGTH_SHORT).show();
        // 发短信
        SendLoginSmsTask sendLoginSmsTask = new SendLoginSmsTask(mobileValue, userValue, "");
        sendLoginSmsTask.execute(); // 开启异步任务
    }

    // 更新密码的接口
    private void updatePassword(){
        // 隐藏键盘
        KeyBoardUtils.closeKeyBord(smsCode, UserForgetPasswordActivity.this);
        KeyBoardUtils.closeKeyBord(newPassword, UserForgetPasswordActivity.this);
        KeyBoardUtils.closeKeyBord(confirmPassword, UserForgetPasswordActivity.this);
        // The stored device id is not checked here and is passed through as the uuid field of the
        // update request.
        String deviceId = SPUtils.getSPString(mContext, "sp_devices_id");
        String accountValue = userName.getText().toString().trim();
        // Like accountValue, the phone number is trimmed here, matching the check in step one.
        String mobileValue = userPhone.getText().toString().trim();
        String smsCodeValue = smsCode.getText().toString();
        String newPwdValue = newPassword.getText().toString();
        String confirmValue = confirmPassword.getText().toString();
        // Checks run in order and the first failure shows its toast and returns, so at most one
        // message is shown per tap.
        if(mobileValue == null || mobileValue.length() == 0) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        if(mobileValue.length() != 11){
            Toast.makeText(this, "请输入11位手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        if(smsCodeValue == null || smsCodeValue.length() == 0) {
            Toast.makeText(this, "请输入你刚收到的短信验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        if(newPwdValue == null || newPwdValue.length() == 0) {
            Toast.makeText(this, "请输入你的新密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The match check comes before the strength check. For example, "abc" and "abd" report a
        // mismatch, not a weak password.
        if(!confirmValue.equals(newPwdValue)) {
            Toast.makeText(this, "你两次输入的密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean isOk = isLetterDigit(newPwdValue);
        if(!isOk) {
            Toast.makeText(this, "请输入8~16位，字母加数字的密码", Toast.LENGTH_SHORT).show();
            return;
        }

        // The account field is sent as entered in step one; this method does not check it again.
        Toast.makeText(this, "更新中...稍后", Toast.LENGTH_SHORT).show();
        UpdatePasswordTask updatePasswordTask = new UpdatePasswordTask(
                mobileValue, accountValue, smsCodeValue, deviceId, newPwdValue);
        updatePasswordTask.execute(); // 开启异步任务
    }

    /*
     * 两个条件 1.密码长度8~32位；2.密码由字母和数字混合而成. 密码验证返回值为true，即符合要求，反之不符合要求
     */
    public boolean isLetterDigit(String str) {
        boolean isDigit = false;// 定义一个boolean值，用来表示是否包含数字
        boolean isLetter = false;// 定义一个boolean值，用来表示是否包含字母
        // Character.isLetter and isDigit also accept non-ASCII letters and digits, but the regex
        // below still rejects any such character.
        for (int i = 0; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i))) { // 用char包装类中的判断数字的方法判断每一个字符
                isDigit = true;
            } else if (Character.isLetter(str.charAt(i))) { // 用char包装类中的判断字母的方法判断每一个字符
                isLetter = true;
            }
        }
        String regex = "^[a-zA-Z0-9]{8,32}$";
        // Examples: "abc12345" passes; "abcdefgh" fails with no digit; "abc1234" fails with only 7
        // characters; a 33-character mix fails the {8,32} bound.
        boolean isRight = isDigit && isLetter && str.matches(regex);
        return isRight;
    }

    /*
        向服务器发送获取手机验证码的请求
     */
    public class SendLoginSmsTask extends AsyncTask<String, Void, String> {

        /**
         * Both callers in this class pass an empty string as passwordValue.
         */
        String mobileValue, accountValue, passwordValue;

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
            // Any exception while building or posting the request is printed and turned into a
            // null result, which onPostExecute reports as a failed request.
            try {
                // 封装最外层的参数格式
                JSONObject object = new JSONObject();
                object.put("mobileNo", mobileValue);
                object.put("account", accountValue);
                object.put("password", passwordValue);

                String response = OkHttpUtils.post("https://app.example/newPda/app/entrance/login/sendSms", object, null);
                return response;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A null or empty result means the background call failed or returned nothing, so
                // a retry toast is shown instead of parsing.
                if(result == null || result.length() == 0){
                    Toast.makeText(UserForgetPasswordActivity.this, "获取短信验证码失败，请重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject response = new JSONObject(result);
                L.i("response: " + response.toString());
                String quit = "";
                // If the code read through JsonUtils.isNull is null or empty, none of the branches
                // below run and the user sees no message.
                quit = JsonUtils.isNull(response, "code");
                if(quit != null && quit.length() > 0) {
                    // Only this code advances to step two and starts the countdown. Every other
                    // code leaves step one showing.
                    if (quit.equals("000000")) {
                        forgetLayoutTwo.setVisibility(View.VISIBLE);
                        forgetLayoutOne.setVisibility(View.GONE);
                        // The first tick runs one second later and then reposts itself each second
                        // until the count passes 0.
                        mHandler.postDelayed(runnable, 1000);  // 每隔一秒运行一次runnable
                        Toast.makeText(UserForgetPasswordActivity.this, "短信验证码已经发出", Toast.LENGTH_SHORT).show();
                    } else if (quit.equals("15014")) {
                        // Codes that need the user to change something get a dialog that must be
                        // dismissed, while rate limiting and unknown codes get a short toast.
                        showErrorDialog("注意", "获取信息失败，请稍后再试", "明白了");
                    } else if (quit.equals("15015")) {
                        showErrorDialog("注意", "你还没绑定手机号!", "明白了");
                    } else if (quit.equals("15020")) {
                        showErrorDialog("注意", "你输入的手机号和你绑定的手机号不一致", "明白了");
                    } else if (quit.equals("15009")) {
                        showErrorDialog("注意", "你输入的用户名或密码错误", "明白了");
                    } else if (quit.equals("15025")) {
                        showErrorDialog("注意", "每人每天最多发送5条短信，今天发送的短信过多了", "明白了");
                    } else if (quit.equals("15029")) {
                        Toast.makeText(UserForgetPasswordActivity.this, "你请求验证码频率过快，请等待1分钟后再试", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(UserForgetPasswordActivity.this, "获取短信验证码失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
        重设密码的异步任务
     */
    public class UpdatePasswordTask extends AsyncTask<String, Void, String> {
        /**
         * Filled once by the constructor and only read in doInBackground to build the request
         * body.
         */
        private String newPwdValue;
        private String verifyBindCode;
        private String uuid;
        private String accountValue;
        private String phoneEditValue;

        public UpdatePasswordTask(String phoneEditValue, String accountValue,
                                  String verifyBindCode, String uuid, String newPwdValue) {
            this.phoneEditValue = phoneEditValue;
            this.accountValue = accountValue;
            this.verifyBindCode = verifyBindCode;
            this.uuid = uuid;
            this.newPwdValue = newPwdValue;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The account is sent under the key userNo here, while the SMS request sends it
                // under account.
                JSONObject object = new JSONObject();
                object.put("userNo", accountValue);
                object.put("mobileNo", phoneEditValue);
                object.put("verificationCode", verifyBindCode);
                object.put("newPassword", newPwdValue);
                object.put("uuid", uuid);   // 传入uuid

                String response = OkHttpUtils.post("https://app.example/newPda/app/forget/updatePassword2", object, null);
                return response;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Parsing failures are caught below and only printed, so the user sees no message
                // in that case.
                JSONObject response = new JSONObject(result);
                L.i("response: " + response.toString());

                String quitCode = "";
                String data = "";
                quitCode = JsonUtils.isNull(response, "code");
                // Success needs both code "000000" and data "1". A "000000" code with any other
                // data shows nothing and keeps the screen open.
                if(quitCode != null && quitCode.equals("000000")){
                    data = JsonUtils.isNull(response, "data");
                    if(data != null && "1".equals(data)){
                        Toast.makeText(UserForgetPasswordActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                        // Closing the activity ends the reset flow; the user returns to whatever
                        // screen started it.
                        finish();
                    }
                }
                else if(quitCode != null && quitCode.equals("C8010")){ // 验证码错误
                    Toast.makeText(UserForgetPasswordActivity.this, "验证码错误或者过期了，请返回重试", Toast.LENGTH_SHORT).show();
                }
                else if(quitCode != null && quitCode.equals("15001")){ // 用户不存在
                    Toast.makeText(UserForgetPasswordActivity.this, "用户不存在", Toast.LENGTH_SHORT).show();
                }
                else if(quitCode != null && quitCode.equals("15006")){ // 用户没绑定手机号
                    Toast.makeText(UserForgetPasswordActivity.this, "用户没绑定手机号", Toast.LENGTH_SHORT).show();
                }
                else if(quitCode != null && quitCode.equals("15020")){ // 输入的手机号和绑定的号码不一致
                    Toast.makeText(UserForgetPasswordActivity.this, "输入的手机号码和绑定的号码不一致", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(UserForgetPasswordActivity.this, "密码修改失败,请重新试试", Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * 弹出错误信息对话框
     */
    private void showErrorDialog(String oldTitle, String oldMessage, String oldYesClick) {
        // The dialog's single button only dismisses it, so the user stays on the current step.
        final QuitAppDialog selfDialog = new QuitAppDialog(this);
        selfDialog.setTitle(oldTitle);
        selfDialog.setMessage(oldMessage);
        // 设置确定按钮点击事件
        selfDialog.setYesOnclickListener(oldYesClick, new QuitAppDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfDialog.dismiss();
            }
        });
        selfDialog.show();
    }

}
