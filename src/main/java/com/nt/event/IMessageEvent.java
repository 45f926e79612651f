/*
 * Message-operation event pairing an MsgExecution with a MessageInfo, a user id string, or
 * neither. Each constructor sets only one payload, so getMessage or getJid returns null when the
 * other form was used.
 */
package com.nt.event;

import com.nt.bean.MessageInfo;

/**
 * Function
 * 消息回调
 */

public class IMessageEvent {

    private MessageInfo mStudyMessage;

    private MsgExecution mType;

    /**
     * Set only by the id constructor and null otherwise.
     */
    private String mJid;//userId

    public IMessageEvent(MessageInfo msg, MsgExecution type)
    {
        this.mStudyMessage = msg;
        this.mType = type;
    }


    public IMessageEvent(String jid ,MsgExecution type)
    {
        this.mType = type;
        this.mJid = jid;
    }

    public IMessageEvent(MsgExecution type)
    {
        this.mType = type;
    }

    public MessageInfo getMessage()
    {
        return this.mStudyMessage;
    }

    public MsgExecution getType()
    {
        return this.mType;
    }

    public String getJid()
    {
        return this.mJid;
    }


    public enum MsgExecution
    {
        /**
         * 点击ah之后，重置未读消息的数量
         * 点击ya的第一条未读消息，重置未读消息的数量
         */
        on_ya_notify_readed,

        /**
         * 结束预警
         */
        on_finish_warning_notify,

        /**
         * 标记消息为已读
         */
        on_read,

        /**
         * 删除消息
         */
        on_delete,

        /**
         * 清空聊天记录
         */
        on_clear
    }


}
