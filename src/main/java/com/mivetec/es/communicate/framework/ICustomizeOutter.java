package com.mivetec.es.communicate.framework;

import com.mivetec.es.communicate.common.ActionTypeOnChannelIsBusy;

/**
 * “用户自定义”相关功能，以“非阻塞”方式进行的方法和通知.
 * 所有操作，都没有对于超时的处理（如果有需要，自己在收到响应前，自己判断）.
 */
public interface ICustomizeOutter {
    /**
     * 发送数据.
     * 通过异步的方式进行，不保证对方能收全（不“保证”，仍然是一种“可能性很高”；之所以不“绝对保证”，是因为，实际的网络与计算机环境是很复杂的）.
     * 但是，如果网络中断导致对方收不全，客户端这边会有提示.
     *
     * @param type    类型
     * @param content 内容
     */
    void send(int type, byte[] content);

    /**
     * 发送数据.
     * @param receiver 接收方
     * @param type     类型
     * @param content  内容
     */
    void send(String receiver, int type, byte[] content);

    /**
     * 发送数据.
     * 通过异步的方式进行，不保证对方能收全（不“保证”，仍然是一种“可能性很高”；之所以不“绝对保证”，是因为，实际的网络与计算机环境是很复杂的）.
     * 但是，如果网络中断导致对方收不全，客户端这边会有提示.
     * @param receiver        接收方
     * @param type            类型
     * @param content         内容
     * @param needACKResponse 是否需要实际的收到回执(ACK 应答包)
     * @param onIsBusy        通道繁忙时的处理方式
     */
    void send(String receiver, int type, byte[] content,
                        boolean needACKResponse, ActionTypeOnChannelIsBusy onIsBusy);

    /**
     * 发送大数据块.
     * 即使该数据不大，本地不会阻塞，但是其仍然需要等到“对方收到”后，消息才返回.
     * 除非超过了设置的“超时时长”，否则我们会保证对方100%的对该消息的完整收取.
     * 如果发送超时，即使已经收到部分数据，也抛出异常，扔掉该段残缺的数据.
     * 否则，返回，表明对方收到, 对方收不到.
     * @param receiver  接收方
     * @param type      类型
     * @param obj       内容
     * @param timeoutMS 提供“应答”超时时长,单位：毫秒
     */
    void sendBlob(String receiver, int type, byte[] obj,
                            int timeoutMS);

    /**
     * 发送自定义信息.
     * 该方式保证在“双方处理正常”情况下，对方是否收到.
     * 正常处理情况，包括：正常收到、对方不在线、发送方离线、链路远端离线（例如，服务器端挂了，客户端与服务器端网络的异常中断）。
     * 但是对于，例如，客户端与服务器网络故障、转发失败、对方无响应等等异常，该方式，是无法保证一次性送达.
     * @param receiver  接收方
     * @param type      类型
     * @param obj       内容
     */
    void sendCertainly(String receiver, int type, byte[] obj);

    /**
     * 用户进行自定义查询.
     * 该方式保证在“双方处理正常”情况下，对方是否收到.
     * 正常处理情况，包括：正常收到、对方不在线、发送方离线、链路远端离线（例如，服务器端挂了，客户端与服务器端网络的异常中断）。
     * 但是对于，例如，客户端与服务器网络故障、转发失败、对方无响应等等异常，该方式，是无法保证一次性送达.
     * @param type      类型
     * @param content   内容
     * @return 返回的 Byte[].
     */
    byte[] query(int type, byte[] content);

    /**
     * 用户进行自定义查询.
     * 该方式保证在“双方处理正常”情况下，对方是否收到.
     * 正常处理情况，包括：正常收到、对方不在线、发送方离线、链路远端离线（例如，服务器端挂了，客户端与服务器端网络的异常中断）。
     * 但是对于，例如，客户端与服务器网络故障、转发失败、对方无响应等等异常，该方式，是无法保证一次性送达.
     * @param receiver  接收方
     * @param type      类型
     * @param content   内容
     * @return 返回的 Byte[].
     */
    byte[] query(String receiver, int type, byte[] content);
}
