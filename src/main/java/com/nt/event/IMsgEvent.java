/*
 * Event carrying a single int type code with no other payload.
 */
package com.nt.event;

/**
 * Function
 * 消息回调
 */

public class IMsgEvent {

    private int type;

    public IMsgEvent(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return this.type;
    }


}
