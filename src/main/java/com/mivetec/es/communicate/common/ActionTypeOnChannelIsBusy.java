/*
 * Maps each busy-channel policy to an integer code and back; getActionTypeByCode finds a policy by
 * scanning every constant.
 */
package com.mivetec.es.communicate.common;

/**
 * 当发送通道繁忙时的处理方式.
 */
public enum ActionTypeOnChannelIsBusy {
    /**
     * 继续，对消息没有任何影响.
     */
    CONTINUE(0),
    /**
     * 丢弃通道繁忙时的所有消息(仅对于“IM交互类”消息).
     */
    DISCARD(1);
    private int value;

    private ActionTypeOnChannelIsBusy(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public static ActionTypeOnChannelIsBusy getActionTypeByCode(int code) {
        for (ActionTypeOnChannelIsBusy actionType : ActionTypeOnChannelIsBusy.values()) {
            if (actionType.getValue() == code)
                return actionType;
        }
        // An unknown code, such as 2, matches neither constant and returns null, so callers must
        // check for null before using the result.
        return null;
    }
}
