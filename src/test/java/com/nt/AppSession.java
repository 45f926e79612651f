/*
 * A JUnit rule that gives each test a fresh app process and runs it against the StandIn server.
 * before() resets the process's statics and deletes the app's databases, starts the server once,
 * and restores the seed data. after() ends the screens opened here, the service and the peers,
 * then resets the statics again. Tests usually call login, then main or online, then peer; they
 * drive peers with say and ask and read results from got. UI helpers find views by their visible
 * text and idle the main looper until answers that other threads post have been handled.
 */
package com.nt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mivetec.es.communicate.core.Configuration;
import com.mivetec.es.communicate.framework.ICustomizeHandler;
import com.mivetec.es.communicate.framework.IRapidPassiveEngine;
import com.mivetec.es.communicate.framework.Basic.RapidEngineFactory;
import com.nt.activity.ChatActivity;
import com.nt.activity.MainActivity;
import com.nt.application.App;
import com.nt.audioplayer.AudioPlayer;
import com.nt.bean.ServiceAddress;
import com.nt.conmon.Constants;
import com.nt.control.NotificationControl;
import com.nt.db.DBManager;
import com.nt.http.OkHttpUtils;
import com.nt.kernel.KernelHouse;
import com.nt.permission.Acp;
import com.nt.service.ConnectionService;
import com.nt.utils.ButtonUtils;
import com.nt.utils.JsonParseUtils;
import com.nt.utils.SPUtils;
import com.nt.web.JavaScriptInter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Seed;
import standin.StandIn;

/**
 * The app on a device for one test (a rule): a new process against the stand-in back end (stubs/server),
 * optionally a seed user (stubs/data/seed.json) signed in, the IM service, other seed users on bare
 * engines, and the screens opened here, all ended after the test.
 */
public class AppSession extends ExternalResource {
    public static final String A = "10001", B = "10002";
    /** The device's data folder of the app, where DBManager keeps each user's database. */
    private static final File DATA = new File("/data" + Environment.getDataDirectory().getAbsolutePath(), DBManager.PACKAGE_NAME);
    /** Constants as built (StartActivity changes them for the process) */
    private static final Map<Field, Object> BUILT = new HashMap<>();

    static {
        // Taken once at class load, before any test runs, from the public non-final fields only.
        // newProcess writes these values back, undoing Constants.replace and any other change a
        // test made.
        for (Field field : Constants.class.getFields()) {
            if (!Modifier.isFinal(field.getModifiers())) {
                BUILT.put(field, ReflectionHelpers.getStaticField(field));
            }
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    /** "type content" of what reached the other users */
    public final BlockingQueue<String> got = new LinkedBlockingQueue<>();
    /** the signed-in user */
    public String user;
    /**
     * Null until the first start; later starts reuse the same service.
     */
    private ServiceController<ConnectionService> service;
    /**
     * Newest first, so after() ends screens in reverse order of opening and controller() finds the
     * latest match first.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final Map<String, IRapidPassiveEngine> peers = new LinkedHashMap<>();

    @Override
    protected void before() throws Throwable {
        // Resets before starting, in case an earlier test left statics or databases behind.
        newProcess();
        StandIn.startOnce();
        reloadSeed();
        // Recreated because newProcess may have emptied it and DBManager keeps its databases here.
        DATA.mkdirs();
    }

    @Override
    protected void after() {
        for (ActivityController<?> screen : screens) {
            // Screens that were already destroyed, for instance after finishing themselves, are
            // not ended a second time.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        if (service != null) {
            service.destroy();
        }
        for (IRapidPassiveEngine peer : peers.values()) {
            try {
                peer.close();
            } catch (RuntimeException e) { // its heartbeat receiver was registered with an earlier test's Application
            }
        }
        // Reset again so statics held by this test do not reach the next one.
        newProcess();
    }

    /** The stand-in's data as stubs/data/seed.json has it: a test changes users, groups, group files, the app's version. */
    private static void reloadSeed() throws JSONException {
        // The server's shared seed is rewritten from a fresh load of the file while holding its
        // lock, so code that also locks on it sees no half-restored state.
        Seed seed = StandIn.seed(), fresh = Seed.load();
        synchronized (seed) {
            // Seed users are overwritten, but users a test added stay. Groups are replaced
            // outright.
            seed.users.putAll(fresh.users);
            seed.groups.clear();
            seed.groups.putAll(fresh.groups);
            // Group files are only trimmed from the end back to the seed count. If the seed has 2
            // and a test added a third, index 2 is removed once. Entries a test changed in place
            // are not restored.
            while (seed.groupFiles.length() > fresh.groupFiles.length()) {
                seed.groupFiles.remove(seed.groupFiles.length() - 1);
            }
            // Each app key from the seed is put back; keys a test added stay.
            for (int i = 0; i < fresh.app.names().length(); i++) {
                seed.app.put(fresh.app.names().getString(i), fresh.app.get(fresh.app.names().getString(i)));
            }
        }
    }

    /** What the process keeps in statics goes, as a new one would not have it; the database as a new install has none. */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(ButtonUtils.class, "lastButtonId", -1);
        ReflectionHelpers.setStaticField(ButtonUtils.class, "lastClickTime", 0L);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        DBManager db = ReflectionHelpers.getStaticField(DBManager.class, "instance");
        // The database is closed only if one was opened, then the singleton is dropped so the next
        // DBManager.instance opens a new one.
        if (db != null && ReflectionHelpers.getField(db, "mSQLiteDatabase") != null) {
            db.closeDatabase();
        }
        ReflectionHelpers.setStaticField(DBManager.class, "instance", null);
        File[] files = DATA.listFiles();
        // listFiles is null when the folder does not exist yet, and the null check ends the loop
        // at once.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        ReflectionHelpers.setStaticField(NotificationControl.class, "mInstance", null);
        ReflectionHelpers.setStaticField(KernelHouse.class, "instance", null);
        ReflectionHelpers.setStaticField(Acp.class, "sInstance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null); // with the subscribers of screens not ended
        ReflectionHelpers.setStaticField(App.class, "department", null);
        App.noticeCount = App.notifyCount = App.emailCount = App.newsCount = App.todoCount = 0;
        App.showSecurity = App.mIsNetConnect = true;
        App.oldCurrentTime = 0;
        AudioPlayer.mAudioPlayer = null;
        JavaScriptInter.memory.clear();
        // Restores the Constants snapshot, undoing the addresses login put in with
        // Constants.replace.
        for (Map.Entry<Field, Object> constant : BUILT.entrySet()) {
            ReflectionHelpers.setStaticField(constant.getKey(), constant.getValue());
        }
    }

    /** A seed user signed in as StartActivity (the server addresses) and LoginActivity (what it stores) leave it. */
    public AppSession login(String account) throws Exception {
        List<ServiceAddress> addresses = new ArrayList<>();
        // Gets the service address list from the StandIn server and parses each entry as the app
        // does. Constants.replace then switches the process to those addresses.
        JSONArray list = new JSONObject(fetch(Constants.GET_IP_URL + "/im-business/authentication/getServiceAddressMoblie"))
                .getJSONObject("data").getJSONArray("serviceAddress");
        for (int i = 0; i < list.length(); i++) {
            addresses.add(JsonParseUtils.parseServiceAddress(list.getString(i)));
        }
        Constants.replace(addresses);
        // The password comes from the seed, so any seed user can sign in by account alone.
        String password = StandIn.seed().user(account).getString("password");
        JSONObject body = new JSONObject().put("loginType", 1).put("account", account).put("password", password).put("mobileNo", "")
                .put("verifyCode", "").put("uuid", "test-device").put("clientType", "mobile").put("mobileArea", "");
        // The login request goes through the app's own com.nt.utils.OkHttpUtils with the body
        // built above.
        JSONObject data = new JSONObject(com.nt.utils.OkHttpUtils.post("https://service.example/newPda/app/entrance/login/mobile", body, null))
                .getJSONObject("data");
        SPUtils.put(app, "sp_devices_id", "test-device");
        SPUtils.put(app, "userToken", data.getString("userToken"));
        SPUtils.put(app, "userPhone", data.getString("phone"));
        SPUtils.put(app, "apiToken", data.getString("token"));
        SPUtils.put(app, "account_name", data.getString("userName"));
        SPUtils.put(app, "account_company", data.getString("userCompany"));
        SPUtils.put(app, "account_head_url", "");
        // user is set from the server's userNo, not from the account argument; online,
        // startedService and the DBManager call below all use it.
        SPUtils.put(app, "account_username", user = data.getString("userNo"));
        SPUtils.put(app, "account_password", password);
        // Runs after the stored values above are in place, creating the user's database in DATA.
        DBManager.instance(app);
        return this;
    }

    /** MainActivity as LoginActivity starts it; what it starts itself (the permission request) is not looked at. */
    public MainActivity main() {
        MainActivity main = open(MainActivity.class);
        // Every activity started during setup is popped and ignored, so started() later sees only
        // what the test triggers.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // dropped
        }
        return main;
    }

    /** The IM service as MainActivity starts it, with the user's key (the one /composite/im/query/appKey hands out). */
    public AppSession online() throws Exception {
        return online(StandIn.seed().user(user).getString("imKey"));
    }

    /** The IM service started with this key: created the first time, then handed each start, as Android does. */
    public AppSession online(String key) {
        // The user goes in the "empno" extra and the key in "password", as the service reads them.
        return start(new Intent(app, ConnectionService.class).putExtra("empno", user).putExtra("password", key));
    }

    private AppSession start(Intent intent) {
        if (service == null) {
            // The first start creates the service and delivers the intent with startId 1. Every
            // later start calls onStartCommand directly with startId 2.
            service = Robolectric.buildService(ConnectionService.class, intent).create().startCommand(0, 1);
        } else {
            service.get().onStartCommand(intent, 0, 2);
        }
        return this;
    }

    /** Runs the ConnectionService MainActivity asks for once it has the IM key, until it is logged on. */
    public void startedService() throws Exception {
        Intent[] asked = new Intent[1];
        // Started services are popped until one is ConnectionService; any other popped along the
        // way is discarded. The one-element array lets the lambda hand the intent out.
        await(() -> (asked[0] = shadowOf(app).getNextStartedService()) != null
                && asked[0].getComponent().getClassName().equals(ConnectionService.class.getName()));
        assertEquals(user, asked[0].getStringExtra("empno"));
        start(asked[0]);
        // Waits until the server reports the user online, which means the service's engine has
        // logged on.
        await(() -> StandIn.im().isOnline(user));
    }

    /** Another seed user, logged on with a bare engine as the service makes its own; what reaches it lands in got. */
    public IRapidPassiveEngine peer(String id) throws Exception {
        IRapidPassiveEngine engine = RapidEngineFactory.CreatePassiveEngine();
        peers.put(id, engine);
        // Logs the peer on with its own seed key and fails the test unless the result is 0. The
        // handler's configuration reads Constants.IP and PORT at call time, so a peer made after
        // login uses the addresses login installed.
        assertEquals(0, engine.initialize(id, StandIn.seed().user(id).getString("imKey"), "", 0, new ICustomizeHandler() {
            private Configuration configuration = new Configuration(Constants.IP, Constants.PORT);

            public void handleInformation(String sender, int type, byte[] obj) {
                got.add(type + " " + new String(obj, StandardCharsets.UTF_8));
            }

            public byte[] handleQuery(String sender, int type, byte[] obj) {
                // Every query a peer receives is answered with an empty array.
                return new byte[0];
            }

            public void setUserConfiguration(Configuration configuration) {
                this.configuration = configuration;
            }

            public Configuration getUserConfiguration() {
                return configuration;
            }
        }, app).getLogonResult());
        return engine;
    }

    /** What a peer asks the app server (an InformationType code) and its answer. */
    public String ask(String from, int type, String content) {
        // The peer must have been created with peer() first. The query blocks for the server's
        // answer bytes, which are decoded as UTF-8.
        return new String(peers.get(from).getCustomizeOutter().query(type, content.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    /** A peer's text to a user (accountType 2) or a group (6), as its app sends it; the message id. */
    public String say(String from, String to, int accountType, String text) throws Exception {
        // A text message is messageType 1, stamped with the current time.
        return say(from, to, accountType, new JSONObject().put("messageType", 1).put("textContent", text), System.currentTimeMillis());
    }

    /** A peer's message of its own data (type, text, links...): interface 301 to a user, 213 to a group. */
    public String say(String from, String to, int accountType, JSONObject data, long time) throws Exception {
        // The sender's id plus nanoTime, for example "10001" followed by the nano count, so two
        // messages from one peer in a test differ.
        String id = from + System.nanoTime();
        // The caller's data object is changed in place and carries these keys afterwards.
        data.put("accountType", accountType).put("toJid", to).put("fromJid", from)
                .put("fromName", StandIn.seed().user(from).getString("FNAME")).put("messageDate", time);
        JSONObject body = new JSONObject().put("AudienceID", to).put("SpeakerID", from).put("MessageId", id).put("Timestamp", time)
                .put("Content", new JSONObject().put("id", id).put("isMine", false).put("isPrivate", false)
                        .put("fromObject", new JSONObject()).put("data", data));
        // Any accountType other than 6 goes to interface 301. The server's reply is ignored; only
        // the id is returned.
        peers.get(from).getCustomizeOutter().query(accountType == 6 ? 213 : 301, body.toString().getBytes(StandardCharsets.UTF_8));
        return id;
    }

    /** The next thing that reached a peer (10 s at most). */
    public String received() throws InterruptedException {
        String next = got.poll(10, TimeUnit.SECONDS);
        // Fails the test after 10 s with nothing received.
        assertNotNull("nothing reached a peer", next);
        return next;
    }

    public <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app, type));
    }

    public <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(0, screen);
        return screen.get();
    }

    /** The chat as the messages home, a contact card or a group list opens it. */
    public ChatActivity chat(String jid, String name, int type) {
        return open(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("jid", jid).putExtra("name", name).putExtra("type", type));
    }

    /** The activity the app started last (waiting for it); what it started before is dropped. */
    public Intent started() throws Exception {
        Intent[] next = new Intent[1];
        // The first intent that getNextStartedActivity yields is kept; the loop below drains any
        // further ones unseen.
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // not looked at
        }
        return next[0];
    }

    /** Opens the activity the app started last, as the system would (through a Parcel). */
    public <T extends Activity> T next(Class<T> type) throws Exception {
        Intent intent = started();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The intent passes through a Parcel so the opened screen gets copies of the extras, as a
        // real start would give it.
        return open(type, parcelled(intent));
    }

    /** The controller of a screen opened here. */
    public ActivityController<?> controller(Activity screen) {
        for (ActivityController<?> c : screens) {
            if (c.get() == screen) {
                return c;
            }
        }
        // Asking for a screen opened outside this session fails the test.
        throw new AssertionError(screen + " not opened here");
    }

    /** Leaves a screen (back, home), as the system ends it. */
    public void close(Activity screen) {
        ActivityController<?> c = controller(screen);
        // Removed first, so after() does not end it again.
        screens.remove(c);
        c.pause().stop().destroy();
    }

    /** The intent as the system hands it over, through a Parcel: its extras are copies. */
    public static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The parcel is rewound to read back what was just written, then recycled once the copy
        // exists.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    public static String fetch(String url) throws Exception {
        try (Response response = OkHttpUtils.getOkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // A status other than 200 fails with the URL as the message; try-with-resources closes
            // the response.
            assertEquals(url, 200, response.code());
            return response.body().string();
        }
    }

    /** Taps a tab of MainActivity's bottom bar (by its text). */
    public static void tab(Activity main, int tabText) {
        ((View) main.findViewById(tabText).getParent()).performClick();
        // Idles so the work the click posted runs before the test looks at the screen.
        idle();
    }

    public static void idle() {
        // Runs only what is already queued on the main looper, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (answers arrive from other threads), 15 s at most. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before any idling, so one that already holds returns at once.
        // Otherwise each round asserts time is left, idles, and sleeps 20 ms until 15 s have
        // passed.
        for (long end = System.currentTimeMillis() + 15_000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    public static void awaitToast(String text) throws Exception {
        // Only the latest toast counts; a match followed by another toast is missed.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static void awaitText(View in, String text) throws Exception {
        await(() -> texts(in).contains(text));
    }

    public static void awaitText(Activity screen, String text) throws Exception {
        awaitText(screen.getWindow().getDecorView(), text);
    }

    /** Taps what shows text, as a finger on it would (the nearest clickable view around it, or its list row). */
    public static void tap(View in, String text) {
        View view = find(in, text);
        assertNotNull(text + " not shown", view);
        // Climbs from the matching text view to the nearest ancestor with a click listener, or to
        // a direct child of an AdapterView.
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            // A list row is clicked through the list, with its position and the adapter's id, so
            // the list's item listener runs.
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        idle();
    }

    public static void tap(Activity screen, String text) {
        tap(screen.getWindow().getDecorView(), text);
    }

    public static View find(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree. Since the search starts at the root,
        // hidden ancestors hide their children too.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only an exact match of the whole text counts; the search is depth-first and returns the
        // first match in child order.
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
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    public static String texts(Activity screen) {
        return texts(screen.getWindow().getDecorView());
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so a screen showing two labels gives "Chats|Contacts|".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
