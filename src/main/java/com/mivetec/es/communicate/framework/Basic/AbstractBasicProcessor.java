/*
 * Base for engine-side processors: it holds the engine and gives subclasses helpers that send
 * through the engine's dispatcher and read the configured user ID and its maximum length.
 * handleMessage and register are empty hooks that subclasses override to receive messages and to
 * route them to themselves.
 */
package com.mivetec.es.communicate.framework.Basic;

import com.mivetec.es.communicate.proto.Header;
import com.mivetec.es.communicate.proto.Packet;
import com.mivetec.es.communicate.proto.RespRecord;

import io.netty.buffer.ByteBuf;

abstract class AbstractBasicProcessor {
    protected RapidPassiveEngineImpl engine;

    public AbstractBasicProcessor(RapidPassiveEngineImpl engine) {
        this.engine = engine;
    }

    protected final void sendPacket(Packet packet) {
        engine.getDispatcher().sendPacket(packet);
    }

    /**
     * Returns whatever the dispatcher's sendAndWaitResponse returns; callers in this package treat
     * a null result as no reply.
     */
    protected final RespRecord sendAndWait(Packet packet) {
        return engine.getDispatcher().sendAndWaitResponse(packet);
    }

    protected final void sendPacketNoListener(Packet packet, boolean waitFocus) {
        engine.getDispatcher().sendPacketUnlessBusy(packet, false);
    }

    protected final byte getMaxLengthOfUserId() {
        return engine.getConfiguration().getMaxLengthOfUserId();
    }

    protected final String getCurrentUserId() {
        return engine.getConfiguration().getCurrentUserId();
    }

    public void handleMessage(Header header, ByteBuf byteBuf) {
    }

    public void register(MessageDispatcher dispatcher) {
    }
}
