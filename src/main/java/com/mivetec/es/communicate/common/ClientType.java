/*
 * Tags each client platform with a one-byte code, from 0 for DOT_NET up to 6 for OTHER, read
 * through getType.
 */
package com.mivetec.es.communicate.common;

public enum ClientType {
    DOT_NET((byte) 0),
    SILVER_LIGHT((byte) 1),
    WINDOWS_PHONE((byte) 2),
    FLASH((byte) 3),
    IOS((byte) 4),
    ANDROID((byte) 5),
    OTHER ((byte) 6);

    private byte type;

    private ClientType(byte type) {
        this.type = type;
    }

    public final byte getType() {
        return type;
    }
}
