package com.nt.activity.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.nt.R;
import com.nt.activity.MainActivity;
import com.nt.conmon.Constants;
import com.nt.db.DBManager;
import com.nt.utils.OkHttpUtils;
import com.nt.utils.SPUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/** A seed user signed in against the stand-in, with the session LoginActivity stores. */
final class Session {

    private Session() {
    }

    static Context login(String account, String password) throws Exception {
        Constants.IP = "127.0.0.1";
        Constants.PORT = StandIn.startOnce();
        Context ctx = RuntimeEnvironment.getApplication();
        // FileProvider keeps its roots for the process's life; each test has new app folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        new File("/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + DBManager.PACKAGE_NAME).mkdirs();
        JSONObject in = new JSONObject().put("loginType", 1).put("account", account).put("password", password);
        JSONObject data = new JSONObject(OkHttpUtils.post("https://service.example/newPda/app/entrance/login/mobile", in, null))
                .getJSONObject("data");
        SPUtils.put(ctx, "userToken", data.getString("userToken"));
        SPUtils.put(ctx, "userPhone", data.getString("phone"));
        SPUtils.put(ctx, "apiToken", data.getString("token"));
        SPUtils.put(ctx, "account_name", data.getString("userName"));
        SPUtils.put(ctx, "account_company", data.getString("userCompany"));
        SPUtils.put(ctx, "account_head_url", "");
        SPUtils.put(ctx, "account_username", account);
        SPUtils.put(ctx, "account_password", password);
        DBManager.instance(ctx);
        return ctx;
    }

    /** Idles the main looper until done says so (at most 10 s). */
    static void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !done.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does action, waits for the app's System.exit (kept from ending the JVM), returns what from started last. */
    static Intent awaitExit(Activity from, Callable<?> action) throws Exception {
        final boolean[] exited = {false};
        SecurityManager was = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.call();
            await(() -> exited[0]);
        } finally {
            System.setSecurityManager(was);
        }
        return shadowOf(from).getNextStartedActivity();
    }

    /** DBManager's open instance, null once the database is closed. */
    static Object dbInstance() throws Exception {
        Field instance = DBManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance.get(null);
    }

    /** Opens MainActivity's me tab and taps one of its rows; returns the screen the row opens. */
    static <T extends Activity> T fromMeTab(int row, Class<T> type) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((View) main.findViewById(R.id.tv_tab_fourth).getParent()).performClick();
        idle();
        main.findViewById(row).performClick();
        return next(main, type);
    }

    /** Starts what from asked to start, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for a dialog other than the one shown last so far, and returns it. */
    static Dialog awaitDialog() throws Exception {
        final Dialog before = ShadowDialog.getLatestDialog();
        await(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    /** Closes the user's database and deletes it, as a new install would have none. */
    static void close() {
        Context ctx = RuntimeEnvironment.getApplication();
        String user = SPUtils.getSPString(ctx, "account_username");
        DBManager.instance(ctx).closeDatabase();
        new File("/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + DBManager.PACKAGE_NAME, user).delete();
    }
}
