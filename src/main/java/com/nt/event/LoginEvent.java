/*
 * Login event holding one eConnect status, fixed at construction; its values cover success, wrong
 * password and other failures, conflict, loss of network or connection, logout and completed
 * re-logon.
 */
package com.nt.event;

/**
 * Function
 * 登录回调
 */

public class LoginEvent {

    private eConnect mStatus;

    public LoginEvent(eConnect conn)
    {
        this.mStatus = conn;
    }

    public eConnect getStatus()
    {
        return this.mStatus;
    }

    public enum eConnect
    {
        login_successful,
        login_fail,
        login_password_wrong,
        conflict,
        not_availability_net,
        error,
        on_login_out,
        connection_interrupted,
        re_logon_completed
    }

}
