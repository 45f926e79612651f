/*
 * Group callbacks for members connecting or going offline and for received broadcasts.
 * broadcastReceived2 carries the same data as broadcastReceived plus the sender id.
 */
package com.mivetec.es.communicate.framework;

public interface GroupEventListener {
    void groupmateConnected(String groupId);

    void groupmateOffline(String groupId);

    void broadcastReceived(String type, String broadcastId,
                                       int len, byte[] object);
    void broadcastReceived2(String type, String broadcastId,
                                       int len, byte[] object, String senderId);
}
