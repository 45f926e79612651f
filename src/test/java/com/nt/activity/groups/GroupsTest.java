/*
 * Exercises the group screens end to end for the signed-in owner under Robolectric. Each test
 * drives real activities and checks the joined visible texts from texts(), the latest toast, and
 * the server side through pushes that reached PEER or direct queries. Most tests make a fresh
 * group with group() whose only other member is 10003, so they don't depend on one another's
 * changes. pushed() discards the pushes it skips, so a test asks for each push in the order its
 * actions cause them.
 */
package com.nt.activity.groups;

import static com.nt.AppSession.await;
import static com.nt.AppSession.awaitText;
import static com.nt.AppSession.idle;
import static com.nt.AppSession.tab;
import static com.nt.AppSession.tap;
import static com.nt.AppSession.texts;
import static com.nt.activity.groups.Groups.PEER;
import static com.nt.activity.groups.Groups.back;
import static com.nt.activity.groups.Groups.inDialog;
import static com.nt.activity.groups.Groups.tapIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.nt.R;
import com.nt.activity.AddManagementActivity;
import com.nt.activity.ChatActivity;
import com.nt.activity.ClusterActivity;
import com.nt.activity.ClusterDetailsActivity;
import com.nt.activity.ClusterFileActivity;
import com.nt.activity.ClusterFileSearchActivity;
import com.nt.activity.ClusterHeadActivity;
import com.nt.activity.ClusterTransferActivity;
import com.nt.activity.ContactsActivity;
import com.nt.activity.DownLoadActivity;
import com.nt.activity.EditActivity;
import com.nt.activity.MainActivity;
import com.nt.activity.ManagementActivity;
import com.nt.activity.MemberActivity;
import com.nt.db.DBManager;
import com.nt.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** 10001's groups: the list, creating one, its details and what the owner and members do with it. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    /**
     * The rule runs Groups.before() ahead of every test, so each test starts signed in, with
     * contacts loaded.
     */
    @Rule
    public final Groups s = new Groups();

    @Test
    public void contactsTabListsMyGroupsAndCreateAddsOneForItsMembers() throws Exception {
        MainActivity main = s.main();
        tab(main, R.id.tv_tab_third);
        main.findViewById(R.id.ll_cluster).performClick();
        ClusterActivity list = s.next(ClusterActivity.class);
        awaitText(list, "预算项目组");
        // texts() reads the screen's texts in order joined by |, so startsWith fixes the order:
        // header, the create row, then the seeded groups.
        assertTrue(texts(list).startsWith("返回|群聊|创建群聊|研发群|预算项目组|"));

        tap(list, "创建群聊");
        ContactsActivity pick = s.next(ContactsActivity.class);
        tap(pick, "王强");
        pick.findViewById(R.id.btn_creation).performClick();
        // The picker finishes only after creation returns, so the toast is read after that.
        await(pick::isFinishing);
        assertEquals("创建群组成功", ShadowToast.getTextOfLatestToast());
        // A group made from the picker is named after its members joined by 、, with the creator
        // first, as both the list row and the push show.
        awaitText(list, "张伟、王强");
        // pushed(228) reads the peer's queue from the start, so any earlier push types are dropped
        // on the way.
        assertTrue(s.pushed(228).contains("\"Name\":\"张伟、王强\"")); // 10003 is told of the new group

        tap(list, "张伟、王强");
        ChatActivity chat = s.next(ChatActivity.class);
        // Type 2 marks a group chat, and its jid extra carries the group id rather than a user.
        assertEquals(2, chat.getIntent().getIntExtra("type", 0));
        assertEquals(s.groupId("张伟、王强"), chat.getIntent().getStringExtra("jid"));
    }

    @Test
    public void detailsFromTheGroupChatTitleShowNameCountsAndTheOwnersRows() throws Exception {
        ClusterActivity list = s.open(ClusterActivity.class);
        awaitText(list, "研发群");
        tap(list, "研发群");
        ChatActivity chat = s.next(ChatActivity.class);
        chat.findViewById(R.id.iv_search).performClick();
        ClusterDetailsActivity details = s.next(ClusterDetailsActivity.class);
        // The member count is awaited so that the full text is read only once the group has
        // loaded.
        awaitText(details, "共3人");
        // As owner, the screen lists transfer and dissolve rows; the g1002 case below shows the
        // member's view.
        assertEquals("返回|群组信息|群头像|群名称|研发群|群成员|共3人|群管理员|共2人|转让群组|群文件|查找聊天记录|清空聊天记录|解散群组|",
                texts(details));

        ClusterDetailsActivity other = s.details("g1002"); // 10002's group
        awaitText(other, "共3人");
        // As a member, the user sees one manager, no transfer row, and leave instead of dissolve.
        assertTrue(texts(other).endsWith("预算项目组|群成员|共3人|群管理员|共1人|群文件|查找聊天记录|清空聊天记录|退出群组|"));
        tap(other, "群名称"); // only the owner renames
        // Tapping the name row as a member starts nothing, so the next started activity is null.
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void ownerAddsPeopleAndRemovesAMember() throws Exception {
        // group() returns only once the row is stored, so details() opens a group the app already
        // knows.
        ClusterDetailsActivity details = s.details(s.group("成员组", "10003"));
        awaitText(details, "共2人");
        tap(details, "群成员");
        MemberActivity members = s.next(MemberActivity.class);
        // Each person appears as two texts, under the heading for owner and managers or the
        // heading for members.
        assertTrue(texts(members).endsWith("操作|群主、管理员|张伟|张伟|成员|王强|王强|"));

        tap(members, "操作");
        // The 操作 tap opens a sheet: rl_add chooses adding and rl_delete chooses removing.
        inDialog(R.id.rl_add);
        ContactsActivity pick = s.next(ContactsActivity.class);
        // The picker offers only people outside the group, so 10003's name is absent.
        assertFalse(texts(pick).contains("王强")); // only those not in the group
        tap(pick, "刘洋");
        tap(pick, "确定");
        await(pick::isFinishing);
        // The picker's result is handed back with back(); the member list is checked only after
        // that.
        back(pick, members);
        assertTrue(texts(members).endsWith("成员|王强|王强|刘洋|刘洋|"));
        // The creation push from group() comes first, so pushed(227) drops it before finding the
        // push for adding 10004.
        assertTrue(s.pushed(227).contains("10004"));
        // The details screen, still open below, refreshes its count from 2 to 3.
        awaitText(details, "共3人");

        tap(members, "操作");
        inDialog(R.id.rl_delete);
        // The person is selected with the row's ib_selected button, not by tapping the name.
        tapIn(members, "王强", R.id.ib_selected);
        tap(members, "删除");
        await(() -> !texts(members).contains("王强"));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(members).endsWith("操作|群主、管理员|张伟|张伟|成员|刘洋|刘洋|"));
        // The push lists the members who remain, 10001 and 10004.
        assertTrue(s.pushed(225).contains("\"Members\":[\"10001\",\"10004\"]")); // 10003 hears it was removed
        awaitText(details, "共2人");
    }

    @Test
    public void afterARemovalThePickerOffersThatPersonAndAddingKeepsThemOut() throws Exception {
        String id = s.group("换人组", "10003");
        ClusterDetailsActivity details = s.details(id);
        awaitText(details, "共2人");
        tap(details, "群成员");
        MemberActivity members = s.next(MemberActivity.class);
        tap(members, "操作");
        inDialog(R.id.rl_delete);
        tapIn(members, "王强", R.id.ib_selected);
        tap(members, "删除");
        await(() -> !texts(members).contains("王强"));

        tap(members, "操作");
        inDialog(R.id.rl_add);
        ContactsActivity pick = s.next(ContactsActivity.class);
        // Once removed, 10003 is offered in the picker again.
        assertTrue(texts(pick).contains("王强")); // no longer in the group
        tap(pick, "刘洋");
        tap(pick, "确定");
        await(pick::isFinishing);
        back(pick, members);
        assertTrue(texts(members).endsWith("操作|群主、管理员|张伟|张伟|成员|刘洋|刘洋|"));
        // Checked on StandIn.seed()'s member list rather than the screen, so a stale view cannot
        // hide a member who was added back.
        assertEquals("[10001, 10004]", Arrays.toString(StandIn.seed().members(id)));
    }

    @Test
    public void ownerNamesAndRemovesAManager() throws Exception {
        ClusterDetailsActivity details = s.details(s.group("管理组", "10002", "10003"));
        awaitText(details, "共3人");
        tap(details, "群管理员");
        ManagementActivity managers = s.next(ManagementActivity.class);
        // At first, only the owner is a manager.
        assertTrue(texts(managers).endsWith("编辑|张伟|张伟|群主|+ 添加管理员|"));

        tap(managers, "编辑");
        tap(managers, "+ 添加管理员");
        AddManagementActivity add = s.next(AddManagementActivity.class);
        // The candidates are the group's other members.
        assertTrue(texts(add).endsWith("完成|李娜|李娜|王强|王强|"));
        tapIn(add, "王强", R.id.ib_selected);
        tap(add, "完成");
        await(add::isFinishing);
        back(add, managers);
        assertTrue(texts(managers).endsWith("完成|张伟|张伟|群主|王强|王强|管理员|+ 添加管理员|"));
        // The member count stays at 共3人, so 共2人 here can only be the manager row.
        awaitText(details, "共2人"); // managers, the owner among them

        // In edit mode, each manager row has an ib_delete button that removes that manager at
        // once.
        tapIn(managers, "王强", R.id.ib_delete);
        await(() -> !texts(managers).contains("王强"));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Only the owner remains a manager.
        awaitText(details, "共1人");
    }

    @Test
    public void ownerRenamesForTheListTheDetailsAndTheMembers() throws Exception {
        String id = s.group("旧名", "10003");
        // The list is opened before the rename, so reshow() later tests that the list picks up the
        // change when it comes back to the front.
        ClusterActivity list = s.open(ClusterActivity.class);
        ClusterDetailsActivity details = s.details(id);
        awaitText(details, "共2人");
        tap(details, "群名称");
        EditActivity edit = s.next(EditActivity.class);
        EditText name = edit.findViewById(R.id.editText);
        // The edit field starts with the group's current name.
        assertEquals("旧名", name.getText().toString());

        name.setText("新名");
        tap(edit, "保存");
        await(edit::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        awaitText(details, "新名");
        // The rename reaches the peer as a type 229 push that carries the new name.
        assertTrue(s.pushed(229).contains("\"Name\":\"新名\""));
        s.reshow(list);
        assertTrue(texts(list).contains("|新名|"));
        // The old name must be gone entirely, not just joined by the new one.
        assertFalse(texts(list).contains("旧名"));
    }

    @Test
    public void theAvatarRowOpensTheGroupAvatarScreen() throws Exception {
        ClusterDetailsActivity details = s.details(s.group("头像组", "10003"));
        awaitText(details, "共2人");
        details.findViewById(R.id.rl_cluster_head).performClick();
        ClusterHeadActivity head = s.next(ClusterHeadActivity.class);
        // Only the avatar screen's header is checked: back, title and submit.
        assertTrue(texts(head).startsWith("返回|修改群头像|提交|"));
    }

    @Test
    public void ownerHandsTheGroupToAMember() throws Exception {
        String id = s.group("转让组", "10003");
        ClusterDetailsActivity details = s.details(id);
        awaitText(details, "共2人");
        tap(details, "转让群组");
        ClusterTransferActivity transfer = s.next(ClusterTransferActivity.class);
        assertTrue(texts(transfer).endsWith("确定|王强|王强|")); // not the owner

        // Choosing the new owner uses the row's ib_selected button.
        tapIn(transfer, "王强", R.id.ib_selected);
        tap(transfer, "确定");
        await(transfer::isFinishing);
        assertEquals("转让成功", ShadowToast.getTextOfLatestToast());
        // The transfer push names 10003 as creator, and the details screen switches to the member
        // view, with leave and no transfer row.
        assertTrue(s.pushed(234).contains("\"CreatorID\":\"10003\""));
        awaitText(details, "退出群组");
        assertFalse(texts(details).contains("转让群组"));
        // The stored cluster row's creator changes as well.
        assertEquals("10003", DBManager.instance(s.app).getClusterInfoDb().queryByGroupId(id).getCreatorId());
    }

    @Test
    public void filesSentInTheGroupChatAreListedSearchedAndDownloaded() throws Exception {
        String id = s.group("文件组", "10003");
        // The 2 matches the type extra that the list passes for a group chat.
        ChatActivity chat = s.chat(id, "文件组", 2);
        chat.findViewById(R.id.ib_file).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent; // the device's file picker
        File file = new File(s.app.getCacheDir(), "plan.txt");
        // 年度计划 is four characters of three UTF-8 bytes each, 12 bytes, which is the 12B the file
        // list and download screens show.
        Files.write(file.toPath(), "年度计划".getBytes("UTF-8"));
        // The file is returned as a file URI, the way a picker would answer.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // PEER's query is repeated until its answer names the file, so the upload is recorded
        // before the file list opens.
        await(() -> s.ask(PEER, 221, id).contains("plan.txt")); // the chat saved it to the group

        chat.findViewById(R.id.iv_search).performClick();
        ClusterDetailsActivity details = s.next(ClusterDetailsActivity.class);
        tap(details, "群文件");
        ClusterFileActivity files = s.next(ClusterFileActivity.class);
        awaitText(files, "plan.txt");
        // The full text is the assertion message, so a failure shows what the screen held; the row
        // ends with the uploader's name and the size.
        assertTrue(texts(files), texts(files).contains("|plan.txt|") && texts(files).endsWith("|张伟|12B|"));

        tap(files, "搜索");
        ClusterFileSearchActivity search = s.next(ClusterFileSearchActivity.class);
        EditText input = search.findViewById(R.id.et_search);
        // "lan" occurs inside plan.txt, so the search finds the file by a substring.
        input.setText("lan");
        // The search runs from the keyboard action, and idle() then lets the results show.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        tap(search, "plan.txt");
        DownLoadActivity download = s.next(DownLoadActivity.class);
        assertEquals("plan.txt", download.getIntent().getStringExtra("fileName"));
        awaitText(download, "打开文件(12B)");
        // The downloaded copy under FileUtils.getFilePath() must decode to the text that was sent.
        assertEquals("年度计划", new String(Files.readAllBytes(new File(FileUtils.getFilePath(), "plan.txt").toPath()), "UTF-8"));
    }

    @Test
    public void aMemberLeavesAndTheOwnerDissolves() throws Exception {
        ClusterActivity list = s.open(ClusterActivity.class);
        awaitText(list, "研发群");
        // PEER creates the group, so 10001 joins as a member, not as owner.
        s.ask(PEER, 215, "{\"groupName\":\"王强的组\",\"members\":[\"10001\"]}"); // 10003 makes a group with 10001
        // The list updates from the push alone, without reshow().
        awaitText(list, "王强的组");
        String id = s.groupId("王强的组");
        ClusterDetailsActivity details = s.details(id);
        awaitText(details, "退出群组");
        tap(details, "退出群组");
        inDialog(R.id.yes);
        await(details::isFinishing);
        assertEquals("退群成功", ShadowToast.getTextOfLatestToast());
        // Leaving removes the row from the list, which is still open, without reshow().
        await(() -> !texts(list).contains("王强的组"));
        // The membership push lists only 10003 as left.
        assertTrue(s.pushed(225).contains("\"Members\":[\"10003\"]"));

        ClusterDetailsActivity mine = s.details(s.group("解散组", "10003"));
        awaitText(mine, "解散群组");
        tap(mine, "解散群组");
        inDialog(R.id.yes);
        await(mine::isFinishing);
        assertEquals("删群成功", ShadowToast.getTextOfLatestToast());
        assertTrue(s.pushed(226).contains("解散组"));
        // Unlike leaving, the dissolved group leaves the list only once the list is shown again.
        s.reshow(list);
        assertFalse(texts(list).contains("解散组"));
        // id is still the group that 10001 left, not the dissolved one; queryByGroupId returns an
        // object whose group id is null once that row is gone.
        assertNull(DBManager.instance(s.app).getClusterInfoDb().queryByGroupId(id).getGroupId());
    }

    @Test
    public void emptyChoicesSendNothingAndRefusalsAreShown() throws Exception {
        ClusterActivity list = s.open(ClusterActivity.class);
        tap(list, "创建群聊");
        ContactsActivity pick = s.next(ContactsActivity.class);
        pick.findViewById(R.id.btn_creation).performClick(); // nobody picked
        assertEquals("请选择其他成员", ShadowToast.getTextOfLatestToast());
        // The picker stays open after the toast.
        assertFalse(pick.isFinishing());

        String id = s.group("规则组", "10003");
        ClusterDetailsActivity details = s.details(id);
        awaitText(details, "共2人");
        tap(details, "群名称");
        EditActivity edit = s.next(EditActivity.class);
        ((EditText) edit.findViewById(R.id.editText)).setText("");
        tap(edit, "保存"); // an empty name is not sent
        // The edit screen stays open when the name is empty.
        assertFalse(edit.isFinishing());
        // The details screen below is still driven directly while the edit screen is open above
        // it.
        tap(details, "转让群组");
        ClusterTransferActivity transfer = s.next(ClusterTransferActivity.class);
        tap(transfer, "确定"); // nobody picked
        assertEquals("请选择群主", ShadowToast.getTextOfLatestToast());
        // PEER's query still reports the group under its first name, so the blank rename never
        // reached the server.
        assertTrue(s.ask(PEER, 211, "").contains("\"Name\":\"规则组\""));

        s.ask(PEER, 218, id); // 10003 leaves meanwhile; the member list on screen still shows it
        tap(details, "群成员");
        MemberActivity members = s.next(MemberActivity.class);
        tap(members, "操作");
        inDialog(R.id.rl_delete);
        tapIn(members, "王强", R.id.ib_selected);
        tap(members, "删除");
        // Removing someone who already left is refused, and the test waits for the failure toast;
        // the row stays on screen.
        await(() -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(texts(members).contains("王强"));
    }
}
