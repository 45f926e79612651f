/*
 * Robolectric tests of JsonParseUtils, which turns the server's JSON into contact, department,
 * cluster and message beans. Message parsing also reads KernelHouse's current chat jid.
 * KernelHouse is a shared singleton, so it is cleared after every test.
 */
package com.nt.db;

import com.nt.bean.ClusterInfo;
import com.nt.bean.ContactsInfo;
import com.nt.bean.Department;
import com.nt.bean.MessageInfo;
import com.nt.kernel.KernelHouse;
import com.nt.utils.JsonParseUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonParseTest {

    /**
     * Id and Status come from the nested Status object. Fields the JSON lacks, such as the email,
     * parse to an empty string.
     */
    private static final String CONTACT = "{\"EMPNO\":\"E1\",\"FNAME\":\"Ann\",\"FEMPTYPE\":\"staff\","
            + "\"TECHNICALPOST\":\"engineer\",\"SEX\":1,\"Status\":{\"Id\":\"u1\",\"Status\":2}}";

    @After
    public void clearKernel() {
        KernelHouse.instance().clear();
    }

    @Test
    public void contactsDepartmentsAndClustersParse() throws Exception {
        ContactsInfo c = JsonParseUtils.parseContactsInfo(CONTACT);
        assertEquals("E1", c.getEmpNo());
        assertEquals("staff", c.getFempType());
        assertEquals("engineer", c.getTechnicalPost());
        assertEquals("u1", c.getId());
        assertEquals(2, c.getStatus());
        assertEquals("", c.getEmail());

        // SubNode entries parse recursively into child departments, each with its own pid and user
        // list.
        Department d = JsonParseUtils.parseDepartment("{\"NodeId\":\"n1\",\"NodeName\":\"root\",\"Level\":1,"
                + "\"UserList\":[\"E1\",\"E2\"],\"SubNode\":[{\"NodeId\":\"n2\",\"PId\":\"n1\",\"UserList\":[],\"SubNode\":[]}]}");
        assertEquals(2, d.getUserList().size());
        assertEquals("n1", d.getDepartments().get(0).getPid());

        String cluster = "{\"GroupID\":\"g1\",\"Name\":\"team\",\"MemberSize\":2,\"Discription\":\"about\","
                + "\"Members\":[" + CONTACT + "],\"Managers\":[]}";
        // A second argument of 1 parses the Members array, while 0 leaves the member list empty.
        // The Discription key fills the description.
        ClusterInfo withMembers = JsonParseUtils.parseCluster(cluster, 1);
        assertEquals("about", withMembers.getDescription());
        assertEquals("engineer", withMembers.getMemberNameList().get(0).getTechnicalPost());
        assertEquals(0, withMembers.getManagerNameList().size());
        assertEquals(0, JsonParseUtils.parseCluster(cluster, 0).getMemberNameList().size());
    }

    @Test
    public void incomingMessageIsOrientedAndMarkedReadWhenItsChatIsOpen() throws Exception {
        String json = "{\"AudienceID\":\"a\",\"SpeakerID\":\"s\",\"Content\":{\"id\":\"m1\",\"isMine\":false,\"isPrivate\":true,\"fromObject\":{\"EMPNO\":\"E2\"},"
                + "\"data\":{\"toJid\":\"me\",\"fromJid\":\"bob\",\"fromName\":\"Bob\",\"accountType\":2,\"messageType\":1,"
                + "\"textContent\":\"hi&nbsp;there\",\"messageDate\":1600000000000,\"audioLong\":\"3\"}}}";

        // The message goes from "bob" to the local user, so the parser orients it to the other
        // party. toJid and toName become the sender's, fromJID becomes the local user and role is
        // 1. The &nbsp; entity comes out as two spaces, and the audioLong string becomes the int
        // 3.
        MessageInfo m = JsonParseUtils.parseMessageInfo(json, "me", "", false);
        assertEquals("bob", m.getToJid());
        assertEquals("Bob", m.getToName());
        assertEquals("me", m.getFromJID());
        assertEquals(1, m.getRole());
        assertEquals("hi  there", m.getContent());
        assertEquals(1600000000000L, m.getTimestamp());
        assertEquals(3, m.getAudioLong());
        // Status 0, unread, while no chat with the sender is open.
        assertEquals(0, m.getStatus());

        KernelHouse.instance().setChatFromJid("bob");
        // With the sender's chat marked open in KernelHouse, the same message parses as read, with
        // status 1.
        assertEquals(1, JsonParseUtils.parseMessageInfo(json, "me", "", false).getStatus());
    }
}
