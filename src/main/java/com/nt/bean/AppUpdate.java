/*
 * Holds one app update record (id, version, discription, creation time, download URL,
 * mandatoryUpdate) as plain getter and setter pairs with no checks.
 */
package com.nt.bean;

import java.io.Serializable;

/**
 * Serializable with no declared serialVersionUID, so adding or renaming a field changes the
 * default ID and older serialized copies stop deserializing.
 */
public class AppUpdate implements Serializable {

    private int id;
    private String version;
    private String discription;
    private String createTime;
    private String downloadUrl;
    /**
     * Kept as a String, so callers compare its text rather than test a boolean.
     */
    private String mandatoryUpdate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDiscription() {
        return discription;
    }

    public void setDiscription(String discription) {
        this.discription = discription;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getMandatoryUpdate() {
        return mandatoryUpdate;
    }

    public void setMandatoryUpdate(String mandatoryUpdate) {
        this.mandatoryUpdate = mandatoryUpdate;
    }

}
