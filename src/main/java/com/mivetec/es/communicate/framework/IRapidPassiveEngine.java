/*
 * Core client engine contract. initialize logs on with a user id, system token, server address,
 * custom handler and Android context, and returns the logon response. The getter methods then
 * expose the basic, custom, friend, file, group and contact features. The connection and busy
 * state can be read, and the heartbeat interval, token and response timeout can be read or set.
 * close ends the session.
 */
package com.mivetec.es.communicate.framework;

import android.content.Context;

import com.mivetec.es.communicate.framework.model.AgileIPE;
import com.mivetec.es.communicate.proto.RespLogon;

/**
 * 引擎核心接口.
 */
public interface IRapidPassiveEngine {
    /**
     * 初始化.
     * @param currentUserId 登录用户标识.
     * @param systemToken 系统标识.
     * @param serverUrl 服务器内部通信地址.
     * @param serverPort 服务器内部通信端口.
     * @param localContext android 上下文
     */
    RespLogon initialize(final String currentUserId, final String systemToken,
                                 final String serverUrl, final int serverPort,
                                 ICustomizeHandler customizeHandler,
                                 Context localContext);

    void close();

    void setHeartBeatSpanInSecs(int heartBeatSpanInSecs);

    void setEngineEventListener(EngineEventListener listener);

    /**
     * The three sendMessage overloads add parameters in steps: first an explicit length, then a
     * result handler together with an object supplied by the caller.
     */
    void sendMessage(String receiver, int type, byte[] content, String projectId);

    void sendMessage(String receiver, int type, byte[] content, String projectId, int len);

    void sendMessage(String receiver, int type, byte[] content, String projectId, int len,
                     ResultHandler resultHandler,Object object);

    boolean connected();

    boolean channelIsBusy();

    IBasicOutter getBasicOutter();

    ICustomizeOutter getCustomizeOutter();

    @Deprecated
    IFriendsOutter getFriendsOutter();

    ICustomizeHandler getCustomizeHandler();

    IFileOutter getFileOutter();

    String getSystemToken();

    void setSystemToken(String value);

    /**
     * 心跳发送间隔.
     */
    int getHeartBeatSpanInSecs();

    String getCurrentUserID();

    AgileIPE getServerAddress();

    @Deprecated
    IGroupOutter getGroupOutter();

    IContactsOutter getContactsOutter();

    /**
     * 获取等待服务器响应的超时时间，单位：秒.
     */
    int getWaitResponseTimeoutInSecs();

    /**
     * 设置等待服务器响应的超时时间，单位：秒.
     */
    void setWaitResponseTimeoutInSecs(int value);
}
