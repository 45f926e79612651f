package com.mivetec.es.communicate.framework;

import java.util.List;

/**
 * 好友相关接口.
 */
public interface IFriendsOutter {
    /**
     * 获取好友信息.
     * @param userId 用户ID
     * @return 该用户的好友列表
     */
    List<String> getFriends(String userId);

    /**
     * 获取在线好友信息.
     * @return 在线好友信息
     */
    List<String> getAllOnlineFriends();


    /**
     * 设置好友回调接口，用于好友上下线通知.
     * @param listener 好友事件监听器
     */
    void setFriendEventListener(FriendEventListener listener);
}
