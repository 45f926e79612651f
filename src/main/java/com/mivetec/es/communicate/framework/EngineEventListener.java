/*
 * Callbacks for the connection being interrupted or rebuilt, relogon results, and each incoming
 * message.
 */
package com.mivetec.es.communicate.framework;

import com.mivetec.es.communicate.proto.RespLogon;

public interface EngineEventListener {
    void connectionRebuildStart();
    void connectionInterrupted();
    void relogonCompleted(RespLogon logon);
    void messageReceived(String sender,int len, byte[] msg, String type);
}
