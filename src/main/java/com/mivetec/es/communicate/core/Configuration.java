/*
 * Holds one client's connection settings: server host and port, current user id, system token, and
 * values for message timeout, heartbeat and reconnect intervals. The constructor takes only host
 * and port; the other numbers keep their defaults, and the user id and token stay null until set.
 * clone builds an independent copy, so a caller can change the copy without affecting the
 * original.
 */
package com.mivetec.es.communicate.core;

/**
 * 配置类.
 */
public class Configuration implements  Cloneable{
    private String host;
    /**
     * 端口号.
     */
    private int port;
    /**
     * Defaults to 30; no unit is stated for this value, unlike the heartbeat and reconnect
     * intervals below.
     */
    private int messageTimeOut = 30;
    private byte maxLengthOfUserId = 11;
    private String currentUserId;
    private String systemToken;

    /**
     * 系统标识.
     */
    public String getSystemToken() {
        return systemToken;
    }

    public void setSystemToken(String systemToken) {
        this.systemToken = systemToken;
    }

    /**
     * 心跳时间，单位:秒.
     * 默认 5.
     */
    private int heartBeatInterval = 5;
    /**
     * 重新连接的间隔,单位:秒.
     * 默认 5.
     */
    private int reconnectInterval = 5;

    public Configuration(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * 心跳时间，单位:秒.
     * 默认 5.
     */
    public int getHeartBeatInterval() {
        return heartBeatInterval;
    }

    public void setHeartBeatInterval(int heartBeatInterval) {
        this.heartBeatInterval = heartBeatInterval;
    }

    public int getReconnectInterval() {
        return reconnectInterval;
    }

    public void setReconnectInterval(int reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public void setCurrentUserId(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }


    public int getMessageTimeOut() {
        return messageTimeOut;
    }

    public void setMessageTimeOut(int messageTimeOut) {
        this.messageTimeOut = messageTimeOut;
    }

    public byte getMaxLengthOfUserId() {
        return maxLengthOfUserId;
    }

    public void setMaxLengthOfUserId(byte maxLengthOfUserId) {
        this.maxLengthOfUserId = maxLengthOfUserId;
    }

    /**
     * Always returns 0; no header length is stored, and this value does not depend on any field.
     */
    public byte getMessageHeaderLength() {
        return 0;
    }

    /**
     * Builds the copy through the constructor and setters instead of super.clone, so no
     * CloneNotSupportedException can arise. Every field is either a primitive or an immutable
     * String, so the copy shares no mutable state with the original.
     */
    @Override
    public Configuration clone(){
        Configuration configuration = new Configuration(this.host,this.port);
        configuration.setSystemToken(this.systemToken);
        configuration.setCurrentUserId(this.currentUserId);
        configuration.setHeartBeatInterval(this.heartBeatInterval);
        configuration.setMessageTimeOut(this.messageTimeOut);
        configuration.setReconnectInterval(this.reconnectInterval);
        configuration.setMaxLengthOfUserId(this.maxLengthOfUserId);
        return configuration;
    }
}
