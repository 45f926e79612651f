/*
 * String keys for a heartbeat action and a reconnect action.
 */
package com.mivetec.es.communicate.common;

public class SystemConstant {
    public static final String ACTION_HEART_BEAT = "action_heartBeat";
    public static final String ACTION_RECONNECT = "action_reconnect";
}
