package com.nt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.mivetec.es.communicate.core.Configuration;
import com.mivetec.es.communicate.framework.ICustomizeHandler;
import com.mivetec.es.communicate.framework.IRapidPassiveEngine;
import com.mivetec.es.communicate.framework.Basic.RapidEngineFactory;
import com.nt.activity.MainActivity;
import com.nt.conmon.Constants;
import com.nt.control.NotificationControl;
import com.nt.db.DBManager;
import com.nt.service.ConnectionService;
import com.nt.utils.OkHttpUtils;
import com.nt.utils.SPUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.StandIn;

/**
 * A seed user (stubs/data/seed.json) signed in as LoginActivity leaves it, MainActivity started as
 * LoginActivity starts it, the ConnectionService it asks for, and another user's bare engine.
 */
final class MainSession {

    private final File dbDir = new File("/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + DBManager.PACKAGE_NAME);

    final Application app = RuntimeEnvironment.getApplication();
    final String user;
    ActivityController<MainActivity> main;
    private ServiceController<ConnectionService> service;
    private IRapidPassiveEngine other;

    /** Logs in at the stand-in with LoginActivity's request and stores what it stores. */
    MainSession(String user, String password) throws Exception {
        this.user = user;
        Constants.IP = "127.0.0.1";
        Constants.PORT = StandIn.startOnce();
        freshProcess();
        JSONObject body = new JSONObject().put("loginType", 1).put("account", user).put("password", password)
                .put("mobileNo", "").put("verifyCode", "").put("uuid", "test-device").put("clientType", "mobile");
        JSONObject data = new JSONObject(OkHttpUtils.post("https://service.example/newPda/app/entrance/login/mobile", body, null))
                .getJSONObject("data");
        SPUtils.put(app, "userToken", data.getString("userToken"));
        SPUtils.put(app, "userPhone", data.getString("phone"));
        SPUtils.put(app, "apiToken", data.getString("token"));
        SPUtils.put(app, "account_name", data.getString("userName"));
        SPUtils.put(app, "account_company", data.getString("userCompany"));
        SPUtils.put(app, "account_head_url", "");
        SPUtils.put(app, "account_username", data.getString("userNo"));
        SPUtils.put(app, "account_password", password);
        DBManager.instance(app);
    }

    /** The statics a new process would not have: the last test's database and notifier. */
    private void freshProcess() throws Exception {
        dbDir.mkdirs();
        SPUtils.put(app, "account_username", user);
        DBManager.instance(app).closeDatabase();
        deleteDatabase();
        Field notifier = NotificationControl.class.getDeclaredField("mInstance");
        notifier.setAccessible(true);
        Object old = notifier.get(null);
        if (old != null && EventBus.getDefault().isRegistered(old)) {
            EventBus.getDefault().unregister(old);
        }
        notifier.set(null, null);
    }

    MainActivity start() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** Runs the ConnectionService MainActivity starts once it has the IM key, until it is logged on. */
    void startService() throws Exception {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(user, started[0].getStringExtra("empno"));
        service = Robolectric.buildService(ConnectionService.class, started[0]).create().startCommand(0, 1);
        await(() -> StandIn.im().isOnline(user));
    }

    /** Another seed user, logged on with a bare engine as the service makes its own; returns its engine. */
    IRapidPassiveEngine other(String id, String key) {
        other = RapidEngineFactory.CreatePassiveEngine();
        ICustomizeHandler handler = new ICustomizeHandler() {
            private Configuration configuration = new Configuration(Constants.IP, Constants.PORT);

            public void handleInformation(String sender, int type, byte[] obj) {
            }

            public byte[] handleQuery(String sender, int type, byte[] obj) {
                return new byte[0];
            }

            public void setUserConfiguration(Configuration configuration) {
                this.configuration = configuration;
            }

            public Configuration getUserConfiguration() {
                return configuration;
            }
        };
        assertEquals(0, other.initialize(id, key, "", 0, handler, app).getLogonResult());
        return other;
    }

    /** A text message from the other user (fromJid, fromName) to this user, or to a group (accountType 6). */
    void say(String from, String fromName, String to, int accountType, String text) {
        long now = System.currentTimeMillis();
        String id = from + now;
        String message = "{\"AudienceID\":\"" + to + "\",\"SpeakerID\":\"" + from + "\",\"MessageId\":\"" + id + "\",\"Timestamp\":" + now
                + ",\"Content\":{\"id\":\"" + id + "\",\"isMine\":false,\"isPrivate\":false,\"fromObject\":{},\"data\":{\"messageType\":1,"
                + "\"accountType\":" + accountType + ",\"toJid\":\"" + to + "\",\"fromJid\":\"" + from + "\",\"fromName\":\"" + fromName
                + "\",\"textContent\":\"" + text + "\",\"messageDate\":" + now + "}}}";
        other.getCustomizeOutter().query(accountType == 6 ? 213 : 301, message.getBytes(StandardCharsets.UTF_8));
    }

    /** Idles the main looper until the condition holds (15 s at most). */
    static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15_000; !condition.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void end() {
        if (main != null && !main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        if (other != null) {
            other.close();
        }
        DBManager.instance(app).closeDatabase();
        deleteDatabase();
    }

    private void deleteDatabase() {
        for (String file : new String[] {"", "-journal", "-wal", "-shm"}) {
            new File(dbDir, user + file).delete();
        }
    }
}
