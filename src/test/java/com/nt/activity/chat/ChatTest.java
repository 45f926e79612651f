package com.nt.activity.chat;

import static com.nt.AppSession.A;
import static com.nt.AppSession.B;
import static com.nt.AppSession.await;
import static com.nt.AppSession.awaitToast;
import static com.nt.AppSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nt.AppSession;
import com.nt.R;
import com.nt.activity.ChatActivity;
import com.nt.activity.ClusterActivity;
import com.nt.activity.ClusterDetailsActivity;
import com.nt.activity.ClusterMessageStatusActivity;
import com.nt.activity.ForwardMemberActivity;
import com.nt.activity.MainActivity;
import com.nt.activity.PersonalDetailsActivity;
import com.nt.bean.MessageInfo;
import com.nt.db.DBManager;
import com.nt.utils.JsonParseUtils;
import com.nt.web.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** One-to-one and group chat as 10001 uses it; 10002 is a bare engine. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * JUnit builds a new test instance, and so a new session, for every test method, so no state
     * carries over between tests.
     */
    @Rule
    public final AppSession s = new AppSession();

    /**
     * The rule's own setup wraps this method, so the session exists here. Each test still chooses
     * whether to go online and which peer to add.
     */
    @Before
    public void signIn() throws Exception {
        s.login(A);
    }

    @Test
    public void textWithEmojiIsSentAndReachesTheOtherUser() throws Exception {
        s.online().peer(B);
        ChatActivity chat = s.chat(B, "李娜", 0);
        LinearLayout list = chat.findViewById(R.id.list);
        // An empty input is refused with a toast and adds no bubble, which is why the list later
        // holds exactly one row.
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals(chat.getString(R.string.message_not_empty), ShadowToast.getTextOfLatestToast());

        chat.findViewById(R.id.ib_expression).performClick();
        // Lets the queued UI work run so the emoji pager has attached its first page before its
        // grid is looked up.
        idle();
        GridView page = ((ViewPager) chat.findViewById(R.id.tabpager)).getChildAt(0).findViewById(R.id.gv_express);
        // Grid item 1 inserts the emoji code that shows up as the [f001] prefix of the text sent
        // below.
        page.performItemClick(null, 1, 1);
        ((EditText) chat.findViewById(R.id.et_content)).append("你好");
        View bubble;
        synchronized (StandIn.seed()) { // the server holds its answer while the bubble is looked at
            chat.findViewById(R.id.btn_send).performClick();
            // While the lock is held the bubble can only be in its sending state, so the spinner
            // check that follows cannot race the server's reply.
            await(() -> list.getChildCount() == 1);
            bubble = list.getChildAt(0);
            assertEquals("[f001]你好", ((TextView) bubble.findViewById(R.id.content)).getText().toString());
            assertEquals(View.VISIBLE, bubble.findViewById(R.id.progress).getVisibility()); // sending
        }
        // Leaving the synchronized block lets the server answer, and the spinner hiding is the
        // sign that the send was acknowledged.
        await(() -> bubble.findViewById(R.id.progress).getVisibility() == View.GONE);
        // A one-to-one bubble keeps the plain unread label until a read receipt for it arrives.
        assertEquals("未读", ((TextView) bubble.findViewById(R.id.tv_unread)).getText().toString());
        String got = s.received();
        // The received frame starts with its interface number and a space, the same layout
        // messageId relies on.
        assertTrue(got, got.startsWith("301 ") && got.contains("[f001]你好"));
    }

    @Test
    public void chatOpensFromTheMessagesHomeWithItsHistoryAndPullsOlderOnes() throws Exception {
        s.peer(B);
        // One hour back keeps every message in the past. Message i is stamped t + i minutes, so
        // the 21 live messages are ordered and the early one sorts a minute before all of them.
        long t = System.currentTimeMillis() - 3_600_000;
        says("很早的消息", t - 60_000); // 10001 is offline: only the server keeps it
        s.online();
        // Messages said after this reach the client live and land in its DB. The one said before
        // stays only on the server.
        await(() -> StandIn.im().isOnline(A));
        // 21 messages, one more than the first page shows, so the oldest live one is left for the
        // first pull-down.
        for (int i = 0; i < 21; i++) {
            says("第" + i + "条", t + i * 60_000);
        }
        MainActivity main = s.main();
        ListView home = main.findViewById(R.id.list_view);
        // rowOf returns -1 while the row is missing, so the wait ends once the home list shows
        // this conversation.
        await(() -> rowOf(home, "第20条") > 0); // its last message
        home.performItemClick(null, rowOf(home, "第20条"), 0);
        ChatActivity chat = s.next(ChatActivity.class);
        LinearLayout list = chat.findViewById(R.id.list);
        assertEquals("李娜", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
        // The newest 20 of the 21 stored messages; the oldest one is not loaded yet.
        assertEquals(20, list.getChildCount());
        assertEquals("第20条", text(list, 19));
        // The first bubble of a page carries a time header.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.time)).getText().length() > 0);

        chat.onRefresh(); // pulled down: the older one from the DB
        assertEquals("第0条", text(list, 0));
        chat.onRefresh(); // then from the server's history
        // 21 from the DB plus the one only the server held gives 22.
        await(() -> list.getChildCount() == 22);
        assertEquals("很早的消息", text(list, 0));
        chat.onRefresh();
        // The third pull finds no earlier history and says so with a toast.
        awaitToast("没有更多历史消息");
    }

    /**
     * Builds each row through the adapter rather than reading child views, because rows off the
     * screen have none. Returns -1 when no row's last message matches.
     */
    private static int rowOf(ListView home, String last) {
        for (int i = 1; i < home.getCount(); i++) { // 0 is the header
            if (((TextView) home.getAdapter().getView(i, null, home).findViewById(R.id.tv_message)).getText().toString().equals(last)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the text of the bubble at that position in the chat list.
     */
    private static String text(LinearLayout list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.content)).getText().toString();
    }

    @Test
    public void failedMessageIsResentByTappingItsMark() throws Exception {
        s.online("wrong-key").peer(B); // the IM logon fails: the server cannot be reached
        ChatActivity chat = s.chat(B, "李娜", 0);
        ((EditText) chat.findViewById(R.id.et_content)).setText("重发我");
        chat.findViewById(R.id.btn_send).performClick();
        LinearLayout list = chat.findViewById(R.id.list);
        // Waiting for the failed mark, not just the row count, keeps the check from running before
        // the send has failed.
        await(() -> list.getChildCount() == 1 && mark(list.getChildAt(0)) != null);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.status).getVisibility());

        s.online(); // the service logs on before it sends again
        // Tapping the failed mark sends the same message again.
        list.getChildAt(0).findViewById(R.id.status).performClick();
        assertTrue(s.received().contains("重发我"));
        await(() -> mark(list.getChildAt(0)) == null);
        // The resend reuses the bubble it came from; no second row is added.
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void readMarksShowInOneToOneAndGroupChats() throws Exception {
        s.online().peer(B);
        ChatActivity chat = s.chat(B, "李娜", 0);
        // send returns only after the server took the message, so the unread label is settled.
        View bubble = send(chat, "看到请回复");
        assertEquals("未读", unread(bubble));
        // The id comes from the frame just received, so the receipt names exactly this message.
        reads(306, messageId(s.received()));
        s.close(chat);
        // Reopening the chat rebuilds the bubbles. The last one is the message sent above and
        // turns to read once the receipt is handled.
        LinearLayout again = s.chat(B, "李娜", 0).findViewById(R.id.list);
        await(() -> "已读".equals(unread(again.getChildAt(again.getChildCount() - 1))));

        ClusterActivity groups = s.open(ClusterActivity.class);
        ListView rows = groups.findViewById(R.id.list_view);
        await(() -> rows.getCount() > 0);
        rows.performItemClick(null, 0, 0); // 研发群: 10001, 10002, 10003
        ChatActivity group = s.next(ChatActivity.class);
        bubble = send(group, "大家好");
        // Two other members have not read yet. After B's receipt, only 10003 remains in the unread
        // tab.
        assertEquals("2人未读", unread(bubble));
        reads(307, messageId(s.received()));
        // The unread label opens the per-member read status for this message.
        bubble.findViewById(R.id.tv_unread).performClick();
        ClusterMessageStatusActivity status = s.next(ClusterMessageStatusActivity.class);
        ListView people = status.findViewById(R.id.list_view);
        await(() -> people.getCount() == 1);
        assertEquals("王强", name(people));
        ((LinearLayout) status.findViewById(R.id.category_layout_attendance)).getChildAt(1).performClick(); // 已读
        assertEquals("李娜", name(people));
    }

    @Test
    public void titleOpensTheContactCardOrTheGroupDetailsWhoseClearHistoryEmptiesTheChat() throws Exception {
        s.online();
        ChatActivity chat = s.chat(B, "李娜", 0);
        chat.findViewById(R.id.iv_search).performClick();
        // From an ordinary chat, the title icon starts the contact card for the peer's jid.
        Intent card = shadowOf(chat).getNextStartedActivity();
        assertEquals(PersonalDetailsActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(B, card.getStringExtra("jid"));
        s.close(chat);
        // Started the way the card starts a chat, with the from extra set to 1.
        chat = s.open(ChatActivity.class, new Intent(s.app, ChatActivity.class).putExtra("jid", B).putExtra("from", 1));
        chat.findViewById(R.id.iv_search).performClick(); // opened from the card: back to it
        assertTrue(chat.isFinishing());
        s.close(chat);

        // Type 2 opens a group chat; the search test expects the same type for a group.
        ChatActivity group = s.chat("g1001", "研发群", 2);
        send(group, "清空前");
        group.findViewById(R.id.iv_search).performClick();
        ClusterDetailsActivity details = s.next(ClusterDetailsActivity.class);
        details.findViewById(R.id.rl_clear_chatting_records).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // Robolectric does not pass the result of a finished activity back by itself. It is handed
        // to the chat here, and the chat empties its list on receiving it.
        shadowOf(group).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertEquals(0, ((LinearLayout) group.findViewById(R.id.list)).getChildCount());
    }

    @Test
    public void longPressMenuCopiesForwardsAndDeletes() throws Exception {
        s.online();
        ChatActivity chat = s.chat(B, "李娜", 0);
        View bubble = send(chat, "要复制的话");
        bubble.findViewById(R.id.content).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textView2).performClick(); // 复制
        ClipboardManager clipboard = (ClipboardManager) s.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("要复制的话", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        DBManager.instance(s.app).getContactsInfoDb().updateContactsInfo( // as the contacts tab stores them
                JsonParseUtils.parseContactsInfo(StandIn.seed().contact("10003").toString()));
        // 10003 is both stored as a contact and made a peer, so the forward screen can list him
        // and the copy can be delivered.
        s.peer("10003");
        bubble.findViewById(R.id.content).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_forward).performClick();
        ForwardMemberActivity forward = s.next(ForwardMemberActivity.class);
        // The forward screen receives the whole message as a serializable extra. Its id is kept to
        // check the forwarded frame and the later delete.
        MessageInfo message = (MessageInfo) forward.getIntent().getSerializableExtra("message");
        assertEquals("要复制的话", message.getContent());
        String id = message.getId();
        View him = AppSession.find(forward.getWindow().getDecorView(), "王强");
        // find returns the view holding the name. Climbing its parents reaches the row that owns
        // the select button.
        while (him.findViewById(R.id.ib_selected) == null) {
            him = (View) him.getParent();
        }
        him.findViewById(R.id.ib_selected).performClick();
        // Choosing a single person forwards at once and closes the screen.
        assertTrue(forward.isFinishing());
        String got = s.received();
        assertTrue(got, got.startsWith("301 ") && got.contains("要复制的话") && !got.contains(id)); // a copy
        ChatActivity toHim = s.chat("10003", "王强", 0);
        // The forwarded copy is the first and only bubble in the chat with 10003.
        assertEquals("要复制的话", text((LinearLayout) toHim.findViewById(R.id.list), 0));

        bubble.findViewById(R.id.content).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textView1).performClick(); // 删除
        assertEquals(0, ((LinearLayout) chat.findViewById(R.id.list)).getChildCount());
        // Deleting removes the bubble and the stored row, so a lookup by the old id finds no
        // message.
        assertEquals("", DBManager.instance(s.app).getMessageInfoDb().queryOneMessageByid(new MessageInfo(), id).getId());
    }

    @Test
    public void noticeReadMoreAndApprovalOpenTheirPages() throws Exception {
        s.online().peer(B);
        ChatActivity chat = s.chat(B, "李娜", 0);
        LinearLayout list = chat.findViewById(R.id.list);
        long now = System.currentTimeMillis();
        // A type 8 message renders as a notice with a read-more link; its URL goes to the web
        // page.
        s.say(B, A, 2, new JSONObject().put("messageType", 8).put("title", "放假通知").put("notifyClassify", "通知")
                .put("notifyUrl", "https://portal.example/portal/notice?id=7"), now);
        // Type 101 renders as an approval. Its time is one millisecond later, so it is always the
        // second bubble.
        s.say(B, A, 2, new JSONObject().put("messageType", 101).put("title", "请假").put("textContent", "年假两天")
                .put("notifyUrl", "https://portal.example/oa/approve?id=8"), now + 1);
        await(() -> list.getChildCount() == 2);
        list.getChildAt(0).findViewById(R.id.layout_readmore).performClick();
        WebViewActivity page = s.next(WebViewActivity.class);
        assertEquals("https://portal.example/portal/notice?id=7", page.getIntent().getStringExtra("url"));
        WebView web = page.findViewById(R.id.web_view);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "放假通知"); // the page loads
        assertEquals("放假通知", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        // Back on the web page closes it.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());

        list.getChildAt(1).findViewById(R.id.layout_content).performLongClick();
        // A long press on the approval bubble opens the message menu.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        list.getChildAt(1).findViewById(R.id.layout_content).performClick();
        page = s.next(WebViewActivity.class);
        // Only a prefix is checked: the app appends the signed-in employee number to the approval
        // URL, and more may follow.
        assertTrue(page.getIntent().getStringExtra("url").startsWith("https://portal.example/oa/approve?id=8&empno=10001"));
    }

    /** 10002 sends a text to 10001, as its app would (interface 301). */
    private void says(String text, long time) throws Exception {
        // Type 1 is plain text. The time is the one the client shows and sorts by.
        s.say(B, A, 2, new JSONObject().put("messageType", 1).put("textContent", text), time);
    }

    /** 10002 has read these messages (its chat tells the server: 306 one-to-one, 307 group). */
    private void reads(int type, String id) throws Exception {
        // The body lists the read ids in a one-element JSON array, with the reader's own id, sent
        // as a JSON string.
        s.ask(B, type, new JSONObject().put("ChatRecordId", new JSONArray().put(id)).put("EmpId", B).toString());
    }

    /** Types and sends a text; the bubble once the server took it. */
    private static View send(ChatActivity chat, String text) throws Exception {
        LinearLayout list = chat.findViewById(R.id.list);
        // Counted before sending, so the new bubble is the one at this index even when the chat
        // already held messages.
        int rows = list.getChildCount();
        ((EditText) chat.findViewById(R.id.et_content)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
        // The bubble counts only once its spinner is gone, meaning the server acknowledged it.
        await(() -> list.getChildCount() > rows && list.getChildAt(rows).findViewById(R.id.progress).getVisibility() == View.GONE);
        return list.getChildAt(rows);
    }

    /** The failed mark's picture; none once sent. */
    private static Bitmap mark(View bubble) {
        return ((BitmapDrawable) ((ImageView) bubble.findViewById(R.id.status)).getDrawable()).getBitmap();
    }

    private static String unread(View bubble) {
        // Returns the label as shown, for example the plain unread text, the read text or a count
        // such as two unread in a group.
        return ((TextView) bubble.findViewById(R.id.tv_unread)).getText().toString();
    }

    private static String messageId(String received) throws Exception {
        // Drops the four-character prefix, such as "301 ", and parses the rest as the JSON body.
        return new JSONObject(received.substring(4)).getString("MessageId");
    }

    private static String name(ListView people) {
        // Builds the first row through the adapter, so the name can be read even before the list
        // lays it out.
        return ((TextView) people.getAdapter().getView(0, null, people).findViewById(R.id.tv_name)).getText().toString();
    }
}
