/*
 * Receives engine actions as integer codes, one of the five constants numbered 1 to 5 declared
 * here.
 */
package com.mivetec.es.communicate.framework;

public interface OnActionListener {
    int ACTION_HEART_BEAT = 1;
    int ACTION_RECONNECTION = 2;
    int ACTION_DISCONNECTION = 3;
    int ACTION_RECONNECT_SUCCESS = 4;
    int ACTION_RECONNECT_COMPLETED = 5;

    void onAction(Integer action);
}
