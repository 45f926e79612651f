/*
 * Integer codes for the kind of account or chat target, running 1 to 9 without gaps; callers
 * compare them directly as ints.
 */
package com.nt.event;

/**
 * Function
 * 账号类型
 */

public class AccountType {


    /**
     * 部门
     */
    public static final int DEPARTMENT = 1;

    /**
     * 个人
     * 个人对话员工，员工对话教师，个人对话个人
     */
    public static final int PEER_TO_PEER = 2;

    /**
     * 班级
     */
    public static final int CLASS = 3;

    /**
     * 公众号
     */
    public static final int OFFICIAL_ACCOUNTS = 4;


    /**
     * 朋友联系人
     */
    public static final int FRIENDS = 5;


    /**
     * 群聊
     */
    public static final int  CLUSTER = 6;


    /**
     * 年级
     */
    public static final int  GRADE = 7;

    /**
     * 组织机构
     */
    public static final int  ORGANIZATION = 8;


    /**
     * Code 9, the last value and the only one without a description.
     */
    public static final int  EMERGENCY = 9;




}
