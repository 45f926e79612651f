/*
 * Callbacks reporting a friend, by id, coming online or going offline.
 */
package com.mivetec.es.communicate.framework;

public interface FriendEventListener {
    void friendConnected(String friendId);

    void friendOffline(String friendId);
}
