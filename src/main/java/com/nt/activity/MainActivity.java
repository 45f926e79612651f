package com.nt.activity;

import android.Manifest;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jauker.widget.BadgeView;
import com.nt.R;
import com.nt.application.App;
import com.nt.base.BaseAppCompatActivity;
import com.nt.conmon.GetInterFace;
import com.nt.control.MainControl;
import com.nt.db.DBManager;
import com.nt.event.IChatEvent;
import com.nt.event.IContactsEvent;
import com.nt.event.LoginEvent;
import com.nt.fragment.FourthFragment;
import com.nt.fragment.HomeFragment;
import com.nt.fragment.SecondFragment;
import com.nt.fragment.ThirdFragment;
import com.nt.http.callback.StringCallback;
import com.nt.kernel.KernelHouse;
import com.nt.permission.Acp;
import com.nt.permission.AcpListener;
import com.nt.permission.AcpOptions;
import com.nt.service.ConnectionService;
import com.nt.utils.JsonParseUtils;
import com.nt.utils.JsonUtils;
import com.nt.utils.KeyBoardUtils;
import com.nt.utils.L;
import com.nt.utils.OkHttpUtils;
import com.nt.utils.SPUtils;
import com.nt.utils.ToastUtils;
import com.nt.utils.Utils;
import com.nt.view.SelfDialog;
import com.nt.view.SlidingMenu;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseAppCompatActivity implements View.OnClickListener {
    private final static Intent SERVICE_INTENT = new Intent();

    static {
        SERVICE_INTENT.setComponent(new ComponentName("com.nt",
                ConnectionService.class.getName()));
    }

    /**
     * 当前屏幕的宽度和高度
     */
    public static int gScreenWidth;
    public static int gScreenHigh;

    //消息数量请求的id
    private static final int TODO_COUNT = 1;
    private static final int NOTICE_COUNT = 2;
    private static final int NOTIFY_COUNT = 3;
    private static final int NEWS_COUNT = 4;
    private static final int EMAIL_COUNT = 5;

    private FragmentManager fragmentManager;
    //四大Fragment
    private HomeFragment homeFragment;
    private SecondFragment secondFragment;
    private ThirdFragment thirdFragment;
    private FourthFragment fourthFragment;
    private SlidingMenu mMenu;

    private ImageView ivInformSet;
    private ImageView ivBacklogSet;
    private ImageView ivNoticeSet;
    private ImageView ivNewsSet;
    private ImageView ivEmailSet;

    private FrameLayout flCover;
    private BadgeView badgeView;
    private RelativeLayout rlInform;
    private RelativeLayout rlBacklog;
    private RelativeLayout rlNotice;
    private RelativeLayout rlNews;
    private RelativeLayout rlEmail;

    private TextView tvHomeTab;
    private TextView tvSecondTab;
    private TextView tvThirdTab;
    private TextView tvFourthTab;

    //显示菜单
    private boolean isShow = true;
    //每个开关各自的状态：true时下次点击显示该行
    private final SparseBooleanArray showNext = new SparseBooleanArray();
    private boolean appKeySuccess = false;

    private MainControl mainControl;

    public static void startAction(BaseAppCompatActivity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
    }

    private int FAST_CLICK_DELAY_TIME = 1000;  // 快速点击的时间间隔
    private long lastClickTime = 0;
    private RelativeLayout securityLayout;
    private RelativeLayout bindPhoneView;
    private RelativeLayout checkSmsView;
    private RelativeLayout oldPwdView;
    private TextView oldAccount;
    private EditText oldPwd;
    private EditText phoneEdit;
    private Button sendSms;
    private EditText smsEdit;
    private Button checkSms;
    private TextView noGetSms;
    private TextView youInputPhone;
    private RelativeLayout modifyPwdView;
    private ImageButton goBackBtn;
    private ImageButton twoGoBackBtn;
    private ImageButton threeGoBackBtn;
    private EditText newPwd;
    private EditText confirmPwd;
    private Button confirmPwdBtn;
    private String userToken;
    private String oldPassword;

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        try {
            securityLayout = (RelativeLayout) findViewById(R.id.security_layout);
            bindPhoneView = (RelativeLayout) findViewById(R.id.bind_phone_view);
            checkSmsView = (RelativeLayout) findViewById(R.id.check_sms_view);
            modifyPwdView = (RelativeLayout) findViewById(R.id.modify_pwd_view);
            oldPwdView = (RelativeLayout) findViewById(R.id.pwd_view);
            oldAccount = (TextView) findViewById(R.id.old_account);
            oldPwd = (EditText) findViewById(R.id.old_pwd);
            phoneEdit = (EditText) findViewById(R.id.phoneEdit);
            sendSms = (Button) findViewById(R.id.send_sms);
            smsEdit = (EditText) findViewById(R.id.sms_edit);
            checkSms = (Button) findViewById(R.id.check_sms);
            noGetSms = (TextView) findViewById(R.id.no_get_sms);
            youInputPhone = (TextView) findViewById(R.id.you_input_phone);
            newPwd = (EditText) findViewById(R.id.new_pwd);
            confirmPwd = (EditText) findViewById(R.id.confirm_pwd);
            confirmPwdBtn = (Button) findViewById(R.id.confirm_pwd_btn);
            goBackBtn = (ImageButton) findViewById(R.id.first_ib_close);
            twoGoBackBtn = (ImageButton) findViewById(R.id.two_ib_close);
            threeGoBackBtn = (ImageButton) findViewById(R.id.three_ib_close);
            goBackBtn.setOnClickListener(this);
            twoGoBackBtn.setOnClickListener(this);
            threeGoBackBtn.setOnClickListener(this);
            sendSms.setOnClickListener(this);
            checkSms.setOnClickListener(this);
            confirmPwdBtn.setOnClickListener(this);
            noGetSms.setOnClickListener(this);
            bindPhoneView.setOnClickListener(this);
            checkSmsView.setOnClickListener(this);
            modifyPwdView.setOnClickListener(this);
            mainControl = new MainControl(this);

            mMenu = (SlidingMenu) findViewById(R.id.id_menu);
            flCover = (FrameLayout) findViewById(R.id.fl_cover);
            rlInform = (RelativeLayout) findViewById(R.id.rl_inform);
            rlBacklog = (RelativeLayout) findViewById(R.id.rl_backlog);
            rlNotice = (RelativeLayout) findViewById(R.id.rl_notice);
            rlNews = (RelativeLayout) findViewById(R.id.rl_news);
            rlEmail = (RelativeLayout) findViewById(R.id.rl_email);
            ivInformSet = (ImageView) findViewById(R.id.iv_inform_set);
            ivBacklogSet = (ImageView) findViewById(R.id.iv_backlog_set);
            ivNoticeSet = (ImageView) findViewById(R.id.iv_notice_set);
            ivNewsSet = (ImageView) findViewById(R.id.iv_news_set);
            ivEmailSet = (ImageView) findViewById(R.id.iv_email_set);
            rlInform.setOnClickListener(this);
            rlBacklog.setOnClickListener(this);
            rlNotice.setOnClickListener(this);
            rlNews.setOnClickListener(this);
            rlEmail.setOnClickListener(this);

            setListener();
            getScreenWidth();

            fragmentManager = getFragmentManager();
            tvHomeTab = (TextView) findViewById(R.id.tv_tab_home);
            tvThirdTab = (TextView) findViewById(R.id.tv_tab_third);
            tvSecondTab = (TextView) findViewById(R.id.tv_tab_second);
            tvFourthTab = (TextView) findViewById(R.id.tv_tab_fourth);
            badgeView = (BadgeView) findViewById(R.id.badge_view);
            badgeView.setVisibility(View.GONE);
            setTabSelection(0);

            flCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    toggle();
                }
            });
            queryMessageCount();
            EventBus.getDefault().post(new IContactsEvent(IContactsEvent.EContactsAction.SYNC_MESSAGE_UNREAD));

            String account_username = SPUtils.getSPString(this, "account_username");
            String apiToken = SPUtils.getSPString(this, "apiToken");
            userToken = SPUtils.getSPString(this, "userToken");
            oldPassword = SPUtils.getSPString(this, "account_password");
            oldAccount.setText(account_username);

            querySecurityMessage(account_username, apiToken, this);
            setPermissions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setPermissions() {
        try {
            Acp.getInstance(this).request(new AcpOptions.Builder()
                            .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_PHONE_STATE)
                            .setRationalMessage("以下权限需要您授权，否则将不能正常使用App。\n1、读取SD卡权限\n2、读取手机IMEI")
                            .build(),
                    new AcpListener() {
                        @Override
                        public void onGranted() {
                            L.e("权限同意");
                        }

                        @Override
                        public void onDenied(List<String> permissions) {
                            String s = "";
                            Iterator<String> iterator = permissions.iterator();
                            while (iterator.hasNext()) {
                                s += iterator.next() + "\n";
                            }
                            ToastUtils.showShort(MainActivity.this, s + "权限拒绝，可能会引起APP异常退出");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setListener() {
        if (!SPUtils.getSPBoolean(this, "sync_messages")) {
            SPUtils.put(this, "sync_messages", true);
        }
    }

    private void syncMessages() {
        final SelfDialog selfDialog = new SelfDialog(this);
        selfDialog.setTitle(getResources().getString(R.string.message_hint));
        selfDialog.setMessage("是否同步之前设备消息记录？");
        selfDialog.setYesOnclickListener(getResources().getString(R.string.yes), new SelfDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                EventBus.getDefault().post(new IContactsEvent(IContactsEvent.EContactsAction.SYNC_MESSAGES));
                selfDialog.dismiss();
            }
        });
        selfDialog.setNoOnclickListener(getResources().getString(R.string.no), new SelfDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfDialog.dismiss();
            }
        });
        selfDialog.show();

    }

    @Override
    protected void onResume() {
        super.onResume();
        long time = (System.currentTimeMillis() - App.oldCurrentTime) / (1000 * 60);
        if (time > 120) {
            Toast.makeText(this, "数据过期，需重新登录", Toast.LENGTH_SHORT).show();
            quitApk(this);
        } else if (appKeySuccess) {
            startMyService(this);
        }
    }

    public void startMyService(Context context) {
        try {
            //判断是否已经开启了服务
            if (!Utils.isServiceRunning(context, "com.nt.service.ConnectionService")) {
                //启动服务
                Toast.makeText(context, "连接服务", Toast.LENGTH_SHORT).show();

                String empno = SPUtils.getSPString(context, "account_username");
                String password = SPUtils.getSPString(context, "im_app_key");
                if (password == null || password.length() == 0) {
                    password = SPUtils.getSPString(context, "account_password");
                }
                Intent intent = new Intent();
                //参数1：包名，参数2：服务类的全路径
                intent.setComponent(new ComponentName(context.getPackageName(), "com.nt.service.ConnectionService"));
                intent.putExtra("empno", empno);
                intent.putExtra("password", password);
                context.startService(intent);
            }
        } catch (Exception e) {
            Toast.makeText(context, "连接错误", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mainControl.removeEvent();
    }

    public void toggle() {
        mMenu.toggle();
        if (mMenu.isOpen) {
            flCover.setVisibility(View.VISIBLE);
        } else {
            flCover.setVisibility(View.GONE);
        }
    }

    /**
     * 选中第一个tab
     */
    public void homeOnClick(View view) {
        setTabSelection(0);
    }

    /**
     * 选中第二个tab
     */
    public void secondOnClick(View view) {
        setTabSelection(1);
    }

    /**
     * 选中第三个tab
     */
    public void thirdOnClick(View view) {
        setTabSelection(2);
    }

    /**
     * 选中第四个tab
     */
    public void fourthOnClick(View view) {
        setTabSelection(3);
    }

    /**
     * 更新未读数量角标，超过99显示99+
     *
     * @param number 未读数量
     */
    public void updateBadge(int number) {
        if (number > 0) {
            if (number > 99) {
                badgeView.setText("99+");
            } else
                badgeView.setText(String.valueOf(number));

            badgeView.setVisibility(View.VISIBLE);
        } else
            badgeView.setVisibility(View.GONE);

    }

    /**
     * 根据传入的index参数来设置选中的tab页。
     *
     * @param index 每个tab页对应的下标。
     */
    private void setTabSelection(int index) {
        // 每次选中之前先清楚掉上次的选中状态
        clearSelection();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 先隐藏掉所有的Fragment
        hideFragments(transaction);
        System.out.println("index:" + index);
        App.oldCurrentTime = System.currentTimeMillis();
        switch (index) {
            case 0:
                // 改变控件的图片和文字颜色
                tvHomeTab.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tab_home_pressed), null, null);
                tvHomeTab.setTextColor(getResources().getColor(R.color.color_blue));
                if (homeFragment == null) {
                    // 如果HomeFragment为空，则创建一个并添加到界面上
                    homeFragment = new HomeFragment();
                    transaction.add(R.id.content, homeFragment);
                } else {
                    // 如果HomeFragment不为空，则直接将它显示出来
                    transaction.show(homeFragment);
                }
                break;
            case 1:
                // 改变控件的图片和文字颜色
                tvSecondTab.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tab_second_pressed), null, null);
                tvSecondTab.setTextColor(getResources().getColor(R.color.color_blue));
                if (secondFragment == null) {
                    // 如果SecondFragment为空，则创建一个并添加到界面上
                    secondFragment = new SecondFragment();
                    transaction.add(R.id.content, secondFragment);
                } else {
                    // 如果SecondFragment不为空，则直接将它显示出来
                    transaction.show(secondFragment);
                }
                break;
            case 2:
                // 改变控件的图片和文字颜色
                tvThirdTab.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tab_third_pressed), null, null);
                tvThirdTab.setTextColor(getResources().getColor(R.color.color_blue));
                if (thirdFragment == null) {
                    // 如果ThirdFragment为空，则创建一个并添加到界面上
                    thirdFragment = new ThirdFragment();
                    transaction.add(R.id.content, thirdFragment);
                } else {
                    // 如果ThirdFragment不为空，则直接将它显示出来
                    transaction.show(thirdFragment);
                }
                break;
            case 3:
                // 改变控件的图片和文字颜色
                tvFourthTab.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tab_fourth_pressed), null, null);
                tvFourthTab.setTextColor(getResources().getColor(R.color.color_blue));
                if (fourthFragment == null) {
                    // 如果FourthFragment为空，则创建一个并添加到界面上
                    fourthFragment = new FourthFragment();
                    transaction.add(R.id.content, fourthFragment);
                } else {
                    // 如果FourthFragment不为空，则直接将它显示出来
                    transaction.show(fourthFragment);
                }
                break;
            default:
                break;
        }
        transaction.commit();
    }

    /**
     * 清除掉所有的选中状态。
     */
    private void clearSelection() {
        tvHomeTab.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tab_home_normal), null, null);
        tvHomeTab.setTextColor(getResources().getColor(R.color.color_gary));
        tvSecondTab.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tab_second_normal), null, null);
        tvSecondTab.setTextColor(getResources().getColor(R.color.color_gary));
        tvThirdTab.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tab_third_normal), null, null);
        tvThirdTab.setTextColor(getResources().getColor(R.color.color_gary));
        tvFourthTab.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tab_fourth_normal), null, null);
        tvFourthTab.setTextColor(getResources().getColor(R.color.color_gary));
    }

    /**
     * 将所有的Fragment都置为隐藏状态。
     *
     * @param transaction 用于对Fragment执行操作的事务
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (homeFragment != null) {
            transaction.hide(homeFragment);
        }
        if (thirdFragment != null) {
            transaction.hide(thirdFragment);
        }
        if (secondFragment != null) {
            transaction.hide(secondFragment);
        }
        if (fourthFragment != null) {
            transaction.hide(fourthFragment);
        }
    }

    /**
     * 获取屏幕的宽度和高度
     */
    private void getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        gScreenWidth = dm.widthPixels;
        gScreenHigh = dm.heightPixels;
    }

    //屏蔽Back
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU)
            return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        isShow = showNext.get(v.getId());
        switch (v.getId()) {
            case R.id.first_ib_close:
                mMenu.setVisibility(View.VISIBLE);
                securityLayout.setVisibility(View.GONE);
                KeyBoardUtils.closeKeyBord(oldPwd, this);
                KeyBoardUtils.closeKeyBord(phoneEdit, this);
                break;
            case R.id.bind_phone_view:
                KeyBoardUtils.closeKeyBord(oldPwd, this);
                KeyBoardUtils.closeKeyBord(phoneEdit, this);
                break;
            case R.id.check_sms_view:
                KeyBoardUtils.closeKeyBord(smsEdit, this);
                break;
            case R.id.modify_pwd_view:
                KeyBoardUtils.closeKeyBord(newPwd, this);
                KeyBoardUtils.closeKeyBord(confirmPwd, this);
                break;
            case R.id.send_sms:
                if (!isFastClick()) {
                    sendPhoneSms();
                } else {
                    Toast.makeText(this, "连续点击了两次", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.check_sms:
                verifyBindCode();
                break;
            case R.id.confirm_pwd_btn:
                updatePassword();
                break;
            case R.id.no_get_sms:
                if (!isFastClick()) {
                    getSmsCode();
                } else {
                    Toast.makeText(this, "连续点击了两次", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.two_ib_close:
                KeyBoardUtils.closeKeyBord(smsEdit, this);
                bindPhoneView.setVisibility(View.VISIBLE);
                checkSmsView.setVisibility(View.GONE);
                modifyPwdView.setVisibility(View.GONE);
                break;
            case R.id.three_ib_close:
                KeyBoardUtils.closeKeyBord(newPwd, this);
                KeyBoardUtils.closeKeyBord(confirmPwd, this);
                bindPhoneView.setVisibility(View.VISIBLE);
                checkSmsView.setVisibility(View.GONE);
                modifyPwdView.setVisibility(View.GONE);
                break;
            case R.id.rl_inform:
                if (isShow) {
                    homeFragment.setView(TODO_COUNT, isShow);
                    ivInformSet.setImageResource(R.drawable.switch_open_icon);
                    isShow = false;
                } else {
                    homeFragment.setView(TODO_COUNT, isShow);
                    ivInformSet.setImageResource(R.drawable.switch_close_icon);
                    isShow = true;
                }
                break;
            case R.id.rl_backlog:
                if (isShow) {
                    homeFragment.setView(NOTICE_COUNT, isShow);
                    ivBacklogSet.setImageResource(R.drawable.switch_open_icon);
                    isShow = false;
                } else {
                    homeFragment.setView(NOTICE_COUNT, isShow);
                    ivBacklogSet.setImageResource(R.drawable.switch_close_icon);
                    isShow = true;
                }
                break;
            case R.id.rl_notice:
                if (isShow) {
                    homeFragment.setView(NOTIFY_COUNT, isShow);
                    ivNoticeSet.setImageResource(R.drawable.switch_open_icon);
                    isShow = false;
                } else {
                    homeFragment.setView(NOTIFY_COUNT, isShow);
                    ivNoticeSet.setImageResource(R.drawable.switch_close_icon);
                    isShow = true;
                }
                break;
            case R.id.rl_news:
                if (isShow) {
                    homeFragment.setView(NEWS_COUNT, isShow);
                    ivNewsSet.setImageResource(R.drawable.switch_open_icon);
                    isShow = false;
                } else {
                    homeFragment.setView(NEWS_COUNT, isShow);
                    ivNewsSet.setImageResource(R.drawable.switch_close_icon);
                    isShow = true;
                }
                break;
            case R.id.rl_email:
                if (isShow) {
                    homeFragment.setView(EMAIL_COUNT, isShow);
                    ivEmailSet.setImageResource(R.drawable.switch_open_icon);
                    isShow = false;
                } else {
                    homeFragment.setView(EMAIL_COUNT, isShow);
                    ivEmailSet.setImageResource(R.drawable.switch_close_icon);
                    isShow = true;
                }
                break;
            default:
                break;
        }
        showNext.put(v.getId(), isShow);
    }

    public boolean isFastClick() {
        boolean flag = false;
        long curClickTime = System.currentTimeMillis();
        if ((curClickTime - lastClickTime) >= FAST_CLICK_DELAY_TIME) {
            flag = false;
        } else {
            System.out.println("重复点击了");
            flag = true;
        }
        lastClickTime = curClickTime;
        return flag;
    }

    /**
     * 获取消息数量
     */
    private void queryMessageCount() {
        String string = SPUtils.getSPString(this, "account_username");
        GetInterFace getInterFace = new GetInterFace(this);
        getInterFace.getTodoCount(stringCallback, string, TODO_COUNT);
        getInterFace.getNoticeCount(stringCallback, string, NOTICE_COUNT);
        getInterFace.getNotifyCount(stringCallback, string, NOTIFY_COUNT);
        getInterFace.getNewsCount(stringCallback, string, NEWS_COUNT);
        getInterFace.getEmailCount(stringCallback, string, EMAIL_COUNT);
    }

    private StringCallback stringCallback = new StringCallback() {
        @Override
        public void onError(Call call, Exception e, int id) {
        }

        @Override
        public void onResponse(String response, int id) {
            L.e("respons : id  " + id + "   数据 " + response);

            try {

                JSONObject jsonObject = new JSONObject(response);
                if (JsonUtils.isInt(jsonObject, "code") == 1) {
                    int data = JsonUtils.isInt(jsonObject, "data");
                    switch (id) {
                        case TODO_COUNT:
                            App.todoCount = data > 0 ? data : 0;
                            break;
                        case NOTICE_COUNT:
                            App.noticeCount = data > 0 ? data : 0;
                            break;
                        case NOTIFY_COUNT:
                            App.notifyCount = data > 0 ? data : 0;
                            break;
                        case NEWS_COUNT:
                            App.newsCount = data > 0 ? data : 0;
                            break;
                        case EMAIL_COUNT:
                            App.emailCount = data > 0 ? data : 0;
                            break;
                    }

                    setShortcutBadger();
                    EventBus.getDefault().post(new IChatEvent(IChatEvent.MsgType.refresh_messages_count));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void setShortcutBadger() {
        int msgCount = Utils.getMsgCount(this);
        int count = App.newsCount + App.todoCount + App.noticeCount + App.notifyCount + App.emailCount + msgCount;
        ShortcutBadger.applyCount(getApplicationContext(), count);
    }

    private void sendPhoneSms() {
        KeyBoardUtils.closeKeyBord(oldPwd, this);
        KeyBoardUtils.closeKeyBord(phoneEdit, this);
        if (oldPassword == null || oldPassword.length() == 0) {
            oldPassword = oldPwd.getText().toString().trim();
        }
        final String phoneEditValue = phoneEdit.getText().toString().trim();
        final String oldAccountValue = oldAccount.getText().toString().trim();
        if (oldAccountValue == null || oldAccountValue.length() == 0 ||
                oldPassword == null || oldPassword.length() == 0) {
            Toast.makeText(this, "请输入正确的账号信息", Toast.LENGTH_SHORT).show();
            return;
        }
        if (phoneEditValue == null || phoneEditValue.length() == 0 || phoneEditValue.length() != 11) {
            Toast.makeText(this, "正确的11位手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        final String inputPhone = getInputPhone(phoneEditValue);
        youInputPhone.setText(inputPhone);

        final SelfDialog selfDialog = new SelfDialog(this);
        selfDialog.setTitle("确认");
        selfDialog.setMessage("请再次确认你的手机号:\n\n" + inputPhone);
        selfDialog.setYesOnclickListener(getResources().getString(R.string.submit), new SelfDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                sendPhoneSms(oldPassword, phoneEditValue);

                selfDialog.dismiss();
            }

            private void sendPhoneSms(String oldPwdValue, String phoneEditValue) {
                String token = SPUtils.getSPString(MainActivity.this, "apiToken");
                new SendSmsApiTask(phoneEditValue, oldPwdValue, token, oldAccountValue).execute();
            }
        });
        selfDialog.setNoOnclickListener(getResources().getString(R.string.cancel), new SelfDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfDialog.dismiss();
            }
        });
        selfDialog.show();
    }

    public String getInputPhone(String str) {
        try {
            String pre = str.substring(0, 3);
            String mide = str.substring(3, 7);
            String suf = str.substring(7);
            return pre + " " + mide + " " + suf;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    private void verifyBindCode() {
        KeyBoardUtils.closeKeyBord(smsEdit, this);
        if (oldPassword == null || oldPassword.length() == 0) {
            oldPassword = oldPwd.getText().toString().trim();
        }
        String phoneEditValue = phoneEdit.getText().toString().trim();
        String verifyBindCode = smsEdit.getText().toString();
        if (oldPassword == null || oldPassword.length() == 0 ||
                phoneEditValue == null || phoneEditValue.length() == 0 || phoneEditValue.length() != 11 ||
                verifyBindCode == null || verifyBindCode.length() == 0) {
            Toast.makeText(this, "请输入正确的信息", Toast.LENGTH_SHORT).show();
            return;
        }
        String token = SPUtils.getSPString(this, "apiToken");
        new VerifyBindCodeTask(phoneEditValue, oldPassword, verifyBindCode, token).execute();
    }

    private void updatePassword() {
        KeyBoardUtils.closeKeyBord(newPwd, this);
        KeyBoardUtils.closeKeyBord(confirmPwd, this);
        if (oldPassword == null || oldPassword.length() == 0) {
            oldPassword = oldPwd.getText().toString().trim();
        }
        String phoneEditValue = phoneEdit.getText().toString();
        String verifyBindCode = smsEdit.getText().toString();
        String newPwdValue = newPwd.getText().toString();
        String confirmPwdValue = confirmPwd.getText().toString();
        if (newPwdValue == null || newPwdValue.length() == 0 ||
                confirmPwdValue == null || confirmPwdValue.length() == 0) {
            Toast.makeText(this, "请输入正确的信息", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!newPwdValue.equals(confirmPwdValue)) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isLetterDigit(newPwdValue)) {
            Toast.makeText(this, "请输入8~16位，字母加数字的密码", Toast.LENGTH_SHORT).show();
            return;
        }
        String token = SPUtils.getSPString(this, "apiToken");
        new UpdatePasswordTask(phoneEditValue, oldPassword, verifyBindCode, token, newPwdValue).execute();
    }

    public static boolean isLetterDigit(String str) {
        boolean isDigit = false;//定义一个boolean值，用来表示是否包含数字
        boolean isLetter = false;//定义一个boolean值，用来表示是否包含字母
        for (int i = 0; i < str.length(); i++) {   //循环遍历字符串
            if (Character.isDigit(str.charAt(i))) {     //用char包装类中的判断数字的方法判断每一个字符
                isDigit = true;
            } else if (Character.isLetter(str.charAt(i))) { //用char包装类中的判断字母的方法判断每一个字符
                isLetter = true;
            }
        }
        String regex = "^[a-zA-Z0-9]{8,32}$";
        boolean isRight = isDigit && isLetter && str.matches(regex);
        return isRight;
    }

    private void querySecurityMessage(String account, String apiToken, Context context) {
        App.oldCurrentTime = System.currentTimeMillis();
        new UserSecurityStatusTask(account, apiToken).execute();
        new AuthAppTask(account, userToken, apiToken).execute();
        new QueryImAppKey(userToken, account).execute();
    }

    /**
     * 获取用户安全认证状态
     */
    public class UserSecurityStatusTask extends AsyncTask<String, Void, String> {
        private String account;
        private String token;

        public UserSecurityStatusTask(String account, String token) {
            this.account = account;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                String url = "https://api.example/newPda/app/user/security/status";
                JSONObject obj = new JSONObject();
                obj.put("userNo", account);
                return OkHttpUtils.post(url, obj, token);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                if (response.equals("401")) {
                    Toast.makeText(MainActivity.this, "会话已经过期,重新登录", Toast.LENGTH_SHORT).show();
                    quitApk(MainActivity.this);
                    return;
                }
                if (response == null || response.length() == 0) {
                    return;
                }
                JSONObject object = new JSONObject(response);
                L.i("response: " + object.toString());
                String code = JsonUtils.isNull(object, "code");
                String msg = JsonUtils.isNull(object, "msg");
                if (code != null && code.equals("000000")) {
                    String data = JsonUtils.isNull(object, "data");
                    if (data != null && data.equals("forceBind")) {
                        mMenu.setVisibility(View.GONE);
                        securityLayout.setVisibility(View.VISIBLE);
                        goBackBtn.setVisibility(View.GONE);
                        if (oldPassword == null || oldPassword.length() == 0) {
                            oldPwdView.setVisibility(View.VISIBLE);
                        }
                    } else if (data != null && data.equals("nobind")) {
                        mMenu.setVisibility(View.GONE);
                        securityLayout.setVisibility(View.VISIBLE);
                        if (oldPassword == null || oldPassword.length() == 0) {
                            oldPwdView.setVisibility(View.VISIBLE);
                        }
                        L.i("you have nobind phone");
                    } else if (data != null && data.equals("nomodifypwd")) {
                        mMenu.setVisibility(View.GONE);
                        securityLayout.setVisibility(View.VISIBLE);
                        if (oldPassword == null || oldPassword.length() == 0) {
                            oldPwdView.setVisibility(View.VISIBLE);
                        }
                        L.i("you have no modify password");
                    } else {
                        L.i("you success");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public class AuthAppTask extends AsyncTask<String, Void, String> {
        String userNo;
        String token;
        String userToken;

        public AuthAppTask(String userNo, String userToken, String token) {
            this.userNo = userNo;
            this.userToken = userToken;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                String url = "https://api.example/composite/im/menu/auth/app";
                JSONObject obj = new JSONObject();
                obj.put("userNo", userNo);
                obj.put("userToken", userToken);
                obj.put("token", token);
                obj.put("useType", "");
                return OkHttpUtils.post(url, obj, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                if (response == null || response.length() == 0) {
                    Toast.makeText(MainActivity.this, "获取应用失败,请重试!!!", Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject object = new JSONObject(response);
                L.i("response: " + object.toString());
                String code = JsonUtils.isNull(object, "code");

                if (code.equals("1")) {
                    JSONObject data = object.getJSONObject("data");
                    JSONArray portalAuthapp = data.getJSONArray("portalAuthapp");
                    if (portalAuthapp != null && portalAuthapp.length() > 0) {
                        JsonParseUtils.serializeUserPower(MainActivity.this, userNo, portalAuthapp);
                    }
                } else {
                    Toast.makeText(MainActivity.this, "获取应用失败,请重试!!!", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, "获取应用配置失败,请重试!!!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        }
    }

    public class SendSmsApiTask extends AsyncTask<String, Void, String> {
        private String phoneEditValue;
        private String oldPwdValue;
        private String token;
        private String oldAccountValue;

        public SendSmsApiTask(String phoneEditValue, String oldPwdValue, String token, String oldAccountValue) {
            this.phoneEditValue = phoneEditValue;
            this.oldPwdValue = oldPwdValue;
            this.token = token;
            this.oldAccountValue = oldAccountValue;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                String url = "https://api.example/newPda/app/user/sendBindPhone";
                JSONObject obj = new JSONObject();
                obj.put("mobileNo", phoneEditValue);
                obj.put("oldPwd", oldPwdValue);
                obj.put("oldAccount", oldAccountValue);
                return OkHttpUtils.post(url, obj, token);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                if ("401".equals(response)) {
                    Toast.makeText(MainActivity.this, "会话已经过期,重新登录", Toast.LENGTH_SHORT).show();
                    quitApk(MainActivity.this);
                    return;
                }
                if (response == null || response.length() == 0) {
                    Toast.makeText(MainActivity.this, "发送短信失败,请重新发送", Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject object = new JSONObject(response);
                L.i("response: " + object.toString());
                String code = JsonUtils.isNull(object, "code");
                if (code != null && code.equals("000000")) {
                    if (JsonUtils.isBoolean(object, "data")) {
                        bindPhoneView.setVisibility(View.GONE);
                        checkSmsView.setVisibility(View.VISIBLE);
                        modifyPwdView.setVisibility(View.GONE);
                        mHandler.postDelayed(runnable, 1000);
                        Toast.makeText(MainActivity.this, "发送短信成功,注意接收", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, "发送短信失败,请重新发送", Toast.LENGTH_SHORT).show();
                    }
                } else if (code != null && code.equals("15001")) {
                    Toast.makeText(MainActivity.this, "session过期，需重新登录", Toast.LENGTH_SHORT).show();
                    quitApk(MainActivity.this);
                } else if (code != null && code.equals("15022")) {
                    Toast.makeText(MainActivity.this, "你输入的手机号被占用了", Toast.LENGTH_SHORT).show();
                } else if (code != null && code.equals("15009")) {
                    Toast.makeText(MainActivity.this, "密码输入错误", Toast.LENGTH_SHORT).show();
                } else if (code != null && code.equals("14000")) {
                    Toast.makeText(MainActivity.this, "信息输入不完整", Toast.LENGTH_SHORT).show();
                } else if (code != null && code.equals("15025")) {
                    Toast.makeText(MainActivity.this, "监听到你今天发送短信条数过多，请改天发送", Toast.LENGTH_SHORT).show();
                } else if (code != null && code.equals("15029")) {
                    Toast.makeText(MainActivity.this, "你请求验证码频率过快，请等待1分钟后再试", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "发送短信失败,请重新发送", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public class VerifyBindCodeTask extends AsyncTask<String, Void, String> {
        private String phoneEditValue;
        private String oldPwdValue;
        private String verifyBindCode;
        private String token;

        public VerifyBindCodeTask(String phoneEditValue, String oldPwdValue, String verifyBindCode, String token) {
            this.phoneEditValue = phoneEditValue;
            this.oldPwdValue = oldPwdValue;
            this.verifyBindCode = verifyBindCode;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                String url = "https://api.example/newPda/app/user/verifyBindCode";
                JSONObject obj = new JSONObject();
                obj.put("mobileNo", phoneEditValue);
                obj.put("oldPwd", oldPwdValue);
                obj.put("verificationCode", verifyBindCode);
                return OkHttpUtils.post(url, obj, token);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                if (response.equals("401")) {
                    Toast.makeText(MainActivity.this, "会话已经过期,重新登录", Toast.LENGTH_SHORT).show();
                    quitApk(MainActivity.this);
                    return;
                }
                JSONObject object = new JSONObject(response);
                L.i("response: " + object.toString());
                String code = JsonUtils.isNull(object, "code");
                String msg = JsonUtils.isNull(object, "msg");
                if (code != null && code.equals("000000")) {
                    if (JsonUtils.isBoolean(object, "data")) {
                        SPUtils.put(MainActivity.this, "userPhone", phoneEditValue);
                        if (!isLetterDigit(oldPwdValue)) {
                            verifyOldPwd(MainActivity.this);
                        } else {
                            Toast.makeText(MainActivity.this, "安全绑定验证成功", Toast.LENGTH_SHORT).show();
                            mMenu.setVisibility(View.VISIBLE);
                            securityLayout.setVisibility(View.GONE);
                        }
                    }
                } else if (code != null && code.equals("15001")) {
                    Toast.makeText(MainActivity.this, "会话已经过期，需重新登录", Toast.LENGTH_SHORT).show();
                    quitApk(MainActivity.this);
                } else if (code != null && code.equals("15013")) {
                    Toast.makeText(MainActivity.this, "你输入的手机号被其它人使用过了", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "短信验证码验证失败,请重新试试", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public class UpdatePasswordTask extends AsyncTask<String, Void, String> {
        private String phoneEditValue;
        private String oldPwdValue;
        private String verifyBindCode;
        private String token;
        private String newPwdValue;

        public UpdatePasswordTask(String phoneEditValue, String oldPwdValue, String verifyBindCode, String token, String newPwdValue) {
            this.phoneEditValue = phoneEditValue;
            this.oldPwdValue = oldPwdValue;
            this.verifyBindCode = verifyBindCode;
            this.token = token;
            this.newPwdValue = newPwdValue;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                String url = "https://api.example/newPda/app/user/modifyPwd";
                JSONObject obj = new JSONObject();
                obj.put("mobileNo", phoneEditValue);
                obj.put("oldPwd", oldPwdValue);
                obj.put("verificationCode", verifyBindCode);
                obj.put("newPassword", newPwdValue);
                return OkHttpUtils.post(url, obj, token);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                if (response.equals("401")) {
                    Toast.makeText(MainActivity.this, "会话已经过期,重新登录", Toast.LENGTH_SHORT).show();
                    quitApk(MainActivity.this);
                    return;
                }
                JSONObject object = new JSONObject(response);
                L.i("response: " + object.toString());
                String code = JsonUtils.isNull(object, "code");
                String msg = JsonUtils.isNull(object, "msg");
                if (code != null && code.equals("000000")) {
                    if (JsonUtils.isBoolean(object, "data")) {
                        SPUtils.put(MainActivity.this, "account_password", newPwdValue);
                        Toast.makeText(MainActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                        mMenu.setVisibility(View.VISIBLE);
                        securityLayout.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(MainActivity.this, "密码修改失败,请重新试试", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void verifyOldPwd(MainActivity mainActivity) {
        Toast.makeText(mainActivity, "你的登录密码太过简单，有被盗号风险，请重新设置密码", Toast.LENGTH_SHORT).show();
        RelativeLayout bindPhoneView = (RelativeLayout) mainActivity.findViewById(R.id.bind_phone_view);
        RelativeLayout checkSmsView = (RelativeLayout) mainActivity.findViewById(R.id.check_sms_view);
        RelativeLayout modifyPwdView = (RelativeLayout) mainActivity.findViewById(R.id.modify_pwd_view);
        bindPhoneView.setVisibility(View.GONE);
        checkSmsView.setVisibility(View.GONE);
        modifyPwdView.setVisibility(View.VISIBLE);

    }

    private final InnerHandler mHandler = new InnerHandler(this);

    private static class InnerHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        private InnerHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

        }
    }

    private int getSmsTime = 60;
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            getSmsTime--;
            if (getSmsTime < 0) {
                noGetSms.setText("重新获取");
            } else {
                noGetSms.setText("重新获取(" + getSmsTime + ")秒");
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    private void getSmsCode() {
        String text = noGetSms.getText().toString();
        if (!text.equals("重新获取")) return;
        getSmsCodeFromServer();
        getSmsTime = 60;


    }

    private void getSmsCodeFromServer() {
        if (oldPassword == null || oldPassword.length() == 0) {
            oldPassword = oldPwd.getText().toString().trim();
        }
        final String phoneEditValue = phoneEdit.getText().toString().trim();
        final String oldAccountValue = oldAccount.getText().toString().trim();
        String token = SPUtils.getSPString(this, "apiToken");
        new SendSmsApiTask(phoneEditValue, oldPassword, token, oldAccountValue).execute();
    }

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
                String url = "https://api.example/composite/im/query/appKey";
                JSONObject obj = new JSONObject();
                obj.put("account", account);
                obj.put("userToken", userToken);
                return OkHttpUtils.post(url, obj, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                String empno = SPUtils.getSPString(MainActivity.this, "account_username");
                String password = SPUtils.getSPString(MainActivity.this, "im_app_key");
                if (response == null || response.length() == 0) {
                    if (password != null && password.length() > 0) {
                        appKeySuccess = true;
                        Intent intent = new Intent(MainActivity.this, ConnectionService.class);
                        intent.putExtra("empno", empno);
                        intent.putExtra("password", password);
                        startService(intent);
                    } else {
                        Toast.makeText(MainActivity.this, "获取秘钥失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                JSONObject object = new JSONObject(response);
                String code = JsonUtils.isNull(object, "code");
                if (code.equals("000000")) {
                    String data = JsonUtils.isNull(object, "data");
                    SPUtils.put(MainActivity.this, "im_app_key", data);
                    appKeySuccess = true;
                    Intent intent = new Intent(MainActivity.this, ConnectionService.class);
                    intent.putExtra("empno", empno);
                    intent.putExtra("password", data);
                    startService(intent);
                } else {
                    if (password != null && password.length() > 0) {
                        appKeySuccess = true;
                        Intent intent = new Intent(MainActivity.this, ConnectionService.class);
                        intent.putExtra("empno", empno);
                        intent.putExtra("password", password);
                        startService(intent);
                    } else {
                        Toast.makeText(MainActivity.this, "获取秘钥失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void quitApk(Context mContext) {
        try {
            Intent intent = new Intent();
            //参数1：包名，参数2：服务类的全路径
            intent.setComponent(new ComponentName("com.nt", "com.nt.service.ConnectionService"));
            mContext.stopService(intent);

            DBManager.instance(mContext).closeDatabase();

            SPUtils.put(mContext, "account_password", "");
            SPUtils.put(mContext, "account_name", "name");
            SPUtils.put(mContext, "account_company", "");
            SPUtils.put(mContext, "account_head_url", "");
            App.todoCount = 0;
            App.noticeCount = 0;
            App.notifyCount = 0;
            App.newsCount = 0;
            App.emailCount = 0;

            App.instance.setDepartment(null);
            EventBus.getDefault().post(new LoginEvent(LoginEvent.eConnect.on_login_out));

            KernelHouse.instance().clear();
            // >>退出程序
            Intent intent2 = new Intent();
            intent2.setClass(mContext, LoginActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.addCategory(Intent.CATEGORY_HOME);
            mContext.startActivity(intent2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
