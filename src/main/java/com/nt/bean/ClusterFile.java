/*
 * Describes one file shared in a group: who uploaded it, to which groupId, when, its names, its
 * size and its download URL, all as unvalidated String properties.
 */
package com.nt.bean;

import java.io.Serializable;

/**
 * Serializable with no declared serialVersionUID, so any field change alters the default ID and
 * breaks reading of older serialized copies.
 */
public class ClusterFile implements Serializable {

    private String id;
    private String uploaderId;
    private String groupId;
    private String creatTime;
    private String fileName;
    private String downloadUrl;
    /**
     * size is text, so any arithmetic or ordering by it needs parsing first.
     */
    private String size;
    /**
     * uploadFname is kept apart from fileName; nothing in this class relates the two.
     */
    private String uploadFname;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUploaderId() {
        return uploaderId;
    }

    public void setUploaderId(String uploaderId) {
        this.uploaderId = uploaderId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(String creatTime) {
        this.creatTime = creatTime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getUploadFname() {
        return uploadFname;
    }

    public void setUploadFname(String uploadFname) {
        this.uploadFname = uploadFname;
    }

}
