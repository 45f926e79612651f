package com.nt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.mivetec.es.communicate.core.Configuration;
import com.mivetec.es.communicate.framework.ICustomizeHandler;
import com.mivetec.es.communicate.framework.IRapidPassiveEngine;
import com.mivetec.es.communicate.framework.Basic.RapidEngineFactory;
import com.nt.application.App;
import com.nt.bean.ClusterInfo;
import com.nt.bean.MessageInfo;
import com.nt.conmon.Constants;
import com.nt.db.DBManager;
import com.nt.event.IChatEvent;
import com.nt.event.IContactsEvent;
import com.nt.event.IContactsEvent.EContactsAction;
import com.nt.event.LoginEvent;
import com.nt.event.MessageStatus;
import com.nt.thread.SyncMessageThread;
import com.nt.utils.SPUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StandIn;

/**
 * The service as the app starts it, against the IM stand-in with its app server (stubs/server).
 * The app's side is user A (one App, DB and EventBus in this process); the other user, B, is a bare
 * engine made as the service makes its own, and what reaches B is what its handler is given.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {
    // seed users (stubs/data/seed.json) and their IM keys
    private static final String A = "10001", KEY_A = "6b1f3c9e2a10001", B = "10002", KEY_B = "9d4e7a2c5b10002";

    private Context ctx;
    private ServiceController<ConnectionService> service;
    private final List<IRapidPassiveEngine> engines = new ArrayList<>();
    /** events posted on the app's EventBus */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /** "type content" of what reached B */
    private final BlockingQueue<String> toB = new LinkedBlockingQueue<>();

    @Before
    public void start() throws Exception {
        Constants.IP = "127.0.0.1";
        Constants.PORT = StandIn.startOnce();
        ctx = RuntimeEnvironment.getApplication();
        SPUtils.put(ctx, "account_username", A); // as LoginActivity leaves it: the DB is A's
        SPUtils.put(ctx, "account_name", "张伟");
        dbFile().getParentFile().mkdirs();
        dbFile().delete(); // one left by another test would be opened with the tables dropped and not rebuilt
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
        service.destroy();
        for (IRapidPassiveEngine engine : engines) {
            try {
                engine.close();
            } catch (RuntimeException e) { // its heartbeat receiver was registered with an earlier test's Application
            }
        }
        DBManager.instance(ctx).closeDatabase();
        dbFile().delete();
    }

    /** DBManager's file for A */
    private static File dbFile() {
        return new File("/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + DBManager.PACKAGE_NAME, A);
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Test
    public void screensGetTheirAnswersAndTheDbIsFilled() throws Exception {
        startService(A, KEY_A);
        post(new IContactsEvent<String>(EContactsAction.GET_ALL_CONTRACTS));
        assertEquals(4, await(EContactsAction.RETURN_GET_ALL_CONTRACTS).getList().size());
        assertEquals("李娜", DBManager.instance(ctx).getContactsInfoDb().findByJid(B).getfName());

        post(new IContactsEvent<String>(EContactsAction.All_DEPARTMENT));
        await(EContactsAction.RETURN_All_DEPARTMENT);
        assertEquals("研发部", App.instance.getDepartment().getDepartments().get(0).getDepartments().get(0).getNodeName());

        String name = "g" + System.nanoTime();
        post(new IContactsEvent<>(EContactsAction.CREATION_CLUSTER, "{\"groupName\":\"" + name + "\",\"members\":[\"10001\",\"10003\"]}"));
        await(EContactsAction.CREATION_SUCCEED);
        post(new IContactsEvent<String>(EContactsAction.GET_CLUSTER_LIST));
        String groupId = null;
        for (Object cluster : await(EContactsAction.RETURN_CLUSTER_LIST).getList()) {
            groupId = name.equals(((ClusterInfo) cluster).getName()) ? ((ClusterInfo) cluster).getGroupId() : groupId;
        }
        assertEquals(name, DBManager.instance(ctx).getClusterInfoDb().queryByGroupId(groupId).getName());
        post(new IContactsEvent<>(EContactsAction.ADD_CLUSTER_MEMBER, "{\"groupId\":\"" + groupId + "\",\"members\":[\"10002\"]}"));
        await(EContactsAction.ADD_CREATION_MEMBER_SUCCEED);

        post(new IContactsEvent<>(EContactsAction.DELETE_CLUSTER, "g1002")); // 10002's group
        await(EContactsAction.DELETE_CLUSTER_FAILURE);
    }

    @Test
    public void chatMessagesAreSentStoredAndReceived() throws Exception {
        startService(A, KEY_A);
        IRapidPassiveEngine b = logon(B, KEY_B);

        MessageInfo hello = message(B, "你好");
        new SyncMessageThread(ctx, hello, 0).executeThread();
        IChatEvent sent = await(IChatEvent.MsgType.on_send_success);
        assertEquals(MessageStatus.SUCCESS, stored(sent.getMessageInfo().getId()).getStatus());
        String got = toB.poll(10, TimeUnit.SECONDS);
        assertTrue(got, got.startsWith("301 ") && got.contains("你好"));

        long now = System.currentTimeMillis();
        String id = "b" + now;
        String reply = "{\"AudienceID\":\"10001\",\"SpeakerID\":\"10002\",\"MessageId\":\"" + id + "\",\"Timestamp\":" + now
                + ",\"Content\":{\"id\":\"" + id + "\",\"isMine\":false,\"isPrivate\":false,\"fromObject\":{},\"data\":{\"messageType\":1,\"accountType\":2,"
                + "\"toJid\":\"10001\",\"fromJid\":\"10002\",\"fromName\":\"李娜\",\"textContent\":\"收到\",\"messageDate\":" + now + "}}}";
        b.getCustomizeOutter().query(301, reply.getBytes(StandardCharsets.UTF_8));
        MessageInfo received = await(IChatEvent.MsgType.on_receive).getMessageInfo();
        assertEquals(B, received.getToJid()); // the chat is B's
        assertEquals("收到", stored(id).getContent());

        new SyncMessageThread(ctx, message("g1001", "大家好"), 2).executeThread(); // B is a member
        await(IChatEvent.MsgType.on_send_success);
        got = toB.poll(10, TimeUnit.SECONDS);
        assertTrue(got, got.startsWith("213 ") && got.contains("大家好"));
    }

    @Test
    public void wrongKeyOrAnotherLogonLeavesTheServiceLoggedOff() throws Exception {
        startService(A, "wrong-key");
        await(LoginEvent.eConnect.login_fail);
        post(new IContactsEvent<String>(EContactsAction.All_DEPARTMENT));
        await(EContactsAction.RETURN_All_DEPARTMENT_FAILURE);

        service.get().onStartCommand(new Intent().putExtra("empno", A).putExtra("password", KEY_A), 0, 2);
        post(new IContactsEvent<String>(EContactsAction.All_DEPARTMENT));
        await(EContactsAction.RETURN_All_DEPARTMENT);
        logon(A, KEY_A); // A again, elsewhere
        await(LoginEvent.eConnect.conflict);
        post(new IContactsEvent<String>(EContactsAction.All_DEPARTMENT));
        await(EContactsAction.RETURN_All_DEPARTMENT_FAILURE);
    }

    /** Started as the screens start it, again and again. */
    private void startService(String user, String key) {
        Intent intent = new Intent(ctx, ConnectionService.class).putExtra("empno", user).putExtra("password", key);
        service = Robolectric.buildService(ConnectionService.class, intent).create().startCommand(0, 1).startCommand(0, 2);
    }

    /** Built as ChatActivity builds it. */
    private static MessageInfo message(String to, String text) {
        MessageInfo message = new MessageInfo();
        message.setContent(text);
        message.setMessageType(1);
        message.setToJid(to);
        message.setToName(to);
        message.setAudienceID(to);
        return message;
    }

    private MessageInfo stored(String id) {
        return DBManager.instance(ctx).getMessageInfoDb().queryOneMessageByid(new MessageInfo(), id);
    }

    private IRapidPassiveEngine logon(String user, String key) {
        IRapidPassiveEngine engine = RapidEngineFactory.CreatePassiveEngine();
        ICustomizeHandler handler = new ICustomizeHandler() {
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
        };
        assertEquals(0, engine.initialize(user, key, "", 0, handler, ctx).getLogonResult());
        engines.add(engine);
        return engine;
    }

    private static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    private IContactsEvent<?> await(EContactsAction action) throws InterruptedException {
        return (IContactsEvent<?>) awaitEvent(action);
    }

    private IChatEvent await(IChatEvent.MsgType type) throws InterruptedException {
        return (IChatEvent) awaitEvent(type);
    }

    private void await(LoginEvent.eConnect status) throws InterruptedException {
        awaitEvent(status);
    }

    private Object awaitEvent(Object kind) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        for (Object e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (e instanceof IContactsEvent && ((IContactsEvent<?>) e).getEContactsAction() == kind
                    || e instanceof IChatEvent && ((IChatEvent) e).getType() == kind
                    || e instanceof LoginEvent && ((LoginEvent) e).getStatus() == kind) {
                return e;
            }
        }
        throw new AssertionError("no " + kind);
    }
}
