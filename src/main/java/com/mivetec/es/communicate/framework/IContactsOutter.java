package com.mivetec.es.communicate.framework;

import com.mivetec.es.communicate.common.ActionTypeOnChannelIsBusy;
import com.mivetec.es.communicate.framework.model.GroupMates;

import java.util.List;

public interface IContactsOutter {
    /**
     * Same lookup as the group interface, keyed by contacts id.
     */
    GroupMates getGroupMembers(String contactsId);

    List<String> getAllOnlineContacts();
    List<String> getContacts();

    /**
     * 群播，该方式为阻塞，包含异常的捕获.
     * 因为群播本质上，仍然是发送到服务器端，之后服务器端群播到每个群成员端，所以，“发送响应结果的状态码”，仅代表发送是否成功，不代表群播的状态.
     * @param contactsId 组ID
     * @param type 信息类型
     * @param obj 信息内容,不能为null,长度不能过长
     * @param broadcastId 组播的 id.
     * @param onIsBusy 当发送通道繁忙时的处理方式
     */
     void broadcast(String contactsId, int type, byte[] obj, String broadcastId,
                              ActionTypeOnChannelIsBusy onIsBusy);

    /**
     * 群燎原，该方式为阻塞，不包含异常的捕获.
     * 因为群播本质上，仍然是发送到服务器端，之后服务器端群播到每个群成员端，所以，“发送响应结果的状态码”，仅代表发送是否成功，不代表群播的状态.
     * @param contactsId 组 ID
     * @param type 信息类型
     * @param obj 信息内容,不能为null,长度不能超过最大的允许长度
     * @param broadcastId 广播的 id.
     * @param timeoutInMS 等待回应的超时时间,单位:毫秒
     */
    void broadcastBlob(String contactsId, int type, byte[] obj, String broadcastId, int timeoutInMS);

    /**
     * 设置联系人事件监听器.
     * @param listener 联系人事件监听器
     */
    void setContactsEventListener(ContactsEventListener listener);
}
