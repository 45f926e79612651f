/*
 * Callbacks fired when this client is kicked out or pushed out.
 */
package com.mivetec.es.communicate.framework;

public interface BasicEventListener {
    /**
     * 被踢下线.
     */
    void beingKickedOut();
    /**
     * 被顶替.
     */
    void beingPushedOut();
}
