/*
 * Robolectric tests that drive MainActivity and its home tab as a user would, logged in through
 * AppSession against the seeded back end and IM server. Tests tap views found by id and feed chat
 * messages with s.say and pushes with StandIn.im(). They then poll with await until list rows,
 * badges, toasts, notifications or started intents show the expected result. Counts are checked
 * both on the home tab badge and in the badge_count broadcasts sent to a launcher. Helpers at the
 * end build list rows from the adapter, find the home list's header, and read or set text.
 */
package com.nt.fragment;

import static com.nt.AppSession.A;
import static com.nt.AppSession.B;
import static com.nt.AppSession.await;
import static com.nt.AppSession.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nt.AppSession;
import com.nt.R;
import com.nt.activity.ChatActivity;
import com.nt.activity.GlobalSearchActivity;
import com.nt.activity.LoginActivity;
import com.nt.activity.MainActivity;
import com.nt.activity.NoticeActivity;
import com.nt.application.App;
import com.nt.db.DBManager;
import com.nt.event.LoginEvent;
import com.nt.kernel.KernelHouse;
import com.nt.scan.ZxingScanActivity;
import com.nt.utils.SPUtils;
import com.nt.web.WebViewActivity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** MainActivity and its home tab, driven as a user would, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Rule
    public final AppSession s = new AppSession();

    @Test
    public void tabsShowTheirFragmentAndMarkThemselves() throws Exception {
        MainActivity main = s.login("10001").main();
        int[] tabs = {R.id.tv_tab_home, R.id.tv_tab_second, R.id.tv_tab_third, R.id.tv_tab_fourth};
        int[] shows = {R.id.ib_message, R.id.ib_arrange, R.id.ll_department, R.id.ll_setting};
        // Walks the tabs from last to first. For each one, it checks all four markers and labels:
        // only the chosen tab's marker view is shown and only its label is blue.
        for (int i = 3; i >= 0; i--) {
            tab(main, tabs[i]);
            for (int j = 0; j < 4; j++) {
                View shown = main.findViewById(shows[j]);
                // A fragment not yet created leaves its marker view absent, which counts as not
                // shown.
                assertEquals(i == j, shown != null && shown.isShown());
                assertEquals(main.getResources().getColor(i == j ? R.color.color_blue : R.color.color_gary),
                        ((TextView) main.findViewById(tabs[j])).getCurrentTextColor());
            }
        }
    }

    @Test
    public void homeListsConversationsAndCountsThem() throws Exception {
        MainActivity main = s.login("10001").main();
        s.startedService();
        s.peer(B);
        ListView list = main.findViewById(R.id.list_view);
        // The home badge sits beside the home tab label, so it is found through the label's
        // parent.
        TextView badge = ((View) main.findViewById(R.id.tv_tab_home).getParent()).findViewById(R.id.badge_view);
        await(() -> "12".equals(badge.getText().toString())); // the five portal counts of 10001

        s.say(B, A, 2, "收到");
        // Each new conversation adds one row: the count is 2 after the chat message and 3 after
        // the group message to g1001.
        await(() -> list.getAdapter().getCount() == 2);
        s.say(B, "g1001", 6, "开会了");
        await(() -> list.getAdapter().getCount() == 3);
        // 14 is the 12 portal counts plus one unread message in each of the two new conversations.
        await(() -> "14".equals(badge.getText().toString()));
        // Row 0 is the header, the newer group conversation is row 1, and the chat is row 2.
        View group = row(list, 1), chat = row(list, 2);
        assertEquals("李娜:", text(group, R.id.tv_group_sender));
        assertEquals("开会了", text(group, R.id.tv_message));
        assertEquals("李娜", text(chat, R.id.tv_name));
        assertEquals("收到", text(chat, R.id.tv_message));
        assertEquals("1", text(chat, R.id.badge_view));
        // The time shows as a leading space followed by hh:mm.
        assertTrue(text(chat, R.id.tv_date).matches(" \\d\\d:\\d\\d"));

        list.performItemClick(chat, 2, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("10002", open.getStringExtra("jid"));
        // A one-to-one chat opens with type 0, while the group row below opens with type 2.
        assertEquals(0, open.getIntExtra("type", -1));
        list.performItemClick(group, 1, 0);
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("type", -1));
        list.performItemClick(row(list, 0), 0, 0); // the header row
        assertNull(shadowOf(main).getNextStartedActivity());

        // long press, 删除: the conversation leaves the list and the count
        list.getOnItemLongClickListener().onItemLongClick(list, chat, 2, 0);
        // The long press shows a popup whose first child is the delete item.
        PopupWindow popup = shadowOf(s.app).getLatestPopupWindow();
        TextView delete = (TextView) ((ViewGroup) popup.getContentView()).getChildAt(0);
        assertEquals("删除", delete.getText().toString());
        delete.performClick();
        // Deleting takes the chat's one unread off the badge, 14 to 13, and the group row remains
        // as row 1.
        await(() -> list.getAdapter().getCount() == 2 && "13".equals(badge.getText().toString()));
        assertEquals("开会了", text(row(list, 1), R.id.tv_message));
    }

    @Test
    public void portalRowsSearchScanAndNetworkTips() throws Exception {
        MainActivity main = s.login("10001").main();
        // Waits for the portal counts to load: five news items, then 3 on the notification row's
        // badge.
        await(() -> ((TextView) main.findViewById(R.id.tv_message_news)).getText().toString().equals("今天有 (5) 条新闻消息"));
        assertEquals("3", text(header(main), R.id.badge_view_notification));

        // each row opens its own app's page, once the menus are stored
        await(() -> DBManager.instance(s.app).getMenuItemPowerTable().queryMenuItemsByAPPCode("10001", "026") != null);
        int[] rows = {R.id.rl_inform, R.id.rl_backlog, R.id.rl_notice, R.id.rl_news};
        // Each entry joins the intent's appCode, the URL's last path segment and its
        // noticebulletin parameter. String concatenation prints an absent parameter as null.
        String[] pages = {"027 getMoreAnno tz", "036 toWorkFlow null", "028 getMoreAnno gg", "026 toNewsListH5 null"};
        Intent page = null;
        for (int i = 0; i < rows.length; i++) {
            header(main).findViewById(rows[i]).performClick();
            page = shadowOf(main).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            Uri url = Uri.parse(page.getStringExtra("url"));
            assertEquals(pages[i], page.getStringExtra("appCode") + " " + url.getLastPathSegment() + " " + url.getQueryParameter("noticebulletin"));
            // Every page URL also carries the user's IM id and the stored user token.
            assertEquals("10001", url.getQueryParameter("imServer"));
            assertEquals(SPUtils.getSPString(s.app, "userToken"), url.getQueryParameter("specialUserToken"));
        }

        main.findViewById(R.id.rl_search).performClick();
        assertEquals(GlobalSearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.ib_message).performClick();
        page = shadowOf(main).getNextStartedActivity();
        assertEquals(ZxingScanActivity.class.getName(), page.getComponent().getClassName());
        // The scanner is told which screen opened it.
        assertEquals("HomeFragment", page.getStringExtra("fromActivity"));

        View tips = main.findViewById(R.id.no_network_tips);
        // The tip changes right after each post with no await, so the subscriber runs during the
        // post.
        EventBus.getDefault().post(new LoginEvent(LoginEvent.eConnect.connection_interrupted));
        assertEquals(View.VISIBLE, tips.getVisibility());
        EventBus.getDefault().post(new LoginEvent(LoginEvent.eConnect.re_logon_completed));
        assertEquals(View.GONE, tips.getVisibility());
    }

    @Test
    public void drawerSwitchesShowOrHideHomeRows() throws Exception {
        MainActivity main = s.login("10001").main();
        // The settings button shows the cover while the drawer is open.
        main.findViewById(R.id.ib_setting).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_cover).getVisibility());
        ImageView news = main.findViewById(R.id.iv_news_set), email = main.findViewById(R.id.iv_email_set);
        ((View) news.getParent()).performClick();
        assertEquals(View.GONE, header(main).findViewById(R.id.rl_news).getVisibility());
        assertEquals(R.drawable.switch_close_icon, shadowOf(news.getDrawable()).getCreatedFromResId());
        ((View) email.getParent()).performClick();
        assertEquals(View.GONE, header(main).findViewById(R.id.rl_email).getVisibility());
        ((View) news.getParent()).performClick();
        assertEquals(View.VISIBLE, header(main).findViewById(R.id.rl_news).getVisibility());
        assertEquals(View.GONE, header(main).findViewById(R.id.rl_email).getVisibility());
        assertEquals(R.drawable.switch_open_icon, shadowOf(news.getDrawable()).getCreatedFromResId());
        // Tapping the cover closes the drawer.
        main.findViewById(R.id.fl_cover).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.fl_cover).getVisibility());
    }

    /**
     * Reads every broadcast in send order. One with a badge_count replaces the previous value, and
     * one without it keeps that value; -1 means no count was sent.
     */
    private int lastBadge() {
        int count = -1;
        for (Intent sent : shadowOf(s.app).getBroadcastIntents()) {
            count = sent.getIntExtra("badge_count", count);
        }
        return count;
    }

    @Test
    public void securityPromptBindsPhoneAndChangesWeakPassword() throws Exception {
        s.login("10003"); // no phone bound, password of digits only
        MainActivity main = s.main();
        View security = main.findViewById(R.id.security_layout);
        // The prompt appears once the account checks come back, and it hides the menu while it is
        // shown.
        await(() -> security.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.id_menu).getVisibility());
        assertEquals("10003", text(main.getWindow().getDecorView(), R.id.old_account));

        // Seven digits fail the 11-digit check, and a toast appears at once.
        type(main, R.id.phoneEdit, "1380000");
        main.findViewById(R.id.send_sms).performClick();
        assertEquals("正确的11位手机号", ShadowToast.getTextOfLatestToast());
        type(main, R.id.phoneEdit, "13800000001"); // 10001's
        sendSms(main);
        // The back end refuses a number that is already taken, and the screen reports it with a
        // toast.
        await(() -> "你输入的手机号被占用了".equals(ShadowToast.getTextOfLatestToast()));
        type(main, R.id.phoneEdit, "13800000003");
        sendSms(main);
        await(() -> main.findViewById(R.id.check_sms_view).getVisibility() == View.VISIBLE);
        // The entered number is shown split 3-4-4.
        assertEquals("138 0000 0003", text(main.getWindow().getDecorView(), R.id.you_input_phone));

        // Picks a code sure to differ from the real one: 111111 if the real one is 000000,
        // otherwise 000000.
        type(main, R.id.sms_edit, "000000".equals(StandIn.api().smsCode("13800000003")) ? "111111" : "000000");
        main.findViewById(R.id.check_sms).performClick();
        await(() -> "短信验证码验证失败,请重新试试".equals(ShadowToast.getTextOfLatestToast()));
        type(main, R.id.sms_edit, StandIn.api().smsCode("13800000003"));
        main.findViewById(R.id.check_sms).performClick();
        await(() -> main.findViewById(R.id.modify_pwd_view).getVisibility() == View.VISIBLE);
        // A correct code binds the number in the back end's user record and moves on to the
        // password step.
        assertEquals("13800000003", StandIn.seed().user("10003").getString("MOBILEPHONE"));

        type(main, R.id.new_pwd, "Wq123456");
        // A mismatched pair is refused, then a digits-only password is refused, each with a toast;
        // only the third pair is accepted.
        type(main, R.id.confirm_pwd, "Wq123457");
        main.findViewById(R.id.confirm_pwd_btn).performClick();
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        type(main, R.id.new_pwd, "12345678");
        type(main, R.id.confirm_pwd, "12345678");
        main.findViewById(R.id.confirm_pwd_btn).performClick();
        assertEquals("请输入8~16位，字母加数字的密码", ShadowToast.getTextOfLatestToast());
        type(main, R.id.new_pwd, "Wq123456");
        type(main, R.id.confirm_pwd, "Wq123456");
        main.findViewById(R.id.confirm_pwd_btn).performClick();
        // Success hides the prompt, restores the menu, and stores the new password both locally
        // and in the back end.
        await(() -> security.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.id_menu).getVisibility());
        assertEquals("Wq123456", SPUtils.getSPString(s.app, "account_password"));
        assertEquals("Wq123456", StandIn.seed().user("10003").getString("password"));
    }

    private void sendSms(MainActivity main) throws Exception {
        Thread.sleep(1100); // a second tap within a second is refused
        main.findViewById(R.id.send_sms).performClick();
        // Sending asks for confirmation in a dialog, and its yes button is tapped here.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
    }

    @Test
    public void idleLimitLogsOutToLogin() throws Exception {
        MainActivity main = s.login("10001").main();
        // 119 minutes since the last recorded time: a pause and resume keep the session.
        App.oldCurrentTime = System.currentTimeMillis() - 119 * 60_000L;
        s.controller(main).pause().resume();
        assertFalse(main.isFinishing());
        // 121 minutes is over the limit, so the limit lies between the two. Resume then logs out:
        // it shows a toast, opens login, stops ConnectionService, clears the stored password and
        // finishes MainActivity.
        App.oldCurrentTime = System.currentTimeMillis() - 121 * 60_000L;
        s.controller(main).pause().resume();
        assertEquals("数据过期，需重新登录", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.nt.service.ConnectionService", shadowOf(s.app).getNextStoppedService().getComponent().getClassName());
        assertEquals("", SPUtils.getSPString(s.app, "account_password"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void notificationsOpenTheChatOrPortalPageAndCountOnTheLauncher() throws Exception {
        s.login("10001");
        // Registering a receiver for the badge intent makes the app send badge_count broadcasts,
        // which lastBadge reads.
        ResolveInfo launcher = new ResolveInfo(); // a launcher that takes badge counts
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher.example";
        shadowOf(s.app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        MainActivity main = s.main();
        await(() -> lastBadge() == 12); // the five portal counts of 10001
        s.startedService();
        s.peer(B);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(s.app.getPackageName(), 1, null);
        // The process is listed as background, so the app sees itself in the background when
        // messages arrive.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf(s.app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        NotificationManager manager = s.app.getSystemService(NotificationManager.class);

        s.say(B, A, 2, "在吗");
        // Chat notifications use id 1.
        await(() -> shadowOf(manager).getNotification(1) != null);
        Notification chat = shadowOf(manager).getNotification(1);
        assertEquals("李娜", chat.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(chat.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("10002", open.getStringExtra("jid"));
        // Sound and vibration are both on, and the launcher badge goes from 12 to 13 with the
        // unread message.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, chat.defaults);
        assertEquals(13, lastBadge());

        // sound off in the notice settings; the chat open on screen gets none
        s.open(NoticeActivity.class).findViewById(R.id.voice).performClick();
        // Clears the first notification and advances the main looper by three seconds before the
        // next message.
        manager.cancelAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        KernelHouse.instance().setChatFromJid("10002"); // as ChatActivity marks its chat
        s.say(B, A, 2, "看到了吗");
        ListView list = main.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getCount() == 2 && "看到了吗".equals(text(row(list, 1), R.id.tv_message)));
        // The message reached the list, yet notification 1 is absent, so a message for the chat
        // marked open is not notified.
        assertNull(shadowOf(manager).getNotification(1));
        KernelHouse.instance().setChatFromJid("");
        s.say(B, A, 2, "回电话");
        await(() -> shadowOf(manager).getNotification(1) != null);
        // With the chat no longer marked, the message is notified, now with vibration only since
        // sound was turned off.
        assertEquals(Notification.DEFAULT_VIBRATE, shadowOf(manager).getNotification(1).defaults);

        // a portal push: its notification opens the 通知 page, and the row shows the new count
        await(() -> DBManager.instance(s.app).getMenuItemPowerTable().queryMenuItemsByAPPCode("10001", "027") != null);
        // A push of type 94 to 10001 carrying a title and a count; its notification also uses id
        // 94.
        StandIn.im().push("10001", 94, "{\"title\":\"通知\",\"count\":7}".getBytes(StandardCharsets.UTF_8));
        await(() -> shadowOf(manager).getNotification(94) != null);
        Intent page = shadowOf(shadowOf(manager).getNotification(94).contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("027", page.getStringExtra("appCode"));
        assertTrue(page.getStringExtra("url").startsWith("https://portal.example/portal/getMoreAnno?noticebulletin=tz&startH=H5&empno=10001&"));
        // The header row shows the pushed count, 7.
        assertEquals("今天有 (7) 条通知消息", text(header(main), R.id.tv_message_notification));

        DBManager.instance(s.app).getMenuItemPowerTable().delMenuItemData("10001"); // no stored menus
        manager.cancelAll();
        StandIn.im().push("10001", 94, "{\"title\":\"通知\",\"count\":8}".getBytes(StandardCharsets.UTF_8));
        // Even without stored menus, the push is still notified.
        await(() -> shadowOf(manager).getNotification(94) != null);
    }

    /**
     * Climbs four parents from the news text to the list header, so it depends on the layout's
     * nesting.
     */
    private static View header(MainActivity main) {
        return (View) main.findViewById(R.id.tv_message_news).getParent().getParent().getParent().getParent();
    }

    /**
     * Asks the adapter for a new row view, so rows can be read without a layout pass or scrolling.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(MainActivity main, int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }
}
