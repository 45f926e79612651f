package com.nt.activity.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mivetec.es.communicate.core.Configuration;
import com.mivetec.es.communicate.framework.ICustomizeHandler;
import com.mivetec.es.communicate.framework.IRapidPassiveEngine;
import com.mivetec.es.communicate.framework.Basic.RapidEngineFactory;
import com.nt.R;
import com.nt.activity.ClusterDetailsActivity;
import com.nt.bean.ClusterInfo;
import com.nt.conmon.Constants;
import com.nt.db.DBManager;
import com.nt.event.IContactsEvent;
import com.nt.service.ConnectionService;
import com.nt.utils.OkHttpUtils;
import com.nt.utils.SPUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/**
 * Seed user 10001 signed in as LoginActivity leaves it, with the ConnectionService MainActivity
 * starts; 10003 is a bare engine on the IM stand-in, and what the server pushes to it lands in
 * toPeer. Screens opened here are closed by end().
 */
final class Groups {
    static final String A = "10001", PEER = "10003";
    private static final File DATA = new File("/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + DBManager.PACKAGE_NAME);

    final Context ctx = RuntimeEnvironment.getApplication();
    private ServiceController<ConnectionService> service;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private IRapidPassiveEngine peer;
    /** "type content" of what reached 10003 */
    final BlockingQueue<String> toPeer = new LinkedBlockingQueue<>();

    Groups() throws Exception {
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
        DBManager.instance(ctx).closeDatabase(); // a database left by an earlier test
        new File(DATA, A).delete();
        DBManager.instance(ctx);
        peer = RapidEngineFactory.CreatePassiveEngine();
        assertEquals(0, peer.initialize(PEER, "3a8c1e5f7d10003", "", 0, new ICustomizeHandler() {
            private Configuration configuration = new Configuration(Constants.IP, Constants.PORT);

            public void handleInformation(String sender, int type, byte[] obj) {
                toPeer.add(type + " " + new String(obj, StandardCharsets.UTF_8));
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
        // the IM service as MainActivity starts it, with the key /composite/im/query/appKey hands out
        Intent intent = new Intent(ctx, ConnectionService.class).putExtra("empno", A).putExtra("password", "6b1f3c9e2a10001");
        service = Robolectric.buildService(ConnectionService.class, intent).create().startCommand(0, 1);
        await(() -> StandIn.im().isOnline(A));
        // the contacts tab, which leads to the groups, has loaded the contacts
        EventBus.getDefault().post(new IContactsEvent<String>(IContactsEvent.EContactsAction.GET_ALL_CONTRACTS));
        await(() -> DBManager.instance(ctx).getContactsInfoDb().findByJid(PEER) != null);
    }

    /** What 10003 asks the app server (an InformationType code) and its answer. */
    String peerAsks(int type, String content) {
        return new String(peer.getCustomizeOutter().query(type, content.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    /** The next push of this type that reached 10003 (10 s at most). */
    String pushed(int type) throws InterruptedException {
        for (String got; (got = toPeer.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (got.startsWith(type + " ")) {
                return got;
            }
        }
        throw new AssertionError("no push " + type + " reached " + PEER);
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(0, screen);
        return screen.get();
    }

    /** Opens the screen of this type that was asked for last, as the system would (through a Parcel). */
    <T extends Activity> T next(Class<T> type) {
        Intent intent = null;
        for (Intent i; (i = shadowOf((android.app.Application) ctx).getNextStartedActivity()) != null; ) {
            intent = i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()) ? i : intent;
        }
        assertNotNull(type.getSimpleName() + " not started", intent);
        return open(type, parcelled(intent));
    }

    /** A group of 10001's, made as the create screen asks the service for it; its id. */
    String group(String name, String... members) throws Exception {
        JSONObject request = new JSONObject().put("groupName", name).put("discription", "").put("announce", "")
                .put("members", new JSONArray(Arrays.asList(members)).put(A));
        EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.CREATION_CLUSTER, request.toString()));
        EventBus.getDefault().post(new IContactsEvent<String>(IContactsEvent.EContactsAction.GET_CLUSTER_LIST));
        return groupId(name);
    }

    /** The id of the group of this name once it is stored. */
    String groupId(String name) throws Exception {
        String[] id = new String[1];
        await(() -> {
            List<ClusterInfo> list = new ArrayList<>();
            DBManager.instance(ctx).getClusterInfoDb().queryClusterInfoList(list);
            for (ClusterInfo group : list) {
                id[0] = name.equals(group.getName()) ? group.getGroupId() : id[0];
            }
            return id[0] != null;
        });
        return id[0];
    }

    /** The group's details as its chat's title opens them. */
    ClusterDetailsActivity details(String groupId) {
        return open(ClusterDetailsActivity.class, new Intent(ctx, ClusterDetailsActivity.class).putExtra("from", 0).putExtra("groupId", groupId));
    }

    /** The screen comes to the front again after the ones above it closed. */
    void reshow(Activity screen) {
        for (ActivityController<?> controller : screens) {
            if (controller.get() == screen) {
                controller.pause().stop().restart().start().resume();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the button (by id) in the list row that shows text. */
    static void tapIn(Activity screen, String text, int button) {
        View view = find(screen.getWindow().getDecorView(), text);
        assertNotNull(text + " not shown", view);
        while (view.findViewById(button) == null) {
            view = (View) view.getParent();
        }
        assertTrue(view.findViewById(button).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view (by id) of the dialog or sheet on screen: R.id.yes answers a SelfDialog. */
    static void inDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent as the system hands it over, through a Parcel: its extras are copies. */
    static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Hands the result a finished screen set to the screen that started it for one. */
    static void back(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        Intent request = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), parcelled(shadowOf(from).getResultIntent()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !condition.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void awaitText(Activity screen, String text) throws Exception {
        await(() -> texts(screen).contains(text));
    }

    /** Taps what shows text, as a finger on it would (the nearest clickable view around it). */
    static void tap(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        assertNotNull(text + " not shown", view);
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else { // a list row
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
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

    /** The screen's visible texts, "|" after each. */
    static String texts(Activity screen) {
        StringBuilder out = new StringBuilder();
        texts(screen.getWindow().getDecorView(), out);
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

    void end() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        service.destroy();
        peer.close();
        DBManager.instance(ctx).closeDatabase();
        new File(DATA, A).delete();
    }
}
