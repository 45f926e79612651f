/*
 * Callbacks for contacts coming online or going offline, and for each broadcast received.
 */
package com.mivetec.es.communicate.framework;

public interface ContactsEventListener {
    void contactsConnected(String contactsId);

    void contactsOffline(String contactsId);
    void broadcastReceived(String sender, String type,
                                       int len, byte[] object);
}
