/*
 * Runs the screen where a signed-in user binds a phone number or replaces the bound one, switching
 * between three layouts: the current number, entry of a new number, and entry of the SMS code.
 * Entering a valid number starts SendSmsTask; when the server accepts it, the code layout is shown
 * and a one-second countdown runnable starts on mHandler. Confirming starts BindPhoneTask, which
 * picks the first-time or re-bind request from the stored userPhone and, on success, saves the new
 * number to shared preferences and closes the screen. A session-expired answer from either task
 * calls quitApk, which clears login state and opens LoginActivity.
 */
package com.nt.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class UserBindPhoneActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {

    private LinearLayout firstLayout;
    private LinearLayout checkLayout;
    private RelativeLayout bindConfirmLayout;
    private ImageView ivBack;
    private Button changeBtn;
    private TextView youBindPhoneTv;
    private TextView bindTip;
    private EditText newBindPhone;
    private TextView checkBindTvTip;
    private TextView newBindPhoneTip;
    private ImageView cancelBtn;
    private Button goNext;
    private TextView checkBindTvTitle;
    private TextView bindNoSmsCode;
    private TextView youInputPhone;
    private ImageView bindConfirmCancelBtn;
    private Button confirmChangeBtn;
    private EditText bindConfirmCode;
    /**
     * Number already bound, read from the "userPhone" preference in getUserInfo; null or empty
     * means first-time binding, and BindPhoneTask receives it as the old number.
     */
    private String userPhone;
    private ImageView bindIcon;
    private TextView tvTitle;

    /**
     * Minimum gap in milliseconds between two go_next presses; isFastClick treats anything closer
     * as a repeat.
     */
    private int FAST_CLICK_DELAY_TIME = 1000;// 快速点击间隔
    /**
     * Time of the previous isFastClick call; starting at 0 makes the first press always count as a
     * normal click.
     */
    private long lastClickTime = 0;

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_bind_phone;
    }
    @Override
    protected void initViewsAndEvents(Bundle saveInstanceState) {

        initTitle("绑定手机号");
        firstLayout = (LinearLayout) findViewById(R.id.first_layout);
        checkLayout = (LinearLayout) findViewById(R.id.check_layout);
        bindConfirmLayout = (RelativeLayout) findViewById(R.id.bind_confirm_layout);
        ivBack = (ImageView) findViewById(R.id.bind_iv_back);
        ivBack.setOnClickListener(this);

        changeBtn = (Button) findViewById(R.id.change_btn);
        changeBtn.setOnClickListener(this);
        youBindPhoneTv = (TextView) findViewById(R.id.you_bind_phone_tv);
        bindTip = (TextView) findViewById(R.id.bind_tip);
        checkLayout.setOnClickListener(this);
        bindConfirmLayout.setOnClickListener(this);

        newBindPhone = (EditText) findViewById(R.id.new_bind_phone);

        cancelBtn = (ImageView) findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(this);

        goNext = (Button) findViewById(R.id.go_next);
        goNext.setOnClickListener(this);

        bindNoSmsCode = (TextView) findViewById(R.id.no_get_sms);
        bindNoSmsCode.setOnClickListener(this);

        bindConfirmCancelBtn = (ImageView) findViewById(R.id.bind_confirm_cancel_btn);
        bindConfirmCancelBtn.setOnClickListener(this);


        confirmChangeBtn = (Button) findViewById(R.id.confirm_change_btn);
        confirmChangeBtn.setOnClickListener(this);

        bindConfirmCode = (EditText) findViewById(R.id.bind_confirm_code);

        checkBindTvTip = (TextView) findViewById(R.id.check_bind_tv_tip);
        checkBindTvTitle = (TextView) findViewById(R.id.check_bind_tv_title);
        newBindPhoneTip = (TextView) findViewById(R.id.new_bind_phone_tip);
        youInputPhone = (TextView) findViewById(R.id.you_input_phone);

        // Runs after every view is looked up, because getUserInfo writes into several of these
        // TextViews.
        getUserInfo();

    }

    /**
     * Fills the labels from the stored number. With none stored, the texts ask the user to bind
     * one. Otherwise the number is formatted by getInputPhone and appended to the existing tip
     * text and to a "your bound number is" label.
     */
    private void getUserInfo() {
        userPhone = SPUtils.getSPString(UserBindPhoneActivity.this, "userPhone");
        changeBtn.setVisibility(View.VISIBLE);
        if (userPhone == null || userPhone.length() == 0) {
            youBindPhoneTv.setText("你还没绑定过手机号，请绑定");
            checkBindTvTip.setText("你还没绑定过手机号，请绑定");
            bindTip.setText("");
            changeBtn.setText("绑定手机号");
            checkBindTvTitle.setText("绑定手机号");
            newBindPhoneTip.setText("手机号码:");
        } else {
            // 将末尾的手机号(13个字符)标为橙色
            try {
                String isPhone = getInputPhone(userPhone);
                // Appends to whatever text check_bind_tv_tip already holds from the layout.
                String checkTipText = checkBindTvTip.getText() + isPhone;

                SpannableStringBuilder builder = new SpannableStringBuilder(checkTipText);
                // The formatted number is the last 13 characters: for 11 digits, 3 + space + 4 +
                // space + 4 = 13. A shorter stored number makes the span start negative, so
                // setSpan throws and the catch branch below shows the same text without color.
                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#fff98a14"));
                // ForegroundColorSpan 为文字前景色，BackgroundColorSpan为文字背景色
                builder.setSpan(redSpan, checkTipText.length() - 13, checkTipText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                checkBindTvTip.setText(builder);

                String  youBindPhoneText = "你绑定的手机号是:" + isPhone;
                SpannableStringBuilder builder2 = new SpannableStringBuilder(youBindPhoneText);
                ForegroundColorSpan redSpan2 = new ForegroundColorSpan(Color.parseColor("#fff98a14"));
                // Same 13-character tail rule as above, applied to the bound-number label.
                builder2.setSpan(redSpan2, youBindPhoneText.length() - 13, youBindPhoneText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                youBindPhoneTv.setText(builder2);
                changeBtn.setText("更换手机号");
                newBindPhoneTip.setText("新手机号码:");
            } catch (Exception e) {
                // 着色失败时显示无颜色的文字
                String isPhone = getInputPhone(userPhone);
                // Fallback without spans; the texts and button labels otherwise match the try
                // branch.
                String checkTipText = checkBindTvTip.getText() + isPhone;
                checkBindTvTip.setText(checkTipText);

                String  youBindPhoneText = "你绑定的手机号是:" + isPhone;
                youBindPhoneTv.setText(youBindPhoneText);
                changeBtn.setText("更换手机号");
                newBindPhoneTip.setText("新手机号码:");
            }
        }
    }
    /**
     * Wires the shared back area and sets the title text; initViewsAndEvents calls it first.
     */
    private void initTitle(String content) {
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.bind_tv_title);
        tvTitle.setText(content);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onClick(View v) {
        // Navigation changes which of firstLayout, checkLayout and bindConfirmLayout is visible.
        // Taps on the two layout backgrounds only hide the keyboard.
        switch (v.getId()) {
            case R.id.check_layout:
                KeyBoardUtils.closeKeyBord(newBindPhone, UserBindPhoneActivity.this);
                break;
            case R.id.bind_confirm_layout:
                // 关闭键盘
                KeyBoardUtils.closeKeyBord(bindConfirmCode, UserBindPhoneActivity.this);
                break;
            case R.id.bind_iv_back:
                finish();
                break;
            // Goes from the current-number view to new-number entry.
            case R.id.change_btn:
                firstLayout.setVisibility(View.GONE);
                checkLayout.setVisibility(View.VISIBLE);
                bindConfirmLayout.setVisibility(View.GONE);
                break;
            case R.id.cancel_btn:
                KeyBoardUtils.closeKeyBord(newBindPhone, UserBindPhoneActivity.this);
                firstLayout.setVisibility(View.VISIBLE);
                checkLayout.setVisibility(View.GONE);
                bindConfirmLayout.setVisibility(View.GONE);
                break;
            // Only a press at least FAST_CLICK_DELAY_TIME after the previous one reaches
            // goNextCheck; a closer press just shows a toast.
            case R.id.go_next:
                KeyBoardUtils.closeKeyBord(newBindPhone, UserBindPhoneActivity.this);
                if (isFastClick()){
                    Toast.makeText(this,"连续点击了两次",Toast.LENGTH_SHORT).show();
                }else {
                    goNextCheck();
                }
                break;
            // Resend is guarded twice: by ButtonUtils here and by the countdown text check inside
            // getSmsCode.
            case R.id.no_get_sms:
                KeyBoardUtils.closeKeyBord(bindConfirmCode, UserBindPhoneActivity.this);
                if (!ButtonUtils.isFastDoubleClick(R.id.no_get_sms)) {
                    getSmsCode();
                }
                break;
            // Leaving code entry returns to number entry, not to the first view, so the typed
            // number is kept.
            case R.id.bind_confirm_cancel_btn:
                KeyBoardUtils.closeKeyBord(bindConfirmCode, UserBindPhoneActivity.this);
                firstLayout.setVisibility(View.GONE);
                checkLayout.setVisibility(View.VISIBLE);
                bindConfirmLayout.setVisibility(View.GONE);
                break;

            // Binding uses the number still held in newBindPhone together with the typed code.
            case R.id.confirm_change_btn:
                bindPhone();
                break;
            default:
                break;

        }
    }
    /**
     * 判断是否快速点击
     */
    public boolean isFastClick() {
        // Example: presses at t=5000 and t=5600 give a 600 ms gap, below 1000, so the second
        // returns true. lastClickTime is updated on every call, so a run of quick presses keeps
        // counting as repeats until a full second passes.
        boolean flag = true;
        long currentClickTime = System.currentTimeMillis();
        if ((currentClickTime - lastClickTime) >= FAST_CLICK_DELAY_TIME) {
            flag = false;
        }
        else {
            System.out.println("重复点击了");
            flag = true;
        }
        lastClickTime = currentClickTime;
        return flag;
    }


    /**
     * Countdown seconds shared by getSmsCode and runnable; reset to 60 before each new countdown.
     */
    private int getSmsTime = 60;
    private void getSmsCode() {
        String codeTxt = bindNoSmsCode.getText().toString();

        // The label reads exactly "重新获取" only after runnable has counted below zero, so requests
        // during a running countdown are ignored.
        if (!codeTxt.equals("重新获取")){   // 倒计时结束后才能重新发送验证码
            return;
        }
        getSmsCodeFromServer();
        // Reset happens right after the task is started. The task completes asynchronously, so the
        // count is already 60 when a successful response posts runnable.
        getSmsTime = 60; // 获取验证码时间60秒

    }

    /**
     * Countdown step run on mHandler once a second. Starting at 60, the first run shows 59 and the
     * last visible count is 0. The next run reaches -1, shows the plain resend text, and stops
     * reposting, so the label is re-armed about 61 seconds after the SMS succeeded. mHandler is
     * declared further down, but it is only read when the runnable executes, after construction.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            getSmsTime--;
            // Not reposting here ends the loop; this is also the text getSmsCode waits for.
            if (getSmsTime < 0) {
                bindNoSmsCode.setText("重新获取");
            } else {
                bindNoSmsCode.setText("重新获取(" + getSmsTime + ")秒");
                // Reposts itself, so a single post in SendSmsTask drives the whole countdown.
                mHandler.postDelayed(this, 1000);
            }
        }

    };

    /**
     * Resends a code to the number currently in newBindPhone, checking only that it is not empty.
     * The credentials come from shared preferences, as in the other request methods.
     */
    private void getSmsCodeFromServer() {
        String phone = newBindPhone.getText().toString();
        if (phone == null || phone.length() == 0) {
            Toast.makeText(this, "你还没有输入手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        String userNo = SPUtils.getSPString(this, "account_username");
        String token = SPUtils.getSPString(this, "apiToken");
        String uuid = SPUtils.getSPString(mContext, "sp_devices_id");
        String userToken = SPUtils.getSPString(this, "userToken");
        Toast.makeText(this, "请求中...稍后", Toast.LENGTH_SHORT).show();
        // Same task as goNextCheck, so success again switches to the code layout and restarts the
        // countdown.
        new SendSmsTask(userNo, uuid, userToken, token, phone).execute();
    }

    /**
     * Requires a non-empty code, then passes userPhone as the old number so the task can choose
     * between first binding and re-binding.
     */
    private void bindPhone() {
        String code = bindConfirmCode.getText().toString();
        if (code == null || code.length() == 0) {
            Toast.makeText(this, "你还没有输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        String phone = newBindPhone.getText().toString();
        String userNo = SPUtils.getSPString(this, "account_username");
        String token = SPUtils.getSPString(this, "apiToken");
        String uuid = SPUtils.getSPString(mContext, "sp_devices_id");
        String userToken = SPUtils.getSPString(this, "userToken");
        // 关闭键盘
        KeyBoardUtils.closeKeyBord(bindConfirmCode, UserBindPhoneActivity.this);
        Toast.makeText(this, "绑定中...稍后", Toast.LENGTH_SHORT).show();
        new BindPhoneTask(userNo, uuid, userToken, token, phone, code, userPhone).execute();
    }

    /**
     * Validates the new number in order (non-empty, exactly 11 characters, different from the
     * bound one), then requests a verification SMS for it.
     */
    private void goNextCheck() {
        String phone = newBindPhone.getText().toString();
        if (phone == null || phone.length() == 0) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the length is checked; the characters are not checked for digits here.
        if (phone.length() != 11) {
            Toast.makeText(this, "请输入11位手机号码", Toast.LENGTH_SHORT).show();
            return;
        }

        // The same-number check applies only when a number is already bound.
        if (userPhone != null && userPhone.length() > 0) {
            if (phone.equals(userPhone)) {
                Toast.makeText(this, "输入的手机号和之前的手机号相同了", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        String userNo = SPUtils.getSPString(this, "account_username");
        String token = SPUtils.getSPString(this, "apiToken");
        String uuid = SPUtils.getSPString(mContext, "sp_devices_id");
        String userToken = SPUtils.getSPString(this, "userToken");
        KeyBoardUtils.closeKeyBord(newBindPhone, UserBindPhoneActivity.this); // 关闭键盘
        Toast.makeText(this, "处理中...稍后", Toast.LENGTH_SHORT).show();
        new SendSmsTask(userNo, uuid, userToken, token, phone).execute();
    }

    /**
     * Sends the final bind request off the main thread and handles the reply on it. An empty old
     * number selects the first-time bind endpoint; otherwise the re-bind endpoint is used and the
     * old number is included.
     */
    public class BindPhoneTask extends AsyncTask<String, Void, String> {
        private String userNo;
        private String uuid;
        private String userToken;
        private String token;
        private String mobilePhone;
        private String code;
        private String oldPhone;

        public BindPhoneTask(String userNo, String uuid, String userToken, String token, String mobilePhone, String code,
                             String oldPhone) {
            this.userNo = userNo;
            this.uuid = uuid;
            this.userToken = userToken;
            this.token = token;
            this.mobilePhone = mobilePhone;
            this.code = code;
            this.oldPhone = oldPhone;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {
            String data = null;
            try {
                String url;
                // Same emptiness test as getUserInfo, so the endpoint matches what the screen
                // showed.
                if (oldPhone == null || oldPhone.length() == 0) {
                    url = "https://api.example/newPda/app/user/bindPhone";
                } else {
                    url = "https://api.example/newPda/app/user/reBindPhone";
                }
                // userNo,uuid,oldMobileNo,newMobileNo,verificationCode,userToken
                JSONObject bodyObject = new JSONObject();
                bodyObject.put("userNo", userNo);
                bodyObject.put("uuid", uuid);
                bodyObject.put("newMobileNo", this.mobilePhone);
                // oldMobileNo is added only for re-binding; the first-time request carries just
                // the new number.
                if (oldPhone != null && oldPhone.length() > 0) {
                    bodyObject.put("oldMobileNo", oldPhone);
                }
                bodyObject.put("verificationCode", code);
                bodyObject.put("userToken", userToken);
                // Any failure while building or posting is only printed, so the method returns
                // null and onPostExecute gets null.
                data = OkHttpUtils.post(url, bodyObject, token);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
        }

        /**
         * The raw string "401" means the session expired. Anything else is parsed as JSON and
         * branched on its code field. Any exception here, including a null json, is caught and
         * printed, so no message is shown in that case.
         */
        @Override
        protected void onPostExecute(String json) {
            try {
                if (json.equals("401")) {
                    Toast.makeText(UserBindPhoneActivity.this, "会话已经过期,重新登录", Toast.LENGTH_SHORT).show();
                    quitApk(UserBindPhoneActivity.this);
                } else {
                    JSONObject response = new JSONObject(json);
                    L.i("response: " + response.toString());
                    String code = JsonUtils.isNull(response, "code");
                    if (code != null) {
                        // Success needs both the success code and a true data flag; a success code
                        // with a false flag still shows the network-error toast.
                        if (code.equals("000000")) { // 成功
                            boolean success = JsonUtils.isBoolean(response, "data");
                            if (success == true) {
                                // Saving the new number means getUserInfo shows it as the bound
                                // number the next time this screen opens.
                                SPUtils.put(UserBindPhoneActivity.this, "userPhone", mobilePhone);
                                // 提示绑定成功，直接关闭当前界面
                                Toast.makeText(UserBindPhoneActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
                                // Closing here skips any reload of this screen's labels.
                                UserBindPhoneActivity.this.finish();
                            } else {
                                Toast.makeText(UserBindPhoneActivity.this, "网络异常,请重试", Toast.LENGTH_SHORT).show();
                            }
                        } else if (code.equals("14000")) {
                            Toast.makeText(UserBindPhoneActivity.this, "信息输入错误", Toast.LENGTH_SHORT).show();
                        } else if (code.equals("15001")) {
                            Toast.makeText(UserBindPhoneActivity.this, "会话已经过期,重新登录", Toast.LENGTH_SHORT).show();
                            quitApk(UserBindPhoneActivity.this);
                        } else if (code.equals("15022")) {
                            Toast.makeText(UserBindPhoneActivity.this, "你输入的手机号被其它人用过了", Toast.LENGTH_SHORT).show();
                        } else if (code.equals("15023")) {
                            Toast.makeText(UserBindPhoneActivity.this, "旧手机号验证错误", Toast.LENGTH_SHORT).show();
                        } else if (code.equals("15024")) {
                            Toast.makeText(UserBindPhoneActivity.this, "你已经绑定过手机号了", Toast.LENGTH_SHORT).show();
                        } else if (code.equals("C8010")) {
                            Toast.makeText(UserBindPhoneActivity.this, "验证码输入错误或验证码已经过期,请重试", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(UserBindPhoneActivity.this, "网络异常,请重试", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(UserBindPhoneActivity.this, "网络异常,请重试", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Formats a number as 3-4-rest groups separated by spaces, e.g. 13812345678 becomes "138 1234
     * 5678". For input shorter than 7 characters, substring throws and the unformatted input is
     * returned. Null input also ends in the catch and is returned as null.
     */
    public String getInputPhone(String inputPhone) {
        try {
            String firstName = inputPhone.substring(0, 3);
            String mid = inputPhone.substring(3, 7);
            String lastName = inputPhone.substring(7, inputPhone.length());
            return firstName + " " + mid + " " + lastName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputPhone;
    }

    /**
     * Requests a verification SMS for mobilePhone. It shares the credential set, the 401 handling
     * and the error-toast pattern with BindPhoneTask.
     */
    public class SendSmsTask extends AsyncTask<String, Void, String> {
        private String userNo;
        private String uuid;
        private String userToken;
        private String token;
        private String mobilePhone;

        public SendSmsTask(String userNo, String uuid, String userToken, String token, String mobilePhone) {
            this.userNo = userNo;
            this.uuid = uuid;
            this.userToken = userToken;
            this.token = token;
            this.mobilePhone = mobilePhone;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {
            String data = null;
            try {
                // Only userNo, uuid and mobileNo go in the body; userToken is stored but not sent
                // by this task.
                String url = "https://api.example/newPda/app/user/sendBindPhoneWithNoPassword";
                JSONObject bodyObject = new JSONObject();
                bodyObject.put("userNo", userNo);
                bodyObject.put("uuid", uuid);
                bodyObject.put("mobileNo", this.mobilePhone);

                data = OkHttpUtils.post(url, bodyObject, token);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
        }

        /**
         * On success the screen moves to code entry and the countdown starts. The other codes only
         * show their toast: number already taken, too many SMS today, or requests too frequent.
         * Session expiry calls quitApk.
         */
        @Override
        protected void onPostExecute(String json) {
            try {
                if (json.equals("401")) {
                    Toast.makeText(UserBindPhoneActivity.this, "会话已经过期,重新登录", Toast.LENGTH_SHORT).show();
                    quitApk(UserBindPhoneActivity.this);
                } else {
                    JSONObject response = new JSONObject(json);
                    L.i("response: " + response.toString());
                    String code = JsonUtils.isNull(response, "code");

                    if (code != null) {
                        if (code.equals("000000")) { // 成功
                            Boolean success = JsonUtils.isBoolean(response, "data");
                            if (success == true) {
                                // Shows the number the code was sent to, using the same spaced
                                // format as the bound-number labels.
                                youInputPhone.setText(getInputPhone(mobilePhone));
                                firstLayout.setVisibility(View.GONE);
                                checkLayout.setVisibility(View.GONE);
                                bindConfirmLayout.setVisibility(View.VISIBLE);

                                // Posting once starts the countdown; runnable reposts itself each
                                // second afterwards.
                                mHandler.postDelayed(runnable, 1000); // 开始倒计时
                            } else {
                                Toast.makeText(UserBindPhoneActivity.this, "网络异常,请重试", Toast.LENGTH_SHORT).show();
                            }
                        } else if (code.equals("15001")) {
                            Toast.makeText(UserBindPhoneActivity.this, "会话已经过期,重新登录", Toast.LENGTH_SHORT).show();
                            quitApk(UserBindPhoneActivity.this);
                        } else if (code.equals("15022")) {
                            Toast.makeText(UserBindPhoneActivity.this, "你输入的手机号被其它人用过了", Toast.LENGTH_SHORT).show();
                        } else if (code.equals("15025")) {
                            Toast.makeText(UserBindPhoneActivity.this, "监听到你今天发送短信条数过多，请改天发送", Toast.LENGTH_SHORT).show();
                        } else if (code.equals("15029")) {
                            Toast.makeText(UserBindPhoneActivity.this, "你请求验证码频率过快，请等待1分钟后再试", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(UserBindPhoneActivity.this, "网络异常,请重试", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(UserBindPhoneActivity.this, "网络异常,请重试", Toast.LENGTH_SHORT).show();
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
    /**
     * Logs the user out and opens LoginActivity. All steps share one try block, so an exception in
     * any step skips every later one, including opening the login screen.
     */
    public void quitApk(Context context) {
        try {
            Intent stopIntent = new Intent();
            // Stops the background connection service by explicit component name rather than by
            // class reference.
            stopIntent.setComponent(new ComponentName("com.nt", "com.nt.service.ConnectionService"));
            context.stopService(stopIntent);
            DBManager.instance(context).closeDatabase();
            // Clears the stored password, company and avatar and turns off remember-password. The
            // account name is set to "name", and the username and tokens are not touched here.
            SPUtils.put(context, "account_password", "");
            SPUtils.put(context, "account_name", "name");
            SPUtils.put(context, "account_company", "");
            SPUtils.put(context, "account_head_url", "");
            SPUtils.put(context, "rem_pwd", false);

            // Resets the in-memory unread counters and department held on App so the next login
            // starts from zero.
            App.todoCount = 0;
            App.noticeCount = 0;
            App.notifyCount = 0;
            App.newsCount = 0;
            App.emailCount = 0;
            App.instance.setDepartment(null);
            EventBus.getDefault().post(new LoginEvent(LoginEvent.eConnect.on_login_out));
            KernelHouse.instance().clear();

            // FLAG_ACTIVITY_NEW_TASK is set because context may not be an Activity. The HOME
            // category is added to the same intent.
            Intent intent = new Intent();
            intent.setClass(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Used only for postDelayed of runnable; no messages are sent to it.
     */
    private final InnerHandler mHandler = new InnerHandler(this);

    /**
     * Static nested handler that holds the activity only through a WeakReference. handleMessage is
     * empty because only posted runnables are used.
     */
    private static class InnerHandler extends Handler {
        private final WeakReference<UserBindPhoneActivity> mActivity;

        private InnerHandler(UserBindPhoneActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }
}
