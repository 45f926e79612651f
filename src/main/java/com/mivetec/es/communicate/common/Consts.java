/*
 * Shared constants: a default system identifier, plus a timeout and a buffer length.
 */
package com.mivetec.es.communicate.common;

public class Consts {
    /// <summary>
    /// 默认的系统标识
    /// </summary>
    public static final String SYSTEM_ID = "_0";

    public static final int OVERTIME = 2000;

    public static final int DYNAMIC_BUFFER_LEN = 128;
}
