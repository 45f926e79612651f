package com.nt.event;

/**
 * Function
 * 消息状态
 */

public class MessageStatus {

    /**
     * 未读
     */
    public static final int UNREAD = 0;

    /**
     * 成功
     */
    public static final int SUCCESS = 1;

    /**
     * 失败
     */
    public static final int FAILURE = 2;

    /**
     * 发送中
     */
    public static final int SEND_IN_PROGRESS = 3;
}
