/*
 * Package-private contract with four calls the connection side relies on: reporting connection
 * status, taking the next packet, queueing received buffers, and registering one handler per
 * message type.
 */
package com.mivetec.es.communicate.framework.Basic;

import com.mivetec.es.communicate.proto.Packet;

import io.netty.buffer.ByteBuf;

/**
 * What the socket, the heartbeat and the message handlers need of the dispatcher between them.
 */
interface MessageDispatcher {

    void onConnectionStateChanged(int status);

    Packet takePacket();

    void enqueueIncoming(ByteBuf buffer);

    void registerHandler(short messageType, AbstractBasicProcessor processor);
}
