/*
 * Runs a thread that separates receiving from processing. Buffers enter receiveQueue through
 * enqueueIncoming, and run() parses each header, then either pushes the message to registered
 * processors or completes a waiting request. Outgoing packets wait in sendQueue until takePacket
 * removes them. sendAndWaitResponse also records the packet in pendingPackets by message ID, so
 * the reply is handed back through the packet's one-slot responseHandle. Subclasses supply
 * onConnectionStateChanged and dispatchMessage, which receives push messages that have no
 * registered processor.
 */
package com.mivetec.es.communicate.framework.Basic;

import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.core.Configuration;
import com.mivetec.es.communicate.proto.Header;
import com.mivetec.es.communicate.proto.Packet;
import com.mivetec.es.communicate.proto.RespRecord;
import com.mivetec.es.communicate.proto.ResponseTimeoutException;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

abstract class ReceiveDispatcher extends Thread implements MessageDispatcher {
    private Configuration configuration;
    /**
     * Unbounded, so put never waits for space; channelIsBusy and sendPacketUnlessBusy look only at
     * its size.
     */
    private BlockingQueue<Packet> sendQueue = new LinkedBlockingQueue<Packet>();
    private BlockingQueue<ByteBuf> receiveQueue = new LinkedBlockingQueue<ByteBuf>();
    /**
     * Requests awaiting a reply, keyed by header message ID. It is concurrent because sending
     * threads add entries while run() removes them.
     */
    private Map<Integer, Packet> pendingPackets = new ConcurrentHashMap<Integer, Packet>();
    private boolean running = true;

    public final void setConfiguration(Configuration configuration2) {
        configuration = configuration2;
    }

    /**
     * Processors per message type, kept in registration order; a push type with no entry falls
     * back to dispatchMessage.
     */
    private Map<Short, List<AbstractBasicProcessor>> handlers = new HashMap<Short, List<AbstractBasicProcessor>>();

    public abstract void onConnectionStateChanged(int status);

    public final void registerHandler(short messageType, AbstractBasicProcessor processor) {
        List<AbstractBasicProcessor> lstHandler = handlers.get(messageType);
        if (lstHandler == null) {
            lstHandler = new ArrayList<AbstractBasicProcessor>();
            handlers.put(messageType, lstHandler);
        }
        // A processor registered twice for the same type is kept once, so it never receives the
        // same message twice.
        if (!lstHandler.contains(processor)) {
            lstHandler.add(processor);
        }
    }

    private Logger logger = Logger.getLogger(ReceiveDispatcher.class);

    @Override
    public void run() {

        while (running) {
            try {
                ByteBuf buffer = receiveQueue.take(); // try to take an income packet, if there is no than wait for it

                // setConfiguration must be called before the thread starts, since the header
                // layout depends on maxLengthOfUserId.
                Header header = new Header(configuration.getMaxLengthOfUserId());
                header.deserialize(buffer);
                short messageType = header.getMessageType();

                if (pushMessageTypes.contains(messageType)) {
                    List<AbstractBasicProcessor> lstHandler = handlers.get(header.getMessageType());

                    if (lstHandler != null) {
                        // The reader index is marked just after the header and reset after each
                        // processor, so every processor reads the same body from its start.
                        buffer.markReaderIndex();
                        for (AbstractBasicProcessor handler : lstHandler) {
                            handler.handleMessage(header, buffer);
                            buffer.resetReaderIndex();
                        }
                    } else {
                        dispatchMessage(header, buffer);
                    }

                } else {
                	// Any type outside pushMessageTypes is treated as a reply and matched to a
                	// request by message ID; a reply with no pending request is dropped.
                	Packet droppingPacket = pendingPackets.get(header.getMessageID());

					if (droppingPacket != null) {
						try {
							droppingPacket.getResponse().setHeader(header);
							droppingPacket.getResponse().deserialize(buffer);

							droppingPacket.responseHandle.put(droppingPacket.getResponse());
							
						} finally {
							// Removal happens in finally, so a reply that fails to deserialize
							// leaves no map entry behind and its waiter simply times out.
							pendingPackets.remove(header.getMessageID());
						}
					}
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                // Errors are logged and the loop goes on with the next buffer.
                logger.error("error"+ex.getMessage());
            }

        }
    }


    /**
     * Send message without waiting for response
     *
     * @param packet
     */
    public final void sendPacket(Packet packet) {
        try {
            sendQueue.put(packet);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Send message without waiting for response unless the channel is busy
     *
     * @param packet
     * @param considerFileMessage
     */
    public final void sendPacketUnlessBusy(Packet packet, boolean considerFileMessage) {
        try {
            // Queued if considerFileMessage is true or nothing is waiting. For example, with one
            // packet already queued and false passed, the new packet is dropped.
            if (considerFileMessage || sendQueue.size() <= 0) {
                sendQueue.put(packet);
            } else {
                logger.info("channel is busy discard message");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public final boolean channelIsBusy() {
        return sendQueue.size() > 0;
    }

    /**
     * Send message and wait for the response
     *
     * @param packet
     * @return
     */
    public final RespRecord sendAndWaitResponse(Packet packet) {
        RespRecord respRecord = null;
        // the waiter is registered before the packet is queued, so a fast reply finds it
        packet.responseHandle = new ArrayBlockingQueue<RespRecord>(1); //make read message waiting
        pendingPackets.put(packet.getRequest().getHeader().getMessageID(), packet); // add to sent messages
        try {
            sendQueue.put(packet);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            return respRecord;
        }
        Exception ex = null;
        try {
        	// Waits at most getMessageTimeOut() seconds, for example 30 seconds for a value of 30;
        	// poll returns null on timeout.
        	respRecord = packet.responseHandle.poll(configuration.getMessageTimeOut(), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            ex = e;
        } catch (ResponseTimeoutException e) {
            ex = e;
        } catch (Exception e) {
            ex = e;
        }

        try {
			// Every exception raised here is caught just below and only printed, so the method
			// never throws. Callers get null for a timeout, an interruption or a failed enqueue.
			if (ex != null) {
				throw ex;
			}
			if (respRecord == null) {
				throw new ResponseTimeoutException();
			}

			logger.error("resp is"+respRecord);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ResponseTimeoutException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

        return respRecord;
    }


    /**
     * Adds an incoming datagram to the tail of the receive queue.
     *
     * @param buffer
     */
    public final void enqueueIncoming(ByteBuf buffer) {
        try {
            receiveQueue.put(buffer);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Blocks until a packet is queued; returns null if the waiting thread is interrupted.
     */
    public final Packet takePacket() {
        Packet p = null;
        try {
            p = sendQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return p;
    }

    /**
     * the message type is in the set scope will be post to handlers immediately,
     * otherwise it will be handled as a submit sync / async and wait for return
     */
    private HashSet<Short> pushMessageTypes = new HashSet<Short>(Arrays.asList(
            MessageType.BE_FORCED_OUT_NOTIFY.getType(),
            MessageType.BE_KICKED_OUT_NOTIFY.getType(),
            MessageType.FRIEND_ONLINE_NOTIFY.getType(),
            MessageType.GROUP_MENBER_OFFLINE_NOTIFY.getType(),
            MessageType.GROUP_MENBER_ONLINE_NOTIFY.getType(),
            MessageType.REQ_OR_NOTIFY_BROADCAST.getType(),
            MessageType.REQ_OR_NOTIFY_BROADCAST_BLOB.getType(),

            MessageType.BLOB.getType(),
            MessageType.BLOB_TAG.getType(),
            MessageType.QUERY_SYNC.getType(),
            MessageType.NORMAL_MESSAGE_SYNC.getType(),
            MessageType.REQ_PING.getType(),
            MessageType.NORMAL_MESSAGE_ASYNC.getType(),
            MessageType.FILE_TRANSFER.getType(),

            MessageType.FILE_REJECT_OR_ACCEPT_REQ.getType(),
            MessageType.FILE_PACKAGE.getType(),
            MessageType.FILE_CANCEL_SEND.getType(),
            MessageType.FILE_CANCEL_RECEIVE.getType(),
            
            //客户联系
            
            MessageType.CONTACT_ONLINE.getType(),
            MessageType.CONTACT_OFFLINE.getType(),
            MessageType.CONTACT_BROADCAST_BLOB.getType(),
            MessageType.CONTACT_BROADCAST.getType()
            ));

    /**
     * Called from run() for push types with no registered processor. buffer is positioned just
     * after the header, and any exception thrown here is logged by run().
     */
    protected abstract void dispatchMessage(Header header, ByteBuf buffer) throws Exception;

}
