/*
 * Holds one account-switch status, given at construction and replaceable through setStatus.
 */
package com.nt.event;

/**
 * Function
 * 账号切换回调
 */

public class IChangeAccountEvent {


    private mStatus status;

    public IChangeAccountEvent(mStatus s) {
        status = s;
    }

    public mStatus getStatus() {
        return status;
    }

    public void setStatus(mStatus status) {
        this.status = status;
    }

    public enum  mStatus {

        xmpp_login_out,//登出环信服务器

        xmppsuccess,//登录环信服务器

        /**
         * Plain outcome values, separate from the two server login states above.
         */
        success,
        fail

    }


}
