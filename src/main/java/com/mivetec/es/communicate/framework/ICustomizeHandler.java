package com.mivetec.es.communicate.framework;

import com.mivetec.es.communicate.core.Configuration;

/**
 * “用户自定义”方法的回调.
 */
public interface ICustomizeHandler {
    /**
     * 引擎内部，在接收到相关数据后，会同步回调该方法.
     * @param sender 发出该数据的UserID
     * @param type 类型
     * @param obj 内容
     */
    void handleInformation(String sender, int type, byte[] obj);

    /**
     * 引擎内部，在收到相关“请求”后，会同步回调该方法，并将结果返回.
     * 该过程为异步执行.
     * @param sender 发出请求的 UserID
     * @param type 类型
     * @param obj 内容
     * @return 返回的结果Byte[]
     */
    byte[] handleQuery(String sender, int type, byte[] obj);

    /**
     * Lets the engine hand its configuration to the handler; the handler keeps whatever instance
     * it is given.
     */
    void setUserConfiguration(Configuration configuration);

    Configuration getUserConfiguration();

}
