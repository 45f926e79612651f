package com.nt.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.mivetec.es.communicate.core.Configuration;
import com.mivetec.es.communicate.framework.ICustomizeHandler;
import com.mivetec.es.communicate.framework.IRapidPassiveEngine;
import com.mivetec.es.communicate.framework.Basic.RapidEngineFactory;
import com.nt.activity.ChatActivity;
import com.nt.conmon.Constants;
import com.nt.db.DBManager;
import com.nt.service.ConnectionService;
import com.nt.utils.OkHttpUtils;
import com.nt.utils.SPUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.StandIn;

/**
 * Seed user 10001 signed in as LoginActivity leaves it, with ConnectionService started as MainActivity
 * starts it; the other seed user, 10002, is a bare engine logged on to the IM stand-in. Screens
 * opened here are closed by end().
 */
final class ChatSession {
    static final String A = "10001", B = "10002", KEY_A = "6b1f3c9e2a10001", KEY_B = "9d4e7a2c5b10002";
    static final File DATA = new File("/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + DBManager.PACKAGE_NAME);

    final Context ctx = RuntimeEnvironment.getApplication();
    ServiceController<ConnectionService> service;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private IRapidPassiveEngine peer;
    /** "type content" of what reached 10002 */
    final BlockingQueue<String> toB = new LinkedBlockingQueue<>();

    ChatSession() throws Exception {
        Constants.IP = "127.0.0.1";
        Constants.PORT = StandIn.startOnce();
        DATA.mkdirs();
        JSONObject data = new JSONObject(OkHttpUtils.post("https://service.example/newPda/app/entrance/login/mobile",
                new JSONObject().put("loginType", 1).put("account", A).put("password", "Zw123456"), null)).getJSONObject("data");
        SPUtils.put(ctx, "userToken", data.getString("userToken"));
        SPUtils.put(ctx, "apiToken", data.getString("token"));
        SPUtils.put(ctx, "account_name", data.getString("userName"));
        SPUtils.put(ctx, "account_head_url", "");
        SPUtils.put(ctx, "account_username", A);
        DBManager.instance(ctx);
        // FileProvider keeps the storage folders it first saw; each test has folders of its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The IM service as MainActivity starts it (the key: the one /composite/im/query/appKey hands out). */
    ChatSession online(String key) {
        Intent intent = new Intent(ctx, ConnectionService.class).putExtra("empno", A).putExtra("password", key);
        if (service == null) {
            service = Robolectric.buildService(ConnectionService.class, intent).create().startCommand(0, 1);
        } else {
            service.get().onStartCommand(intent, 0, 2);
        }
        return this;
    }

    /** The chat as the messages home, a contact card or a group list opens it. */
    ChatActivity chat(String jid, String name, int type) {
        return open(ChatActivity.class, new Intent(ctx, ChatActivity.class).putExtra("jid", jid).putExtra("name", name).putExtra("type", type));
    }

    /** Opens what the screen asked to start, as the system would. */
    <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(0, screen);
        return screen.get();
    }

    /** Leaves a screen (back, home), as the system ends it. */
    void close(Activity screen) {
        for (ActivityController<?> c : screens) {
            if (c.get() == screen) {
                c.pause().stop().destroy();
                screens.remove(c);
                return;
            }
        }
    }

    /** 10002 logs on with a bare engine; what reaches it lands in toB. */
    IRapidPassiveEngine peer() {
        peer = RapidEngineFactory.CreatePassiveEngine();
        assertEquals(0, peer.initialize(B, KEY_B, "", 0, new ICustomizeHandler() {
            private Configuration configuration = new Configuration(Constants.IP, Constants.PORT);

            public void handleInformation(String sender, int type, byte[] obj) {
                toB.add(type + " " + new String(obj, StandardCharsets.UTF_8));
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
        }, ctx).getLogonResult());
        return peer;
    }

    /** 10002 sends a text to 10001, as its app would (interface 301); returns the message id. */
    String peerSays(String text, long time) throws Exception {
        return peerSends(new JSONObject().put("messageType", 1).put("textContent", text), time);
    }

    /** 10002 sends a message of its own data (type, text, links...) to 10001. */
    String peerSends(JSONObject data, long time) throws Exception {
        String id = "b" + System.nanoTime();
        data.put("accountType", 2).put("toJid", A).put("fromJid", B).put("fromName", "李娜").put("messageDate", time);
        JSONObject body = new JSONObject().put("AudienceID", A).put("SpeakerID", B).put("MessageId", id).put("Timestamp", time)
                .put("Content", new JSONObject().put("id", id).put("isMine", false).put("isPrivate", false)
                        .put("fromObject", new JSONObject()).put("data", data));
        peer.getCustomizeOutter().query(301, body.toString().getBytes(StandardCharsets.UTF_8));
        return id;
    }

    /** 10002 has read these messages (its chat tells the server: 306 one-to-one, 307 group). */
    void peerReads(int type, String id) throws Exception {
        peer.getCustomizeOutter().query(type, new JSONObject().put("ChatRecordId", new JSONArray().put(id))
                .put("EmpId", B).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The next thing that reached 10002 (10 s at most). */
    String received() throws InterruptedException {
        String got = toB.poll(10, TimeUnit.SECONDS);
        assertTrue("nothing reached " + B, got != null);
        return got;
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !condition.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void end() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        if (peer != null) {
            peer.close();
        }
        DBManager.instance(ctx).closeDatabase();
        new File(DATA, A).delete();
    }
}
