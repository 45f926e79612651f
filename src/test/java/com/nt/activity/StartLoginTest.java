/*
 * Drives the start-up and login screens through the AppSession rule. s.open returns an opened
 * activity, s.started and s.next give what it started next, and await is handed a condition to
 * wait for. Tests steer the server's answers by editing the shared seed data under its lock. They
 * play a lost network with an OkHttp client whose host lookups always fail. Outcomes are read from
 * started intents, SharedPreferences through SPUtils, toasts and the app's dialog.
 */
package com.nt.activity;

import static com.nt.AppSession.await;
import static com.nt.AppSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.nt.AppSession;
import com.nt.R;
import com.nt.conmon.Constants;
import com.nt.http.OkHttpUtils;
import com.nt.service.ConnectionService;
import com.nt.utils.SPUtils;

import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/**
 * Start-up and login as a user goes through them, against the stand-in back end (stubs/server):
 * splash, intro, password and SMS-code login, forgotten password, the main screen after login.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {
    // a seed user (stubs/data/seed.json) with a bound phone
    private static final String USER = "10004", PASSWORD = "Ly123456", PHONE = "13800000004";

    /**
     * The rule must be declared before app, because app is read from s.app during field
     * initialisation.
     */
    @Rule
    public final AppSession s = new AppSession();
    private final Application app = s.app;
    /**
     * A deep copy of the seed's app settings, made through its string form before any test edits
     * the seed. It keeps the original Version and serviceStatusMsg for restoring and comparing.
     */
    private JSONObject seedApp;

    @Before
    public void device() throws Exception {
        seedApp = new JSONObject(StandIn.seed().app.toString());
        // A sticky broadcast, so receivers registered later still get the current network state at
        // once.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Granted up front, so no permission request interrupts start-up.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void firstRunAppliesAddressesAndShowsTheIntroOnce() throws Exception {
        // The first run starts on StartActivity with nothing stored, so it goes to the intro.
        s.open(StartActivity.class);
        Intent next = s.started();
        assertEquals(PresentActivity.class.getName(), next.getComponent().getClassName());
        // The IM address asserted here is the one the start screen applied from the server's
        // settings.
        assertEquals("http://127.0.0.1:8082", Constants.BASE_IM_URL);

        ViewPager pager = s.open(PresentActivity.class, next).findViewById(R.id.present_viewpager);
        // Jumps to page index 2 without animation. idle() then lets the pager lay out that page.
        pager.setCurrentItem(2, false);
        idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).hasOnClickListeners()) {
                pager.getChildAt(i).performClick(); // only the last page leads on
            }
        }
        assertEquals(LoginActivity.class.getName(), s.started().getComponent().getClassName());

        // Opening the start screen again goes straight to login, which shows the intro was
        // recorded as seen.
        s.open(StartActivity.class);
        assertEquals(LoginActivity.class.getName(), s.started().getComponent().getClassName());
    }

    @Test
    public void rememberedPasswordLogsInByItselfAndAdsComeFirst() throws Exception {
        // The seed is locked while it is edited, as the other seed edits in this class are.
        synchronized (StandIn.seed()) {
            // With one ad path in the list, the start screen routes to the ad screen and passes
            // that path along.
            StandIn.seed().app.getJSONObject("adMoblie").getJSONArray("mbAds").put("/resource/app/ad1.png");
        }
        // These four values are what a returning user with a remembered password has stored.
        SPUtils.put(app, "key_start", true);
        SPUtils.put(app, "user", USER);
        SPUtils.put(app, "password", PASSWORD);
        SPUtils.put(app, "rem_pwd", true);
        s.open(StartActivity.class);
        Intent next = s.started();
        assertEquals(AdvertisingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/resource/app/ad1.png", next.getStringArrayListExtra("picPaths").get(0));
        // The saved account name shows the automatic login went through.
        assertEquals(USER, SPUtils.getSPString(app, "account_username"));
    }

    @Test
    public void startUpAnswersShowUpdateServiceStoppedAndNetworkError() throws Exception {
        synchronized (StandIn.seed()) {
            // A version number higher than the app's makes the start screen offer the update
            // dialog.
            StandIn.seed().app.put("Version", "9.9");
        }
        s.open(StartActivity.class);
        // the update dialog with the server's description of the new version
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "当前版本".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        synchronized (StandIn.seed()) {
            // Version is restored from the copy, and serviceStatus "0" makes the server report the
            // service as stopped.
            StandIn.seed().app.put("Version", seedApp.get("Version")).put("serviceStatus", "0");
        }
        s.open(StartActivity.class);
        await(() -> message() != null && message().equals(seedApp.getString("serviceStatusMsg")));

        // From here on no host resolves, so start-up fails, shows the network toast and starts its
        // countdown.
        noNameResolves();
        StartActivity start = s.open(StartActivity.class);
        TextView countDown = start.findViewById(R.id.btn_count_down);
        await(() -> countDown.getText().toString().startsWith("倒计时"));
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
        countDown.performClick(); // ends the countdown before it ends the app
        assertTrue(start.isFinishing());
    }

    @Test
    public void networkComingBackRetriesAndStopsTheCountdown() throws Exception {
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        // The connected state is kept so it can be put back later.
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // The working client is kept before noNameResolves replaces it, so it can be restored.
        OkHttpClient client = OkHttpUtils.getOkHttpClient();
        noNameResolves();
        StartActivity start = s.open(StartActivity.class);
        TextView countDown = start.findViewById(R.id.btn_count_down);
        await(() -> countDown.getText().toString().startsWith("倒计时"));

        shadowOf(network).setActiveNetworkInfo(connected);
        OkHttpUtils.initClient(client);
        // A plain, non-sticky broadcast reaches the running start screen's receiver and makes it
        // retry.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(PresentActivity.class.getName(), s.started().getComponent().getClassName());
        String shown = countDown.getText().toString();
        // After 2.5 s of real time and an idle, a countdown still running would have changed the
        // text. Equal texts show it was stopped.
        Thread.sleep(2500);
        idle();
        String later = countDown.getText().toString();
        countDown.performClick(); // a countdown left running would end the app
        assertEquals(shown, later);
    }

    @Test
    public void passwordLoginRemembersItAndOpensMainWithTabsAndService() throws Exception {
        LoginActivity login = s.open(LoginActivity.class);
        type(login, R.id.et_user, USER);
        type(login, R.id.et_password, PASSWORD);
        // Ticking the remember box makes the login store the password and the rem_pwd flag.
        tap(login, R.id.login_rem_check);
        tap(login, R.id.login_btn);
        Intent next = s.started();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PASSWORD, SPUtils.getSPString(app, "password"));
        assertTrue(SPUtils.getSPBoolean(app, "rem_pwd"));

        MainActivity main = s.open(MainActivity.class, next);
        Intent service = null;
        // Polls for up to 15 s, because the main screen starts the connection service only after
        // its own work completes.
        for (long end = System.currentTimeMillis() + 15000; service == null && System.currentTimeMillis() < end; ) {
            idle();
            service = shadowOf(app).getNextStartedService();
        }
        assertEquals(ConnectionService.class.getName(), service.getComponent().getClassName());
        assertEquals(USER, service.getStringExtra("empno"));
        // The service gets the user's imKey from the seed, not the login password.
        assertEquals(StandIn.seed().user(USER).getString("imKey"), service.getStringExtra("password"));
        for (int tab : new int[] {R.id.tv_tab_second, R.id.tv_tab_third, R.id.tv_tab_fourth}) {
            ((View) main.findViewById(tab).getParent()).performClick();
            idle();
        }
        List<String> tabs = new ArrayList<>(); // * marks the one shown
        // Only fragments in the content container count, and only the last tab clicked is visible.
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.content) {
                tabs.add(fragment.getClass().getSimpleName() + (fragment.isVisible() ? "*" : ""));
            }
        }
        assertEquals("[HomeFragment, SecondFragment, ThirdFragment, FourthFragment*]", tabs.toString());
    }

    @Test
    public void loginRefusesEmptyFieldsAndShowsTheServersErrors() throws Exception {
        LoginActivity login = s.open(LoginActivity.class);
        tap(login, R.id.login_btn);
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_user, USER);
        tap(login, R.id.login_btn);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog()); // no request was made

        type(login, R.id.et_password, "wrong1234");
        tap(login, R.id.login_btn);
        await(() -> "你输入的账号或者密码错误，请重试".equals(message()));
        // A refused login leaves no account name stored.
        assertTrue(SPUtils.getSPString(app, "account_username").isEmpty());

        noNameResolves();
        tap(login, R.id.login_btn);
        await(() -> "网络异常！麻烦再试试".equals(ShadowToast.getTextOfLatestToast()));
        // After the network failure, the latest dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void smsCodeLoginAfterTooManyFailures() throws Exception {
        LoginActivity login = s.open(LoginActivity.class);
        type(login, R.id.et_user, USER);
        type(login, R.id.et_password, "wrong1234");
        View smsView = login.findViewById(R.id.sms_view);
        // Taps up to six times until the SMS view appears. Each tap waits for an error message,
        // then resets ShadowDialog so the next message() reads the new dialog and not the old one.
        for (int i = 0; i < 6 && smsView.getVisibility() != View.VISIBLE; i++) {
            tap(login, R.id.login_btn);
            await(() -> message() != null);
            ShadowDialog.reset();
        }
        assertEquals(View.VISIBLE, smsView.getVisibility());

        type(login, R.id.sms_user, PHONE);
        TextView getSms = login.findViewById(R.id.getSms);
        tap(login, R.id.getSms);
        await(() -> "获取短信验证码成功".equals(ShadowToast.getTextOfLatestToast()));
        // One second of looper time later, the code button's countdown has gone down by one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59秒", getSms.getText().toString());

        // The code the server issued for this phone.
        String code = StandIn.api().smsCode(PHONE);
        // A different code, so the first attempt is surely wrong: if the issued code is "000000",
        // "000001" is typed, otherwise "000000".
        type(login, R.id.sms_password, code.equals("000000") ? "000001" : "000000");
        tap(login, R.id.login_btn);
        await(() -> "你输入的验证码错误或者过期了，请重试".equals(message()));
        type(login, R.id.sms_password, code);
        tap(login, R.id.login_btn);
        assertEquals(MainActivity.class.getName(), s.started().getComponent().getClassName());
    }

    @Test
    public void forgottenPasswordIsResetBySmsCodeAndThenLogsIn() throws Exception {
        LoginActivity login = s.open(LoginActivity.class);
        login.findViewById(R.id.forget_pwd).performClick();
        // s.next builds the activity that the login screen's click started.
        UserForgetPasswordActivity forget = s.next(UserForgetPasswordActivity.class);
        forget.findViewById(R.id.forget_go_next).performClick();
        assertEquals("请输入你的登录账号", ShadowToast.getTextOfLatestToast());
        type(forget, R.id.forget_et_user, USER);
        // The phone number with a trailing space still lets the form go on to step two.
        type(forget, R.id.et_forget_phone, PHONE + " ");
        Thread.sleep(1000); // the next-step button takes no second tap within a second
        forget.findViewById(R.id.forget_go_next).performClick();
        await(() -> forget.findViewById(R.id.forget_layout_two).getVisibility() == View.VISIBLE);

        type(forget, R.id.et_sms_code, StandIn.api().smsCode(PHONE));
        type(forget, R.id.et_new_password, "Ly654321");
        // Two different passwords bring the mismatch toast before any request is made.
        type(forget, R.id.et_confirm_password, "Ly654320");
        tap(forget, R.id.forget_complete);
        assertEquals("你两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        // Letters only are refused by the password-format rule.
        type(forget, R.id.et_new_password, "abcdefgh");
        type(forget, R.id.et_confirm_password, "abcdefgh");
        tap(forget, R.id.forget_complete);
        assertEquals("请输入8~16位，字母加数字的密码", ShadowToast.getTextOfLatestToast());
        type(forget, R.id.et_new_password, "Ly654321");
        type(forget, R.id.et_confirm_password, "Ly654321");
        tap(forget, R.id.forget_complete);
        // The reset screen finishes itself once the server accepts the new password.
        await(forget::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());

        // The login screen opened at the start is still there and takes the new password.
        type(login, R.id.et_user, USER);
        type(login, R.id.et_password, "Ly654321");
        tap(login, R.id.login_btn);
        assertEquals(MainActivity.class.getName(), s.started().getComponent().getClassName());
    }

    /** No network: no host name resolves. */
    private static void noNameResolves() {
        // Every lookup throws UnknownHostException, so every request fails as it would without a
        // network.
        OkHttpUtils.initClient(new OkHttpClient.Builder().dns(host -> {
            throw new UnknownHostException(host);
        }).build());
    }

    /** The message of the app's own dialog (QuitAppDialog) on top, if one shows. */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog, when it is hidden, or when it has no view with the message
        // id.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Taps a second after the last tap (the buttons take no double taps). */
    private static void tap(Activity screen, int id) {
        // Advancing the looper clock also runs any pending main-thread tasks before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(id).performClick();
    }

}
