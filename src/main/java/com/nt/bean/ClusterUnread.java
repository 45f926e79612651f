/*
 * Pairs a messageId with an unread count that defaults to 0; unlike most beans here, it is not
 * Serializable.
 */
package com.nt.bean;

public class ClusterUnread {

    private String messageId;
    private int unreadCounts;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getUnreadCounts() {
        return unreadCounts;
    }

    public void setUnreadCounts(int unreadCounts) {
        this.unreadCounts = unreadCounts;
    }

}
