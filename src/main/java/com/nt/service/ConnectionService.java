/*
 * A started, unbound service. onStartCommand records the account and queues the logon on the
 * single worker; every EventBus request from the screens queues behind it and calls query or tell
 * on whichever engine is current. The engine, empno and password are shared by the main thread,
 * the worker and the engine's callback threads, so they are volatile, and each user copies engine
 * once before using it. Pushes come in through ImHandler on the engine's thread, are parsed,
 * stored through DBManager and posted again. A failed logon or a kick-out clears empno so the next
 * start tries again.
 */
package com.nt.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;

import com.mivetec.es.communicate.core.Configuration;
import com.mivetec.es.communicate.framework.BasicEventListener;
import com.mivetec.es.communicate.framework.EngineEventListener;
import com.mivetec.es.communicate.framework.ICustomizeHandler;
import com.mivetec.es.communicate.framework.IRapidPassiveEngine;
import com.mivetec.es.communicate.framework.Basic.RapidEngineFactory;
import com.mivetec.es.communicate.proto.RespLogon;
import com.nt.application.App;
import com.nt.bean.ClusterFile;
import com.nt.bean.ClusterInfo;
import com.nt.bean.ClusterUnread;
import com.nt.bean.ContactsInfo;
import com.nt.bean.Department;
import com.nt.bean.GlobalSearch;
import com.nt.bean.MessageInfo;
import com.nt.bean.Notify;
import com.nt.bean.One2Unread;
import com.nt.bean.SearchContact;
import com.nt.conmon.Constants;
import com.nt.control.NotificationControl;
import com.nt.db.ClusterInfoDb;
import com.nt.db.DBManager;
import com.nt.db.MessageInfoDb;
import com.nt.event.IChatEvent;
import com.nt.event.IContactsEvent;
import com.nt.event.IContactsEvent.EContactsAction;
import com.nt.event.LoginEvent;
import com.nt.event.MessageEvent;
import com.nt.event.MessageStatus;
import com.nt.im.InformationType;
import com.nt.kernel.KernelHouse;
import com.nt.utils.JsonParseUtils;
import com.nt.utils.L;
import com.nt.utils.ScreenManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the IM engine logged on for the account it is started with (extras "empno" and "password",
 * the IM key) and joins it to the app: engine events become LoginEvents, the screens' IContactsEvent
 * and MessageEvent requests go to the app server ("_0") as custom queries with their InformationType
 * code and come back as the events the screens wait for, and what the server pushes (chat
 * messages, notices, group changes) is stored and posted as IChatEvents.
 */
public class ConnectionService extends Service {

    /**
     * Logon and every request run here one after another, so a request posted while the logon is
     * still going waits for it. Engine callbacks never block on it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Published only after a successful initialize and cleared by close or conflict; while it is
     * null, queries answer null and tells are dropped.
     */
    private volatile IRapidPassiveEngine engine;
    /** the account and key of the engine that is logged on or logging on; null when logged off */
    private volatile String empno;
    /**
     * Compared with the incoming key in onStartCommand and never cleared, so whether the same
     * account logs on again depends only on empno.
     */
    private volatile String password;
    /** screen off starts the 1-pixel keep-alive screen, screen on finishes it */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                ScreenManager.getScreenManagerInstance(context).startActivity(context);
            } else {
                ScreenManager.getScreenManagerInstance(context).finishActivity();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; screens reach it only through EventBus.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From here the @Subscribe methods below receive the screens' requests, until onDestroy
        // unregisters them.
        EventBus.getDefault().register(this);
        // opened here, once, before the worker and the engine's thread both reach for it
        DBManager.instance(this);
        // Messages and notices arrive only through this service, so the notifier must be listening
        // before its engine logs on.
        NotificationControl.getInstance(this);
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screen.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on and off are only delivered to receivers registered at run time like this one;
        // it is unregistered in onDestroy.
        registerReceiver(screenReceiver, screen);
    }

    /**
     * Called again and again by the screens: a new logon starts only for another account or key,
     * or after the last one failed or was pushed out.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String user = intent == null ? null : intent.getStringExtra("empno");
        final String key = intent == null ? null : intent.getStringExtra("password");
        // Example: another start with the same empno and key while logged on queues nothing, but
        // after a failure or a kick-out empno is null, so the same pair queues a new logon.
        if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(key)
                && !(user.equals(empno) && key.equals(password))) {
            // Recorded before the worker runs, so a quick second start with the same pair is
            // ignored instead of queuing a second logon.
            empno = user;
            password = key;
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    logon(user, key);
                }
            });
        }
        // With START_REDELIVER_INTENT the system restarts the service with the last intent, so the
        // extras are there to log on again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(screenReceiver);
        // shutdownNow interrupts the running job and drops the queued requests; a logon still
        // inside initialize sees isShutdown afterwards and closes its own engine.
        worker.shutdownNow();
        close();
        super.onDestroy();
    }

    /**
     * Clears the field before closing, so requests that read it afterwards get null rather than
     * the closing engine.
     */
    private void close() {
        IRapidPassiveEngine e = engine;
        engine = null;
        if (e != null) {
            e.close();
        }
    }

    /** An engine logs on once, so each logon takes a new one. */
    private void logon(String user, String key) {
        // Closes the previous engine before the new one logs on; requests queued after this one
        // run against the new engine.
        close();
        final IRapidPassiveEngine e = RapidEngineFactory.CreatePassiveEngine();
        e.setEngineEventListener(new EngineEventListener() {
            @Override
            public void connectionRebuildStart() {
            }

            @Override
            public void connectionInterrupted() {
                EventBus.getDefault().post(new LoginEvent(LoginEvent.eConnect.connection_interrupted));
            }

            @Override
            public void relogonCompleted(RespLogon logon) {
                EventBus.getDefault().post(new LoginEvent(LoginEvent.eConnect.re_logon_completed));
            }

            // Raw messages are not used; everything the server pushes arrives through
            // ImHandler.handleInformation.
            @Override
            public void messageReceived(String sender, int len, byte[] msg, String type) {
            }
        });
        e.getBasicOutter().addBasicEventListener(new BasicEventListener() {
            @Override
            public void beingKickedOut() {
                // The engine captured here, not the field, is passed, so conflict can tell whether
                // it is still the current one.
                conflict(e);
            }

            @Override
            public void beingPushedOut() {
                conflict(e);
            }
        });
        // Blocks the worker until the logon answers; the new ImHandler then receives every later
        // push and server query.
        RespLogon resp = e.initialize(user, key, "", 0, new ImHandler(), getApplicationContext());
        if (resp == null || resp.getLogonResult() != 0) {
            L.e("IM logon failed: " + (resp == null ? "no answer" : resp.getFailureCause()));
            // Stored for a moment so close() shuts this failed engine down the usual way.
            engine = e;
            close();
            // Cleared only if no newer start replaced the account, so an old logon failing does
            // not undo a newer one; with empno null, the next start for this account logs on
            // again.
            if (user.equals(empno)) {
                empno = null;
            }
            EventBus.getDefault().post(new LoginEvent(LoginEvent.eConnect.login_fail));
            return;
        }
        // Published only after logon succeeds, so query never uses an engine that is still logging
        // on.
        engine = e;
        if (worker.isShutdown()) { // destroyed while logging on
            close();
        }
    }

    /** The engine shuts itself down after telling; a later start logs on again. */
    private void conflict(IRapidPassiveEngine e) {
        // Only the current engine clears the account; a late notice from an engine already
        // replaced leaves the new logon alone, though the conflict event is still posted.
        if (engine == e) {
            engine = null;
            empno = null;
        }
        EventBus.getDefault().post(new LoginEvent(LoginEvent.eConnect.conflict));
    }

    private class ImHandler implements ICustomizeHandler {
        /**
         * Starts with the app server's address from Constants; the engine may replace it through
         * setUserConfiguration.
         */
        private Configuration configuration = new Configuration(Constants.IP, Constants.PORT);

        @Override
        public void handleInformation(String sender, int type, byte[] obj) {
            try {
                // The payload is decoded as UTF-8 text; receive ignores a type that maps to null.
                receive(InformationType.getInformationTypeByCode(type), new String(obj, StandardCharsets.UTF_8));
            } catch (Exception e) {
                L.e("information " + type + " from " + sender + ": " + e);
            }
        }

        @Override
        public byte[] handleQuery(String sender, int type, byte[] obj) {
            // Queries from the server to this client are answered with an empty payload.
            return new byte[0];
        }

        @Override
        public void setUserConfiguration(Configuration configuration) {
            this.configuration = configuration;
        }

        @Override
        public Configuration getUserConfiguration() {
            return configuration;
        }
    }

    // ------------------------------------------------------------------ what the server pushes

    private void receive(InformationType type, String content) throws JSONException {
        if (type == null) {
            return;
        }
        switch (type) {
            case MESSAGE_ONE2_SERVER:
            case MESSAGE_CLUSTER_SERVER: {
                // Parsed against the logged-on account and getChatFromJid; when parsing gives
                // null, nothing is stored or posted.
                MessageInfo info = JsonParseUtils.parseMessageInfo(content, empno,
                        KernelHouse.instance().getChatFromJid(), false);
                if (info != null) {
                    // Stored before the event is posted, so a screen that reloads on it already
                    // finds the row.
                    db().getMessageInfoDb().insertOneNotifyMessage(info);
                    EventBus.getDefault().post(new IChatEvent(info, IChatEvent.MsgType.on_receive));
                }
                break;
            }
            case TODO_NOTIFY:
            case NOTIFY_RECEIVER:
            case NOTICE_RECEIVER:
            case NEWS_RECEIVER:
            case EMAIL_RECEIVER:
                notice(type, new JSONObject(content));
                break;
            case LEAVE_CLUSTER_MESSAGE:
            case DELETE_CLUSTER_MESSAGE:
            case ADD_CLUSTER_MEMBER_MESSAGE:
            case CREATION_CLUSTER_MESSAGE:
            case UPDATE_CLUSTER_NAME_MESSAGE:
            case CLUSTER_TRANSFER_MESSAGE:
                clusterChanged(type, content);
                break;
            default:
                break;
        }
    }

    /** A notice carries its title and the new count of unread items of its kind. */
    private void notice(InformationType type, JSONObject content) {
        // optInt gives 0 when "count" is missing, which resets that kind's counter.
        int count = content.optInt("count");
        switch (type) {
            case TODO_NOTIFY:
                App.todoCount = count;
                break;
            case NOTIFY_RECEIVER:
                App.notifyCount = count;
                break;
            case NOTICE_RECEIVER:
                App.noticeCount = count;
                break;
            case NEWS_RECEIVER:
                App.newsCount = count;
                break;
            // default covers EMAIL_RECEIVER, the only other type receive sends here.
            default:
                App.emailCount = count;
                break;
        }
        Notify notify = new Notify();
        notify.empno = empno;
        notify.title = content.optString("title");
        notify.informationType = type;
        EventBus.getDefault().post(new IChatEvent(notify, IChatEvent.MsgType.on_notification));
        // The second event makes count badges read the App counters that were just set.
        EventBus.getDefault().post(new IChatEvent(IChatEvent.MsgType.refresh_messages_count));
    }

    /** The push carries the group as it is now, with its members' EMPNOs. */
    private void clusterChanged(InformationType type, String content) throws JSONException {
        // The same content is read twice: once as a ClusterInfo, and below for its raw "Members"
        // array.
        ClusterInfo pushed = JsonParseUtils.parseCluster(content, 0);
        String groupId = pushed.getGroupId();
        ClusterInfoDb clusters = db().getClusterInfoDb();
        // Delete drops the row, and rename and transfer change one column. The other pushes
        // (leave, add member, creation) are judged by membership: without this account in Members
        // the group is dropped here. Otherwise its member size is updated, or it is appended when
        // not yet stored.
        if (type == InformationType.DELETE_CLUSTER_MESSAGE) {
            clusters.deleteClusterInfo(groupId);
        } else if (type == InformationType.UPDATE_CLUSTER_NAME_MESSAGE) {
            clusters.updateClusterName(pushed.getName(), groupId);
        } else if (type == InformationType.CLUSTER_TRANSFER_MESSAGE) {
            clusters.updateClusterCreatorId(pushed.getCreatorId(), groupId);
        } else if (!isMember(new JSONObject(content).getJSONArray("Members"))) {
            clusters.deleteClusterInfo(groupId);
        } else {
            ClusterInfo known = clusters.queryByGroupId(groupId);
            // The group counts as known only when the returned row carries the same id.
            if (known != null && groupId.equals(known.getGroupId())) {
                clusters.updateClusterMemberSize(pushed.getMemberSize(), groupId);
            } else {
                // There is no single-row insert here: the whole stored list is read, the new group
                // appended and the list written back.
                List<ClusterInfo> list = new ArrayList<>();
                clusters.queryClusterInfoList(list);
                list.add(pushed);
                clusters.updateClusterInfoList(list);
            }
        }
        // Posted for every type of group push, after the database has changed.
        EventBus.getDefault().post(new IChatEvent(IChatEvent.MsgType.change_cluster));
    }

    /**
     * Compares each member with the logged-on empno; false for an empty array, and also while
     * logged off, when empno is null.
     */
    private boolean isMember(JSONArray members) throws JSONException {
        for (int i = 0; i < members.length(); i++) {
            if (members.getString(i).equals(empno)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ what the screens ask for

    @Subscribe
    public void onIContactsEvent(final IContactsEvent event) {
        // Queued on the worker so the blocking query never runs on the poster's thread and waits
        // behind any logon in progress; an exception is logged and no reply event is posted.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request(event);
                } catch (Exception e) {
                    L.e(event.getEContactsAction() + ": " + e);
                }
            }
        });
    }

    @Subscribe
    public void onMessageEvent(final MessageEvent event) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Anything other than send_message is taken as a history request.
                    if (event.getEvent() == MessageEvent.messageEnum.send_message) {
                        send(event.getMessageInfo(), event.getBody());
                    } else {
                        loadHistory(event.getJid(), event.getType(), event.getTime());
                    }
                } catch (Exception e) {
                    L.e(event.getEvent() + ": " + e);
                }
            }
        });
    }

    /**
     * Each case sends a screen action under its server code. A null reply (logged off or timed
     * out) usually posts nothing; department, user info, the two searches, head image and the
     * operate cases still post a null or FAILURE result.
     */
    @SuppressWarnings("unchecked")
    private void request(IContactsEvent event) throws JSONException {
        String temp = event.getTemp();
        String reply;
        switch (event.getEContactsAction()) {
            case GET_ALL_CONTRACTS:
                // The stored contacts are replaced by the full list before it is returned.
                reply = query(InformationType.GET_ALL_CONTRACTS, "");
                if (reply != null) {
                    List<ContactsInfo> contacts = contacts(new JSONArray(reply));
                    db().getContactsInfoDb().updateContactsInfoList(contacts);
                    post(new IContactsEvent<ContactsInfo>(EContactsAction.RETURN_GET_ALL_CONTRACTS, contacts));
                }
                break;
            case All_DEPARTMENT: {
                reply = query(InformationType.All_DEPARTMENT, "");
                Department department = reply == null ? null : JsonParseUtils.parseDepartment(reply);
                if (department == null) {
                    post(new IContactsEvent<Department>(EContactsAction.RETURN_All_DEPARTMENT_FAILURE));
                    break;
                }
                App.instance.setDepartment(department);
                List<Department> nodes = new ArrayList<>();
                // Depth-first and without the root: for root R with children A (which has child
                // A1) and B, nodes becomes A, A1, B.
                flatten(department, nodes);
                // Sticky, so a screen that registers later still gets the flat list; the RETURN
                // event only signals that loading finished.
                EventBus.getDefault().postSticky(new IContactsEvent<Department>(EContactsAction.STICKY_DEPARTMENT, nodes));
                post(new IContactsEvent<Department>(EContactsAction.RETURN_All_DEPARTMENT));
                break;
            }
            case GET_USER_LIST:
                // The request's list goes out as a JSON array, and the reply comes back with the
                // request's id so the asker can match it.
                reply = query(InformationType.GET_USER_LIST, new JSONArray((List<String>) event.getList()).toString());
                if (reply != null) {
                    post(new IContactsEvent<ContactsInfo>(EContactsAction.RETURN_USER_LIST, event.getId(),
                            contacts(new JSONArray(reply))));
                }
                break;
            case GET_USER_INFO: {
                reply = query(InformationType.GET_USER_INFO, temp);
                ContactsInfo contact = reply == null ? null : JsonParseUtils.parseContactsInfo(reply);
                if (contact != null) {
                    db().getContactsInfoDb().updateContactsInfo(contact);
                }
                // Posted even when contact is null, which tells the screen the lookup failed.
                post(new IContactsEvent<ContactsInfo>(EContactsAction.RETURN_USER_INFO, contact));
                break;
            }
            case SEARCH_All_CONTACTS: {
                reply = query(InformationType.SEARCH_All_CONTACTS, temp);
                SearchContact found = null;
                if (reply != null) {
                    JSONObject o = new JSONObject(reply);
                    found = new SearchContact();
                    // A reply missing any of these keys throws, and the screen gets no event.
                    found.setCountNumber(o.getString("countNumber"));
                    found.getContactsInfos().addAll(contacts(o.getJSONArray("contacts")));
                }
                post(new IContactsEvent<SearchContact>(EContactsAction.RETURN_SEARCH_All_CONTACTS, found));
                break;
            }
            case SEARCH_All_GLOBAL: {
                // The screen's SEARCH_All_GLOBAL is sent as the server's SEARCH_GLOBAL code.
                reply = query(InformationType.SEARCH_GLOBAL, temp);
                GlobalSearch found = null;
                if (reply != null) {
                    JSONObject o = new JSONObject(reply);
                    found = new GlobalSearch();
                    found.setUserCount(o.getString("userCount"));
                    found.setDeptCount(o.getString("deptCount"));
                    found.setGroupCount(o.getString("groupCount"));
                    found.getContactsInfos().addAll(contacts(o.getJSONArray("users")));
                    JSONArray depts = o.getJSONArray("depts");
                    for (int i = 0; i < depts.length(); i++) {
                        found.getDepartments().add(JsonParseUtils.parseDepartment(depts.getString(i)));
                    }
                    found.getClusterInfos().addAll(clusters(o.getJSONArray("groups")));
                }
                post(new IContactsEvent<GlobalSearch>(EContactsAction.RETURN_SEARCH_All_GLOBAL, found));
                break;
            }
            case GET_CLUSTER_LIST:
                // The stored group list is replaced by the server's full list.
                reply = query(InformationType.GET_ALL_CLUSTER, "");
                if (reply != null) {
                    List<ClusterInfo> clusters = clusters(new JSONArray(reply));
                    db().getClusterInfoDb().updateClusterInfoList(clusters);
                    post(new IContactsEvent<ClusterInfo>(EContactsAction.RETURN_CLUSTER_LIST, clusters));
                }
                break;
            case GET_CLUSTER_MEMBER: {
                reply = query(InformationType.GET_CLUSTER_MEMBER, temp);
                // An empty reply also counts as no group, and nothing is posted then.
                ClusterInfo cluster = TextUtils.isEmpty(reply) ? null : JsonParseUtils.parseCluster(reply, 1);
                if (cluster != null) {
                    db().getClusterInfoDb().updateClusterMemberSize(cluster.getMemberSize(), cluster.getGroupId());
                    post(new IContactsEvent<ClusterInfo>(EContactsAction.RETURN_CLUSTER_MEMBER, cluster));
                }
                break;
            }
            case CREATION_CLUSTER:
                operate(InformationType.CREATION_CLUSTER, temp, EContactsAction.CREATION_SUCCEED,
                        EContactsAction.CREATION_FAILURE);
                break;
            case ADD_CLUSTER_MEMBER:
                operate(InformationType.ADD_CLUSTER_MEMBERS, temp, EContactsAction.ADD_CREATION_MEMBER_SUCCEED,
                        EContactsAction.ADD_CREATION_MEMBER_FAILURE);
                break;
            case DELETE_CLUSTER_MEMBER:
                operate(InformationType.DELETE_CLUSTER_MEMBERS, temp, EContactsAction.DELETE_CREATION_MEMBER_SUCCEED,
                        EContactsAction.DELETE_CREATION_MEMBER_FAILURE);
                break;
            case DELETE_CLUSTER:
                operate(InformationType.DELETE_CLUSTER, temp, EContactsAction.DELETE_CLUSTER_SUCCEED,
                        EContactsAction.DELETE_CLUSTER_FAILURE);
                break;
            case LEAVE_CLUSTER:
                operate(InformationType.LEAVE_CLUSTER, temp, EContactsAction.LEAVE_CLUSTER_SUCCEED,
                        EContactsAction.LEAVE_CLUSTER_FAILURE);
                break;
            case UPDATE_CLUSTER_NAME:
                operate(InformationType.UPDATE_CLUSTER_NAME, temp, EContactsAction.UPDATE_CLUSTER_NAME_SUCCEED,
                        EContactsAction.UPDATE_CLUSTER_NAME_FAILURE);
                break;
            case TRANSFER_CLUSTER:
                // The stored owner changes only after the server confirms, and temp must carry
                // groupOwner and groupId.
                if (operate(InformationType.CLUSTER_TRANSFER, temp, EContactsAction.TRANSFER_CLUSTER_SUCCEED,
                        EContactsAction.TRANSFER_CLUSTER_FAILURE)) {
                    JSONObject o = new JSONObject(temp);
                    db().getClusterInfoDb().updateClusterCreatorId(o.getString("groupOwner"), o.getString("groupId"));
                }
                break;
            // no code of its own: "type" in the request tells adding ("1") from removing ("0")
            case ADD_CLUSTER_MANAGEMENT:
                operate(InformationType.CLUSTER_MEMBERS_ADD_OR_DELETE, temp,
                        EContactsAction.ADD_CREATION_MANAGEMENT_SUCCEED, EContactsAction.ADD_CREATION_MANAGEMENT_FAILURE);
                break;
            case DELETE_CLUSTER_MANAGEMENT:
                operate(InformationType.CLUSTER_MEMBERS_ADD_OR_DELETE, temp,
                        EContactsAction.DELETE_CREATION_MANAGEMENT_SUCCEED, EContactsAction.DELETE_CREATION_MANAGEMENT_FAILURE);
                break;
            case MODIFICATION_HEAD_IMAGE: {
                // The server answers with the updated contact, which replaces the stored one.
                reply = query(InformationType.MODIFICATION_HEAD_IMAGE, temp);
                ContactsInfo me = TextUtils.isEmpty(reply) ? null : JsonParseUtils.parseContactsInfo(reply);
                if (me != null) {
                    db().getContactsInfoDb().updateContactsInfo(me);
                }
                post(new IContactsEvent<ContactsInfo>(me != null ? EContactsAction.RETURN_MODIFICATION_HEAD_IMAGE_SUCCEED
                        : EContactsAction.RETURN_MODIFICATION_HEAD_IMAGE_FAILURE));
                break;
            }
            case QUERY_CREATION_FILE:
                reply = query(InformationType.QUERY_CREATION_FILE, temp);
                if (reply != null) {
                    JSONArray array = new JSONArray(reply);
                    List<ClusterFile> files = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        files.add(JsonParseUtils.parseClusterFile(array.getString(i)));
                    }
                    post(new IContactsEvent<ClusterFile>(EContactsAction.RETURN_CREATION_FILE, files));
                }
                break;
            case CLUSTER_MESSAGE_STATUS:
                reply = query(InformationType.CLUSTER_MESSAGE_STATUS, temp);
                if (reply != null) {
                    JSONObject o = new JSONObject(reply);
                    // Two events from one reply: read members first, then unread.
                    post(new IContactsEvent<ContactsInfo>(EContactsAction.CLUSTER_MESSAGE_STATUS_READ,
                            contacts(o.getJSONArray("read"))));
                    post(new IContactsEvent<ContactsInfo>(EContactsAction.CLUSTER_MESSAGE_STATUS_UNREAD,
                            contacts(o.getJSONArray("unread"))));
                }
                break;
            // told to the server, nothing comes back
            case SAVE_CREATION_FILES:
                tell(InformationType.SAVE_CREATION_FILES, temp);
                break;
            case MESSAGE_ONE2_SERVER_UNREAD:
                tell(InformationType.MESSAGE_ONE2_SERVER_UNREAD, temp);
                break;
            case MESSAGE_CLUSTER_SERVER_UNREAD:
                tell(InformationType.MESSAGE_CLUSTER_SERVER_UNREAD, temp);
                break;
            case SYNC_MESSAGE_ONE2_UNREAD:
                syncOne2Unread(temp);
                break;
            case SYNC_MESSAGE_CLUSTER_UNREAD:
                syncClusterUnread(temp);
                break;
            // Asks the server about every locally stored message id of this account, one-to-one
            // and group separately; ids a and b go out as {"ChatRecordId":["a","b"]}. An empty
            // list sends nothing.
            case SYNC_MESSAGE_UNREAD: {
                List<String> ids = new ArrayList<>();
                db().getMessageInfoDb().queryMessageIds(ids, empno);
                if (!ids.isEmpty()) {
                    syncOne2Unread(new JSONObject().put("ChatRecordId", new JSONArray(ids)).toString());
                }
                // The same list is reused for the group ids, so it is emptied first.
                ids.clear();
                db().getMessageInfoDb().queryClusterMessageIds(ids, empno);
                if (!ids.isEmpty()) {
                    syncClusterUnread(new JSONObject().put("ChatRecordId", new JSONArray(ids)).toString());
                }
                break;
            }
            case SYNC_MESSAGES:
                // The history is stored in bulk, then on_refresh makes chat lists reload from the
                // database.
                reply = query(InformationType.MESSAGE_HISTORY, "");
                if (reply != null) {
                    db().getMessageInfoDb().insertListNotifyMessage(messages(new JSONArray(reply)));
                    EventBus.getDefault().post(new IChatEvent(IChatEvent.MsgType.on_refresh));
                }
                break;
            default:
                break;
        }
    }

    /** Sends an operation the server answers with {"status": true|false}; posts its result. */
    private boolean operate(InformationType type, String content, EContactsAction succeed, EContactsAction failure) {
        // A missing or non-JSON reply, or a status that is absent or false, counts as failure.
        String reply = query(type, content);
        boolean ok = false;
        try {
            ok = reply != null && new JSONObject(reply).optBoolean("status");
        } catch (JSONException e) {
            L.e(type + " reply: " + reply);
        }
        post(new IContactsEvent<String>(ok ? succeed : failure));
        return ok;
    }

    /** The server answers with the read state of the messages named: {MessageId, NotifyStatus}. */
    private void syncOne2Unread(String ids) throws JSONException {
        // ids is the whole request text as the caller built it, such as {"ChatRecordId":[...]}.
        String reply = query(InformationType.MESSAGE_ONE2_UNREAD, ids);
        if (reply == null) {
            return;
        }
        JSONArray array = new JSONArray(reply);
        List<One2Unread> states = new ArrayList<>();
        List<String> changed = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            One2Unread state = new One2Unread();
            state.setMessageId(array.getJSONObject(i).getString("MessageId"));
            state.setNotifyStatus(array.getJSONObject(i).getInt("NotifyStatus"));
            states.add(state);
            // Every id in the reply is read back and posted again, whether or not its status
            // changed.
            changed.add(state.getMessageId());
        }
        // Stored before updated() reads the rows back.
        db().getMessageInfoDb().updateNotifyStatusByIds(states);
        updated(changed);
    }

    /** The server answers with how many members have not read each message: {MessageId, UnreadCounts}. */
    private void syncClusterUnread(String ids) throws JSONException {
        String reply = query(InformationType.MESSAGE_CLUSTER_UNREAD, ids);
        if (reply == null) {
            return;
        }
        JSONArray array = new JSONArray(reply);
        List<ClusterUnread> states = new ArrayList<>();
        List<String> changed = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ClusterUnread state = new ClusterUnread();
            state.setMessageId(array.getJSONObject(i).getString("MessageId"));
            state.setUnreadCounts(array.getJSONObject(i).getInt("UnreadCounts"));
            states.add(state);
            changed.add(state.getMessageId());
        }
        db().getMessageInfoDb().updateClusterUnreadIds(states);
        updated(changed);
    }

    /** Shows the rows again as they are stored now. */
    private void updated(List<String> ids) {
        List<MessageInfo> rows = new ArrayList<>();
        for (String id : ids) {
            rows.add(db().getMessageInfoDb().queryOneMessageByid(new MessageInfo(), id));
        }
        // All rows go out together in one update_messages_list event.
        EventBus.getDefault().post(new IChatEvent(rows, IChatEvent.MsgType.update_messages_list));
    }

    // ------------------------------------------------------------------ chat

    /** The row SyncMessageThread stored (status 3) becomes sent or failed by the server's answer. */
    private void send(MessageInfo message, String body) {
        // Account type 6 picks the group send code; any other type is sent one-to-one.
        InformationType type = message.getAccountType() == 6 ? InformationType.MESSAGE_CLUSTER_SERVER
                : InformationType.MESSAGE_ONE2_SERVER;
        // body is the prepared request text; the message itself only supplies its id and account
        // type here.
        String reply = query(type, body);
        boolean ok = false;
        try {
            ok = reply != null && new JSONObject(reply).optBoolean("status");
        } catch (JSONException e) {
            L.e("send reply: " + reply);
        }
        // A missing, unparsable or false-status reply marks the message failed, both in the
        // database and in the posted event.
        message.setStatus(ok ? MessageStatus.SUCCESS : MessageStatus.FAILURE);
        db().getMessageInfoDb().updateOneMessageStatus(message.getId(), message.getStatus());
        EventBus.getDefault().post(new IChatEvent(message,
                ok ? IChatEvent.MsgType.on_send_success : IChatEvent.MsgType.on_send_fail));
    }

    /** Older messages of a chat (type 2: a group) than the one at the top: null when none came. */
    private void loadHistory(String jid, int type, long before) throws JSONException {
        // With normalCount 20 the request reads {"jid":"a","time":5000,"count":20}, asking for up
        // to 20 messages before that time.
        String request = new JSONObject().put("jid", jid).put("time", before)
                .put("count", db().getMessageInfoDb().normalCount).toString();
        // Type 2 picks the group history code, any other type the one-to-one code.
        String reply = query(type == 2 ? InformationType.CLUSTER_MESSAGE_HISTORY
                : InformationType.MESSAGE_ONE2_HISTORY, request);
        List<MessageInfo> list = null;
        if (reply != null) {
            list = messages(new JSONArray(reply));
            db().getMessageInfoDb().insertListNotifyMessage(list);
        }
        // Posted even with a null list, so the screen always gets an answer.
        EventBus.getDefault().post(new IChatEvent(list, IChatEvent.MsgType.on_load_history_msg));
    }

    /** Messages from the server's history count as read (or, for one's own, as sent). */
    private List<MessageInfo> messages(JSONArray array) throws JSONException {
        List<MessageInfo> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Parsed the same way as a live push; items that give null are skipped.
            MessageInfo info = JsonParseUtils.parseMessageInfo(array.getString(i), empno,
                    KernelHouse.instance().getChatFromJid(), false);
            if (info == null) {
                continue;
            }
            info.setStatus(MessageStatus.SUCCESS);
            list.add(info);
        }
        return list;
    }

    // ------------------------------------------------------------------ helpers

    /** The app server's answer, or null when logged off or no answer came in time. */
    private String query(InformationType type, String content) {
        // Copied once so a concurrent close cannot null it between the check and the call.
        IRapidPassiveEngine e = engine;
        if (e == null) {
            return null;
        }
        try {
            // getType() is the numeric code the server dispatches on; the content goes out as
            // UTF-8 and the answer is decoded the same way.
            byte[] reply = e.getCustomizeOutter().query(type.getType(), content.getBytes(StandardCharsets.UTF_8));
            return reply == null ? null : new String(reply, StandardCharsets.UTF_8);
        } catch (RuntimeException ex) { // the engine's query dereferences the missing answer on a timeout
            L.e(type + " query: " + ex);
            return null;
        }
    }

    /**
     * No answer is awaited, and while logged off the content is dropped without notice.
     */
    private void tell(InformationType type, String content) {
        IRapidPassiveEngine e = engine;
        if (e != null) {
            e.getCustomizeOutter().send(type.getType(), content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * getString gives each element's text, whether it is a nested object or a JSON string, and
     * each is parsed on its own.
     */
    private static List<ContactsInfo> contacts(JSONArray array) throws JSONException {
        List<ContactsInfo> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(JsonParseUtils.parseContactsInfo(array.getString(i)));
        }
        return list;
    }

    private static List<ClusterInfo> clusters(JSONArray array) throws JSONException {
        List<ClusterInfo> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(JsonParseUtils.parseCluster(array.getString(i), 0));
        }
        return list;
    }

    private static void flatten(Department department, List<Department> nodes) {
        for (Department child : department.getDepartments()) {
            nodes.add(child);
            flatten(child, nodes);
        }
    }

    /**
     * Looked up on every use; the instance is first created in onCreate.
     */
    private DBManager db() {
        return DBManager.instance(this);
    }

    private static void post(IContactsEvent<?> event) {
        EventBus.getDefault().post(event);
    }
}
