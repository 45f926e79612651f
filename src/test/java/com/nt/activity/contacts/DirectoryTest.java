/*
 * Drives the contacts screens end to end under Robolectric. Each test starts from the main screen
 * held by the Directory rule, taps tabs and rows through the AppSession helpers, and checks what
 * the next activity shows or which intent it starts. The rule supplies the application context,
 * the main activity and the next()/open() calls that turn a started intent into a running
 * activity, so a tap must come before the request for the activity it opens. Contacts and
 * departments arrive asynchronously from the DB or the server, which is why the checks go through
 * await and awaitText.
 */
package com.nt.activity.contacts;

import static com.nt.AppSession.A;
import static com.nt.AppSession.await;
import static com.nt.AppSession.awaitText;
import static com.nt.AppSession.awaitToast;
import static com.nt.AppSession.tab;
import static com.nt.AppSession.tap;
import static com.nt.AppSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nt.R;
import com.nt.activity.ChatActivity;
import com.nt.activity.ColleagueActivity;
import com.nt.activity.ContactsActivity;
import com.nt.activity.DepartmentActivity;
import com.nt.activity.PersonalDetailsActivity;
import com.nt.activity.SubordinateActivity;
import com.nt.activity.TagActivity;
import com.nt.activity.TeamMMTActivity;
import com.nt.activity.TeamViewActivity;
import com.nt.activity.TrackActivity;
import com.nt.db.DBManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The department tree, a department's members and a person's card, from the contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

    /**
     * Declared before ctx on purpose: instance fields initialize in declaration order, so ctx
     * reads app from a rule that already exists; swapping the two lines would dereference null.
     */
    @Rule
    public final Directory s = new Directory();
    private final Context ctx = s.app;

    /**
     * One chain of screens, each opened by a tap on the previous one: tab, department tree,
     * sub-department, member list, search, member card, then the card's call, SMS, copy and chat
     * actions.
     */
    @Test
    public void departmentTreeLeadsToMembersAndTheirCard() throws Exception {
        tab(s.main, R.id.tv_tab_third);
        await(() -> DBManager.instance(ctx).getContactsInfoDb().findByJid("10002") != null); // the tab loads the contacts into the DB
        s.main.findViewById(R.id.ll_department).performClick();
        DepartmentActivity top = s.next(DepartmentActivity.class);
        // awaitText only waits for one row to appear. The exact-string check that follows is what
        // catches a second load adding duplicate rows, since texts joins every text in the view,
        // each followed by a bar.
        awaitText(roster(top), "财务中心");
        assertEquals("总部|财务中心|", texts(roster(top))); // loaded once, each row once

        tap(roster(top), "总部");
        DepartmentActivity hq = s.next(DepartmentActivity.class);
        // No wait before this check, so the child department rows must already be in place when
        // the activity is returned.
        assertEquals("研发部|市场部|", texts(roster(hq)));
        tap(roster(hq), "研发部");
        ContactsActivity members = s.next(ContactsActivity.class);
        awaitText(roster(members), "张伟");
        assertTrue(texts(roster(members)).contains("|李娜|研发部|示例集团|")); // name, department, unit
        TextView search = members.findViewById(R.id.et_search);
        // A search shows its hits in the separate lv_list. Clearing the text must hide that list
        // again (GONE) and leave the full roster showing, which the last awaitText confirms.
        search.setText("李娜");
        members.findViewById(R.id.tv_search).performClick();
        awaitText(members.findViewById(R.id.lv_list), "李娜");
        search.setText("");
        assertEquals(View.GONE, members.findViewById(R.id.lv_list).getVisibility());
        awaitText(roster(members), "李娜");

        tap(roster(members), "李娜");
        PersonalDetailsActivity card = s.next(PersonalDetailsActivity.class);
        // The card's texts in layout order: the name, then label and value pairs, then the
        // send-message row.
        assertEquals("李娜|公司|示例集团|部门|研发部|职位|研发经理|手机|13800000002|电话|0571-80000002|工号|10002|发消息|",
                texts(card.findViewById(android.R.id.content)));

        // With CALL_PHONE granted, the office-phone tap opens a confirmation dialog, and its yes
        // button starts the call intent checked below.
        shadowOf(s.app).grantPermissions(Manifest.permission.CALL_PHONE);
        card.findViewById(R.id.ib_office_phone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Intent call = shadowOf(card).getNextStartedActivity();
        // The call uses the office number, not the mobile one, and goes out as a direct
        // ACTION_CALL rather than a dialer intent.
        assertEquals(Intent.ACTION_CALL + " tel:0571-80000002", call.getAction() + " " + call.getData());
        card.findViewById(R.id.ib_message).performClick();
        // The message button takes the mobile number instead, as an smsto URI.
        assertEquals("smsto:13800000002", shadowOf(card).getNextStartedActivity().getData().toString());

        // A long press copies the mobile number; it is read back as the first item of the primary
        // clip.
        card.findViewById(R.id.tv_phone_num).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("13800000002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        card.findViewById(R.id.rl_send_msg).performClick();
        Intent chat = shadowOf(card).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // type is read with a default of -1, so a missing extra would show up as -1 rather than
        // passing as 0.
        assertEquals("10002 李娜 0", chat.getStringExtra("jid") + " " + chat.getStringExtra("name") + " " + chat.getIntExtra("type", -1));
    }

    @Test
    public void indexBarShowsTheLettersOnTheFirstLoad() throws Exception {
        tab(s.main, R.id.tv_tab_third); // a new install: the rows come from the server
        ViewGroup roster = s.main.findViewById(R.id.isv_roster);
        // Child 0 of the roster view is the RecyclerView and child 2 is the letter bar, so this
        // test depends on that child order. The wait for 7 adapter items makes sure the server
        // rows are in before the bar is drawn.
        await(() -> ((RecyclerView) roster.getChildAt(0)).getAdapter().getItemCount() == 7);
        View bar = roster.getChildAt(2); // the A-Z bar beside the rows
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A Robolectric canvas records every drawText call. Joining the recorded texts in order
        // gives the letters the bar painted, and the expected string pins both which letters
        // appear and their order.
        Canvas canvas = new Canvas();
        bar.draw(canvas);
        String letters = "";
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            letters += shadowOf(canvas).getDrawnTextEvent(i).text;
        }
        assertEquals("LWZ", letters);
    }

    @Test
    public void cardComesFromTheServerAndRefusesMissingNumbers() throws Exception {
        PersonalDetailsActivity card = open("10003"); // not in the DB yet
        awaitText(card.findViewById(R.id.tv_full_name), "王强");
        // Once the card shows the fetched name, the person has also been saved to the contacts DB,
        // as this lookup of the department shows.
        assertEquals("市场部", DBManager.instance(ctx).getContactsInfoDb().findByJid("10003").getDept());
        card.findViewById(R.id.ib_tel).performClick(); // 王强 has no mobile
        assertEquals("手机号为空", ShadowToast.getTextOfLatestToast());
        // A missing mobile must stop at the toast: getNextStartedActivity returns null when no
        // intent was started.
        assertNull(shadowOf(card).getNextStartedActivity());

        PersonalDetailsActivity unknown = open("99999");
        // An unknown id still opens a card, filled with the placeholder text. The earlier card
        // must keep its own name, so loading one card does not change another.
        awaitText(unknown.findViewById(R.id.tv_dept), "暂无");
        assertEquals("王强", ((TextView) card.findViewById(R.id.tv_full_name)).getText().toString());
        unknown.findViewById(R.id.rl_send_msg).performClick();
        assertEquals("工号为空", ShadowToast.getTextOfLatestToast());

        assertEquals(View.GONE, open(A).findViewById(R.id.rl_send_msg).getVisibility()); // one's own card

        s.online("wrong"); // the IM server refuses the service's next logon: the tree cannot load
        tab(s.main, R.id.tv_tab_third);
        s.main.findViewById(R.id.ll_department).performClick();
        // The failed load is reported only through a toast, which is awaited because the request
        // fails asynchronously.
        s.next(DepartmentActivity.class);
        awaitToast("目前网络差，获取数据失败");
    }

    @Test
    public void otherContactScreensOpenWithTheirTitles() throws Exception {
        tab(s.main, R.id.tv_tab_third);
        s.main.findViewById(R.id.ll_subordinate).performClick();
        assertTitle(s.next(SubordinateActivity.class), "我的下属");
        s.main.findViewById(R.id.ll_colleague).performClick();
        assertTitle(s.next(ColleagueActivity.class), "关注的同事");

        tab(s.main, R.id.tv_tab_fourth);
        s.main.findViewById(R.id.ll_tag).performClick();
        TagActivity tags = s.next(TagActivity.class);
        // The tag screen is checked through all of its content texts (back, title, edit) rather
        // than only tv_title.
        assertEquals("返回|标签列表|编辑|", texts(tags.findViewById(android.R.id.content)));
        s.main.findViewById(R.id.ll_track).performClick();
        // The count in brackets comes from the seeded data.
        assertTitle(s.next(TrackActivity.class), "我的足迹(3)");
        s.main.findViewById(R.id.ll_team_management).performClick();
        TeamMMTActivity team = s.next(TeamMMTActivity.class);
        assertTitle(team, "团队管理");
        team.findViewById(R.id.rl_team_view).performClick();
        TeamViewActivity view = s.next(TeamViewActivity.class);
        // The group radio button swaps the two sections: the department one is hidden and the
        // group one is shown.
        view.findViewById(R.id.rb_group).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.ll_dept).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_group).getVisibility());
    }

    private PersonalDetailsActivity open(String jid) {
        // An explicit intent carrying only the jid extra, as the card screen expects.
        return s.open(PersonalDetailsActivity.class, new Intent(ctx, PersonalDetailsActivity.class).putExtra("jid", jid));
    }

    private static View roster(Activity screen) {
        return screen.findViewById(R.id.isv_roster);
    }

    private static void assertTitle(Activity screen, String title) {
        assertEquals(title, ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
    }
}
