/*
 * Netty channel-future listener that records the project id it reports on; subclasses implement
 * the completion handling.
 */
package com.mivetec.es.communicate.core;

import io.netty.channel.ChannelFutureListener;

/**
 * 发送数据块回调
 */

public abstract class SendCallback implements ChannelFutureListener {
    protected String projectId;

    public SendCallback(String projectId) {
        this.projectId = projectId;
    }
}
