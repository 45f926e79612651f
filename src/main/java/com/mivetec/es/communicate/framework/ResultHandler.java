/*
 * Callback that receives a success flag together with an accompanying object.
 */
package com.mivetec.es.communicate.framework;

public interface ResultHandler {
    void onResult(boolean result, Object object);
}
