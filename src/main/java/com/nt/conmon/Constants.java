/*
 * Keeps server addresses as static fields that start with built-in defaults, and replace()
 * overwrites them from a list of ServiceAddress entries keyed by service code. An entry with an
 * empty value keeps the current address instead of blanking it. The upload, start page and avatar
 * URLs are built from BASE_FILE_URL, and after class loading only the "0003" branch rebuilds them.
 * The static final addresses can't be reassigned, so replace() never touches them. Code reading
 * these fields before replace() runs sees the defaults, and afterwards sees the updated values.
 */
package com.nt.conmon;

import android.text.TextUtils;

import com.nt.bean.ServiceAddress;
import com.nt.utils.L;

import java.util.List;

public class Constants {
    public static String IP = "172.16.1.201";
    public static int PORT = 4530;
    public static String BASE_IM_URL = "http://im.corp.example:8082";  //IM易服务、登录模块、


    /**
     * Declared final, so no server-supplied address can change it.
     */
    public static final String GET_IP_URL = "http://im.corp.example:8082"; //获取地址模块
    public static final String NEW_LOGIN_SERVER_IP_URL = "https://wx.corp.example";// 新登录模块 ip
    public static final String NEW_IM_SERVER_IP_URL = "https://wx.corp.example";// 获取即时通讯ip
    public static final String QR_IP_URL ="https://wx.corp.example";
    public static String BASE_FILE_URL = "http://imfile.corp.example:8180";   //文件上传模块
    /**
     * Built once at class load; assigning BASE_FILE_URL elsewhere leaves this stale unless the
     * "0003" branch of replace() runs.
     */
    public static String UPLOAD_FILE_URL = BASE_FILE_URL + "/fileCenter/file/uploadMultip.do";   //文件上传接口
    public static String StartPageImageUrl = BASE_FILE_URL + "/resource/app/startpage.png";   //启动页图片
    public static String FILE_URL2 = BASE_FILE_URL + "/fileCenter/file/uploadMultipPortrait.do"; //修改头像

    public static String BASE_SALARY_URL = "http://203.0.113.2:8060";   //工资条登陆地址
    public static String COST_CONTROLER_URL = "http://203.0.113.2:18818";   //费控地址
    public static String BASE_EAML_URL = "http://172.16.38.116:80"; //公司邮箱地址
    public static String BASE_YUNEAML_URL = "http://172.17.100.111:6080";   //企业邮箱入口
    public static String BASE_STORE_URL = "http://mall.shop.example";   //企业商城
    public static String BASE_STUDY_URL = "http://px.corp.example:8092";  //学习平台、驾车管理、成本管控
    public static String BASE_CONTRACT_URL = "http://172.18.200.206:8089";   //合同系统
    public static String BASE_ERP_URL = "http://172.18.200.234:8080";   //ERP系统

    /**
     * The array is empty, so any loop over it finds no entries.
     */
    public static final String[] NEED_INTERCEPT_URL = {
    };

    /**
     * The list must be non-null, since the for-each loop throws NullPointerException otherwise.
     * When two entries share a code, the later non-empty one wins. Codes not listed in the switch
     * are ignored.
     */
    public static void replace(List<ServiceAddress> list) {
        for (ServiceAddress serviceAddress : list) {
            // A switch on a String throws NullPointerException if getServiceCode() returns null,
            // which stops the loop and leaves later entries unapplied.
            switch (serviceAddress.getServiceCode()) {
                case "0001":
                    // Only code "0001" reads host and port separately; every other case takes the
                    // combined getServiceUrlPort() value.
                    IP = TextUtils.isEmpty(serviceAddress.getServiceUrl()) ? IP : serviceAddress.getServiceUrl();
                    // Example: port "4530" becomes 4530. A non-numeric port throws
                    // NumberFormatException after IP was already updated, so IP and PORT can end
                    // up out of step.
                    PORT = TextUtils.isEmpty(serviceAddress.getServicePort()) ? PORT : Integer.parseInt(serviceAddress.getServicePort());
                    break;
                case "0002":
                    BASE_IM_URL = TextUtils.isEmpty(serviceAddress.getServiceUrlPort()) ? BASE_IM_URL : serviceAddress.getServiceUrlPort();
                    break;
                case "0003":
                    BASE_FILE_URL = TextUtils.isEmpty(serviceAddress.getServiceUrlPort()) ? BASE_FILE_URL : serviceAddress.getServiceUrlPort();
                    UPLOAD_FILE_URL = BASE_FILE_URL + "/fileCenter/file/uploadMultip.do";   //文件上传接口
                    StartPageImageUrl = BASE_FILE_URL + "/resource/app/startpage.png";   //启动页图片
                    FILE_URL2 = BASE_FILE_URL + "/fileCenter/file/uploadMultipPortrait.do"; //修改头像
                    break;
                case "0004":
                    COST_CONTROLER_URL = TextUtils.isEmpty(serviceAddress.getServiceUrlPort()) ? COST_CONTROLER_URL : serviceAddress.getServiceUrlPort();
                    break;

                case "0005":
                    BASE_EAML_URL = TextUtils.isEmpty(serviceAddress.getServiceUrlPort()) ? BASE_EAML_URL : serviceAddress.getServiceUrlPort();
                    break;
                case "0006":
                    BASE_YUNEAML_URL = TextUtils.isEmpty(serviceAddress.getServiceUrlPort()) ? BASE_YUNEAML_URL : serviceAddress.getServiceUrlPort();
                    break;
                case "0007":
                    BASE_STORE_URL = TextUtils.isEmpty(serviceAddress.getServiceUrlPort()) ? BASE_STORE_URL : serviceAddress.getServiceUrlPort();
                    break;

                case "0008":
                    BASE_STUDY_URL = TextUtils.isEmpty(serviceAddress.getServiceUrlPort()) ? BASE_STUDY_URL : serviceAddress.getServiceUrlPort();
                    break;
                case "0009":
                    BASE_SALARY_URL = TextUtils.isEmpty(serviceAddress.getServiceUrlPort()) ? BASE_SALARY_URL : serviceAddress.getServiceUrlPort();
                    break;
                // Codes "0010" to "0013" fall through the switch untouched, so entries with them
                // change nothing.
                case "0014":
                    BASE_CONTRACT_URL = TextUtils.isEmpty(serviceAddress.getServiceUrlPort()) ? BASE_CONTRACT_URL : serviceAddress.getServiceUrlPort();
                    break;
                case "0015":
                    BASE_ERP_URL = TextUtils.isEmpty(serviceAddress.getServiceUrlPort()) ? BASE_ERP_URL : serviceAddress.getServiceUrlPort();
                    break;
            }
        }

        // Logs through L after the whole list has been applied, so each line shows the final
        // value, still the default if no entry matched. PORT is not logged.
        L.e("即时通讯 : " + IP);
        L.e("IM基础地址 : " + BASE_IM_URL);
        L.e("文件上传地址 : " + BASE_FILE_URL);
        L.e("费控ip : " + COST_CONTROLER_URL);
        L.e("邮件ip : " + BASE_EAML_URL);
        L.e("企业邮箱入口 : " + BASE_YUNEAML_URL);
        L.e("企业商城 : " + BASE_STORE_URL);
        L.e("学习平台 : " + BASE_STUDY_URL);
        L.e("工资条 : " + BASE_SALARY_URL);
        L.e("合同系統 : " + BASE_CONTRACT_URL);
        L.e("ERP系統 : " + BASE_ERP_URL);
    }
}
