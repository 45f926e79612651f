/*
 * Holds relative server paths and query fragments, none with a host, so a caller must prefix a
 * base address before any request. Many end in "=" or "/" and expect a value such as an employee
 * number to be concatenated right after them. Fragments starting with "&" are extra parameters and
 * are only valid after a fragment that already opened a query string with "?". Some features use
 * two entries in sequence (the "1"/"2" pairs), each forming a separate address.
 */
package com.nt.conmon;

public class ApiService {

    /**
     * The user code is joined directly after "usercode=", so any URL encoding of the value is the
     * caller's job.
     */
    public static final String ERP = "/portal/UserAccountValidate.jsp?pageType=backlog&usercode=";
    //新闻
    public static final String GETNEWS = "/portal/toNewsListH5?empno=";
    /**
     * Example: GETNEWS + "E1" + GETOFFSET + "20" gives "/portal/toNewsListH5?empno=E1&offset=20";
     * used alone it would produce a path with no "?".
     */
    public static final String GETOFFSET = "&offset=";
    //通知
    public static final String GETNOTICE = "/portal/getMoreAnno?noticebulletin=tz&empno=";
    //公告
    public static final String GETNOTIFY = "/portal/getMoreAnno?noticebulletin=gg&empno=";
    //经营主题
    public static final String GETSALARYTHEME = "/portal/DataVisualController/toDataVisualPayIm?";
    //经营分析
    public static final String GETEMP = "/portal/DataVisualController/toDataVisualHrIm?";
    /**
     * Begins with "&", so it must follow GETSALARYTHEME or GETEMP (both end in "?") or another
     * fragment that already opened the query.
     */
    public static final String GETEMPNO = "&empno=";
    //工资条登陆地址
    public static final String GETSALARY = "/im-business/portal/salary/";
    //待办工作
    public static final String GETAGENCYCOUNT = "/im-business/portal/todocount/";
    //    待办代办数量
    public static final String GETFOURMESSAGECOUNT = "/im-business/portal/fourMessageCount/";
    /**
     * Like the other "empno=" entries, the employee number is appended with no separator.
     */
    public static final String GETAGENCY = "/portal/toWorkFlow?empno=";
    //流程查詢
    public static final String GETWORKQUERY = "/portal/toWorkQuery?empno=";
    //    公共文件
    public static final String GETCOMMONFILE = "/oa/pda/fileFolder/publicIndex.jsp?empno=";
    //领导日程
    public static final String GETLEADERAGE = "/oa/pda/calendar/leaderIndex.jsp?empno=";
    //驾车管理
    public static final String GETCARMANAGER = "/oa/pda/vehicle/news.jsp?empno=";
    //新建工作
    public static final String GETCREATNEWJOB = "/oa/pda/workflow/newWork.jsp?empno=";
    //邮箱
    public static final String GETEAML = "/oa/pda/email/index.jsp?empno=";
    //公告条数
    public static final String GETNOTIFYCOUNT = "/im-business/portal/notify/";
    //    通知条数/
    public static final String GETNOTICECONUT = "/im-business/portal/notice/";
    //新闻条数
    public static final String GETNEWSCONUT = "/im-business/portal/newscount/";
    //邮件条数
    public static final String GETEMAILCONUT = "/im-business/portal/emailcount/";
    //成本管控
    public static final String GETCOSTCONTROL1 = "/im-business/portal/fk/";
    /**
     * Everything after "#" is a client-side fragment that browsers don't send to the server, so
     * the login name appended here is read by the page's script, not by the server.
     */
    public static final String GETCOSTCONTROL2 = "/weixin/#/scnt_oAuth?loginname=";
    //首页广告
    public static final String GETADS = "/im-business/ads/newest/mobile";
    //IM登陆
    public static final String USERLOGIN = "/im-business/authentication/userLoginAuthapp";
    //ip获取地址
    public static final String GETIPURL = "/im-business/authentication/getServiceAddressMoblie";
    /**
     * Unlike most entries, these two end with no separator, so they are used as complete paths
     * with nothing concatenated.
     */
    public static final String GETIMAPPKEY = "/composite/im/query/appKey";
    public static final String GETAUTHAPPS = "/composite/im/menu/auth/app";
    //    IM的ip获取的地址
    public static final String GETIMSERVER = "&imServer=";
    /**
     * Another "&" parameter, valid only after a fragment that already contains "?", the same as
     * GETIMSERVER.
     */
    public static final String GETUSERTOKEN = "&specialUserToken=";
    //用户权限
    public static final String GETPOWERS = "/im-business/portal/authapp/";
    //合同系统
    public static final String CONTRACT = "/lapp_www?usercode=";
    /**
     * Ends in "/" so the value becomes a path segment, whereas CONTRACT passes its value as the
     * query parameter "usercode".
     */
    public static final String CONTRACT_ENCRYPTION = "/im-business/portal/encryptcontract/";
    //    erp
    public static final String ERP_ENCRYPTION = "/im-business/portal/encrypterp/";
    //    学习平台
    public static final String GETSTUDY1 = "/im-business/portal/study/";
    /**
     * The code is appended after "code=", making this the second address of the study pair after
     * GETSTUDY1.
     */
    public static final String GETSTUDY2 = "/lms/weixin/weixin_gotoAppSsoLogin.do?code=";
    /**
     * Starts with "/?", so the parameter is set on the root path of whatever base address it is
     * joined to.
     */
    public static final String GETSALARY2 = "/?fNumber=";
    public static final String GETSTORE = "/login/applogin?empno=";
    /**
     * Both upload paths carry the employee number in the query string, so any file content has to
     * be sent separately, outside these URLs.
     */
    public static final String AGENCYUPLOADFILE = "/oa/oa/core/funcs/workflow/act/AttachmentAct/uploadFileAN.act?empno=";
    public static final String EMAILUPLOADFILE = "/oa/oa/pda/email/act/PdaEmailAct/sendMailAttachment.act?empno=";

    /**
     * 新版登录模拟url
     */
    public final static String NEW_USERLOGIN="/newPda/app/entrance/login/mobile";

    /**
     * 更换绑定手机
     */
    public final static String RE_BIND_PHONE="/newPda/app/user/reBindPhone";

    /**
     * 修改密码
     */
    public final static String USER_MODIFY_PASSWORD = "/newPda/app/user/modifyPwd";

    /**
     * 登录发送短信验证码
     */
    public final static String USER_LOGIN_SEND_SMS_PHONE = "/newPda/app/entrance/login/sendSms";

    /**
     * 获取用户信息
     */
    public final static String USER_INFO = "/newPda/app/user/info";

    /**
     * 绑定手机-短信验证码校验
     */
    public final static String USER_VERIFICATION_SMS_PHONE="/newPda/app/user/verifyBindCode";

    /**
     * 忘记密码-修改密码
     */
    public final static String USER_FORGET_UPDATE_PASSWORD="/newPda/app/forget/updatePassword2";

    /**
     * 获取安全中心的状态,以确定进入哪个流程
     */
    public final static String USER_SECURITY_STATUS="/newPda/app/user/security/status";

    /**
     * 发送短信验证码
     */
    public final static String USER_SEND_SMS_PHONE="/newPda/app/user/sendBindPhone";
    /**
     * 确定登录
     */
    public final static String USER_CONFIRM_LOGIN="/qrAuth/app/user/auth/confirm";

    /**
     *绑定手机
     */
    public final static String BIND_PHONE="/newPda/app/user/bindPhone";

    /**
     * 未登录发送短信
     */
    public final static String SEND_VERIFY_CODE_WITH_NO_PWD="/newPda/app/user/sendBindPhoneWithNoPassword";
    /**
     * 保存异常日志到服务器
     */
    public final static String SAVE_ERROR_LOG="/im-business/errorLog/saveErrorLog";




}
