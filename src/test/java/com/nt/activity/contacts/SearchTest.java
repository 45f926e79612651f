/*
 * Covers the global search screen reached from several search bars, and the contact search screen.
 * The Directory rule starts each test with A signed in and the main screen open. The search helper
 * types a query and presses the search button. Results are read as pipe-joined text and opened by
 * tapping their text. The paging test creates its groups and removes them again through EventBus
 * contact events, so the groups it adds do not stay behind.
 */
package com.nt.activity.contacts;

import static com.nt.AppSession.await;
import static com.nt.AppSession.awaitText;
import static com.nt.AppSession.awaitToast;
import static com.nt.AppSession.tab;
import static com.nt.AppSession.tap;
import static com.nt.AppSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nt.R;
import com.nt.activity.ChatActivity;
import com.nt.activity.DepartmentActivity;
import com.nt.activity.GlobalSearchActivity;
import com.nt.activity.PersonalDetailsActivity;
import com.nt.activity.SearchActivity;
import com.nt.bean.ClusterInfo;
import com.nt.event.IContactsEvent;
import com.nt.event.IContactsEvent.EContactsAction;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Global search from the search bars, and the contact search. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public final Directory s = new Directory();

    @Test
    public void searchBarsFindPeopleDepartmentsAndGroupsThatOpen() throws Exception {
        View screen = s.main.findViewById(R.id.content);
        tap(screen, "搜索"); // the home tab's bar
        GlobalSearchActivity search = s.next(GlobalSearchActivity.class);
        // Three search screens are opened from three bars. Only the first searches; the last stays
        // empty to show that each reply goes to the screen that asked.
        tab(s.main, R.id.tv_tab_third);
        tap(screen, "搜索");
        s.next(GlobalSearchActivity.class);
        s.main.findViewById(R.id.ll_department).performClick();
        s.next(DepartmentActivity.class).findViewById(R.id.rl_search).performClick();
        GlobalSearchActivity above = s.next(GlobalSearchActivity.class);

        View results = search.findViewById(R.id.sv_all);
        search(search, "研发");
        awaitText(results, "研发群");
        // Results are grouped under headings; no person matches this text.
        assertEquals("部门|研发部|群组|研发群|", texts(results));
        assertEquals("", texts(above.findViewById(R.id.sv_all))); // another search screen's reply is not shown there
        search.findViewById(R.id.rb_user).performClick();
        // The people tab has nothing for this query, so its empty notice shows.
        assertEquals(View.VISIBLE, search.findViewById(R.id.tv_no_content).getVisibility());
        search.findViewById(R.id.rb_all).performClick();
        tap(results, "研发群");
        Intent chat = s.started();
        // A group result starts its chat with type 2 and the group's jid.
        assertEquals(ChatActivity.class.getName() + " g1001 2", chat.getComponent().getClassName() + " "
                + chat.getStringExtra("jid") + " " + chat.getIntExtra("type", -1));
        tap(results, "研发部");
        DepartmentActivity department = s.next(DepartmentActivity.class);
        awaitText(department.findViewById(R.id.isv_roster), "李娜"); // its members

        // Searching again on the same screen replaces the earlier results.
        search(search, "李");
        awaitText(results, "李娜");
        tap(results, "李娜");
        awaitText(s.next(PersonalDetailsActivity.class).findViewById(R.id.tv_full_name), "李娜");
    }

    @Test
    public void aGroupFoundBeforeTheGroupListLoadedOpensUnderItsName() throws Exception {
        GlobalSearchActivity search = s.open(GlobalSearchActivity.class); // the groups were never listed on this install
        search(search, "研发群");
        View results = search.findViewById(R.id.sv_all);
        awaitText(results, "研发群");
        tap(results, "研发群");
        ChatActivity chat = s.next(ChatActivity.class);
        // The title comes from the search result, since no group list was ever loaded.
        assertEquals("研发群", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void moreResultsLoadPageByPageWithoutRepeats() throws Exception {
        // A unique token keeps groups from other tests or runs out of the results.
        String token = "t" + System.nanoTime();
        for (int i = 1; i <= 11; i++) { // more groups than a page holds
            // Each creation event carries a JSON body naming the group and its two members.
            EventBus.getDefault().post(new IContactsEvent<>(EContactsAction.CREATION_CLUSTER,
                    "{\"groupName\":\"" + token + "-" + i + "\",\"members\":[\"10001\",\"10003\"]}"));
        }
        GlobalSearchActivity search = s.open(GlobalSearchActivity.class);
        search(search, token);
        awaitText(search.findViewById(R.id.sv_all), token + "-1");
        final View list = search.findViewById(R.id.group_list);
        // The first page holds 10 groups, one short of the 11 created.
        assertEquals(10, groups(list).size());
        ListAdapter rows = ((ListView) list).getAdapter();
        // The footer is the adapter's last row. It is built through getView, as it may not be laid
        // out.
        tap(rows.getView(rows.getCount() - 1, null, (ListView) list), "查看更多"); // the footer below the rows
        await(() -> groups(list).size() > 10);
        List<String> names = new ArrayList<>();
        for (ClusterInfo group : groups(list)) {
            names.add(group.getName());
            // Every group found is deleted as it is listed, so the later search finds none.
            EventBus.getDefault().post(new IContactsEvent<>(EContactsAction.DELETE_CLUSTER, group.getGroupId()));
        }
        // A set and a list that are both 11 long prove eleven distinct names with no repeat across
        // pages.
        assertEquals(11, new LinkedHashSet<>(names).size());
        assertEquals(11, names.size());
        // After the last page the footer is gone.
        assertFalse(texts(list).contains("查看更多"));

        search.findViewById(R.id.rb_group).performClick(); // another tab searches the same text again
        search.findViewById(R.id.btn_search).performClick();
        awaitText(search.findViewById(android.R.id.content), "没有找到相关结果"); // the groups are gone
    }

    @Test
    public void emptyQueryIsRefusedAndAFailedSearchIsReported() throws Exception {
        GlobalSearchActivity search = s.open(GlobalSearchActivity.class);
        search(search, "  ");
        // No dialog has appeared during the test, so a blank query started no loading.
        assertNull(ShadowDialog.getLatestDialog()); // no request, no loading
        assertEquals(View.GONE, search.findViewById(R.id.tv_no_content).getVisibility());

        search(search, "没有这个人");
        // A query that matches nothing shows the no-results text.
        awaitText(search.findViewById(android.R.id.content), "没有找到相关结果");

        s.online("wrong"); // the IM server refuses the service's next logon
        search(search, "李");
        awaitToast("搜索失败，网络不佳");
    }

    @Test
    public void contactSearchListsTheServersMatches() throws Exception {
        // Opened with the from extra set to 1.
        SearchActivity search = s.open(SearchActivity.class, new Intent(s.app, SearchActivity.class).putExtra("from", 1));
        // A partial number, matched by the server against several people.
        search(search, "1000");
        View list = search.findViewById(R.id.x_list);
        awaitText(list, "王强");
        assertTrue(texts(list).contains("刘洋"));
        tap(list, "王强");
        awaitText(s.next(PersonalDetailsActivity.class).findViewById(R.id.tv_dept), "市场部");
    }

    /**
     * Takes any Activity, because both search screens use the same field and button ids.
     */
    private static void search(android.app.Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.et_search)).setText(text);
        screen.findViewById(R.id.btn_search).performClick();
    }

    /** The groups the list shows, its footer aside. */
    private static List<ClusterInfo> groups(View list) {
        ListAdapter adapter = ((ListView) list).getAdapter();
        List<ClusterInfo> groups = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The type check also skips null items, as instanceof is false for null.
            if (adapter.getItem(i) instanceof ClusterInfo) {
                groups.add((ClusterInfo) adapter.getItem(i));
            }
        }
        return groups;
    }
}
