/*
 * Callback contract with a start hook and untyped success and failure results.
 */
package com.nt.event;

/**
 * Function
 * 执行回调事件
 */

public interface AsyEvent {

    void onStart();

    void onSuccess(Object result);

    void onFailure(Object error);


}
