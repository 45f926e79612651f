/*
 * Turns JSON text from the server into the app's bean objects: contacts, department trees, groups,
 * group files, app updates, service addresses and chat messages. It also builds a user's
 * menu-permission list and stores it. Every parser returns null for null or empty input, fills a
 * fresh bean, and reads fields through JsonUtils, so absent or JSON-null keys become empty
 * strings, zeros or false instead of exceptions. Nested records are passed on as JSON text:
 * departments recurse into their sub-nodes, and groups reuse parseContactsInfo for members and
 * managers. Malformed JSON text still reaches callers as JSONException, except in
 * serializeUserPower, which reports any failure as false.
 */
package com.nt.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.nt.R;
import com.nt.bean.AppUpdate;
import com.nt.bean.ClusterFile;
import com.nt.bean.ClusterInfo;
import com.nt.bean.ContactsInfo;
import com.nt.bean.Department;
import com.nt.bean.MenuItemPower;
import com.nt.bean.MessageInfo;
import com.nt.bean.ServiceAddress;
import com.nt.db.DBManager;
import com.nt.kernel.KernelHouse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no state between calls, so the parsers can be called in any
 * order.
 */
public class JsonParseUtils {
	/**
	 * Maps one contact record onto a ContactsInfo, one key per setter; a missing or null key gives
	 * an empty string for text fields and 0 for SEX.
	 */
	public static ContactsInfo parseContactsInfo(String obj)
            throws JSONException {
        if (TextUtils.isEmpty(obj)) {
            return null;
        }
        ContactsInfo contactsInfo = new ContactsInfo();
        JSONObject jsonObject = new JSONObject(obj);
        contactsInfo.setOcc(JsonUtils.isNull(jsonObject, "Occ"));
        contactsInfo.setHeadUrl(JsonUtils.isNull(jsonObject, "HEADURL"));
        contactsInfo.setpName(JsonUtils.isNull(jsonObject, "PNAME"));
        contactsInfo.setCompany(JsonUtils.isNull(jsonObject, "Company"));
        contactsInfo.setDept(JsonUtils.isNull(jsonObject, "Dept"));
        contactsInfo.setUpDateTime(JsonUtils.isNull(jsonObject, "UPDATETIME"));
        // Status holds a nested object, read back as text and parsed again, so Id and the numeric
        // Status come from inside it rather than from the top level. If Status is absent, the
        // empty text makes the JSONObject constructor throw JSONException, which leaves this
        // method.
        JSONObject statusJsonObject = new JSONObject(JsonUtils.isNull(
                jsonObject, "Status"));
        contactsInfo.setId(JsonUtils.isNull(statusJsonObject, "Id"));
        contactsInfo.setStatus(JsonUtils.isInt(statusJsonObject, "Status"));
        contactsInfo.setDeptNo(JsonUtils.isNull(jsonObject, "DEPTNO"));
        contactsInfo.setBirthDay(JsonUtils.isNull(jsonObject, "BIRTHDAY"));
        contactsInfo.setIdCardNo(JsonUtils.isNull(jsonObject, "IDCARDNO"));
        contactsInfo.setMobilePhone(JsonUtils.isNull(jsonObject, "MOBILEPHONE"));
        contactsInfo.setSex(JsonUtils.isInt(jsonObject, "SEX"));
        contactsInfo.setEmpNo(JsonUtils.isNull(jsonObject, "EMPNO"));
        // Upper-case ID is a separate top-level key from the nested Status Id stored through setId
        // above, and it goes to its own setter.
        contactsInfo.setID(JsonUtils.isNull(jsonObject, "ID"));
        contactsInfo.setfName(JsonUtils.isNull(jsonObject, "FNAME"));
        contactsInfo.setCreateTime(JsonUtils.isNull(jsonObject, "CREATETIME"));
        contactsInfo
                .setOfficePhone(JsonUtils.isNull(jsonObject, "OFFICEPHONE"));
        contactsInfo.setWeixin(JsonUtils.isNull(jsonObject, "WEIXIN"));
        contactsInfo.setQq(JsonUtils.isNull(jsonObject, "QQ"));
        contactsInfo.setEmail(JsonUtils.isNull(jsonObject, "EMAIL"));
        contactsInfo.setAcount(JsonUtils.isNull(jsonObject, "ACOUNT"));
        contactsInfo.setVersion(JsonUtils.isNull(jsonObject, "VERSION"));
        contactsInfo.setFempType(JsonUtils.isNull(jsonObject, "FEMPTYPE"));
        contactsInfo.setfDipoma(JsonUtils.isNull(jsonObject, "FDIPOMA"));
        contactsInfo.setTechnicalPost(JsonUtils.isNull(jsonObject, "TECHNICALPOST"));
        return contactsInfo;
    }
	
	/**
	 * Builds a department tree recursively: each SubNode element is turned back into text and
	 * parsed by this same method. A root with two children that each have one child leads to four
	 * recursive calls.
	 */
	public static Department parseDepartment(String obj)
            throws JSONException {
        if (TextUtils.isEmpty(obj)) {
            return null;
        }
        Department department = new Department();
        JSONObject jsonObject = new JSONObject(obj);
        department.setLevel(JsonUtils.isInt(jsonObject, "Level"));
        department.setSort(JsonUtils.isInt(jsonObject, "Sort"));
        department.setNodeId(JsonUtils.isNull(jsonObject, "NodeId"));
        department.setNodeName(JsonUtils.isNull(jsonObject, "NodeName"));
        department.setPid(JsonUtils.isNull(jsonObject, "PId"));
        department.setNodeUuid(JsonUtils.isNull(jsonObject, "NodeUuid"));
        department.setTag(JsonUtils.isNull(jsonObject, "Tag"));

        // UserList entries are read as strings and appended to the list the bean already holds;
        // that list is not replaced.
        JSONArray userListJsonArray = JsonUtils.isArray(jsonObject, "UserList");
        if (userListJsonArray.length() != 0) {
            for (int i = 0; i < userListJsonArray.length(); i++) {
                String str = userListJsonArray.getString(i);
                department.getUserList().add(str);
            }
        }
        // Children are added straight into the list returned by the bean, so the tree keeps the
        // SubNode order of the JSON.
        List<Department> depaList = department.getDepartments();
        JSONArray subNodeJsonArray = JsonUtils.isArray(jsonObject, "SubNode");
        for (int i = 0; i < subNodeJsonArray.length(); i++) {
            String str = subNodeJsonArray.getString(i);
            // A node whose SubNode array is empty adds no children, which ends the recursion on
            // that branch.
            depaList.add(parseDepartment(str));
        }

        return department;
    }
	
	/**
	 * opt sets how deep the parse goes. A value of 1 also turns Members and Managers into
	 * ContactsInfo lists. Any other value fills only the group's own fields and leaves both lists
	 * as the bean created them.
	 */
	public static ClusterInfo parseCluster(String obj, int opt)
            throws JSONException {
        if (TextUtils.isEmpty(obj)) {
            return null;
        }
        ClusterInfo clusterInfo = new ClusterInfo();
        JSONObject jsonObject = new JSONObject(obj);

        clusterInfo.setGroupId(JsonUtils.isNull(jsonObject, "GroupID"));
        clusterInfo.setName(JsonUtils.isNull(jsonObject, "Name"));
        clusterInfo.setCreatorId(JsonUtils.isNull(jsonObject, "CreatorID"));
        clusterInfo.setCreateTime(JsonUtils.isNull(jsonObject, "CreateTime"));
        clusterInfo.setAnnounce(JsonUtils.isNull(jsonObject, "Announce"));
        clusterInfo.setVersion(JsonUtils.isInt(jsonObject, "Version"));
        clusterInfo.setId(JsonUtils.isNull(jsonObject, "Id"));
        // The JSON key is spelled Discription and feeds setDescription, so the key text must stay
        // exactly as the server sends it.
        clusterInfo.setDescription(JsonUtils.isNull(jsonObject, "Discription"));
        clusterInfo.setNotice(JsonUtils.isNull(jsonObject, "Notice"));
        clusterInfo.setMemberSize(JsonUtils.isInt(jsonObject, "MemberSize"));

        if (opt == 1) {
            // 群成员
            JSONArray memberNameList = JsonUtils.isArray(jsonObject, "Members");
            if (memberNameList.length() > 0) {
                for (int i = 0; i < memberNameList.length(); i++) {
                    String string = memberNameList.getString(i);
                    // Each member is handed as text to parseContactsInfo, so every member and
                    // manager object must carry the nested Status object that method parses.
                    ContactsInfo info = parseContactsInfo(string);
                    clusterInfo.getMemberNameList().add(info);
                }
            }
            JSONArray managerNameGuidList = JsonUtils.isArray(jsonObject,
                    "Managers");
            if (managerNameGuidList.length() > 0) {
                for (int i = 0; i < managerNameGuidList.length(); i++) {
                    String string = managerNameGuidList.getString(i);
                    ContactsInfo info = parseContactsInfo(string);
                    clusterInfo.getManagerNameList().add(info);
                }
            }
        }
        return clusterInfo;
    }
	
	/**
	 * Flat mapping of one group-file record; Size stays text and is not converted to a number.
	 */
	public static ClusterFile parseClusterFile(String obj)
            throws JSONException {
        if (TextUtils.isEmpty(obj)) {
            return null;
        }
        ClusterFile clusterFile = new ClusterFile();
        JSONObject jsonObject = new JSONObject(obj);
        clusterFile.setId(JsonUtils.isNull(jsonObject, "Id"));
        clusterFile.setUploaderId(JsonUtils.isNull(jsonObject, "UploaderId"));
        clusterFile.setGroupId(JsonUtils.isNull(jsonObject, "GroupId"));
        clusterFile.setCreatTime(JsonUtils.isNull(jsonObject, "CreateTime"));
        clusterFile.setFileName(JsonUtils.isNull(jsonObject, "FileName"));
        clusterFile.setDownloadUrl(JsonUtils.isNull(jsonObject, "DownloadUrl"));
        clusterFile.setSize(JsonUtils.isNull(jsonObject, "Size"));
        clusterFile
                .setUploadFname(JsonUtils.isNull(jsonObject, "UploadFname"));
        return clusterFile;
    }
	
	/**
	 * Id is read as an int (0 when missing), while Version and MandatoryUpdate stay strings, so
	 * the caller compares versions and reads the mandatory flag.
	 */
	public static AppUpdate parseAppUpdate(String obj)
            throws JSONException {
        if (TextUtils.isEmpty(obj)) {
            return null;
        }
        AppUpdate appUpdate = new AppUpdate();
        JSONObject jsonObject = new JSONObject(obj);
        appUpdate.setId(JsonUtils.isInt(jsonObject, "Id"));
        appUpdate.setVersion(JsonUtils.isNull(jsonObject, "Version"));
        appUpdate.setDiscription(JsonUtils.isNull(jsonObject, "Discription"));
        appUpdate.setCreateTime(JsonUtils.isNull(jsonObject, "CreateTime"));
        appUpdate.setDownloadUrl(JsonUtils.isNull(jsonObject, "DownloadUrl"));
        appUpdate.setMandatoryUpdate(JsonUtils.isNull(jsonObject, "MandatoryUpdate"));
        return appUpdate;
    }
	
	/**
	 * Keys here are lower camel case, unlike the capitalised keys the other parsers read; state
	 * and type default to 0 when absent.
	 */
	public static ServiceAddress parseServiceAddress(String obj)
            throws JSONException {
        if (TextUtils.isEmpty(obj)) {
            return null;
        }
        ServiceAddress serviceAddress = new ServiceAddress();
        JSONObject jsonObject = new JSONObject(obj);
        serviceAddress.setServiceUrlPort(JsonUtils.isNull(jsonObject, "serviceUrlPort"));
        serviceAddress.setServiceCode(JsonUtils.isNull(jsonObject, "serviceCode"));
        serviceAddress.setServiceUrl(JsonUtils.isNull(jsonObject, "serviceUrl"));
        serviceAddress.setId(JsonUtils.isNull(jsonObject, "id"));
        serviceAddress.setState(JsonUtils.isInt(jsonObject, "state"));
        serviceAddress.setServicePort(JsonUtils.isNull(jsonObject, "servicePort"));
        serviceAddress.setServiceName(JsonUtils.isNull(jsonObject, "serviceName"));
        serviceAddress.setType(JsonUtils.isInt(jsonObject, "type"));
        return serviceAddress;
    }
	
	/**
     * 解析消息实体
     */
    public static MessageInfo parseMessageInfo(String value, String selfJID,
            String chatFromJID, boolean isCurrentAccountCreateGroup)
            throws JSONException {
        // Null or empty text returns null before anything is logged or parsed.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // Logs the whole raw payload at error level before parsing.
        L.e("接受到消息解析： " + value);
        MessageInfo messageInfo = new MessageInfo();

        // The payload has three layers: top-level AudienceID and SpeakerID, a Content object with
        // routing and display fields, and JSON text inside Content (fromObject and data) that is
        // parsed again as separate objects.
        JSONObject jsonObject = new JSONObject(value);
        // 消息实体里面的接收者
        String audienceid = JsonUtils.isNull(jsonObject, "AudienceID");
        // 消息实体里面的发送者GUID
        String speakerid = JsonUtils.isNull(jsonObject, "SpeakerID");

        messageInfo.setAudienceID(audienceid);
        messageInfo.setSpeakerID(speakerid);

        // Content is read with getJSONObject rather than a JsonUtils getter, so a missing or
        // non-object Content throws JSONException to the caller.
        JSONObject contentJsonObject = jsonObject.getJSONObject("Content");
        String formId = JsonUtils.isNull(contentJsonObject, "formId");
        String targetId = JsonUtils.isNull(contentJsonObject, "targetId");
        int channelInterfaceId = JsonUtils.isInt(contentJsonObject,
                "channelInterfaceId");
        String id = JsonUtils.isNull(contentJsonObject, "id");

        boolean isMine = JsonUtils.isBoolean(contentJsonObject, "isMine");
        // The stored flag inverts the JSON boolean: isMine true gives 0, while false or a missing
        // key gives 1. isPrivate below follows the same rule.
        int isMineFlag = isMine ? 0 : 1;

        boolean isPrivate = JsonUtils.isBoolean(contentJsonObject, "isPrivate");
        int isPrivateFlag = isPrivate ? 0 : 1;

        JsonUtils.isNull(contentJsonObject, "messageType");

        String messagePref = JsonUtils.isNull(contentJsonObject, "messagePref");

        // The sender's profile fields (name, company, department, colour) come from fromObject. It
        // must hold an object or its JSON text, because an absent key makes the constructor throw.
        JSONObject messagePrefObj = new JSONObject(JsonUtils.isNull(
                contentJsonObject, "fromObject"));
        String pName = JsonUtils.isNull(messagePrefObj, "PNAME");
        String company = JsonUtils.isNull(messagePrefObj, "Company");
        String dept = JsonUtils.isNull(messagePrefObj, "Dept");
        String deptNo = JsonUtils
                .isNull(messagePrefObj, "DEPTNO");
        String empno = JsonUtils.isNull(messagePrefObj, "EMPNO");
        String fname = JsonUtils.isNull(messagePrefObj, "FNAME");
        String color = JsonUtils.isNull(messagePrefObj, "COLOR");
        String nativePath = JsonUtils
                .isNull(contentJsonObject, "nativePath");
        String backUpPath = JsonUtils
                .isNull(contentJsonObject, "backUpPath");
        String groupName = JsonUtils
                .isNull(contentJsonObject, "groupName");

        String groupId = JsonUtils
                .isNull(contentJsonObject, "groupId");
        String size = JsonUtils.isNull(contentJsonObject, "size");

        String msgTitle = JsonUtils.isNull(contentJsonObject, "title");

        // data carries the message body, both parties' JIDs, names and images, and the
        // type-specific fields; every value that later decides role, status and audio length is
        // read from it.
        JSONObject dataObj = new JSONObject(JsonUtils.isNull(
                contentJsonObject, "data"));
        // 指定
        String appointJids = JsonUtils.isNull(dataObj, "appointJids");
        String toJID = JsonUtils.isNull(dataObj, "toJid");// 接收者JID
        String toName = JsonUtils.isNull(dataObj, "toName");// 接收者姓名
        String toImageURL = JsonUtils
                .isNull(dataObj, "toImageURL");

        String videoContent = JsonUtils.isNull(dataObj,
                "videoContent");
        String content = JsonUtils.isNull(dataObj,
                "textContent");// 消息原文
        int videoLong = JsonUtils.isInt(dataObj, "videoLong");

        // messageDate is read as a long and stored unchanged as the timestamp; it is 0 when
        // missing.
        long timestamp = JsonUtils.isLong(dataObj, "messageDate");
        String imgContent = JsonUtils.isNull(dataObj,
                "imgContent");// 图片查看的URL
        String audioLong = JsonUtils.isNull(dataObj,
                "audioLong");
        String audioContent = JsonUtils.isNull(dataObj,
                "audioContent");// 语音播放地址
        String notifyUrl = JsonUtils.isNull(dataObj,
                "notifyUrl");// 通知链接

        int notifyStatus = JsonUtils.isInt(dataObj,
                "notifyStatus");// 通知状态
        String fromJID = JsonUtils.isNull(dataObj, "fromJid");// 发送者JID
        String fromName = JsonUtils.isNull(dataObj, "fromName");// 发送者姓名
        String fromImageURL = JsonUtils.isNull(dataObj,
                "fromImageURL");
        String notifyClassify = JsonUtils.isNull(dataObj,
                "notifyClassify");// 通知分类

        // accountType 2 selects the keep-or-swap handling of the from and to fields further down;
        // any other value keeps them as sent.
        int accountType = JsonUtils.isInt(dataObj, "accountType");// 会话类型

        int messageType = JsonUtils.isInt(dataObj, "messageType");// 消息类型
        String fileUrl = JsonUtils.isNull(dataObj, "fileUrl");

        if (messageType == 1) {
            // Only text messages (type 1) are touched: each "&nbsp;" becomes two spaces, so
            // "a&nbsp;b" turns into "a  b".
            content = content.replaceAll("&nbsp;", "  ");
        }

        messageInfo.setAudienceID(audienceid);
        messageInfo.setSpeakerID(speakerid);
        messageInfo.setFormId(formId);
        messageInfo.setTargetId(targetId);
        messageInfo.setContent(content);
        messageInfo.setChannelInterfaceId(channelInterfaceId);
        messageInfo.setId(id);
        messageInfo.setIsMine(isMineFlag);
        messageInfo.setIsPrivate(isPrivateFlag);
        messageInfo.setMessageType(messageType);
        messageInfo.setMessagePref(messagePref);
        messageInfo.setpName(pName);
        messageInfo.setCompany(company);
        messageInfo.setDept(dept);
        messageInfo.setDeptNo(deptNo);
        messageInfo.setEmpno(empno);
        messageInfo.setfName(fname);
        messageInfo.setColor(color);
        messageInfo.setNativePath(nativePath);
        messageInfo.setBackUpPath(backUpPath);
        messageInfo.setGroupName(groupName);
        messageInfo.setGroupId(groupId);
        messageInfo.setSize(size);
        // Every parsed message is marked as sent successfully, whatever the payload says.
        messageInfo.setIsSendSuccess(1);
        messageInfo.setTitle(msgTitle);
        messageInfo.setTimestamp(timestamp);
        messageInfo.setAppointJids(appointJids);
        // For accountType 2, the two JID, name and image triples are either kept as sent (role 0)
        // or swapped as a whole (role 1), so the sender's triple then lands in the to fields.
        // Other account types always keep them, and the role depends only on whether fromJid
        // equals selfJID.
        if (accountType == 2) {

            if (isCurrentAccountCreateGroup) {

                // When the current account created the group, the test is on the receiver. For
                // example, toJid "A" with chatFromJID "A" keeps the order, and any other toJid
                // swaps it. toJID is never null here because isNull returns an empty string for a
                // missing key.
                if (toJID.equals(chatFromJID)) {
                    messageInfo.setToJid(toJID);
                    messageInfo.setToName(toName);
                    messageInfo.setToImageURL(toImageURL);
                    messageInfo.setFromJID(fromJID);
                    messageInfo.setFromName(fromName);
                    messageInfo.setFromImageURL(fromImageURL);
                    messageInfo.setRole(0);
                } else {
                    messageInfo.setToJid(fromJID);
                    messageInfo.setToName(fromName);
                    messageInfo.setToImageURL(fromImageURL);
                    messageInfo.setFromJID(toJID);
                    messageInfo.setFromName(toName);
                    messageInfo.setFromImageURL(toImageURL);
                    messageInfo.setRole(1);
                }

            } else {

                // Otherwise the test is on the sender: a fromJid equal to selfJID keeps the order
                // and sets sync to true; any other sender swaps the triples and sets sync to
                // false.
                if (fromJID.equals(selfJID)) {
                    messageInfo.setToJid(toJID);
                    messageInfo.setToName(toName);
                    messageInfo.setToImageURL(toImageURL);
                    messageInfo.setFromJID(fromJID);
                    messageInfo.setFromName(fromName);
                    messageInfo.setFromImageURL(fromImageURL);
                    messageInfo.setRole(0);
                    messageInfo.setSync(true);
                } else {

                    messageInfo.setToJid(fromJID);
                    messageInfo.setToName(fromName);
                    messageInfo.setToImageURL(fromImageURL);
                    messageInfo.setFromJID(toJID);
                    messageInfo.setFromName(toName);
                    messageInfo.setFromImageURL(toImageURL);
                    messageInfo.setRole(1);
                    messageInfo.setSync(false);
                }
            }
        } else {
            messageInfo.setToJid(toJID);
            messageInfo.setToName(toName);
            messageInfo.setToImageURL(toImageURL);
            messageInfo.setFromJID(fromJID);
            messageInfo.setFromName(fromName);
            messageInfo.setFromImageURL(fromImageURL);
            // This runs after the triples are set without swapping, so getFromJID returns the
            // payload's fromJid; selfJID must be non-null for this call.
            if (selfJID.equals(messageInfo.getFromJID())) {
                // 我是发送者
                messageInfo.setRole(0);

            } else {
                // 收到对方短信
                messageInfo.setRole(1);
            }
        }

        // Status is 1 when the final toJid, trimmed, equals the chat JID that KernelHouse
        // currently reports, and 0 otherwise. Because this runs after any swap, it compares the
        // rearranged to field and not the raw toJid.
        if (messageInfo.getToJid().trim()
                .equals(KernelHouse.instance().getChatFromJid())) {
            messageInfo.setStatus(1);
        } else {
            messageInfo.setStatus(0);
        }

        messageInfo.setVideoContent(videoContent);
        messageInfo.setVideoLong(videoLong);
        messageInfo.setImgContent(imgContent);
        // audioLong arrives as text. Empty, "null" or "NULL" store 0. Any other value must be a
        // decimal integer string, otherwise Integer.valueOf throws NumberFormatException; that is
        // an unchecked exception, not a JSONException, and it leaves the method.
        if (audioLong == null || audioLong.length() == 0 || audioLong.equals("null") || audioLong.equals("NULL")) {
            messageInfo.setAudioLong(0);
        } else {
            messageInfo.setAudioLong(Integer.valueOf(audioLong));
        }

        messageInfo.setAudioContent(audioContent);
        messageInfo.setNotifyUrl(notifyUrl);
        messageInfo.setNotifyStatus(notifyStatus);
        messageInfo.setNotifyClassify(notifyClassify);
        messageInfo.setAccountType(accountType);
        // showType always starts at 0 for a freshly parsed message.
        messageInfo.setShowType(0);
        messageInfo.setFileUrl(fileUrl);

        // 用车相关消息
        if (messageInfo.getMessageType() == 101
                || messageInfo.getMessageType() == 102) {
            // Types 101 and 102 also carry startTime and endTime, and their title and content are
            // overwritten. Content takes the payload title when it is present and a fixed label
            // otherwise, so the textContent set earlier is replaced.
            long startTime = JsonUtils.isLong(dataObj, "startTime");
            long endTime = JsonUtils.isLong(dataObj, "endTime");
            messageInfo.setStartTime(startTime);
            messageInfo.setEndTime(endTime);
            messageInfo.setTitle("用车申请");

            if (TextUtils.isEmpty(msgTitle)) {
                messageInfo.setContent("车辆管理");
            } else {
                messageInfo.setContent(msgTitle);
            }

        }

        return messageInfo;
    }
    
    /**
     * 根据用户解析特有元素
     */
    public static boolean serializeUserPower(Context context,
                                             String accountGuid, JSONArray jsonList) {
        // A null or empty permission array returns false before any icon is decoded or the
        // database is touched.
        if (jsonList == null || jsonList.length() == 0) {
            return false;
        }
        // The list is built in a fixed order: one built-in entry, then one entry per server object
        // in array order, then the built-in personal entries. The whole list goes to the
        // menu-power table in a single call.
        try {
            List<MenuItemPower> powerList;
            MenuItemPower itemPower;
            powerList = new ArrayList<MenuItemPower>();
            // Icons are decoded from drawable resources and stored as strings through
            // BitmapUtils.bitmaptoString, so each built-in entry carries its image inline rather
            // than as a link.
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.bi_icon);
            itemPower = new MenuItemPower();
            itemPower.setNode("行政办公");
            itemPower.setNodeSort("1");
            // Built-in entries get a new random UUID on every call, so their ids change between
            // runs; server entries keep the id they were sent with.
            itemPower.setId(UUID.randomUUID().toString());
            itemPower.setUrl("url");
            itemPower.setImage(BitmapUtils.bitmaptoString(bitmap));
            itemPower.setMobileUrl("mobileUrl");
            itemPower.setMenuItemOwner(accountGuid);
            itemPower.setName("生产经营监控");
            itemPower.setDescription("生产经营数据报表分析");
            itemPower.setMenuSort("0");
            itemPower.setAppCode("768");
            powerList.add(itemPower);
            // getJSONObject throws when an element is not an object; the catch below turns that
            // into a false result, and nothing is written.
            for (int i = 0; i < jsonList.length(); i++) {
                JSONObject menuItemPowerObject = jsonList.getJSONObject(i);
                itemPower = new MenuItemPower();
                itemPower.setId(JsonUtils.isNull(menuItemPowerObject, "id"));
                itemPower.setUrl(JsonUtils.isNull(menuItemPowerObject, "url"));
                itemPower.setImage(JsonUtils.isNull(menuItemPowerObject, "image"));
                itemPower.setNode(JsonUtils.isNull(menuItemPowerObject, "node"));
                itemPower.setDescription(JsonUtils.isNull(menuItemPowerObject,
                        "discription"));
                itemPower.setName(JsonUtils.isNull(menuItemPowerObject, "name"));
                itemPower
                        .setNodeSort(JsonUtils.isNull(menuItemPowerObject, "nodeSort"));
                itemPower
                        .setMenuSort(JsonUtils.isNull(menuItemPowerObject, "menuSort"));
                itemPower
                        .setMobileUrl(JsonUtils.isNull(menuItemPowerObject, "mobileUrl"));
                itemPower.setAppCode(JsonUtils.isNull(menuItemPowerObject,
                        "appcode"));
                // The owner is never read from the JSON; each server entry is tied to the
                // accountGuid passed in.
                itemPower.setMenuItemOwner(accountGuid);
                powerList.add(itemPower);
            }
            // Each iteration starts a new item with the personal group name and node sort 4, then
            // the matching case fills in the rest and adds it to powerList.
            for (int i = 1; i <= 8; i++) {
                itemPower = new MenuItemPower();
                itemPower.setNode("个人事务");
                itemPower.setNodeSort("4");
                switch (i) {
                    case 1:
                        Bitmap bitmap_email = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.app_email);
                        itemPower.setId(UUID.randomUUID().toString());
                        itemPower.setUrl("url");
                        itemPower.setImage(BitmapUtils.bitmaptoString(bitmap_email));
                        itemPower.setMobileUrl("mobileUrl");
                        itemPower.setMenuItemOwner(accountGuid);
                        itemPower.setName("邮件");
                        itemPower.setDescription("便捷的内外沟通渠道");
                        itemPower.setMenuSort("1");
                        // App codes come from the loop index; for example, i = 3 gives "01003".
                        itemPower.setAppCode("0100" + i);
                        powerList.add(itemPower);
                        break;

                    case 2:
                        Bitmap bitmap_expense_control = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.app_expense_control);
                        itemPower.setId(UUID.randomUUID().toString());
                        itemPower.setUrl("url");
                        itemPower.setImage(BitmapUtils.bitmaptoString(bitmap_expense_control));
                        itemPower.setMobileUrl("mobileUrl");
                        itemPower.setMenuItemOwner(accountGuid);
                        itemPower.setName("费控");
                        itemPower.setDescription("费用控制");
                        itemPower.setMenuSort("2");
                        itemPower.setAppCode("0100" + i);
                        powerList.add(itemPower);
                        break;
                    case 3:
                        Bitmap bitmap_salary = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.app_salary);
                        itemPower.setId(UUID.randomUUID().toString());
                        itemPower.setUrl("url");
                        itemPower.setImage(BitmapUtils.bitmaptoString(bitmap_salary));
                        itemPower.setMobileUrl("mobileUrl");
                        itemPower.setMenuItemOwner(accountGuid);
                        itemPower.setName("工资条");
                        itemPower.setDescription("薪资查询入口");
                        itemPower.setMenuSort("3");
                        itemPower.setAppCode("0100" + i);
                        powerList.add(itemPower);
                        break;
                    case 4:
                        Bitmap bitmap_school = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.app_study);
                        itemPower.setId(UUID.randomUUID().toString());
                        itemPower.setUrl("url");
                        itemPower.setImage(BitmapUtils.bitmaptoString(bitmap_school));
                        itemPower.setMobileUrl("URL");
                        itemPower.setMenuItemOwner(accountGuid);
                        itemPower.setName("学习平台");
                        itemPower.setDescription("员工学习入口");
                        itemPower.setMenuSort("4");
                        itemPower.setAppCode("0100" + i);
                        powerList.add(itemPower);
                        break;
                    case 5:
                        Bitmap kunNStore = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.app_store);
                        itemPower.setId(UUID.randomUUID().toString());
                        itemPower.setUrl("url");
                        itemPower.setImage(BitmapUtils.bitmaptoString(kunNStore));
                        itemPower.setMobileUrl("mobileUrl");
                        itemPower.setMenuItemOwner(accountGuid);
                        itemPower.setName("员工商城");
                        itemPower.setDescription("内部购物入口");
                        itemPower.setMenuSort("5");
                        itemPower.setAppCode("0100" + i);
                        powerList.add(itemPower);
                        break;
                    case 6:
                        Bitmap contactManagerNStore = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.app_store);
                        itemPower.setId(UUID.randomUUID().toString());
                        itemPower.setUrl("url");
                        itemPower.setImage(BitmapUtils.bitmaptoString(contactManagerNStore));
                        itemPower.setMobileUrl("URL");
                        itemPower.setMenuItemOwner(accountGuid);
                        itemPower.setName("合同法务系统");
                        itemPower.setDescription("合同系统入口");
                        itemPower.setMenuSort("6");
                        itemPower.setAppCode("0100" + i);
                        powerList.add(itemPower);
                        break;
                    case 7:
                        Bitmap erpNStore = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.app_store);
                        itemPower.setId(UUID.randomUUID().toString());
                        itemPower.setUrl("url");
                        itemPower.setImage(BitmapUtils.bitmaptoString(erpNStore));
                        itemPower.setMobileUrl("URL");
                        itemPower.setMenuItemOwner(accountGuid);
                        itemPower.setName("ERP系统");
                        itemPower.setDescription("ERP系统入口");
                        itemPower.setMenuSort("7");
                        itemPower.setAppCode("0100" + i);
                        powerList.add(itemPower);
                        break;
                }
            }
            // The boolean result comes straight from updateMenuPower for this account and the
            // assembled list.
            return DBManager.instance(context).getMenuItemPowerTable()
                    .updateMenuPower(accountGuid, powerList);
        } catch (Exception e) {
            // Any exception, whether from JSON access, icon decoding or the database update, is
            // printed and reported as false.
            e.printStackTrace();
            return false;
        }
    }
}
