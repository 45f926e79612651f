/*
 * Robolectric tests of the SQLite layer behind DBManager, run under a plain Application. Each test
 * sets a logged-in user name, makes the per-user database directory and takes DBManager's
 * instance, which opens the file. Teardown closes it and deletes the file and its companions, so
 * every test starts from empty tables. The tests insert through the table helpers and read back
 * through their query methods, checking upserts, ordering, hiding and unread counts.
 */
package com.nt.db;

import android.content.Context;
import android.os.Environment;

import com.nt.bean.ClusterInfo;
import com.nt.bean.ContactsInfo;
import com.nt.bean.Department;
import com.nt.bean.MessageInfo;
import com.nt.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/**
 * A plain Application is used, so the app's own application class does not start during these
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DbLayerTest {

    private Context ctx;
    private DBManager db;
    // DBManager builds "/data" + Environment.getDataDirectory() + "/com.nt/<user>"; only the directory is made here
    private File dbFile;

    @Before
    public void open() {
        ctx = RuntimeEnvironment.getApplication();
        // The stored name has a trailing space, yet the database file and the version key are both
        // named tester, so DBManager trims the name.
        SPUtils.put(ctx, "account_username", "tester ");
        File dir = new File("/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + DBManager.PACKAGE_NAME);
        dir.mkdirs();
        dbFile = new File(dir, "tester");
        db = DBManager.instance(ctx);
    }

    @After
    public void close() {
        db.closeDatabase();
        // Deletes the database file and whichever -journal, -wal and -shm files exist, so no rows
        // leak into the next test.
        for (String s : new String[]{"", "-journal", "-wal", "-shm"}) {
            new File(dbFile.getPath() + s).delete();
        }
    }

    @Test
    public void opensPerUserDatabaseAndCreatesTables() {
        assertTrue(dbFile.exists());
        // Opening records the schema version under the user name's key.
        assertEquals("1.0.0.1", SPUtils.getSPString(ctx, "tester"));
        // These queries return true on empty tables, which shows each table was created.
        assertTrue(db.getContactsInfoDb().queryContactsInfoList(new ArrayList<ContactsInfo>()));
        assertTrue(db.getClusterInfoDb().queryClusterInfoList(new ArrayList<ClusterInfo>()));
        assertTrue(db.getMessageInfoDb().queryMessageRecentlyMessageList(new ArrayList<MessageInfo>()));
        assertNotNull(db.getMySettingDb().queryIsLocalDb());

        // no logged-in user: nothing is opened
        SPUtils.put(ctx, "account_username", "");
        // An absent key reads back as an empty string, the same as the blanked user name. With
        // that name, openDatabase opens nothing and returns false.
        assertEquals("", SPUtils.getSPString(ctx, "absent_key"));
        assertFalse(new DBManager().openDatabase(ctx));
    }

    @Test
    public void messagesGiveConversationsUnreadCountsAndShowType() {
        MessageInfoDb m = db.getMessageInfoDb();
        // Only the order of the timestamps matters: "alice"'s newest message, id 2 at ...003, is
        // later than "bob"'s at ...002.
        m.insertOneNotifyMessage(msg("1", "alice", 1600000000001L, 0, 0));
        m.insertOneNotifyMessage(msg("2", "alice", 1600000000003L, 0, 2));
        m.insertOneNotifyMessage(msg("3", "bob", 1600000000002L, 1, 0));
        m.insertOneNotifyMessage(msg("4", "carol", 1600000000004L, 0, 1)); // hidden conversation
        m.insertOneNotifyMessage(msg("3", "bob", 1600000000002L, 0, 0));   // same id replaces the row

        List<MessageInfo> recent = new ArrayList<>();
        assertTrue(m.queryMessageRecentlyMessageList(recent));
        // Two conversations, not three, because "carol"'s message has showType 1 and is left out.
        // Each conversation appears as its newest message, keeping that message's id, showType and
        // timestamp.
        assertEquals(2, recent.size());
        assertEquals("2", recent.get(0).getId());
        assertEquals(2, recent.get(0).getShowType());
        assertEquals(1600000000003L, recent.get(0).getTimestamp());
        assertEquals("bob", recent.get(1).getToJid());

        assertEquals(2, m.queryNotifyMessageNotReadCount("alice"));
        // An empty jid counts unread messages across conversations. After "alice" is marked read,
        // 1 remains, so the marking touches only that jid.
        assertEquals(3, m.queryNotifyMessageNotReadCount(""));
        m.updateMessageStatusByGroupJid(1, "alice");
        assertEquals(0, m.queryNotifyMessageNotReadCount("alice"));
        assertEquals(1, m.queryNotifyMessageNotReadCount(""));

        List<MessageInfo> chat = new ArrayList<>();
        m.queryChatMessageListByOtherJid(chat, "alice", 0);
        assertEquals(2, chat.size());
    }

    @Test
    public void contactsClustersAndDepartmentsUpsertAndRead() {
        ContactsInfoDb c = db.getContactsInfoDb();
        c.updateContactsInfo(contact("E1", "Old"));
        // Upsert by empNo: the second call replaces E1's name instead of adding a row, so two rows
        // remain once E2 is added.
        c.updateContactsInfo(contact("E1", "New"));
        c.updateContactsInfoList(Arrays.asList(contact("E2", "Two")));
        List<ContactsInfo> all = new ArrayList<>();
        c.queryContactsInfoList(all);
        assertEquals(2, all.size());
        assertEquals("New", c.findByJid("E1").getfName());
        assertEquals("post", c.findByJid("E1").getTechnicalPost());
        // An unknown jid gives null.
        assertNull(c.findByJid("E9"));

        ClusterInfoDb g = db.getClusterInfoDb();
        ClusterInfo cluster = new ClusterInfo();
        cluster.setId("c1");
        cluster.setGroupId("g1");
        cluster.setName("team");
        cluster.setMemberSize(3);
        g.updateClusterInfoList(Arrays.asList(cluster));
        // Renaming by group id leaves the other columns, such as the member size of 3, as stored.
        g.updateClusterName("renamed", "g1");
        ClusterInfo read = g.queryByGroupId("g1");
        assertEquals("renamed", read.getName());
        assertEquals(3, read.getMemberSize());

        Department d = new Department();
        d.setNodeId("n2");
        d.setNodeName("dev");
        d.setPid("n1");
        d.setLevel(2);
        db.getDepartmentDb().updateDepartmentList(Arrays.asList(d));
        List<Department> children = new ArrayList<>();
        // queryByPid fills the list with the departments whose pid matches n1.
        db.getDepartmentDb().queryByPid("n1", children);
        assertEquals(1, children.size());
        assertEquals("dev", children.get(0).getNodeName());
        assertEquals(2, children.get(0).getLevel());
    }

    /**
     * Builds a message whose content is derived from its id.
     */
    private static MessageInfo msg(String id, String toJid, long date, int status, int showType) {
        MessageInfo m = new MessageInfo();
        m.setId(id);
        m.setToJid(toJid);
        m.setTimestamp(date);
        m.setStatus(status);
        m.setShowType(showType);
        m.setContent("text " + id);
        return m;
    }

    private static ContactsInfo contact(String empNo, String name) {
        ContactsInfo c = new ContactsInfo();
        c.setEmpNo(empNo);
        c.setfName(name);
        c.setTechnicalPost("post");
        return c;
    }
}
