/*
 * Runs the connection service for user A against the IM server and checks it only through the
 * app's EventBus. The test posts request events, and the service answers with events carrying a
 * matching action, chat type or login status. A catch-all subscriber registered in start puts
 * every posted event into the events queue. The await overloads take from that queue until one
 * matches, for up to 15 seconds, dropping the events that do not match. start logs A in first so
 * the DB is A's. The rule's peer and say helpers act as user B, and received returns what B was
 * handed.
 */
package com.nt.service;

import static com.nt.AppSession.A;
import static com.nt.AppSession.B;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.nt.AppSession;
import com.nt.activity.SinglePixelActivity;
import com.nt.application.App;
import com.nt.bean.ClusterInfo;
import com.nt.bean.MessageInfo;
import com.nt.db.DBManager;
import com.nt.event.IChatEvent;
import com.nt.event.IContactsEvent;
import com.nt.event.IContactsEvent.EContactsAction;
import com.nt.event.LoginEvent;
import com.nt.event.MessageStatus;
import com.nt.thread.SyncMessageThread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The service as the app starts it, against the IM stand-in with its app server (stubs/server).
 * The app's side is user A (one App, DB and EventBus in this process); the other user, B, is a bare
 * engine made as the service makes its own, and what reaches B is what its handler is given.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {
    private static final String KEY_A = "6b1f3c9e2a10001"; // A's IM key (stubs/data/seed.json)

    @Rule
    public final AppSession s = new AppSession();
    private final Context ctx = s.app;
    /** events posted on the app's EventBus */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Before
    public void start() throws Exception {
        s.login(A); // as LoginActivity leaves it: the DB is A's
        // Registration is per test instance on the default bus, after login.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Test
    public void screensGetTheirAnswersAndTheDbIsFilled() throws Exception {
        startService(KEY_A);
        post(new IContactsEvent<String>(EContactsAction.GET_ALL_CONTRACTS));
        // A's four contacts come back, and each is stored in A's DB, looked up here by jid.
        assertEquals(4, await(EContactsAction.RETURN_GET_ALL_CONTRACTS).getList().size());
        assertEquals("李娜", DBManager.instance(ctx).getContactsInfoDb().findByJid(B).getfName());

        post(new IContactsEvent<String>(EContactsAction.All_DEPARTMENT));
        await(EContactsAction.RETURN_All_DEPARTMENT);
        // Reads the first child of the first top-level department node from the tree kept on App.
        assertEquals("研发部", App.instance.getDepartment().getDepartments().get(0).getDepartments().get(0).getNodeName());

        // A name made unique by nanoTime, so a group left on the server by an earlier run cannot
        // match.
        String name = "g" + System.nanoTime();
        post(new IContactsEvent<>(EContactsAction.CREATION_CLUSTER, "{\"groupName\":\"" + name + "\",\"members\":[\"10001\",\"10003\"]}"));
        await(EContactsAction.CREATION_SUCCEED);
        post(new IContactsEvent<String>(EContactsAction.GET_CLUSTER_LIST));
        String groupId = null;
        for (Object cluster : await(EContactsAction.RETURN_CLUSTER_LIST).getList()) {
            // Keeps the id of the last cluster with that name, or null if none matched.
            groupId = name.equals(((ClusterInfo) cluster).getName()) ? ((ClusterInfo) cluster).getGroupId() : groupId;
        }
        assertEquals(name, DBManager.instance(ctx).getClusterInfoDb().queryByGroupId(groupId).getName());
        post(new IContactsEvent<>(EContactsAction.ADD_CLUSTER_MEMBER, "{\"groupId\":\"" + groupId + "\",\"members\":[\"10002\"]}"));
        await(EContactsAction.ADD_CREATION_MEMBER_SUCCEED);

        post(new IContactsEvent<>(EContactsAction.DELETE_CLUSTER, "g1002")); // 10002's group
        // A deleting a group created by 10002 must end in the failure action.
        await(EContactsAction.DELETE_CLUSTER_FAILURE);
    }

    @Test
    public void chatMessagesAreSentStoredAndReceived() throws Exception {
        startService(KEY_A);
        s.peer(B);

        MessageInfo hello = message(B, "你好");
        // The same thread class sends the direct message here with 0 and the group message below
        // with 2.
        new SyncMessageThread(ctx, hello, 0).executeThread();
        IChatEvent sent = await(IChatEvent.MsgType.on_send_success);
        // Send success is only awaited as an event; the stored row's status is then read from the
        // DB by the message id.
        assertEquals(MessageStatus.SUCCESS, stored(sent.getMessageInfo().getId()).getStatus());
        String got = s.received();
        // B's handler gets a line whose leading code and content are both checked.
        assertTrue(got, got.startsWith("301 ") && got.contains("你好"));

        // say returns the id under which the incoming message is stored in A's DB.
        String id = s.say(B, A, 2, "收到");
        MessageInfo received = await(IChatEvent.MsgType.on_receive).getMessageInfo();
        assertEquals(B, received.getToJid()); // the chat is B's
        assertEquals("收到", stored(id).getContent());

        new SyncMessageThread(ctx, message("g1001", "大家好"), 2).executeThread(); // B is a member
        await(IChatEvent.MsgType.on_send_success);
        got = s.received();
        assertTrue(got, got.startsWith("213 ") && got.contains("大家好"));
    }

    @Test
    public void wrongKeyOrAnotherLogonLeavesTheServiceLoggedOff() throws Exception {
        startService("wrong-key");
        // A wrong key ends in login_fail, and later department requests then get the failure
        // action instead of no answer.
        await(LoginEvent.eConnect.login_fail);
        post(new IContactsEvent<String>(EContactsAction.All_DEPARTMENT));
        await(EContactsAction.RETURN_All_DEPARTMENT_FAILURE);

        // Starting again with the right key logs A in, and requests succeed.
        s.online(KEY_A);
        post(new IContactsEvent<String>(EContactsAction.All_DEPARTMENT));
        await(EContactsAction.RETURN_All_DEPARTMENT);
        s.peer(A); // A again, elsewhere
        // A second logon of A elsewhere produces conflict, after which requests fail again.
        await(LoginEvent.eConnect.conflict);
        post(new IContactsEvent<String>(EContactsAction.All_DEPARTMENT));
        await(EContactsAction.RETURN_All_DEPARTMENT_FAILURE);
    }

    @Test
    public void screenOffStartsTheKeepAlivePixelAndScreenOnEndsIt() throws Exception {
        s.online();
        // The broadcast reaches its receiver only once the looper is idled.
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppSession.idle();
        Intent started = shadowOf(s.app).getNextStartedActivity();
        assertEquals(SinglePixelActivity.class.getName(), started.getComponent().getClassName());
        // The pixel activity is started from a non-activity context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Creates the activity from that Intent so the screen-on broadcast has one to finish.
        SinglePixelActivity pixel = s.open(SinglePixelActivity.class, started);
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppSession.idle();
        assertTrue(pixel.isFinishing());
    }

    /** Started as the screens start it, again and again. */
    private void startService(String key) {
        // online returns the session, so this starts the service twice with the same key, and each
        // test relies on a repeated start working.
        s.online(key).online(key);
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
        // Each poll waits only for the time left, and the loop ends when poll returns null at the
        // deadline.
        for (Object e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            // Enums are compared by identity, and each event class is checked only against its own
            // getter, so a kind matches only events of its own class.
            if (e instanceof IContactsEvent && ((IContactsEvent<?>) e).getEContactsAction() == kind
                    || e instanceof IChatEvent && ((IChatEvent) e).getType() == kind
                    || e instanceof LoginEvent && ((LoginEvent) e).getStatus() == kind) {
                return e;
            }
        }
        // Events that did not match were already taken from the queue, so awaiting an earlier
        // event after a later one fails here.
        throw new AssertionError("no " + kind);
    }
}
