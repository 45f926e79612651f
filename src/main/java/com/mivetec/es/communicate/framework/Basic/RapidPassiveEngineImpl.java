/*
 * Implements the client engine. initialize takes its configuration from the supplied customize
 * handler, starts a ReceiveDispatcher thread, and logs on through ESSocket. Only after a logon
 * result of 0 does it start the socket, schedule heartbeats and register the basic, friend, group,
 * file and contacts services with the dispatcher. The anonymous dispatcher built in the
 * constructor turns connection-state codes into heartbeat sends or EngineEventListener callbacks,
 * answers queries through the handler, passes plain messages on, and reassembles BLOB and BLOB_TAG
 * fragments per sender and blob ID. Outgoing tagged messages leave as BLOB_TAG blobs that the same
 * receive path unpacks into message and tag.
 */
package com.mivetec.es.communicate.framework.Basic;

import android.content.Context;

import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.core.Configuration;
import com.mivetec.es.communicate.core.NetworkObserver;
import com.mivetec.es.communicate.framework.EngineEventListener;
import com.mivetec.es.communicate.framework.IBasicOutter;
import com.mivetec.es.communicate.framework.IContactsOutter;
import com.mivetec.es.communicate.framework.ICustomizeHandler;
import com.mivetec.es.communicate.framework.ICustomizeOutter;
import com.mivetec.es.communicate.framework.IFileOutter;
import com.mivetec.es.communicate.framework.IFriendsOutter;
import com.mivetec.es.communicate.framework.IGroupOutter;
import com.mivetec.es.communicate.framework.IRapidPassiveEngine;
import com.mivetec.es.communicate.framework.ResultHandler;
import com.mivetec.es.communicate.framework.model.AgileIPE;
import com.mivetec.es.communicate.proto.BinaryInformation;
import com.mivetec.es.communicate.proto.BlobAndTagContract;
import com.mivetec.es.communicate.proto.BlobMessage;
import com.mivetec.es.communicate.proto.CustomAck;
import com.mivetec.es.communicate.proto.CustomMessage;
import com.mivetec.es.communicate.proto.Header;
import com.mivetec.es.communicate.proto.Packet;
import com.mivetec.es.communicate.proto.RespLogon;
import com.mivetec.es.communicate.utils.BufferUtils;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

class RapidPassiveEngineImpl implements IRapidPassiveEngine {

	private Configuration configuration;
	private BasicMessageHandler basicOutter;
	private CustomizeService customizeOutter;
	private FileTransferService fileOutter;
	private FriendService friendsOutter;
	private GroupService groupOutter;
	private ContactsService contactsOutter;
	private ICustomizeHandler customizeHandler;
	private ESSocket socket;
	private ReceiveDispatcher dispatcher;
	private EngineEventListener eventListener;
	Logger logger = Logger.getLogger(RapidPassiveEngineImpl.class);
	/**
	 * Partial blobs keyed by sender user ID, then by blob ID; an entry lives from the first
	 * fragment until the fragment with isLast == 1, so two senders can use the same blob ID
	 * without mixing data.
	 */
	private Map<String, Map<Integer, ByteBuf>> blobBuffers = new HashMap<String, Map<Integer, ByteBuf>>();

	@Override
	public void setEngineEventListener(EngineEventListener eventListener) {
		this.eventListener = eventListener;
	}

	protected final ReceiveDispatcher getDispatcher() {
		return this.dispatcher;
	}

	public final Configuration getConfiguration() {
		return configuration;
	}

	@Override
	public void close() {
		this.shutdown();
	}

	/**
	 * Needs the socket created by initialize, and throws NullPointerException if called earlier.
	 * Reconnection and the heartbeat timer are stopped before the shared NetworkObserver and
	 * SocketManager singletons are torn down and the socket is closed.
	 */
	public final void shutdown() {
		this.socket.disableReconnect(false);
		HeartBeatManager.getInstance().cancelHeartbeatTimer();

		NetworkObserver.getInstance().destory();
		SocketManager.getInstance().distory();
		this.socket.close();
	}

	/**
	 * get the all of the response blocking time out value in seconds
	 * 
	 * @return
	 */
	@Override
	public int getWaitResponseTimeoutInSecs() {
		// configuration is assigned only in initialize, so this and the other configuration
		// accessors throw NullPointerException before it has run.
		return this.configuration.getMessageTimeOut();
	}

	/**
	 * set the all of the response blocking time out value in seconds
	 */
	@Override
	public void setWaitResponseTimeoutInSecs(int waitResponseTimeoutInSecs) {
		this.configuration.setMessageTimeOut(waitResponseTimeoutInSecs);
	}

	/**
	 * get system token
	 * 
	 * @return
	 */
	@Override
	public String getSystemToken() {
		return this.configuration.getSystemToken();
	}

	@Override
	public void setSystemToken(String token) {
		this.configuration.setSystemToken(token);
	}

	/**
	 * get current user id
	 * 
	 * @return
	 */
	@Override
	public String getCurrentUserID() {
		return this.configuration.getCurrentUserId();
	}

	public RapidPassiveEngineImpl() {
		// The dispatcher is created first because the services below and initialize attach to it.
		// Its callbacks read this engine's socket, basicOutter, customizeHandler and eventListener
		// at the moment each event arrives.
		dispatcher = new ReceiveDispatcher() {

			@Override
			public final void onConnectionStateChanged(int newState) {
				switch (newState) {
				case 1:
					// A heartbeat goes out only when the socket itself also reports state 1, the
					// same value connected() treats as connected.
					if (socket.getConnectionState() == 1) {
						basicOutter.sendHeartBeatMessage();

					}
					break;
				case 3:
					// Each listener callback is skipped while setEngineEventListener has not
					// supplied a listener.
					if (eventListener != null) {
						eventListener.connectionInterrupted();
					}

					break;
				case 2:
					if (eventListener != null) {
						eventListener.connectionRebuildStart();
					}
					break;
				case 5:
					if (eventListener != null) {
						// relogonCompleted receives the logon response stored in the socket.
						eventListener.relogonCompleted(socket
								.getLogonResponse());
					}
					break;
				// Codes other than 1, 2, 3 and 5 are ignored.
				default:
					break;
				}

			}

			@Override
			protected final void dispatchMessage(Header header, ByteBuf buffer)
					throws Exception {

				// ReceiveDispatcher.run has already read the header from buffer, so each case
				// deserializes only the body that follows.
				MessageType msgType = MessageType.getMessageTypeByCode(header
						.getMessageType());
				CustomMessage customMessage;

				switch (msgType) {
				case QUERY_SYNC: {
					customMessage = new CustomMessage();
					customMessage.deserialize(buffer);
					customMessage.setHeader(header);

					// customizeHandler must be non-null here; the bytes it returns become the
					// content of the reply.
					byte[] resultContent = customizeHandler.handleQuery(
							header.getUserID(),
							customMessage.getInformationType(),
							customMessage.getContent());// handling
					logger.error("同意语音请求" );
					BinaryInformation sendContent = new BinaryInformation(
							resultContent);
					// The reply keeps the incoming message ID, swaps sender and receiver and is
					// typed QUERY_RESP, so the querying side can match it to its request.
					customMessage = new CustomMessage(
							configuration.getMaxLengthOfUserId(),
							header.getMessageID(),
							configuration.getCurrentUserId(),
							header.getUserID(), sendContent
									.getInformationType(),
							sendContent.getContent(), MessageType.QUERY_RESP);

					sendPacket(new Packet(customMessage, null));

					return;
				}
				case QUERY_RESP: {
					customMessage = new CustomMessage();
					customMessage.deserialize(buffer);
					customMessage.setHeader(header);

					customizeHandler.handleInformation(header.getUserID(),
							customMessage.getInformationType(),
							customMessage.getContent());
					return;
				}
				case ACK_REQ: {
					customMessage = new CustomMessage();
					customMessage.deserialize(buffer);
					customMessage.setHeader(header);

					// send ack to server
					CustomAck customAck = new CustomAck(header);
					// The ack is queued before the handler runs, so it is sent even if
					// handleInformation throws.
					sendPacket(new Packet(customAck, null));

					new CustomMessage();

					customizeHandler.handleInformation(header.getUserID(),
							customMessage.getInformationType(),
							customMessage.getContent());
					return;

				}
				case NORMAL_MESSAGE_SYNC:
				case NORMAL_MESSAGE_ASYNC: {

					customMessage = new CustomMessage();
					customMessage.deserialize(buffer);
					customMessage.setHeader(header);

					customizeHandler.handleInformation(header.getUserID(),
							customMessage.getInformationType(),
							customMessage.getContent());

					break;
				}
				case BLOB: {
					BlobMessage message = new BlobMessage();
					message.deserialize(buffer);
					int blobID = message.getBlobID();
					String senderID = header.getUserID();

					// Fragments are appended in arrival order, so they must arrive in sequence for
					// the reassembled payload to be correct.
					Map<Integer, ByteBuf> buffers2 = blobBuffers.get(senderID);
					if (buffers2 == null) {
						buffers2 = new HashMap<Integer, ByteBuf>();
						blobBuffers.put(senderID, buffers2);
					}

					ByteBuf byteBuf = buffers2.get(blobID);
					if (byteBuf == null) {
						// New buffers start at 4096 bytes and grow as writeBytes needs. For
						// example, fragments of 2048, 2048 and 900 bytes leave writerIndex at
						// 4996.
						byteBuf = BufferUtils.newBuffer(0x1000);
						buffers2.put(blobID, byteBuf);
					}
					byteBuf.writeBytes(message.getFragment());

					if (message.getIsLast() == 1) {
						if (customizeHandler != null) {
							// Capacity is trimmed to writerIndex before array() is taken, so the
							// array handed on is sized to the bytes written (4996 in the example
							// above). When customizeHandler is null, the assembled blob is
							// discarded without delivery.
							byteBuf.capacity(byteBuf.writerIndex());
							customizeHandler.handleInformation(senderID,
									message.getInformationType(),
									byteBuf.array()); // handling
						}
						// The entry is dropped after the last fragment whether or not it was
						// delivered, so a later blob from the same sender can reuse the ID.
						buffers2.remove(blobID);
					}
					break;
				}

				case BLOB_TAG: {
					// Reassembled exactly like BLOB. The whole payload is a BlobAndTagContract
					// written by sendMessage, and it goes to eventListener.messageReceived as
					// message plus tag; delivery still requires customizeHandler to be non-null.
					BlobMessage message = new BlobMessage();
					message.deserialize(buffer);
					int blobID = message.getBlobID();
					String senderID = header.getUserID();

					Map<Integer, ByteBuf> buffers2 = blobBuffers.get(senderID);
					if (buffers2 == null) {
						buffers2 = new HashMap<Integer, ByteBuf>();
						blobBuffers.put(senderID, buffers2);
					}

					ByteBuf byteBuf = buffers2.get(blobID);
					if (byteBuf == null) {
						byteBuf = BufferUtils.newBuffer(0x1000);
						buffers2.put(blobID, byteBuf);
					}
					byteBuf.writeBytes(message.getFragment());

					if (message.getIsLast() == 1) {
						if (customizeHandler != null) {
							byteBuf.capacity(byteBuf.writerIndex());
							BlobAndTagContract blobAndTagContract = new BlobAndTagContract();
							blobAndTagContract.deserialize(byteBuf);
							if (eventListener != null) {
								eventListener.messageReceived(senderID,
										message.getInformationType(),
										blobAndTagContract.getMsg(),
										blobAndTagContract.getTag());
							}
						}
						buffers2.remove(blobID);
					}
					break;
				}
				default:
					break;
				}

			}
		};

		// Each service receives this engine; initialize registers them with the dispatcher only
		// after a successful logon.
		basicOutter = new BasicMessageHandler(this);
		customizeOutter = new CustomizeService(this);
		fileOutter = new FileTransferService(this);
		friendsOutter = new FriendService(this);
		groupOutter = new GroupService(this);
		contactsOutter = new ContactsService(this);
	}

	/**
	 * connection is alive or not
	 * 
	 * @return
	 */
	@Override
	public boolean connected() {
		
		// Requires the socket created by initialize; only state 1 counts as connected.
		return socket.getConnectionState() == 1;
	}

	@Override
	public IFileOutter getFileOutter() {
		return this.fileOutter;
	}

	/**
	 * get basic outter interface
	 */
	@Override
	public IBasicOutter getBasicOutter() {
		return this.basicOutter;
	}

	/**
	 * get custom message processor
	 */
	@Override
	public ICustomizeHandler getCustomizeHandler() {
		return this.customizeHandler;
	}

	/**
	 * get custom message outter interface
	 */
	@Override
	public ICustomizeOutter getCustomizeOutter() {
		return this.customizeOutter;
	}

	/**
	 * get friend outter interface
	 */
	@Override
	public IFriendsOutter getFriendsOutter() {
		return this.friendsOutter;
	}

	/**
	 * get group outter interface
	 */
	@Override
	public IGroupOutter getGroupOutter() {
		return this.groupOutter;
	}

	/**
	 * get customer relationship service interface
	 * 
	 * @return
	 */
	@Override
	public IContactsOutter getContactsOutter() {
		return contactsOutter;
	}


	@Override
	public boolean channelIsBusy() {
		// True while any packet is still waiting in the dispatcher's send queue.
		return dispatcher.channelIsBusy();
	}


	@Override
	public void sendMessage(String receiverUserID, int informationType,
			byte[] content, String tag) {
		// Uses 2048 as singlLength.
		sendMessage(receiverUserID, informationType, content, tag, 2048);
	}

	@Override
	public void sendMessage(String receiverUserID, int informationType,
			byte[] content, String tag, int singlLength) {
			byte[] msgtagbytes = null;
			// Content and tag are packed together so that the receiving BLOB_TAG case can split
			// them again.
			BlobAndTagContract blobAndTagContract = new BlobAndTagContract(content, tag);
			try {
				ByteBuf byteBuf = blobAndTagContract.serialize();
				// If serialization throws, msgtagbytes stays null and null is passed on to
				// sendBlobWithType.
				msgtagbytes = byteBuf.array();
			} catch (Exception ex) {
			}
			
			// singlLength is passed through unchanged, and the message type is always BLOB_TAG.
			customizeOutter.sendBlobWithType(receiverUserID, informationType, msgtagbytes, singlLength, MessageType.BLOB_TAG.getType());

		
	}

	@Override
	public void sendMessage(String receiverUserID, int informationType,
			byte[] content, String tag, int singlLength, ResultHandler resultHandler, Object userData) {
		sendMessage(receiverUserID, informationType, content, tag, singlLength);
		// The handler is always called with true once sendMessage returns, with the caller's
		// userData echoed back.
		resultHandler.onResult(true, userData);
	}

	/**
	 * get server address
	 */
	@Override
	public AgileIPE getServerAddress() {
		// A new AgileIPE is built on each call from the configured host and port.
		AgileIPE ipe = new AgileIPE();
		ipe.setIp(configuration.getHost());
		ipe.setPort(configuration.getPort());
		return ipe;
	}

	@Override
	public int getHeartBeatSpanInSecs() {
		return this.configuration.getHeartBeatInterval();
	}

	@Override
	public void setHeartBeatSpanInSecs(int heartBeatSpanInSecs) {
		this.configuration.setHeartBeatInterval(heartBeatSpanInSecs);
	}


	/**
	 * initialization and engage the login process
	 * 
	 * @param userId
	 * @param password
	 * @param systemToken
	 * @param ImMsgEventHandler
	 * @param customizeHandler
	 * @param context
	 * @return the logon response, or null if connecting failed
	 */
	@Override
	public RespLogon initialize(String userId, String password, String systemToken,
			int ImMsgEventHandler, ICustomizeHandler customizeHandler , Context context) {
		// The handler supplies the configuration, so it must be non-null. The userId given here
		// overwrites the configured current user.
		this.customizeHandler = customizeHandler;
		this.configuration = customizeHandler.getUserConfiguration();
		this.configuration.setCurrentUserId(userId);
		
		this.dispatcher.setConfiguration(configuration);
		// The dispatcher gets the configuration before its thread starts, because its run loop
		// reads maxLengthOfUserId for every received header.
		dispatcher.start();

		socket = new ESSocket(this.configuration, dispatcher);
		socket.setPassword(password);
		RespLogon resp = null;
		try {

			// If connect throws, resp is still null and that null is returned.
			resp = socket.connect();
			logger.error("resp is:"+resp.getLogonResult()+" "+resp.getFailureCause());
			// any result other than 0 means the logon failed
			if (resp.getLogonResult() != 0) {
				return resp;
			}
		} catch (Exception ex) {

			return resp;

		}
		// Everything below runs only after a logon result of 0: the socket is started, heartbeats
		// are scheduled at the configured interval, and each service registers with the
		// dispatcher.
		socket.start();

		basicOutter.register(this.dispatcher);

		HeartBeatManager.getInstance().init(context);
		HeartBeatManager.getInstance().register(this.dispatcher);
		HeartBeatManager.getInstance().scheduleHeartbeat(
				configuration.getHeartBeatInterval());

		basicOutter.register(this.dispatcher);

  
		friendsOutter.register(dispatcher);

		groupOutter.register(dispatcher);

		fileOutter.register(this.dispatcher);
		
		contactsOutter.register(this.dispatcher);
		return resp;
	}

}
