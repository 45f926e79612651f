package com.nt.event;

/**
 * Function
 * 消息类型
 */

public class MessageType {

    /**
     * 朋友提醒消息
     */
    public static final int REMINDER_MESSAGE = 0;

    /**
     * 文字消息
     */
    public static final int TEXT = 1;


    /**
     * 图片消息
     */
    public static final int PICTURE = 2;

    /**
     * 语音消息
     */
    public static final int VOICE = 3;

    /**
     * 文字和图片同时输入
     */
    public static final int PARA_TEXTS = 4;

    /**
     * 图文消息
     */
    public static final int MIXTURE_TEXT = 5;

    /**
     * 视频消息
     */
    public static final int VIDEO = 6;

    /**
     * 附件消息
     */
    public static final int APPENDIX = 7;


    /**
     * 通知
     */
    public static final int NOTICE = 8;

    /**
     * 安排用车
     */
    public static final int ARRANGE_VEHICLE = 100;
    /**
     * 安排用车同意
     */
    public static final int ARRANGE_VEHICLE_AGREE = 101;

    /**
     * 安排用车拒绝
     */
    public static final int ARRANGE_VEHICLE_REFUSE =102;

    /**
     * 文件消息
     */
    public static final int FILE = 20;


    /**
     * 音乐消息
     */
    public static final int MUSIC = 21;

    /**
     * 内链接消息
     */
    public static final int INTER_LINKAGE = 22;

    /**
     * 警铃消息
     */
    public static final int ALERTING =1000 ;


    /**
     * 加好友请求
     */
    public static final int ADD_FRIEND_REQUEST = 200;

    /**
     *同意好友请求
     */
    public static final int AGREE_FRIEND_REQUESTS = 201;

    /**
     * 拒绝好友请求
     */
    public static final int DENY_FRIEND_REQUESTS = 202;

    /**
     *解除好友请求
     */
    public static final int UNFRIEND = 203;


}
