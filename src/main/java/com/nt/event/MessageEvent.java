/*
 * Message event built in two shapes: one from a MessageInfo and body text, the other from a jid,
 * an int type and a time range. Fields of the shape not used keep Java defaults, null or 0, so
 * getTime and getEndTime read 0 on an event built from a MessageInfo. The messageEnum value is
 * passed separately and is not checked against the shape.
 */
package com.nt.event;

import com.nt.bean.MessageInfo;

/**
 * Function
 * 消息回调
 */

public class MessageEvent {
    private MessageInfo messageInfo;
    private String jid;
    private long startTime;
    private long endTime;
    private messageEnum mEnum;
    private String body;
    private int type;

    public MessageEvent(MessageInfo msg, String body, messageEnum e)
    {
        this.body = body;
        this.mEnum = e;
        this.messageInfo = msg;
    }

    /**
     * Delegates with endTime 0, so getEndTime returns 0 for events built this way.
     */
    public MessageEvent(String jid,int type, long startTime ,messageEnum e)
    {
        this(jid, type,startTime,0, e);
    }

    public MessageEvent(String jid,int type, long startTime,long endTime, messageEnum e)
    {
        this.jid = jid;
        this.startTime = startTime;
        this.endTime = endTime;
        this.mEnum = e;
        this.type = type;
    }

    /**
     * Returns startTime; the end of the range comes from getEndTime.
     */
    public long getTime()
    {
        return this.startTime;
    }

    public long getEndTime()
    {
        return this.endTime;
    }

    public messageEnum getEvent()
    {
        return mEnum;
    }

    public String getJid()
    {
        return jid;
    }

    public String getBody()
    {
        return body;
    }

    public MessageInfo getMessageInfo()
    {
        return this.messageInfo;
    }

    public int getType()
    {
        return this.type;
    }

    public enum messageEnum{
        /**
         * 发送消息
         */
        send_message,
        /**
         * 加载消息
         */
        load_message

    }

}
