/*
 * Checks by linear scan whether a list already holds a message with the same id; entries with a
 * null id never match.
 */
package com.nt.utils;

import com.nt.bean.MessageInfo;

import java.util.List;

public class Tools {

    /**
     * 列表中是否已有相同id的消息
     */
    public static boolean isMessageInList(List<MessageInfo> list, MessageInfo info) {
        for (MessageInfo m : list) {
            if (m.getId() != null && m.getId().equals(info.getId()))
                return true;
        }
        return false;
    }
}
