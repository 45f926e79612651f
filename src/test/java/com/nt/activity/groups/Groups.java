/*
 * Gives the group tests a signed-in session plus helpers that act the way the group screens do.
 * before() waits until StandIn.im() reports the account online and PEER's contact row is stored,
 * so every test starts with contacts loaded. group() posts the same EventBus create and
 * list-refresh requests the create screen posts, then groupId() polls the cluster table until a
 * row with that name exists. pushed() reads the queue got, where pushes that reached PEER collect,
 * and discards pushes until one of the wanted type arrives. The static helpers tap through rows,
 * dialogs and activity results, each ending in idle() so the main looper has run before the test
 * reads the screen.
 */
package com.nt.activity.groups;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.nt.AppSession;
import com.nt.activity.ClusterDetailsActivity;
import com.nt.bean.ClusterInfo;
import com.nt.db.DBManager;
import com.nt.event.IContactsEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/**
 * Seed user 10001 signed in as LoginActivity leaves it, with the ConnectionService MainActivity
 * starts; 10003 is a bare engine on the IM stand-in, and what the server pushes to it lands in got.
 */
final class Groups extends AppSession {
    /**
     * Peer account whose received pushes the tests check; GroupsTest imports it statically.
     */
    static final String PEER = "10003";

    @Override
    protected void before() throws Throwable {
        super.before();
        login(A).peer(PEER);
        online();
        // The contact request below is posted only once StandIn.im() sees the account online.
        await(() -> StandIn.im().isOnline(A));
        // the contacts tab, which leads to the groups, has loaded the contacts
        EventBus.getDefault().post(new IContactsEvent<String>(IContactsEvent.EContactsAction.GET_ALL_CONTRACTS));
        // Completion is judged by PEER's row appearing in the contacts table, not by any reply
        // event.
        await(() -> DBManager.instance(app).getContactsInfoDb().findByJid(PEER) != null);
    }

    /** The next push of this type that reached 10003 (10 s at most). */
    String pushed(int type) throws InterruptedException {
        // Each poll waits up to 10 s, so the limit applies per message, not in total. Pushes of
        // other types are consumed and lost, so a test must ask for pushes in the order they
        // arrive.
        for (String next; (next = got.poll(10, TimeUnit.SECONDS)) != null; ) {
            // Matching on the type plus a space keeps type 22 from matching a push that starts
            // with 228.
            if (next.startsWith(type + " ")) {
                return next;
            }
        }
        // Reached when a poll times out and returns null.
        throw new AssertionError("no push " + type + " reached " + PEER);
    }

    /** A group of 10001's, made as the create screen asks the service for it; its id. */
    String group(String name, String... members) throws Exception {
        // The creator is appended after the given members, so group("x", "10003") sends members
        // [10003, A].
        JSONObject request = new JSONObject().put("groupName", name).put("discription", "").put("announce", "")
                .put("members", new JSONArray(Arrays.asList(members)).put(A));
        EventBus.getDefault().post(new IContactsEvent<>(IContactsEvent.EContactsAction.CREATION_CLUSTER, request.toString()));
        // The list refresh follows the creation so that the new row reaches the cluster table that
        // groupId() polls.
        EventBus.getDefault().post(new IContactsEvent<String>(IContactsEvent.EContactsAction.GET_CLUSTER_LIST));
        return groupId(name);
    }

    /** The id of the group of this name once it is stored. */
    String groupId(String name) throws Exception {
        // A one-element array lets the lambda store the id, since a captured local must be
        // effectively final.
        String[] id = new String[1];
        await(() -> {
            List<ClusterInfo> list = new ArrayList<>();
            DBManager.instance(app).getClusterInfoDb().queryClusterInfoList(list);
            for (ClusterInfo group : list) {
                // Rows with other names leave id[0] unchanged; if several rows share the name, the
                // last one in the list wins.
                id[0] = name.equals(group.getName()) ? group.getGroupId() : id[0];
            }
            // The list is queried again on every attempt, and polling stops at the first pass that
            // finds a match.
            return id[0] != null;
        });
        return id[0];
    }

    /** The group's details as its chat's title opens them. */
    ClusterDetailsActivity details(String groupId) {
        return open(ClusterDetailsActivity.class, new Intent(app, ClusterDetailsActivity.class).putExtra("from", 0).putExtra("groupId", groupId));
    }

    /** The screen comes to the front again after the ones above it closed. */
    void reshow(Activity screen) {
        // Runs the full lifecycle back to resumed, so whatever the screen does on restart and
        // resume runs before the tests read it again.
        controller(screen).pause().stop().restart().start().resume();
        idle();
    }

    /** Taps the button (by id) in the list row that shows text. */
    static void tapIn(Activity screen, String text, int button) {
        View view = find(screen.getWindow().getDecorView(), text);
        assertNotNull(text + " not shown", view);
        // The row must hold the button: the loop climbs from the matched text through its parents
        // until one contains it.
        while (view.findViewById(button) == null) {
            view = (View) view.getParent();
        }
        // performClick returns true only when a click listener handled the tap.
        assertTrue(view.findViewById(button).performClick());
        idle();
    }

    /** Taps a view (by id) of the dialog or sheet on screen: R.id.yes answers a SelfDialog. */
    static void inDialog(int id) {
        // Uses the dialog shown most recently, so the dialog meant here must be the last one
        // opened.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    /** Hands the result a finished screen set to the screen that started it for one. */
    static void back(Activity from, Activity to) {
        // A result is handed over only once the started screen has called finish.
        assertTrue(from.isFinishing());
        // Takes the caller's pending startActivityForResult intent, so the result is paired with
        // that request.
        Intent request = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), parcelled(shadowOf(from).getResultIntent()));
        idle();
    }
}
