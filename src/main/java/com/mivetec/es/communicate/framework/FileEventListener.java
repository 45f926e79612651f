package com.mivetec.es.communicate.framework;

import com.mivetec.es.communicate.framework.model.TransferingProject;

/**
 * 文件通知.
 */
public interface FileEventListener {

    /**
     * Reasons passed to fileTransDisruptted. They cover the local side, the remote side, the
     * channel and timing failures.
     */
    public enum FileTransDisrupttedType
    {
        /**
         * 拒绝接收文件.
         */
        RejectAccepting,
        /**
         * 开发者调用方法终止文件传输.
         */
        ActiveCancel,
        /**
         * 对方已经终止文件传输.
         */
        DestCancel,
        /**
         * 对方已经下线.发送方，正在发送文件时，对方下线.
         */
        DestOffline,
        /**
         * 与对方的专有网络通道，出现问题.
         */
        ReliableP2PChannelClosed,
        /**
         * 自身已经下线.
         */
        SelfOffline,
        /**
         * 引擎，发生内部错误.
         */
        InnerError,
        /**
         * 对方，引擎内部错误.
         */
        DestInnerError,
        /**
         * 网络对抗过快，文件传输速度太慢.
         */
        NetworkSpeedSlow,
        /**
         * 读磁盘阻塞.
         */
        ReadFileBlocked,
        /**
         * 发送线程，没有启动起来.
         */
        SendThreadNotStarted,

        /**
         * 发送第一个数据包“第一次，等待对方接收确认”超时.
         */
         Timeout4FirstPackage
    }

    /**
     * Despite the parameter name, this receives the whole project object; other callbacks pass
     * only the id string.
     */
    void fileRequestReceived(TransferingProject projectId);

    /**
     * “收方”，接收或拒绝了文件传输.
     * @param projectId 对应的项目 Id.
     * @param isAccepted 接受，还是拒绝
     */
     void fileResponseReceived(TransferingProject projectId, boolean isAccepted);

    /**
     * 文件的断点续传已经开始.
     * @param projectId projectId 对应的项目 Id.
     */
   void fileResumedTransStarted(TransferingProject projectId);

    /**
     * 【注意】：仅供“发送方”使用.
     * 0%：初始值，文件开始发送时的值，理论上是 0，但有可能 > 0，因为有可能是断点的起始.
     * 100%：文件发送完整后的值，理论上是 100%，但有可能是 < 100%，因为有可能接收方，实际上没有收全.
     * 0%~100%：文件传输的中间值.
     * @param projectId 文件传输的 projectId 值.
     * @param sendedSize 已经传输的文件字节数.
     * @param totalSize 文件总的字节数.
     */
    void fileSendedProgress(String projectId, long sendedSize,
                                       long totalSize);

    /**
     * 文件传输，正式开始.
     * @param projectId 对应的项目 Id.
     */
    void fileTransStarted(TransferingProject projectId);

    /**
     * 文件正常传输完毕（含“发送方”取消发送、“接收方”取消接收导致的传输完毕）.
     * 1、“发送方”：所有文件内容都已经被发送成功.
     * 2、“接收方”：所有文件内容都已经被接收成功.
     * @param projectId 对应的项目 Id.
     */
    void fileTransCompleted(String projectId);

    /**
     * 文件传输中断.
     * @param projectId 对应的项目 Id
     * @param type 中断的原因
     * @param msg 提示信息，开发者可以直接用来显示
     */
    void fileTransDisruptted(String projectId, FileTransDisrupttedType type, String msg);

}
