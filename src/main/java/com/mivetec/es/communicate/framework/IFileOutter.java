package com.mivetec.es.communicate.framework;

import com.mivetec.es.communicate.framework.model.SendingFileParas;
import com.mivetec.es.communicate.framework.model.TransferingProject;

import java.util.List;

/**
 * P2P（Peer to Perr，对等端）文件传输.
 */
public interface IFileOutter {
    /**
     * 取消所有传输.
     */
    void cancelAllTransfering();

    /**
     * 获取某个用户正在进行的文件传输列表.
     * @param userId 查询的用户
     * @return 所有正在传输的文件信息
     */
    List<String> getTransferingAbout(String userId);

    /**
     * Looks up a single project by its id; the list queries return ids only.
     */
    TransferingProject getTransferingProject(String projectId);

    /**
     * 取消与某个用户的文件传输交互（不论用户作为发送方、还是接收方）.
     * @param userId 查询的用户
     */
    void cancelTransferingAbout(String userId);

    /**
     * 通过文件传输的原始项目 ID，取消任何类型的文件传送.
     * @param projectId 原始项目的 ID
     */
    void cancelTransfering(String projectId);

    /**
     * 取消正在进行的文件传输，用户作为“发送方”.
     * @param projectId 项目 ID
     * @param receiver 接收方的UserID
     */
    void cancelTransfering(String projectId, String receiver);

    /**
     * 发送文件.
     * @param receiver 接收方的 UserID
     * @param filePath 文件路径
     * @param paras 发送参数，用于定义发送方式等
     * @return 发送的 ProjectId
     */
    String beginSendFile(String receiver,
                                 String filePath, SendingFileParas paras, String originalProjectId);

    /**
     * 发送文件，为发送文件的主体方法.
     * @param receiver 接收方的 UserID
     * @param filePath 文件路径
     * @return 发送的 ProjectId
     */
    String beginSendFile(String receiver, String filePath, String originalProjectId);

    /**
     * 拒绝文件，针对特定的文件传输请求.
     * @param projectId 文件传输项目的 Id
     */
    void rejectFile(String projectId);

    /**
     * 拒绝文件，针对特定的文件传输请求.
     * @param projectId 文件传输项目的 Id
     * @param sender 发送方（投递进入到拒绝列表）
     */
    void rejectFile(String projectId, String sender);

    /**
     * 接收文件，针对特定的文件传输请求.
     * @param projectId 文件传输项目的 Id
     * @param storePath 接收保存的完整路径（用户要提供最后的文件名称）
     * @param isResume 是否断点续传
     */
    void beginReceiveFile(String projectId, String storePath, boolean isResume);

    /**
     * 接收文件，针对特定的文件传输请求.
     * @param projectId 文件传输项目的 Id
     * @param storePath 接收保存的完整路径（用户要提供最后的文件名称）
     */
    void beginReceiveFile(String projectId, String storePath);

    /**
     * 设置文件传输回调.
     * @param listener 文件事件监听器
     */
    void setFileEventListener(FileEventListener listener);
}
