/*
 * Robolectric tests of the desktop QR login, of a scanned link, of the expired-session path and of
 * SinglePixelActivity. The QR tests run the real scanning screens: a code is fetched from the
 * server's web endpoint, shown to ZxingScanActivity as camera frames through showCode, and the
 * Intent the scanner starts is opened as ScanLoginActivity, whose confirm button sends the result.
 * Outcomes are read from toasts and started Intents after await. The pixel test fakes
 * ActivityManager's task list to decide whether the pixel's destruction restarts MainActivity.
 */
package com.nt.web;

import static com.nt.AppSession.await;
import static com.nt.AppSession.fetch;
import static com.nt.web.WebSession.showCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.WindowManager;

import com.nt.R;
import com.nt.activity.LoginActivity;
import com.nt.activity.MainActivity;
import com.nt.activity.ScanLoginActivity;
import com.nt.activity.SinglePixelActivity;
import com.nt.scan.ZxingScanActivity;
import com.nt.utils.SPUtils;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Desktop login by scanning its QR code, and the keep-alive pixel. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Rule
    public final WebSession s = new WebSession();

    @Test
    public void scanningTheDesktopCodeLogsTheDesktopIn() throws Exception {
        MainActivity main = s.login("10001").main();
        // ib_message starts ZxingScanActivity; the test opens that recorded intent itself so it
        // can feed the camera.
        main.findViewById(R.id.ib_message).performClick();
        ZxingScanActivity scanner = s.open(ZxingScanActivity.class, shadowOf(main).getNextStartedActivity());
        // the desktop's login page shows its code
        String code = new JSONObject(fetch("https://qr.example/qrAuth/web/qrCode")).getString("data");
        showCode(scanner, code);
        await(scanner::isFinishing);
        // Once the code is read the scanner finishes and starts the confirm screen with the text
        // as scanValue.
        Intent confirm = shadowOf(scanner).getNextStartedActivity();
        assertEquals(code, confirm.getStringExtra("scanValue"));

        ScanLoginActivity login = s.open(ScanLoginActivity.class, confirm);
        login.findViewById(R.id.scan_confirm_btn).performClick();
        await(login::isFinishing);
        assertEquals("成功登录", ShadowToast.getTextOfLatestToast());

        // the same code again: the desktop is in already
        login = s.open(ScanLoginActivity.class, confirm);
        login.findViewById(R.id.scan_confirm_btn).performClick();
        await(login::isFinishing);
        assertEquals("扫描信息过期请重新扫描", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLinkCodeOpensTheBrowserAndAnExpiredSessionLogsOut() throws Exception {
        Context app = s.login("10001").app;
        ZxingScanActivity scanner = s.open(ZxingScanActivity.class);
        showCode(scanner, "https://portal.example/portal/getMoreAnno?id=3");
        await(scanner::isFinishing);
        Intent browser = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://portal.example/portal/getMoreAnno?id=3", browser.getDataString());

        // With apiToken empty the confirm goes out without an H-Token, which the server answers
        // with 401 for /qrAuth/app/ paths; the app then toasts the expiry, starts LoginActivity
        // and clears the stored password.
        SPUtils.put(app, "apiToken", "");
        ScanLoginActivity login = s.open(ScanLoginActivity.class, new Intent().putExtra("scanValue", "0123"));
        login.findViewById(R.id.scan_confirm_btn).performClick();
        // The confirm call completes asynchronously, so the toast is awaited rather than read at
        // once.
        await(() -> "会话已经过期,重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(LoginActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", SPUtils.getSPString(app, "account_password"));
    }

    @Test
    public void singlePixelKeepsTheAppAlive() {
        ActivityController<SinglePixelActivity> pixel = Robolectric.buildActivity(SinglePixelActivity.class).setup();
        WindowManager.LayoutParams window = pixel.get().getWindow().getAttributes();
        // The pixel's window is pinned to the top left with width 300.
        assertEquals(Gravity.LEFT | Gravity.TOP, window.gravity);
        assertEquals(300, window.width);
        // the app still has its task: nothing to restart
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName("com.nt", MainActivity.class.getName());
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // This task list is what the pixel consults when destroyed: a task whose base is
        // MainActivity means nothing is restarted.
        shadowOf(am).setTasks(Collections.singletonList(task));
        pixel.pause().stop().destroy();
        assertNull(shadowOf(pixel.get()).getNextStartedActivity());
        // the app was killed: the pixel's end starts it again
        shadowOf(am).setTasks(Collections.emptyList());
        pixel = Robolectric.buildActivity(SinglePixelActivity.class).setup();
        pixel.pause().stop().destroy();
        Intent restart = shadowOf(pixel.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // With an empty task list the pixel's destruction starts MainActivity, and the Intent must
        // carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
