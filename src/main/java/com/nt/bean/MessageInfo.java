/*
 * Holds one chat or notification message as a flat record: speaker and audience, sender and
 * recipient names and images, group, content and media fields, file paths, notification fields,
 * flags and times. Every String field starts as an empty string rather than null, so unset text
 * reads as "" until a setter stores null. Ints and longs start at 0, and sync starts at false. It
 * is Serializable without a declared serialVersionUID, so adding, removing or renaming any field
 * changes the default ID, and older serialized copies can no longer be read back.
 */
package com.nt.bean;

import java.io.Serializable;

public class MessageInfo implements Serializable {

    /**
     * The empty-string defaults let callers concatenate these values or call equals on them
     * without null checks, but only while no setter has been passed null.
     */
    private String audienceID = "";
    private String speakerID = "";
    /**
     * formId and targetId are independent fields; nothing here derives one from the other or from
     * the IDs above.
     */
    private String formId = "";
    private String targetId = "";
    /**
     * content sits beside videoContent, imgContent and audioContent; this class never chooses
     * among them by messageType.
     */
    private String content = "";
    private String id = "";
    private String messagePref = "";
    /**
     * pName, company, dept, deptNo, empno and fName mirror person fields of ContactsInfo, but
     * nothing copies values between the two classes.
     */
    private String pName = "";
    private String company = "";
    private String dept = "";
    private String deptNo = "";
    private String empno = "";
    private String fName = "";
    private String color = "";
    /**
     * nativePath and backUpPath are two independent path strings; this class never checks that
     * either exists.
     */
    private String nativePath = "";
    private String backUpPath = "";
    private String groupName = "";
    private String groupId = "";
    private String size = "";
    private String title = "";
    /**
     * appointJids is a single String; this class never splits or parses it.
     */
    private String appointJids = "";
    /**
     * The to and from fields form two mirrored triples, each an ID, a name and an image URL,
     * filled separately with no link between them.
     */
    private String toJid = "";
    private String toName = "";
    private String toImageURL = "";
    private String videoContent = "";
    private String imgContent = "";
    private String audioContent = "";
    private String notifyUrl = "";
    private String fromJID = "";
    private String fromName = "";
    private String fromImageURL = "";
    /**
     * smallBitmap holds text, not a Bitmap object, so it serializes along with the rest of the
     * record.
     */
    private String smallBitmap = "";
    private String notifyClassify = "";
    private String fileUrl = "";
    /**
     * The int fields default to 0, so an unset flag such as isMine or isSendSuccess reads as 0;
     * their other values come from whoever sets them.
     */
    private int channelInterfaceId;
    private int isMine;
    private int isPrivate;
    /**
     * messageType is a bare int; no constant or check here limits its range.
     */
    private int messageType;
    private int isShow;
    private int isSendSuccess;
    /**
     * videoLong and audioLong are ints with no unit fixed by this class.
     */
    private int videoLong;
    private int audioLong;
    private int notifyStatus;
    private int accountType;
    private int role;
    private int showType;
    private int status;
    /**
     * unreadCounts is stored per message record; nothing here recomputes it.
     */
    private int unreadCounts;
    /**
     * timestamp, startTime and endTime are longs defaulting to 0, and this class never checks that
     * startTime comes before endTime.
     */
    private long timestamp;
    private long startTime;
    private long endTime;
    /**
     * sync defaults to false and is read through isSync, the usual boolean accessor form.
     */
    private boolean sync;

    public String getAudienceID() {
        return audienceID;
    }

    /**
     * Setters store whatever they receive, including null, which replaces the empty-string
     * default; the same holds for every String setter below.
     */
    public void setAudienceID(String audienceID) {
        this.audienceID = audienceID;
    }

    public String getSpeakerID() {
        return speakerID;
    }

    public void setSpeakerID(String speakerID) {
        this.speakerID = speakerID;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessagePref() {
        return messagePref;
    }

    public void setMessagePref(String messagePref) {
        this.messagePref = messagePref;
    }

    public String getpName() {
        return pName;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public String getDeptNo() {
        return deptNo;
    }

    public void setDeptNo(String deptNo) {
        this.deptNo = deptNo;
    }

    /**
     * These accessors use lower-case empno, so bean tools see a property named empno, distinct
     * from empNo in ContactsInfo.
     */
    public String getEmpno() {
        return empno;
    }

    public void setEmpno(String empno) {
        this.empno = empno;
    }

    public String getfName() {
        return fName;
    }

    public void setfName(String fName) {
        this.fName = fName;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getNativePath() {
        return nativePath;
    }

    public void setNativePath(String nativePath) {
        this.nativePath = nativePath;
    }

    public String getBackUpPath() {
        return backUpPath;
    }

    public void setBackUpPath(String backUpPath) {
        this.backUpPath = backUpPath;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAppointJids() {
        return appointJids;
    }

    public void setAppointJids(String appointJids) {
        this.appointJids = appointJids;
    }

    public String getToJid() {
        return toJid;
    }

    public void setToJid(String toJid) {
        this.toJid = toJid;
    }

    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public String getToImageURL() {
        return toImageURL;
    }

    public void setToImageURL(String toImageURL) {
        this.toImageURL = toImageURL;
    }

    public String getVideoContent() {
        return videoContent;
    }

    public void setVideoContent(String videoContent) {
        this.videoContent = videoContent;
    }

    public String getImgContent() {
        return imgContent;
    }

    public void setImgContent(String imgContent) {
        this.imgContent = imgContent;
    }

    public String getAudioContent() {
        return audioContent;
    }

    public void setAudioContent(String audioContent) {
        this.audioContent = audioContent;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    /**
     * These accessors keep the capitalised JID and URL spellings, so getFromJID and getToJid
     * differ in case although their roles match.
     */
    public String getFromJID() {
        return fromJID;
    }

    public void setFromJID(String fromJID) {
        this.fromJID = fromJID;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getFromImageURL() {
        return fromImageURL;
    }

    public void setFromImageURL(String fromImageURL) {
        this.fromImageURL = fromImageURL;
    }

    public String getSmallBitmap() {
        return smallBitmap;
    }

    public void setSmallBitmap(String smallBitmap) {
        this.smallBitmap = smallBitmap;
    }

    public String getNotifyClassify() {
        return notifyClassify;
    }

    public void setNotifyClassify(String notifyClassify) {
        this.notifyClassify = notifyClassify;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public int getChannelInterfaceId() {
        return channelInterfaceId;
    }

    public void setChannelInterfaceId(int channelInterfaceId) {
        this.channelInterfaceId = channelInterfaceId;
    }

    public int getIsMine() {
        return isMine;
    }

    public void setIsMine(int isMine) {
        this.isMine = isMine;
    }

    public int getIsPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(int isPrivate) {
        this.isPrivate = isPrivate;
    }

    public int getMessageType() {
        return messageType;
    }

    /**
     * Stores the value as given, with no range check.
     */
    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getIsShow() {
        return isShow;
    }

    public void setIsShow(int isShow) {
        this.isShow = isShow;
    }

    public int getIsSendSuccess() {
        return isSendSuccess;
    }

    public void setIsSendSuccess(int isSendSuccess) {
        this.isSendSuccess = isSendSuccess;
    }

    public int getVideoLong() {
        return videoLong;
    }

    public void setVideoLong(int videoLong) {
        this.videoLong = videoLong;
    }

    public int getAudioLong() {
        return audioLong;
    }

    public void setAudioLong(int audioLong) {
        this.audioLong = audioLong;
    }

    public int getNotifyStatus() {
        return notifyStatus;
    }

    public void setNotifyStatus(int notifyStatus) {
        this.notifyStatus = notifyStatus;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getUnreadCounts() {
        return unreadCounts;
    }

    /**
     * Overwrites the count; there is no increment method, so callers read it, add to it and set it
     * back.
     */
    public void setUnreadCounts(int unreadCounts) {
        this.unreadCounts = unreadCounts;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Any long is stored as given, including 0 for unset.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean isSync() {
        return sync;
    }

    /**
     * A plain setter; changing sync has no effect on any other field.
     */
    public void setSync(boolean sync) {
        this.sync = sync;
    }

}
