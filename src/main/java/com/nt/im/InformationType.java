package com.nt.im;

public enum InformationType {
    /**
     * Shares code 0 with GET_USER_INFO, so a lookup by code 0 never yields GET_USER_INFO.
     */
    CHART(0), //聊天方式

    GET_USER_INFO(0), //获取用户信息

    GET_USER_LIST(2),  //获取用户列表

    MODIFICATION_HEAD_IMAGE(11),     //修改头像

    CHANGE_STATUS(36), //改變在線狀態

    TODO_NOTIFY(66),

    All_DEPARTMENT(84),  //所有部门

    SEARCH_CONTACTS(85),//搜索联系人

    SEARCH_GLOBAL(50), //全局搜索

    SEARCH_All_CONTACTS(89),//搜索所有联系人

    GET_ALL_CONTRACTS(90),//获取所有联系人

    NOTIFY_RECEIVER(94),//任务通知接收

    NOTICE_RECEIVER(95),//通知接收

    NEWS_RECEIVER(96),//新闻接收

    FILE_RECEIVER(97),//文件接收

    EMAIL_RECEIVER(98),//邮件接收

    MEETING_RECEIVER(99),//会议接收

    /********************** 客戶端->app服务端 **********************/
    CLIENT_CALL_SERVER(100),           //客戶端->远程方法调用->app服务端

    /********************** 客戶端->客户端 **********************/
    CLIENT_CALL_CLIENT(110), //客戶端->远程方法调用->客戶端

    /********************** app服务端->客戶端 **********************/
    SERVER_CALL_CLIENT(120),//app服务端->远程方法调用->客戶端

    /********************** 客戶端上传blob到app服务端**********************/
    CLIENT_SEND_BLOB_TO_SERVER(130),

    /********************** 客戶端->客戶端发送blob**********************/
    CLIENT_SEND_BLOB_TO_CLIENT(131),

    /********************** 服务端广播**********************/
    BROADCAST(150),//app服务端->广播

    /********************** 群聊 **********************/
    UPDATE_CLUSTER_NAME(201), //修改群名
    DELETE_CLUSTER(202), //解散
    ADD_CLUSTER_MEMBERS(203),//添加
    DELETE_CLUSTER_MEMBERS(204),//删除
    CLUSTER_MEMBERS_ADD_OR_DELETE(205),//群成员添加或删除提示
    GET_CLUSTER_MEMBER(207),//群成员列表
    GET_ALL_CLUSTER(211),//群列表
    MESSAGE_CLUSTER_SERVER(213),//消息记录
    CREATION_CLUSTER(215),//创建聊天
    LEAVE_CLUSTER(218),//退群
    SAVE_CREATION_FILES(220),//保存创建文件
    QUERY_CREATION_FILE(221), //查询创建文件
    LEAVE_CLUSTER_MESSAGE(225),//退群消息
    DELETE_CLUSTER_MESSAGE(226),//解散群消息
    ADD_CLUSTER_MEMBER_MESSAGE(227),//群成员添加消息
    CREATION_CLUSTER_MESSAGE(228),//创建群消息
    UPDATE_CLUSTER_NAME_MESSAGE(229),//更新群名称消息
    CLUSTER_MESSAGE_STATUS(231),//群聊未读消息
    CLUSTER_MESSAGE_HISTORY(232),//群聊天记录
    CLUSTER_TRANSFER(233),//群主转让
    CLUSTER_TRANSFER_MESSAGE(234),//转让成功
    MESSAGE_CLUSTER_UNREAD(235), //群未读消息

    /********************** 点对点聊天 **********************/
    MESSAGE_ONE2_SERVER(301),//消息转发到服务器
    FILE_TRANS_REQ(302), // 在线图片文件请求
    OUTLINE_MESSAGE(303),    //离线消息
    FLUSH_PUSH_MESSAGE_QUEUE(305),//刷新推送消息队列
    MESSAGE_ONE2_SERVER_UNREAD(306),//消息未读通知
    MESSAGE_CLUSTER_SERVER_UNREAD(307),//群消息未读通知
    MESSAGE_HISTORY(308),//消息历史纪录
    MESSAGE_ONE2_HISTORY(309),//消息历史记录
    MESSAGE_ONE2_UNREAD(310),  //消息已读
    RECEIVE_MESSAGE_RECEIPT(315),//消息回执

    /********************** 升级 **********************/
    APP_UPDATE(403);


    /**
     * This is the code used on the wire. Codes are not unique, so it cannot reliably identify a
     * constant.
     */
    private int type;

    /**
     * Returns the first constant in declaration order whose code matches, or null if none does.
     * Callers must handle null. CHART and GET_USER_INFO share code 0, so code 0 always resolves to
     * CHART. Moving GET_USER_INFO above CHART would change that result. Each call scans a fresh
     * copy of values().
     */
    public static InformationType getInformationTypeByCode(int code){
        for(InformationType type:InformationType.values()){
            if(type.getType()==code){
                return type;
            }
        }
        return null;
    }

    InformationType( int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
