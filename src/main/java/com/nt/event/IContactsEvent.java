/*
 * Generic contacts event holding an EContactsAction and an optional payload of type T. The payload
 * is a single item, a list, a list with an id, or a text value. Each constructor sets only its own
 * payload. getList and getTemp start out non-null through their defaults, while getT and getId
 * return null when they were not set.
 */
package com.nt.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Function
 * 通信录回调
 */

public class IContactsEvent<T>
{

    private EContactsAction eContactsAction;
    /**
     * Starts empty, so getList returns a list even when none was given; the list constructors
     * replace it with the caller's list object itself, and a null argument makes it null.
     */
    private List<T> list = new ArrayList<>();
    private T t;
    private String id;

    /**
     * Defaults to an empty string rather than null; only the String-only constructor changes it.
     */
    private String temp = "";

    public IContactsEvent(EContactsAction eContactsAction )
    {
        this.eContactsAction = eContactsAction;
    }

    public IContactsEvent (EContactsAction eContactsAction,T t)
    {
        this.eContactsAction = eContactsAction;
        this.t = t;
    }

    /**
     * Carries a bare string in temp; list keeps its empty default, and t and id stay null.
     */
    public IContactsEvent(EContactsAction eContactsAction, String temp)
    {
        this.eContactsAction = eContactsAction;
        this.temp = temp;

    }

    /**
     * The id comes before the list here; t stays null and temp stays empty.
     */
    public IContactsEvent(EContactsAction eContactsAction, String id,List<T> ts)
    {
        this.eContactsAction = eContactsAction;
        this.list = ts;
        this.id = id;

    }

    /**
     * List-only event; id stays null and temp stays empty.
     */
    public IContactsEvent(EContactsAction eContactsAction, List<T> ts)
    {
        this.eContactsAction = eContactsAction;
        this.list = ts;
    }



    public String getTemp()
    {
        return this.temp;
    }


    public EContactsAction getEContactsAction()
    {
        return this.eContactsAction;
    }

    public List<T> getList()
    {
        return this.list;
    }

    public T getT()
    {
        return this.t;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Values are grouped by naming: a request value, then a RETURN_ result or _SUCCEED/_FAILURE
     * outcomes. The enum does not link them, so sender and receiver must agree on the pairing.
     */
    public enum EContactsAction
    {
        /**
         * 获取联系人
         */
        GET_USER_LIST,
        /**
         * 获取联系人返回
         */
        RETURN_USER_LIST,



        /**
         * 获取群组
         */
        GET_CLUSTER_LIST,
        /**
         * 获取群组返回
         */
        RETURN_CLUSTER_LIST,

         /**
         * 创建群
         */
        CREATION_CLUSTER,

        /**
         * 创建群聊成功
         */
        CREATION_SUCCEED,

        /**
         * 创建群聊失败
         */
        CREATION_FAILURE,

        /**
         * 获取群组人员
         */
        GET_CLUSTER_MEMBER,
        /**
         * 获取群聊人员返回
         */
        RETURN_CLUSTER_MEMBER,

        /**
         * 删除群聊
         */
        DELETE_CLUSTER,

        /**
         * Outcomes of DELETE_CLUSTER.
         */
        DELETE_CLUSTER_SUCCEED,

        DELETE_CLUSTER_FAILURE,

        /**
         * 离开群聊
         */
        LEAVE_CLUSTER,

        /**
         * Outcomes of LEAVE_CLUSTER.
         */
        LEAVE_CLUSTER_SUCCEED,

        LEAVE_CLUSTER_FAILURE,

        /**
         * 获取用户信息
         */
        GET_USER_INFO,
        /**
         * 获取用户信息返回
         */
        RETURN_USER_INFO,


        /**
         * 修改群聊名称
         */
        UPDATE_CLUSTER_NAME,

        /**
         * Outcomes of UPDATE_CLUSTER_NAME.
         */
        UPDATE_CLUSTER_NAME_SUCCEED,

        UPDATE_CLUSTER_NAME_FAILURE,

        /**
         * 添加群组成员
         */
        ADD_CLUSTER_MEMBER,
        /**
         * 添加群成员返回
         */
        ADD_CREATION_MEMBER_SUCCEED,
        /**
         * 添加群成员失败
         */
        ADD_CREATION_MEMBER_FAILURE,

        /**
         * 查询群文件
         */
        QUERY_CREATION_FILE,

        /**
         * 查询群文件成功
         */
        RETURN_CREATION_FILE,

        /**
         * Answered by RETURN_APP_UPDATE, following the same request and return pairing.
         */
        APP_UPDATE,


        RETURN_APP_UPDATE,

        STICKY_DEPARTMENT,

        /**
         * Server unread values come in ONE2 and CLUSTER variants, like the SYNC_ pair below.
         */
        MESSAGE_ONE2_SERVER_UNREAD,

        MESSAGE_CLUSTER_SERVER_UNREAD,

        /**
         * 保存群组信息
         */
        SAVE_CREATION_FILES,

        /**
         * 获取所有联系人
         */
        GET_ALL_CONTRACTS,

        /**
         * 获取所有联系人成功
         */
        RETURN_GET_ALL_CONTRACTS,

          /**
         * 获取指定部门的人员
         */
        All_DEPARTMENT,

        /**
         * Failure result of All_DEPARTMENT, listed before its success value RETURN_All_DEPARTMENT.
         */
        RETURN_All_DEPARTMENT_FAILURE,

          /**
         * 获取所有部门的人员成功
         */
        RETURN_All_DEPARTMENT,

        /**
         * 通讯录搜索
         */
        SEARCH_All_CONTACTS,

        /**
         *全局搜索
         */
        SEARCH_All_GLOBAL,

        /**
         * Results of the two searches, listed in the reverse order of their requests.
         */
        RETURN_SEARCH_All_GLOBAL,

        RETURN_SEARCH_All_CONTACTS,




        /**
         * 修改头像
         */
        MODIFICATION_HEAD_IMAGE,

        /**
         * Outcomes of MODIFICATION_HEAD_IMAGE.
         */
        RETURN_MODIFICATION_HEAD_IMAGE_SUCCEED,

        RETURN_MODIFICATION_HEAD_IMAGE_FAILURE,

        /**
         * 消息历史记录
         */
        MESSAGE_HISTORY,
        /**
         * 群聊消息是否已读
         */
        CLUSTER_MESSAGE_STATUS,

        /**
         * Unread and read variants of CLUSTER_MESSAGE_STATUS.
         */
        CLUSTER_MESSAGE_STATUS_UNREAD,
        CLUSTER_MESSAGE_STATUS_READ,

        /**
         * 添加群组管理人员
         */
        ADD_CLUSTER_MANAGEMENT,

        /**
         * Outcomes of ADD_CLUSTER_MANAGEMENT, named with CREATION_ rather than CLUSTER_.
         */
        ADD_CREATION_MANAGEMENT_SUCCEED,

        ADD_CREATION_MANAGEMENT_FAILURE,


        /**
         * 删除群组管理人员
         */
        DELETE_CLUSTER_MANAGEMENT,

        /**
         * Outcomes of DELETE_CLUSTER_MANAGEMENT, with the same CREATION_ naming.
         */
        DELETE_CREATION_MANAGEMENT_SUCCEED,

        DELETE_CREATION_MANAGEMENT_FAILURE,

        /**
         * Request and outcomes for removing a member, again with CREATION_ in the outcome names.
         */
        DELETE_CLUSTER_MEMBER,

        DELETE_CREATION_MEMBER_SUCCEED,

        DELETE_CREATION_MEMBER_FAILURE,

        /**
         * 同步单聊未读消息
         */
        SYNC_MESSAGE_ONE2_UNREAD,

        /**
         * 同步群聊未读消息
         */

        SYNC_MESSAGE_CLUSTER_UNREAD,

        /**
         * Unread sync without the ONE2 or CLUSTER split.
         */
        SYNC_MESSAGE_UNREAD,

        /**
         * Request and outcomes of TRANSFER_CLUSTER.
         */
        TRANSFER_CLUSTER,

        TRANSFER_CLUSTER_SUCCEED,

        TRANSFER_CLUSTER_FAILURE,

        /**
         * 同步群组成员状态 和 引导页信息
         */
        SYNC_MESSAGES,


    }
}
