package com.nt.activity.contacts;

import static com.nt.activity.contacts.Directory.awaitText;
import static com.nt.activity.contacts.Directory.list;
import static com.nt.activity.contacts.Directory.next;
import static com.nt.activity.contacts.Directory.tap;
import static com.nt.activity.contacts.Directory.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.nt.R;
import com.nt.activity.ChatActivity;
import com.nt.activity.ColleagueActivity;
import com.nt.activity.ContactsActivity;
import com.nt.activity.DepartmentActivity;
import com.nt.activity.MainActivity;
import com.nt.activity.PersonalDetailsActivity;
import com.nt.activity.SubordinateActivity;
import com.nt.activity.TagActivity;
import com.nt.activity.TeamMMTActivity;
import com.nt.activity.TeamViewActivity;
import com.nt.activity.TrackActivity;
import com.nt.db.DBManager;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The department tree, a department's members and a person's card, from the contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void end() {
        Directory.end();
    }

    @Test
    public void departmentTreeLeadsToMembersAndTheirCard() throws Exception {
        Directory.start();
        Directory.tab(R.id.tv_tab_third);
        Directory.await(new Callable<Boolean>() { // the tab loads the contacts into the DB
            public Boolean call() {
                return DBManager.instance(ctx).getContactsInfoDb().findByJid("10002") != null;
            }
        });
        Directory.main.get().findViewById(R.id.ll_department).performClick();
        DepartmentActivity top = next(DepartmentActivity.class);
        awaitText(list(top), "财务中心");
        assertEquals("总部|财务中心|", texts(list(top))); // loaded once, each row once

        tap(list(top), "总部");
        DepartmentActivity hq = next(DepartmentActivity.class);
        assertEquals("研发部|市场部|", texts(list(hq)));
        tap(list(hq), "研发部");
        ContactsActivity members = next(ContactsActivity.class);
        awaitText(list(members), "张伟");
        assertTrue(texts(list(members)).contains("李娜"));

        tap(list(members), "李娜");
        PersonalDetailsActivity card = next(PersonalDetailsActivity.class);
        assertEquals("李娜|公司|示例集团|部门|研发部|职位|研发经理|手机|13800000002|电话|0571-80000002|工号|10002|发消息|",
                texts(card.findViewById(android.R.id.content)));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        card.findViewById(R.id.ib_office_phone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Intent call = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:0571-80000002", call.getAction() + " " + call.getData());
        card.findViewById(R.id.ib_message).performClick();
        assertEquals("smsto:13800000002", shadowOf(card).getNextStartedActivity().getData().toString());

        card.findViewById(R.id.tv_phone_num).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("13800000002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        card.findViewById(R.id.rl_send_msg).performClick();
        Intent chat = shadowOf(card).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("10002 李娜 0", chat.getStringExtra("jid") + " " + chat.getStringExtra("name") + " " + chat.getIntExtra("type", -1));
    }

    @Test
    public void cardComesFromTheServerAndRefusesMissingNumbers() throws Exception {
        Directory.start();
        PersonalDetailsActivity card = open("10003"); // not in the DB yet
        awaitText(card.findViewById(R.id.tv_full_name), "王强");
        assertEquals("市场部", DBManager.instance(ctx).getContactsInfoDb().findByJid("10003").getDept());
        card.findViewById(R.id.ib_tel).performClick(); // 王强 has no mobile
        assertEquals("手机号为空", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(card).getNextStartedActivity());

        card = open("99999");
        awaitText(card.findViewById(R.id.tv_dept), "暂无");
        card.findViewById(R.id.rl_send_msg).performClick();
        assertEquals("工号为空", ShadowToast.getTextOfLatestToast());

        assertEquals(View.GONE, open(Directory.A).findViewById(R.id.rl_send_msg).getVisibility()); // one's own card

        Directory.logOff(); // the tree cannot load
        Directory.tab(R.id.tv_tab_third);
        Directory.main.get().findViewById(R.id.ll_department).performClick();
        next(DepartmentActivity.class);
        Directory.awaitToast("目前网络差，获取数据失败");
    }

    @Test
    public void otherContactScreensOpenWithTheirTitles() throws Exception {
        MainActivity main = Directory.start();
        Directory.tab(R.id.tv_tab_third);
        main.findViewById(R.id.ll_subordinate).performClick();
        assertTitle(next(SubordinateActivity.class), "我的下属");
        main.findViewById(R.id.ll_colleague).performClick();
        assertTitle(next(ColleagueActivity.class), "关注的同事");

        Directory.tab(R.id.tv_tab_fourth);
        main.findViewById(R.id.ll_tag).performClick();
        TagActivity tags = next(TagActivity.class);
        assertEquals("返回|标签列表|编辑|", texts(tags.findViewById(android.R.id.content)));
        main.findViewById(R.id.ll_track).performClick();
        assertTitle(next(TrackActivity.class), "我的足迹(3)");
        main.findViewById(R.id.ll_team_management).performClick();
        TeamMMTActivity team = next(TeamMMTActivity.class);
        assertTitle(team, "团队管理");
        team.findViewById(R.id.rl_team_view).performClick();
        TeamViewActivity view = next(TeamViewActivity.class);
        view.findViewById(R.id.rb_group).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.ll_dept).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_group).getVisibility());
    }

    private static PersonalDetailsActivity open(String jid) {
        return Directory.open(PersonalDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonalDetailsActivity.class).putExtra("jid", jid));
    }

    private static void assertTitle(android.app.Activity screen, String title) {
        assertEquals(title, ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
    }
}
