package com.mivetec.es.communicate.framework;

import com.mivetec.es.communicate.framework.model.AgileIPE;

import java.util.List;

/**
 * 基础功能类相关接口，比如系统心跳、用户上下线通知等.
 */
public interface IBasicOutter {
    void addBasicEventListener(BasicEventListener listener);

    AgileIPE getMyIPE();

    /**
     * 获取当前所有的在线用户信息.
     * @return 在线用户ID列表
     */
    List<String> getAllOnlineUsers();

    /**
     * 某个用户是否在线.
     * @param userId 要判断是否在线的用户 ID
     * @return 是否在线
     */
    boolean isUserOnline(String userId);

    /**
     * The returned int has no unit stated here.
     */
    int ping();

    int ping(String userId);

    /**
     * 开始发送心跳数据.
     */
    void sendHeartBeatMessage();

    /**
     * 请求踢出特定用户.注意：成功的前提，是请求方，必须为"超级用户".
     * @param userId 踢下线的用户 ID
     */
    void kickOut(String userId);
}
