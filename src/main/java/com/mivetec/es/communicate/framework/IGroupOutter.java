package com.mivetec.es.communicate.framework;

import com.mivetec.es.communicate.common.ActionTypeOnChannelIsBusy;
import com.mivetec.es.communicate.framework.model.GroupMates;

/**
 * 组相关接口.
 */
public interface IGroupOutter {
    /**
     * 获取指定组的成员信息.
     */
    GroupMates getGroupMembers(String groupId);

    /**
     * 群播，该方式为阻塞，包含异常的捕获.
     * 因为群播本质上，仍然是发送到服务器端，之后服务器端群播到每个群成员端，所以，“发送响应结果的状态码”，仅代表发送是否成功，不代表群播的状态.
     * @param groupId 组ID
     * @param type 信息类型
     * @param content 信息内容
     * @param onIsBusy 当发送通道繁忙时的处理方式
     */
    void broadcast(String groupId, int type, byte[] content,
                              ActionTypeOnChannelIsBusy onIsBusy);

    /**
     * 群燎原，该方式为阻塞，不包含异常的捕获.
     * 因为群播本质上，仍然是发送到服务器端，之后服务器端群播到每个群成员端，所以，“发送响应结果的状态码”，仅代表发送是否成功，不代表群播的状态.
     * @param groupId 组 ID
     * @param type 信息类型
     * @param content 信息内容
     * @param onIsBusy 当发送通道繁忙时的处理方式
     * @param timeoutMS 发送超时的时长.
     */
    void broadcastBlob(String groupId, int type, byte[] content, String broadcastId,
                                  int timeoutMS, ActionTypeOnChannelIsBusy onIsBusy);

    /**
     * 设置组事件监听器.
     * @param listener 组事件监听器
     */
    void setGroupEventListener(GroupEventListener listener);
}
