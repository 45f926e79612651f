/*
 * Carries one group's details plus two lists of ContactsInfo for its managers and members.
 * memberList and managersList are raw String forms, while managerNameList and memberNameList hold
 * objects. Nothing here keeps the two forms or memberSize in step, so whoever fills one must
 * update the others.
 */
package com.nt.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ClusterInfo implements Serializable {

    private String groupId;
    private String name;
    private String creatorId;
    private String createTime;
    private String announce;
    /**
     * Both id and groupId exist and are set independently; neither is derived from the other.
     */
    private String id;
    private String description;
    private String notice;
    private String memberList;
    private String headPhoto;
    private String managersList;
    /**
     * A stored count, not computed from memberNameList, so it can differ from
     * memberNameList.size() until someone updates it.
     */
    private int memberSize;
    private int version;
    /**
     * Both lists are created empty and never replaced, since there is no setter. Their getters
     * therefore never return null, and callers add to or clear the returned lists directly.
     */
    private ArrayList<ContactsInfo> managerNameList = new ArrayList<>();
    private ArrayList<ContactsInfo> memberNameList = new ArrayList<>();

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getAnnounce() {
        return announce;
    }

    public void setAnnounce(String announce) {
        this.announce = announce;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getMemberList() {
        return memberList;
    }

    public void setMemberList(String memberList) {
        this.memberList = memberList;
    }

    public String getHeadPhoto() {
        return headPhoto;
    }

    public void setHeadPhoto(String headPhoto) {
        this.headPhoto = headPhoto;
    }

    public String getManagersList() {
        return managersList;
    }

    public void setManagersList(String managersList) {
        this.managersList = managersList;
    }

    public int getMemberSize() {
        return memberSize;
    }

    public void setMemberSize(int memberSize) {
        this.memberSize = memberSize;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Returns the list itself, not a copy, so edits through it change this ClusterInfo.
     * ContactsInfo equality is by empNo, so contains and remove on this list match on that.
     */
    public ArrayList<ContactsInfo> getManagerNameList() {
        return managerNameList;
    }

    public ArrayList<ContactsInfo> getMemberNameList() {
        return memberNameList;
    }

}
