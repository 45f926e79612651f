/*
 * Drives the profile and account-security screens for seeded accounts against StandIn.api().
 * login() signs in and keeps the account's seed record in user, so tests can compare what the
 * screens saved with the server data. tap() spaces taps a second apart, clears toasts and waits
 * for a toast other than the busy message, because the bind and password screens show an
 * in-progress toast before the real answer. SMS codes come from StandIn.api().smsCode for the
 * number in use. Expiry is set up by writing apiToken through SPUtils.
 */
package com.nt.activity.settings;

import static com.nt.AppSession.await;
import static com.nt.AppSession.idle;
import static com.nt.AppSession.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nt.R;
import com.nt.activity.LoginActivity;
import com.nt.activity.MainActivity;
import com.nt.activity.PersonalInfoActivity;
import com.nt.activity.UserBindPhoneActivity;
import com.nt.activity.UserSecretActivity;
import com.nt.activity.UserUpdatePasswordActivity;
import com.nt.db.DBManager;
import com.nt.utils.JsonParseUtils;
import com.nt.utils.SPUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;

/** My profile and account security: avatar, phone binding, password, an expired session. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Rule
    public final Session s = new Session();
    /**
     * The seed record of the account that is signed in. It is read again after screens act and is
     * expected to show changes made on the server, such as a new phone.
     */
    private JSONObject user;

    private Context login(String account) throws Exception {
        s.login(account);
        user = StandIn.seed().user(account);
        return s.app;
    }

    /** The me tab's 账户与安全 row, then one of its rows. */
    private <T extends Activity> T accountSecurity(int row, Class<T> type) throws Exception {
        // The 账户与安全 row opens UserSecretActivity, and its row id then opens the requested screen.
        UserSecretActivity secret = s.fromMeTab(R.id.ll_user_secret, UserSecretActivity.class);
        secret.findViewById(row).performClick();
        return s.next(type);
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    private long lastTap;

    /** Waits a second since the last tap as a user would (the screens ignore quicker taps), taps, returns the toast. */
    private String tap(Activity screen, int button, String untilToast) throws Exception {
        // Sleeps until 1000 ms have passed since lastTap. For example, a call 300 ms after the
        // last tap sleeps 700 ms; the first call, with lastTap at 0, does not wait.
        Thread.sleep(Math.max(0, lastTap + 1000 - System.currentTimeMillis()));
        // Also moves the main looper a second ahead, so tasks posted with up to that delay run
        // before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Cleared so the wait below sees only toasts from this tap.
        ShadowToast.reset();
        screen.findViewById(button).performClick();
        lastTap = System.currentTimeMillis(); // once the screen took the tap: the next comes a full second later
        // With untilToast set, a busy text such as 处理中...稍后 is passed over and the wait goes on to
        // the next toast; with null, the first toast is returned.
        await(() -> ShadowToast.shownToastCount() > 0 && (untilToast == null
                || !ShadowToast.getTextOfLatestToast().equals(untilToast)));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void anAvatarIsPickedUploadedAndShownInTheMeTab() throws Exception {
        Context ctx = login("10001");
        DBManager.instance(ctx).getContactsInfoDb()
                .updateContactsInfo(JsonParseUtils.parseContactsInfo(StandIn.seed().contact("10001").toString()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage
        PersonalInfoActivity info = s.fromMeTab(R.id.ib_editor_icon, PersonalInfoActivity.class);
        assertEquals("研发部", text(info, R.id.tv_dept));
        assertEquals("13800000001", text(info, R.id.tv_phone));
        info.findViewById(R.id.commit_btn).performClick();
        // Committing with nothing changed is refused with not_update_info.
        assertEquals(ctx.getString(R.string.not_update_info), ShadowToast.getTextOfLatestToast());

        info.findViewById(R.id.rl_photo).performClick();
        // Chooses the album option in the photo dialog, which starts ACTION_PICK.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_album).performClick();
        File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        // The photo file must exist for its URI; the image that continues is the 80×80 bitmap
        // returned from the crop step.
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        Intent pick = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(info).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap cropped = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        info.findViewById(R.id.commit_btn).performClick();
        await(() -> ctx.getString(R.string.personal_info_update_success).equals(ShadowToast.getTextOfLatestToast()));
        String url = SPUtils.getSPString(ctx, "account_head_url");
        // The head URL saved locally must equal the one the server recorded for the user.
        assertEquals(user.getString("HEADURL"), url);

        MainActivity main = s.main(); // the me tab, shown anew
        tab(main, R.id.tv_tab_fourth);
        ImageView head = main.findViewById(R.id.iv_head);
        // A fresh MainActivity reloads the me tab; the head image becomes a rounded drawable once
        // the image loader has displayed it.
        await(() -> head.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
    }

    @Test
    public void aPhoneIsBoundThenChanged() throws Exception {
        Context ctx = login("10003");
        UserBindPhoneActivity bind = accountSecurity(R.id.bind_setting, UserBindPhoneActivity.class);
        assertEquals("你还没绑定过手机号，请绑定", text(bind, R.id.you_bind_phone_tv));
        bind.findViewById(R.id.change_btn).performClick();
        type(bind, R.id.new_bind_phone, "1390000");
        // Seven digits are refused on the screen before any busy toast, so untilToast is null.
        assertEquals("请输入11位手机号码", tap(bind, R.id.go_next, null));
        type(bind, R.id.new_bind_phone, "13800000002"); // 10002's
        // The number is already bound to another account; the busy toast is passed over to reach
        // the server's answer.
        assertEquals("你输入的手机号被其它人用过了", tap(bind, R.id.go_next, "处理中...稍后"));
        type(bind, R.id.new_bind_phone, "13900000003");
        tap(bind, R.id.go_next, null);
        await(() -> bind.findViewById(R.id.bind_confirm_layout).getVisibility() == View.VISIBLE);
        // The confirm step shows the number grouped 3-4-4.
        assertEquals("139 0000 0003", text(bind, R.id.you_input_phone));
        type(bind, R.id.bind_confirm_code, "1");
        // A wrong code is refused after the busy toast, and the screen stays open for another try.
        assertEquals("验证码输入错误或验证码已经过期,请重试", tap(bind, R.id.confirm_change_btn, "绑定中...稍后"));
        type(bind, R.id.bind_confirm_code, StandIn.api().smsCode("13900000003"));
        assertEquals("绑定成功", tap(bind, R.id.confirm_change_btn, "绑定中...稍后"));
        // Success finishes the screen and stores the phone under userPhone.
        assertTrue(bind.isFinishing());
        assertEquals("13900000003", SPUtils.getSPString(ctx, "userPhone"));

        UserBindPhoneActivity change = accountSecurity(R.id.bind_setting, UserBindPhoneActivity.class);
        // On a second visit, the screen shows the bound number in the same 3-4-4 grouping.
        assertEquals("你绑定的手机号是:139 0000 0003", text(change, R.id.you_bind_phone_tv));
        change.findViewById(R.id.change_btn).performClick();
        type(change, R.id.new_bind_phone, "13900000013");
        tap(change, R.id.go_next, null);
        await(() -> change.findViewById(R.id.bind_confirm_layout).getVisibility() == View.VISIBLE);
        type(change, R.id.bind_confirm_code, StandIn.api().smsCode("13900000013"));
        assertEquals("绑定成功", tap(change, R.id.confirm_change_btn, "绑定中...稍后"));
        // The server's record for the user now holds the new number.
        assertEquals("13900000013", user.getString("MOBILEPHONE"));
        assertEquals("13900000013", SPUtils.getSPString(ctx, "userPhone"));
    }

    @Test
    public void aNewPasswordIsSetAndLogsInNextTime() throws Exception {
        Context ctx = login("10004");
        UserUpdatePasswordActivity update = accountSecurity(R.id.password_setting, UserUpdatePasswordActivity.class);
        // The phone field is prefilled with the account's bound number.
        assertEquals("13800000004", text(update, R.id.et_update_phone));
        assertEquals("发送短信成功,注意接收", tap(update, R.id.update_go_next, "处理中...稍后"));
        assertEquals(View.VISIBLE, update.findViewById(R.id.update_layout_two).getVisibility());
        // Completing without a code is refused with a prompt, and no busy toast comes first.
        assertEquals("请输入你刚收到的短信验证码", tap(update, R.id.update_complete, null));
        type(update, R.id.et_sms_code, StandIn.api().smsCode("13800000004"));
        type(update, R.id.et_new_password, "Ly654321");
        type(update, R.id.et_confirm_password, "Ly654320");
        assertEquals("你两次输入的密码不一致", tap(update, R.id.update_complete, null));
        type(update, R.id.et_new_password, "abcdefgh");
        type(update, R.id.et_confirm_password, "abcdefgh");
        // abcdefgh has eight letters but no digit, so it fails the letters-plus-digits rule even
        // though both fields match.
        assertEquals("请输入8~16位，字母加数字的密码", tap(update, R.id.update_complete, null));
        type(update, R.id.et_new_password, "Ly654321");
        type(update, R.id.et_confirm_password, "Ly654321");
        assertEquals("密码修改成功", tap(update, R.id.update_complete, null));
        // The new password is also stored locally.
        assertEquals("Ly654321", SPUtils.getSPString(ctx, "account_password"));

        LoginActivity login = s.open(LoginActivity.class);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // the system's, on registering
        idle();
        type(login, R.id.et_user, "10004");
        type(login, R.id.et_password, "Ly654321");
        login.findViewById(R.id.login_btn).performClick();
        // The login screen finishing shows that the server accepted the new password.
        await(login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExpiredSessionLogsOut() throws Exception {
        Context ctx = login("10003");
        // The stored token is replaced, so the next API call from the bind screen is answered as
        // an expired session.
        SPUtils.put(ctx, "apiToken", "expired");
        UserBindPhoneActivity bind = accountSecurity(R.id.bind_setting, UserBindPhoneActivity.class);
        bind.findViewById(R.id.change_btn).performClick();
        type(bind, R.id.new_bind_phone, "13900000003");
        assertEquals("会话已经过期,重新登录", tap(bind, R.id.go_next, "处理中...稍后")); // 15001
        // On expiry, the app starts LoginActivity, stops ConnectionService and clears DBManager's
        // static instance, which is read by reflection.
        assertEquals(LoginActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
        assertEquals("com.nt.service.ConnectionService",
                shadowOf(bind.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertNull(ReflectionHelpers.getStaticField(DBManager.class, "instance"));

        SPUtils.put(ctx, "apiToken", ""); // no token: HTTP 401
        // A second screen is opened directly to show that this token value leads to the same
        // logout and login screen.
        UserBindPhoneActivity again = s.open(UserBindPhoneActivity.class);
        again.findViewById(R.id.change_btn).performClick();
        type(again, R.id.new_bind_phone, "13900000003");
        assertEquals("会话已经过期,重新登录", tap(again, R.id.go_next, "处理中...稍后"));
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
