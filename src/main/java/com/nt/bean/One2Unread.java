/*
 * Pairs a messageId with an int notifyStatus that defaults to 0; unlike the Serializable beans
 * here, it is a plain class.
 */
package com.nt.bean;

public class One2Unread {

    private String messageId;
    private int notifyStatus;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getNotifyStatus() {
        return notifyStatus;
    }

    public void setNotifyStatus(int notifyStatus) {
        this.notifyStatus = notifyStatus;
    }

}
