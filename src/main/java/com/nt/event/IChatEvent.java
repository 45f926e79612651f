/*
 * Chat message event carrying a MsgType plus at most one payload: a MessageInfo list, a single
 * MessageInfo or a Notify. Each constructor fills only its own payload, and the type-only
 * constructor fills none, so the getters for the other payloads return null.
 */
package com.nt.event;

import com.nt.bean.MessageInfo;
import com.nt.bean.Notify;

import java.util.List;

/**
 * Function
 * 消息回调
 */

public class IChatEvent {

    private List<MessageInfo> messageList;

    private MessageInfo messageInfo;

    private MsgType mType;

    /**
     * Despite its name, this holds a Notify object rather than a type code; only the Notify
     * constructor sets it.
     */
    private Notify disposeType;


    /**
     * Type-only event; all three payload getters return null.
     */
    public IChatEvent(MsgType type)
    {
        this.mType = type;
    }

    public IChatEvent(List<MessageInfo> messageInfos, MsgType type)
    {
        this.messageList = messageInfos;
        this.mType = type;
    }

    public IChatEvent(MessageInfo messageInfo, MsgType type)
    {
        this.messageInfo = messageInfo;
        this.mType = type;
    }


    public IChatEvent(Notify messages, MsgType type)
    {
        this.disposeType = messages;
        this.mType = type;
    }


    public MsgType getType()
    {
        return this.mType;
    }



    public List<MessageInfo> getMessageList()
    {
        return this.messageList;
    }

    public MessageInfo getMessageInfo()
    {
        return this.messageInfo;
    }

    public Notify getDisposeType()
    {
        return this.disposeType;
    }


    /**
     * Nothing in this class ties a MsgType value to a payload, so any constructor can be paired
     * with any value, and the receiver has to know which getter is filled.
     */
    public enum MsgType
    {
        /**
         * 收到消息
         */
        on_receive,

         /**
         * 消息通知
          */
        on_notification,

        /**
         * 开始发送消息
         */
        on_send_start,
        /**
         * 消息发送失败
         */
        on_send_fail,

         /**
         * 消息刷新
         */
        on_send_refresh,

        /**
         * 消息发送成功
         */
        on_send_success,

        on_send_sync,

        /**
         * less common ,loading history message
         */
        on_load_history_msg,

        /**
         * These three update values and on_send_sync have no description; the class treats them as
         * plain labels.
         */
        refresh_messages_count,

        update_messages,

        update_messages_list,

         /**
         * 群聊切换
         */
        change_cluster,

        /**
         * 未读刷新
         */
        on_refresh

    }


}
