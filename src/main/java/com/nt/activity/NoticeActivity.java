/*
 * Shows and toggles the local notification switches for message sound and vibration and for alarm
 * sound and vibration. The Setting record is loaded once from the local database, and its four
 * values are copied into fields that decide which switch icon each row shows. Each tap reads the
 * current value from mSetting, flips the icon, and calls updateNotice, which writes the new value
 * into mSetting and saves the whole record. The alarm group is hidden, although its rows still get
 * click handlers.
 */
package com.nt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nt.R;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.bean.Setting;
import com.nt.db.DBManager;

public class NoticeActivity extends BaseSwipeBackCompatActivity implements View.OnClickListener {
    private ImageView voiceImage;
    private ImageView shakeImage;
    private ImageView alarmVoiceImage;
    private ImageView alarmshakeImage;
    /**
     * Snapshots of the stored values, used only to draw the first icons; 0 means off and any other
     * value means on.
     */
    private int ifVoice = 1;
    private int ifShake = 1;
    private int ifAlarmVoice = 1;
    private int ifAlarmShake = 1;
    private Setting mSetting;


    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_notice;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(getResources().getString(R.string.notice_setting));
        // The query must return a record, because every value is read from it straight away.
        mSetting = DBManager.instance(this).getMySettingDb().queryIsLocalDb();
        ifVoice = mSetting.getVoice();
        ifShake = mSetting.getShake();
        ifAlarmVoice = mSetting.getAlarmVoice();
        ifAlarmShake = mSetting.getAlarmVibrate();
        initView();
    }

    private void initView() {
        RelativeLayout voiceRl = (RelativeLayout) findViewById(R.id.voice);
        RelativeLayout shakeRl = (RelativeLayout) findViewById(R.id.shake);
        RelativeLayout alarmVoiceRl = (RelativeLayout) findViewById(R.id.alarm_voice);
        RelativeLayout alarmShakeRl = (RelativeLayout) findViewById(R.id.alarm_shake);
        voiceImage = (ImageView) findViewById(R.id.voice_image);
        shakeImage = (ImageView) findViewById(R.id.shake_image);
        alarmVoiceImage = (ImageView) findViewById(R.id.alarm_voice_image);
        alarmshakeImage = (ImageView) findViewById(R.id.alarm_shake_image);
        // Hides the alarm group; its rows keep their click handlers below.
        findViewById(R.id.ll_alarm_container).setVisibility(View.GONE);
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        voiceRl.setOnClickListener(this);
        shakeRl.setOnClickListener(this);
        alarmVoiceRl.setOnClickListener(this);
        alarmShakeRl.setOnClickListener(this);
        initData();
    }

    /**
     * Any non-zero value is drawn as on, not just 1.
     */
    private void initData() {
        if (ifVoice == 0) {
            voiceImage.setImageResource(R.drawable.switch_close_icon);
        } else {
            voiceImage.setImageResource(R.drawable.switch_open_icon);
        }

        if (ifShake == 0) {
            shakeImage.setImageResource(R.drawable.switch_close_icon);
        } else {
            shakeImage.setImageResource(R.drawable.switch_open_icon);
        }

        if (ifAlarmVoice == 0) {
            alarmVoiceImage.setImageResource(R.drawable.switch_close_icon);
        } else {
            alarmVoiceImage.setImageResource(R.drawable.switch_open_icon);
        }

        if (ifAlarmShake == 0) {
            alarmshakeImage.setImageResource(R.drawable.switch_close_icon);
        } else {
            alarmshakeImage.setImageResource(R.drawable.switch_open_icon);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left_back:
                this.finish();
                break;
            case R.id.voice:
                // Reads from mSetting rather than the cached field, because updateNotice changes
                // only mSetting; with voice at 1, a tap shows the closed icon and stores 0, and
                // the next tap reads 0, shows the open icon and stores 1.
                ifVoice = mSetting.getVoice();
                if (ifVoice == 0) {
                    voiceImage.setImageResource(R.drawable.switch_open_icon);
                    updateNotice(0, 1);
                } else {
                    voiceImage.setImageResource(R.drawable.switch_close_icon);
                    updateNotice(0, 0);
                }
                break;
            case R.id.shake:
                ifShake = mSetting.getShake();
                if (ifShake == 0) {
                    shakeImage.setImageResource(R.drawable.switch_open_icon);
                    updateNotice(1, 1);
                } else {
                    shakeImage.setImageResource(R.drawable.switch_close_icon);
                    updateNotice(1, 0);
                }
                break;
            case R.id.alarm_voice:
                ifAlarmVoice = mSetting.getAlarmVoice();
                if (ifAlarmVoice == 0) {
                    alarmVoiceImage.setImageResource(R.drawable.switch_open_icon);
                    updateNotice(2, 1);
                } else {
                    alarmVoiceImage.setImageResource(R.drawable.switch_close_icon);
                    updateNotice(2, 0);
                }
                break;
            case R.id.alarm_shake:
                ifAlarmShake = mSetting.getAlarmVibrate();
                if (ifAlarmShake == 0) {
                    alarmshakeImage.setImageResource(R.drawable.switch_open_icon);
                    updateNotice(3, 1);
                } else {
                    alarmshakeImage.setImageResource(R.drawable.switch_close_icon);
                    updateNotice(3, 0);
                }
                break;
        }
    }

    /**
     * 更新通知设置并保存
     *
     * @param tag  0 声音, 1 震动, 2 提醒声音, 3 提醒震动
     * @param type 0 关闭, 1 开启
     */
    public void updateNotice(int tag, int type) {
        // A tag outside 0 to 3 changes nothing, but the unchanged record is still saved.
        if (tag == 0) {
            mSetting.setVoice(type);
        } else if (tag == 1) {
            mSetting.setShake(type);
        } else if (tag == 2) {
            mSetting.setAlarmVoice(type);
        } else if (tag == 3) {
            mSetting.setAlarmVibrate(type);
        }
        // Saves the whole Setting record on every toggle, so the stored values always match
        // mSetting.
        DBManager.instance(this).getMySettingDb().updateMySetting(mSetting);
    }
}
