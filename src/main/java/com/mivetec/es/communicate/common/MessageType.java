/*
 * Gives each protocol message kind a short code and turns a received code back into its constant.
 * The codes fall in the 100, 200, 300, 500, 600 and 700 ranges, and no two constants share a
 * value.
 */
package com.mivetec.es.communicate.common;

public enum MessageType {
    REQ_OR_RESP_LOGON((short) 112),
    REQ_KICK_OUT((short) 108),
    REQ_OR_RESP_MY_IP((short) 101),
    REQ_OR_RESP_ONLINE_USERS((short) 110),
    REQ_OR_RESP_IF_USER_ONLINE((short) 111),
    REQ_PING((short) 102),
    RESP_PING_ACK((short) 103),
    REQ_HEART_BEAT((short) 104),
    BE_KICKED_OUT_NOTIFY((short) 109),
    BE_FORCED_OUT_NOTIFY((short) 105),
    NORMAL_MESSAGE_ASYNC((short) 201),
    NORMAL_MESSAGE_SYNC((short) 202),
    QUERY_SYNC((short) 203),
    QUERY_RESP((short) 204),

    BLOB((short) 207),
    BLOB_TAG((short) 208),

    /**
     * The declaration order does not follow the numeric order, as with 205 after 207. Lookup
     * compares only values, so reordering constants changes nothing, but changing a number changes
     * which code decodes to that constant.
     */
    ACK_REQ((short) 205),
    ACK_RESP((short) 206),
    FILE_TRANSFER((short) 301),
    FILE_REJECT_OR_ACCEPT_REQ((short) 302),
    FILE_PACKAGE((short) 303),
    FILE_CANCEL_SEND((short) 304),
    FILE_CANCEL_RECEIVE((short) 305),
    FRIEND_ONLINE_NOTIFY((short) 501),
    REQ_OR_RESP_FRIENDS((short) 502),
    GROUP_MENBER_ONLINE_NOTIFY((short) 602),
    GROUP_MENBER_OFFLINE_NOTIFY((short) 601),
    REQ_OR_RESP_GROUP_MEMBERS((short) 603),

    REQ_OR_NOTIFY_BROADCAST((short) 604),
    REQ_OR_NOTIFY_BROADCAST_BLOB((short) 605),
    CONTACT_ONLINE((short) 702),
    CONTACT_OFFLINE((short) 701),
    REQ_RESP_CONTACTMATE((short) 703),

    CONTACT_BROADCAST((short) 704),

    CONTACT_BROADCAST_BLOB((short) 705),
    REQ_RESP_CONTACT((short) 706);

    private short type;

    private MessageType(short type) {
        this.type = type;
    }

    public final short getType() {
        return type;
    }

    /**
     * Linear search over every constant. A code with no match, such as 106 or 0, returns null
     * rather than throwing, so callers must handle that case.
     */
    public static MessageType getMessageTypeByCode(short code) {
        for (MessageType action : MessageType.values()) {
            if (action.getType() == code) {
                return action;
            }
        }
        return null;
    }
}
