/*
 * Settings screen that wires four menu rows, an exit button and a back button to navigation, an
 * update check and app exit. On start, if a stored account user number exists, it shows a loading
 * dialog and runs an AsyncTask that fetches the latest app version from the server, and the parsed
 * result is stored in appUpdate. An EventBus event carrying RETURN_APP_UPDATE can also fill that
 * field. The about and version-check rows do nothing until appUpdate is set by one of these two
 * sources.
 */
package com.nt.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nt.R;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.AppUpdate;
import com.nt.event.IContactsEvent;
import com.nt.http.OkHttpUtils;
import com.nt.update.AppUpDate;
import com.nt.utils.JsonUtils;
import com.nt.utils.L;
import com.nt.utils.SPUtils;
import com.nt.utils.Utils;
import com.nt.utils.VersionUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class SettingActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {

    /**
     * Null until the event handler or the version task has run; the click handlers check it before
     * use.
     */
    private AppUpdate appUpdate;//保存获取的最新app信息
    /**
     * Read from the shared-preferences key account_username and sent as the userNo query
     * parameter.
     */
    private String userNo;

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // EventBus throws if the same subscriber registers twice, so the check guards repeated
        // initialisation.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initTitle("设置");
        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        findViewById(R.id.common_setting).setOnClickListener(this);
        findViewById(R.id.about).setOnClickListener(this);
        findViewById(R.id.msg_setting).setOnClickListener(this);
        findViewById(R.id.rl_version_check).setOnClickListener(this);
        findViewById(R.id.btn_exit).setOnClickListener(this);

        tv_version.setText("数字能投 " + VersionUtils.getVersion(this));
        userNo = SPUtils.getSPString(mContext, "account_username");
        // A missing or empty user number skips the request, so appUpdate stays null unless an
        // event supplies it.
        if (userNo != null && userNo.length() > 0) {
            showLoadingDialog("加载", "连接服务器。。。。");
            new QueryAppVersion().execute();
        }
    }

    private void initTitle(String title) {
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN delivery runs this on the UI thread, the same thread as the click handlers that read
     * appUpdate; only RETURN_APP_UPDATE is handled and its payload is cast to AppUpdate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIContactsEvent(IContactsEvent event) {
        switch (event.getEContactsAction()) {
            case RETURN_APP_UPDATE: {
                appUpdate = (AppUpdate) event.getT();
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.rl_left_back:
                finish();
                break;
            case R.id.msg_setting:
                startActivity(new Intent(SettingActivity.this, NoticeActivity.class));
                break;
            case R.id.common_setting:
                startActivity(new Intent(SettingActivity.this, AssistantActivity.class));
                break;
            case R.id.about:
                if (appUpdate == null) {
                    return;
                }
                intent = new Intent(SettingActivity.this, AboutActivity.class);
                intent.putExtra("appUpdate", appUpdate);
                startActivity(intent);
                break;
            case R.id.rl_version_check:
                if (appUpdate == null) {
                    return;
                }
                // Any case-insensitive mismatch counts as an update, e.g. installed 1.2.0 vs
                // server 1.2.1 shows a toast with the download URL, then hands the URL,
                // description and mandatory flag to AppUpDate.
                if (VersionUtils.getVersion(this).equalsIgnoreCase(appUpdate.getVersion())) {
                    Toast.makeText(this, "已经是最新版本", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "最新版本:" + appUpdate.getDownloadUrl(), Toast.LENGTH_SHORT).show();
                    AppUpDate appUpDate = new AppUpDate(this, false);
                    appUpDate.checkUpDate(appUpdate.getDownloadUrl(), appUpdate.getDiscription(), appUpdate.getMandatoryUpdate());
                }
                break;
            case R.id.btn_exit:
                // Utils.quitApk runs first, then this screen is closed.
                Utils.quitApk(this);
                finish();
                break;
        }
    }

    public class QueryAppVersion extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... arg0) {
            String url;
            try {
                url = "https://im.example/im-business/cache/get/app/last/version";
                return OkHttpUtils.get().url(url).addParams("userNo", userNo).build().execute().body().string();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Hidden before any early return, so the dialog closes even on a null or
                // unparseable response.
                hideLoadingDialog();
                if (result == null) {
                    return;
                }
                JSONObject json = new JSONObject(result);
                L.i("response: " + json.toString());
                String code = JsonUtils.isNull(json, "code");
                // Only code "1" is accepted; any other code leaves appUpdate as it was.
                if (code.equals("1")) {
                    String data = JsonUtils.isNull(json, "data");
                    // The data field is read as a string and parsed again as its own JSON object.
                    JSONObject JsonData = new JSONObject(data);

                    // A new object replaces any AppUpdate an earlier event delivered.
                    appUpdate = new AppUpdate();
                    String appVersion = JsonUtils.isNull(JsonData, "version");
                    String discription = JsonUtils.isNull(JsonData, "discription");
                    String downloadUrl = JsonUtils.isNull(JsonData, "downloadUrl");
                    String createTime = JsonUtils.isNull(JsonData, "createTime");
                    String mandatoryUpdate = JsonUtils.isNull(JsonData, "mandatoryUpdate");

                    appUpdate.setVersion(appVersion);
                    appUpdate.setDiscription(discription);
                    appUpdate.setDownloadUrl(downloadUrl);
                    appUpdate.setCreateTime(createTime);
                    appUpdate.setMandatoryUpdate(mandatoryUpdate);

                }
            } catch (Exception e) {
                // JSON errors are only logged, so appUpdate keeps its prior value unless the
                // failure comes after it was replaced.
                e.printStackTrace();
            }
        }
    }
}
