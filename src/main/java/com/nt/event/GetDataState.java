package com.nt.event;

/**
 * Function
 * 获取数据状态
 */

public enum  GetDataState {
    /**
     * 正确
     */
    success, error
}
