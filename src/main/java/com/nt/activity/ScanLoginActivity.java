/*
 * Confirms a login request from a scanned QR code. initViewsAndEvents reads the code from the
 * scanValue extra. The confirm button reads the API token, device id and user token from SPUtils
 * and starts a ConfirmLoginTask, which posts them as JSON off the main thread. onPostExecute then
 * shows a toast for the outcome and finishes the screen. A reply of "401" runs quitApk instead,
 * which tears down the session and opens LoginActivity.
 */
package com.nt.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.nt.R;
import com.nt.application.App;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.db.DBManager;
import com.nt.event.LoginEvent;
import com.nt.kernel.KernelHouse;
import com.nt.utils.JsonUtils;
import com.nt.utils.L;
import com.nt.utils.OkHttpUtils;
import com.nt.utils.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ScanLoginActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {

    private Button scanConfirmBtn;
    private ImageButton goBackBtn;
    /**
     * Scanned QR value from the scanValue extra; it is sent as is, even if the extra was absent.
     */
    private String qrCode;


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_confirm_btn:
                scanConfirm();
                break;
            case R.id.ib_close:
                finish();
                break;
        }
    }


    /**
     * Each call builds and runs a new task, so every tap sends its own request.
     */
    private boolean scanConfirm() {
        String token = SPUtils.getSPString(this, "apiToken");
        String uuid = SPUtils.getSPString(mContext, "sp_devices_id");
        String userToken = SPUtils.getSPString(this, "userToken");
        ConfirmLoginTask confirmLoginTask = new ConfirmLoginTask(qrCode, uuid, userToken, token);
        confirmLoginTask.execute();
        return true;

    }


    /**
     * 请求客户登录二维码扫描
     */
    public class ConfirmLoginTask extends AsyncTask<String, Void, String> {

        /**
         * Request values are captured when the task is built, so the background request uses the
         * values read at tap time.
         */
        private String qrCode;
        private String uuid;
        private String userToken;
        private String token;

        public ConfirmLoginTask(String qrCode, String uuid, String userToken, String token) {
            this.qrCode = qrCode;
            this.uuid = uuid;
            this.userToken = userToken;
            this.token = token;
        }


        @Override
        protected String doInBackground(String... params) {

            try {
                // The API token is not part of the JSON body; it is passed separately to
                // OkHttpUtils.post.
                JSONObject pamsObject = new JSONObject();
                pamsObject.put("qrCode", qrCode);
                pamsObject.put("uuid", uuid);
                pamsObject.put("userTokenParam", userToken);
                return OkHttpUtils.post("https://qr.example/qrAuth/app/user/auth/confirm", pamsObject, token);
            } catch (Exception e) {
                // Any failure building the body or posting leaves the result null.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(final String result) {

            try {
                // A result of "401" is treated as an expired session: a toast is shown and quitApk
                // logs the user out, without parsing the body.
                if (result.equals("401")) {
                    Toast.makeText(ScanLoginActivity.this, "会话已经过期,重新登录", Toast.LENGTH_SHORT).show();
                    quitApk(ScanLoginActivity.this);
                    return;
                }
                JSONObject jsonObject = new JSONObject(result);
                L.i("response: " + jsonObject.toString());

                // The code field "000000" means success. The data field then picks the message:
                // "confirm" means logged in, "noOpen" means the feature is not open, and any other
                // value, including null, means the scan has expired. Every branch finishes the
                // activity.
                String code = JsonUtils.isNull(jsonObject, "code");
                JsonUtils.isNull(jsonObject, "msg");
                if (code != null && code.equals("000000")) {
                    String isConfirm = JsonUtils.isNull(jsonObject, "data");
                    if (isConfirm != null && isConfirm.equals("confirm")) {
                        Toast.makeText(ScanLoginActivity.this, "成功登录", Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (isConfirm != null && isConfirm.equals("noOpen")) {
                        Toast.makeText(ScanLoginActivity.this, "该功能暂未开放", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(ScanLoginActivity.this, "扫描信息过期请重新扫描", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else {
                    Toast.makeText(ScanLoginActivity.this, "扫描失败，请重试!", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } catch (Exception e) {
                // If the result is null or not valid JSON, the exception is only logged, so no
                // toast is shown and the screen stays open.
                e.printStackTrace();
            }
        }
    }


    /**
     * Logs the user out step by step: stops the connection service by explicit component, closes
     * the database, resets stored account fields, zeroes the App counters and department, posts a
     * logout LoginEvent, clears KernelHouse, then starts LoginActivity. It does not finish this
     * activity itself.
     */
    public void quitApk(Context context) {
        try {
            //关闭访问网络的service
            Intent extService = new Intent();
            ComponentName componentName = new ComponentName("com.nt",
                    "com.nt.service.ConnectionService");
            extService.setComponent(componentName);
            context.stopService(extService);
            //退出程序
            DBManager.instance(context).closeDatabase();

            SPUtils.put(context, "account_password", "");
            // The stored account name is reset to the literal "name" rather than to an empty
            // string.
            SPUtils.put(context, "account_name", "name");
            SPUtils.put(context, "account_company", "");
            SPUtils.put(context, "account_head_url", "");
            SPUtils.put(context, "rem_pwd", false);

            App.todoCount = 0;
            App.noticeCount = 0;
            App.notifyCount = 0;
            App.newsCount = 0;
            App.emailCount = 0;
            App.instance.setDepartment(null);

            // Subscribers to LoginEvent receive the logout before the kernel state is cleared.
            EventBus.getDefault().post(new LoginEvent(LoginEvent.eConnect.on_login_out));

            KernelHouse.instance().clear();
            Intent in = new Intent();
            in.setClass(context, LoginActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the given context is not an
            // Activity.
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.addCategory(Intent.CATEGORY_HOME);
            context.startActivity(in);

        } catch (Exception e) {
            // One try covers every step, so if an early step throws, the later resets and the
            // login launch are skipped.
            e.printStackTrace();
        }
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_scan_confirm;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        qrCode = getIntent().getStringExtra("scanValue");

        scanConfirmBtn = (Button) findViewById(R.id.scan_confirm_btn);
        scanConfirmBtn.setOnClickListener(this);

        goBackBtn = (ImageButton) this.findViewById(R.id.ib_close);
        goBackBtn.setOnClickListener(this);

    }
}
