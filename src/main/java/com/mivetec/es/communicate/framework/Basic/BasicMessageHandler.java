/*
 * Handles the basic session messages for the engine and implements the IBasicOutter client calls.
 * For incoming traffic, register() routes three message types here: ping requests, which are
 * answered at once with a ping ack, and forced-out and kicked-out notices, which call the single
 * BasicEventListener if one is set and then shut the engine down. For outgoing traffic, each query
 * builds a request with a fresh message ID and the current user ID. Most queries then block in
 * sendAndWait with an empty response object of the expected type, while heartbeat and kick-out
 * send without waiting.
 */
package com.mivetec.es.communicate.framework.Basic;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.framework.BasicEventListener;
import com.mivetec.es.communicate.framework.IBasicOutter;
import com.mivetec.es.communicate.framework.model.AgileIPE;
import com.mivetec.es.communicate.proto.Header;
import com.mivetec.es.communicate.proto.Packet;
import com.mivetec.es.communicate.proto.ReqHeartBeat;
import com.mivetec.es.communicate.proto.ReqIfUserOnline;
import com.mivetec.es.communicate.proto.ReqKickOut;
import com.mivetec.es.communicate.proto.ReqMyIP;
import com.mivetec.es.communicate.proto.ReqOnlineUsers;
import com.mivetec.es.communicate.proto.ReqPing;
import com.mivetec.es.communicate.proto.ReqPingAck;
import com.mivetec.es.communicate.proto.RespIfUserOnline;
import com.mivetec.es.communicate.proto.RespMyIP;
import com.mivetec.es.communicate.proto.RespOnlineUsers;
import com.mivetec.es.communicate.proto.RespPing;
import com.mivetec.es.communicate.proto.RespRecord;
import com.mivetec.es.communicate.utils.CommonUtils;

import io.netty.buffer.ByteBuf;

import java.util.List;

final class BasicMessageHandler extends AbstractBasicProcessor implements IBasicOutter {
    /**
     * Only one listener is kept: a later addBasicEventListener call replaces the earlier one, and
     * with none set both notices lead straight to shutdown.
     */
    private BasicEventListener listener;

    @Override
    public final void addBasicEventListener(BasicEventListener listener) {
        this.listener = listener;
    }

    public BasicMessageHandler(RapidPassiveEngineImpl engine) {
        super(engine);
    }

    @Override
    public final void handleMessage(Header header, ByteBuf byteBuf) {
        super.handleMessage(header, byteBuf);

        // Types other than the three registered in register() fall to the default branch and are
        // ignored.
        MessageType type = MessageType.getMessageTypeByCode(header.getMessageType());
        switch (type) {
            case REQ_PING: {
                String srcUser = header.getUserID();
                String destUser = header.getDestUserID();
                int messageID = header.getMessageID();
                // The ack reuses the ping's message ID and passes the ping's destination user
                // before its source user.
                ReqPingAck reqPingAck = new ReqPingAck(getMaxLengthOfUserId(), messageID, destUser, srcUser);
                this.sendPacket(new Packet(reqPingAck, null));
                break;
            }
            case BE_FORCED_OUT_NOTIFY:
                if (this.listener != null)
                    this.listener.beingPushedOut();
                // Shutdown comes after the listener call, so the listener runs while the engine is
                // still up.
                this.engine.shutdown();
                break;
            case BE_KICKED_OUT_NOTIFY:
                if (this.listener != null)
                    this.listener.beingKickedOut();
                this.engine.shutdown();
                break;
            default:
                break;
        }
    }

    @Override
    public final void register(MessageDispatcher dispatcher) {
        super.register(dispatcher);
        dispatcher.registerHandler(MessageType.BE_FORCED_OUT_NOTIFY.getType(), this);
        dispatcher.registerHandler(MessageType.BE_KICKED_OUT_NOTIFY.getType(), this);
        dispatcher.registerHandler(MessageType.REQ_PING.getType(), this);
    }

    //////////////////////消息/////////////////////////



    @Override
    public final AgileIPE getMyIPE() {
        ReqMyIP request = new ReqMyIP(this.getMaxLengthOfUserId(), CommonUtils.generateMessageId(), this.getCurrentUserId());

        // The empty RespMyIP rides in the packet as the expected reply type; a null result means
        // no reply, and the method then returns null.
        RespMyIP resp = (RespMyIP) sendAndWait(new Packet(request, new RespMyIP()));
        if (resp != null) {
            AgileIPE ipe = new AgileIPE();
            ipe.setIp(resp.getIp());
            ipe.setPort(resp.getPort());
            return ipe;
        }
        return null;
    }

    @Override
    public final List<String> getAllOnlineUsers() {
        ReqOnlineUsers request = new ReqOnlineUsers(this.getMaxLengthOfUserId(), CommonUtils.generateMessageId(), this.getCurrentUserId());
        RespRecord record = sendAndWait(new Packet(request, new RespOnlineUsers()));
        // Returns null when sendAndWait returns null.
        if (record == null) {
            return null;
        }
        return ((RespOnlineUsers) record).getUserList();
    }

    @Override
    public final boolean isUserOnline(String userId) {
        ReqIfUserOnline request = new ReqIfUserOnline(this.getMaxLengthOfUserId(), CommonUtils.generateMessageId(), this.getCurrentUserId(), userId);
        RespRecord record = this.sendAndWait(new Packet(request, new RespIfUserOnline()));
        if (record == null) {
            return false;
        } else {
            // Only an online value of exactly 1 counts; any other value, or no reply, gives false.
            return ((RespIfUserOnline) record).getOnline() == 1;
        }
    }

    @Override
    public final void sendHeartBeatMessage() {
        ReqHeartBeat message = new ReqHeartBeat(this.getMaxLengthOfUserId(), CommonUtils.generateMessageId(), this.getCurrentUserId());
        // The packet carries no response object and goes through sendPacketUnlessBusy rather than
        // the plain send, so nothing waits for an answer.
        this.sendPacketNoListener(new Packet(message, null), false);
    }

    @Override
    public final int ping() {
        long start = System.currentTimeMillis();
        ReqPing reqPing = new ReqPing(this.getMaxLengthOfUserId(), CommonUtils.generateMessageId(), this.getCurrentUserId());
        // The reply is discarded and only elapsed wall-clock time counts, so a wait that ends
        // without a reply is still measured: for example, 2300 ms gives -1 while 120 ms gives 120.
        this.sendAndWait(new Packet(reqPing, new RespPing()));
        long end = System.currentTimeMillis();
        int usedTime = (int) (end - start);
        // Consts.OVERTIME (2000 ms) or more, timeout included, is reported as -1.
        if (usedTime < Consts.OVERTIME) {
            return usedTime;
        } else {
            return -1;
        }
    }

    @Override
    public final int ping(String userId) {
        long start = System.currentTimeMillis();
        ReqPing reqPing = new ReqPing(this.getMaxLengthOfUserId(), CommonUtils.generateMessageId(), this.getCurrentUserId(), userId);
        // Same timing as ping(), but the request also names the user to ping.
        this.sendAndWait(new Packet(reqPing, new RespPing()));
        long end = System.currentTimeMillis();
        int usedTime = (int) (end - start);
        if (usedTime < Consts.OVERTIME) {
            return usedTime;
        } else {
            return -1;
        }
    }

    @Override
    public final void kickOut(String userId) {
        ReqKickOut request = new ReqKickOut(this.getMaxLengthOfUserId(), CommonUtils.generateMessageId(), this.getCurrentUserId(), userId);
        // Sent without a response object and without waiting, so the caller learns nothing about
        // whether the kick took effect.
        this.sendPacket(new Packet(request, null));
    }
}
