/*
 * Holds process-wide state in a lazily created singleton. Callers read and replace the fields
 * through it, and clear() resets them.
 */
package com.nt.kernel;

/**
 * 运行时状态：当前打开的聊天、是否按了Home键、当前聊天的账号类型
 */
public class KernelHouse {

    private static KernelHouse instance;

    /**
     * Starts as an empty string, not null, and clear() restores that value.
     */
    private String chatFromJid = "";
    private boolean keyHomeDown;
    private int accountType;

    public static synchronized KernelHouse instance() {
        if (instance == null) {
            instance = new KernelHouse();
        }
        return instance;
    }

    public String getChatFromJid() {
        return chatFromJid;
    }

    public void setChatFromJid(String chatFromJid) {
        this.chatFromJid = chatFromJid;
    }

    public boolean getKeyHomeDown() {
        return keyHomeDown;
    }

    public void setKeyHomeDown(boolean keyHomeDown) {
        this.keyHomeDown = keyHomeDown;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    /** 退出登录时清空 */
    public void clear() {
        // These are the same values a new instance starts with.
        chatFromJid = "";
        keyHomeDown = false;
        accountType = 0;
    }
}
