package com.nt.activity.contacts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nt.R;
import com.nt.activity.MainActivity;
import com.nt.application.App;
import com.nt.conmon.Constants;
import com.nt.db.DBManager;
import com.nt.service.ConnectionService;
import com.nt.utils.OkHttpUtils;
import com.nt.utils.SPUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/**
 * A seed user (stubs/data/seed.json) with the session LoginActivity stores, MainActivity started
 * as it starts it, and the IM service it asks for, against the stand-in back end.
 */
final class Directory {

    static final String A = "10001";
    private static final File DATA = new File("/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + DBManager.PACKAGE_NAME);

    static ActivityController<MainActivity> main;
    static ServiceController<ConnectionService> service;
    /** the screens opened, closed at the end so they leave the (process-wide) EventBus */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private Directory() {
    }

    static MainActivity start() throws Exception {
        Constants.IP = "127.0.0.1";
        Constants.PORT = StandIn.startOnce();
        DATA.mkdirs();
        Context ctx = RuntimeEnvironment.getApplication();
        App.instance.setDepartment(null); // the tree is kept for the process, as a new one starts without it
        // LoginActivity's request, and what it stores of the answer
        JSONObject in = new JSONObject().put("loginType", 1).put("account", A).put("password", "Zw123456");
        JSONObject data = new JSONObject(OkHttpUtils.post("https://service.example/newPda/app/entrance/login/mobile", in, null))
                .getJSONObject("data");
        SPUtils.put(ctx, "userToken", data.getString("userToken"));
        SPUtils.put(ctx, "apiToken", data.getString("token"));
        SPUtils.put(ctx, "account_name", data.getString("userName"));
        SPUtils.put(ctx, "account_company", data.getString("userCompany"));
        SPUtils.put(ctx, "account_username", data.getString("userNo"));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        final Intent[] asked = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                asked[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                return asked[0] != null && asked[0].getComponent().getClassName().equals(ConnectionService.class.getName());
            }
        });
        service = Robolectric.buildService(ConnectionService.class, asked[0]).create().startCommand(0, 1);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what MainActivity started (the permission request) is not looked at here
        }
        return main.get();
    }

    /** Taps a tab of MainActivity's bottom bar. */
    static void tab(int tabText) {
        ((View) main.get().findViewById(tabText).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void end() {
        for (ActivityController<?> screen : opened) {
            screen.pause().stop().destroy();
        }
        opened.clear();
        service.destroy();
        main.pause().stop().destroy();
        DBManager.instance(RuntimeEnvironment.getApplication()).closeDatabase();
        new File(DATA, A).delete();
    }

    /** Starts the next activity of this type that was asked for, as the system would. */
    static <T extends Activity> T next(Class<T> type) {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return open(type, intent);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    /** Idles the main looper until done says so (at most 10 s). */
    static void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !done.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The IM server refuses the service's next logon: what it is asked then fails. */
    static void logOff() {
        service.get().onStartCommand(new Intent().putExtra("empno", A).putExtra("password", "wrong"), 0, 2);
    }

    static void awaitToast(final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    static void awaitText(final View in, final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return texts(in).contains(text);
            }
        });
    }

    /** Taps what shows text, as a finger on it would (the nearest clickable view around it). */
    static void tap(View in, String text) {
        View view = find(in, text);
        assertNotNull(text + " not shown", view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The visible texts, "|" after each. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static View list(Activity activity) {
        return activity.findViewById(R.id.isv_roster);
    }
}
