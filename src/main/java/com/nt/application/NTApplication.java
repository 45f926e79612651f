/*
 * Holds string constants that other classes use as keys, and one mutable static field, deviceId.
 * Keeping the key texts in one place means that code writing a value and code reading it must both
 * refer to the same constant here.
 */
package com.nt.application;

public class NTApplication {

    public static final String KEY_USER = "user";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_PASSWORD_REMEMBER = "rem_pwd";
    public static final String KEY_ARRANGE = "rem_arrange_";
    public static final String KEY_START = "key_start";
    public static final String KEY_START_DAY = "key_start_day";


    public static final String MY_DEVICES_ID = "my_devices_id";
    public static final String SP_DEVICES_ID = "sp_devices_id";//设备ID Key
    public static final String INTENT_AUTOPLAY = "autoPlay";
    public static final String INTENT_PICPATHS = "picPaths";
    public static final String INTENT_TYPE = "type";
    public static final String INTENT_TOTAL = "total";
    public static final String INTENT_TOKEN = "token";

    /**
     * Not final: it starts as "Android" and any code may overwrite it at runtime, so every reader
     * sees the latest assigned value.
     */
    public static       String deviceId = "Android";
    public static final String IM_APP_KEY = "im_app_key";
    public static final String USER_PHONE = "userPhone";
    public static final String USER_TOKEN = "userToken";
    public static final String ACCOUNT_USERNAME_KEY = "account_username";
    public static final String ACCOUNT_PASSWORD_KEY = "account_password";
    public static final String ACCOUNT_COMPANY_KEY = "account_company";
    public static final String ACCOUNT_HEAD_URL_KEY = "account_head_url";
    public static final String ACCOUNT_NAME_KEY = "account_name";

    public static final String SYNC_MESSAGES = "sync_messages";

    /**
     * apiToken
     */
    public static final String API_TOKEN = "apiToken";
}
