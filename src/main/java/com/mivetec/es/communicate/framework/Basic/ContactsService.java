/*
 * Handles contact traffic for the engine: it registers for four contact message types, decodes
 * incoming online, offline and broadcast messages, and passes them to the listener set through
 * setContactsEventListener. Broadcast blobs arrive as fragments, which are appended per sender and
 * blob ID until the last one arrives; the joined bytes are then decoded and delivered as one
 * broadcast. Contact-list and group-member requests go through sendAndWait with an empty response
 * object to be filled, while broadcasts and blob fragments are only sent. Until a listener is set,
 * incoming messages get only the base handling.
 */
package com.mivetec.es.communicate.framework.Basic;

import com.mivetec.es.communicate.common.ActionTypeOnChannelIsBusy;
import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.framework.ContactsEventListener;
import com.mivetec.es.communicate.framework.IContactsOutter;
import com.mivetec.es.communicate.framework.model.GroupMates;
import com.mivetec.es.communicate.proto.BlobAndTagContract;
import com.mivetec.es.communicate.proto.BlobMessage;
import com.mivetec.es.communicate.proto.ContactMessage;
import com.mivetec.es.communicate.proto.Header;
import com.mivetec.es.communicate.proto.Packet;
import com.mivetec.es.communicate.proto.ReqContactMembers;
import com.mivetec.es.communicate.proto.ReqContacts;
import com.mivetec.es.communicate.proto.ResContacts;
import com.mivetec.es.communicate.proto.RespGroupMemebers;
import com.mivetec.es.communicate.proto.UserContract;
import com.mivetec.es.communicate.utils.BufferUtils;
import com.mivetec.es.communicate.utils.CommonUtils;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ContactsService extends AbstractBasicProcessor implements
		IContactsOutter {

	/**
	 * When null, handleMessage stops right after the base-class handling, so no fragments are
	 * buffered either.
	 */
	private ContactsEventListener eventListener;
	// fragments of broadcast blobs still being received, by sender and blob ID
	private Map<String, Map<Integer, ByteBuf>> blobBuffers;

	public ContactsService(RapidPassiveEngineImpl engine) {
		super(engine);
		blobBuffers = new HashMap<String, Map<Integer, ByteBuf>>();
	}

	@Override
	public final void handleMessage(Header header, ByteBuf body) {
		// Base handling runs before the listener check, so it happens even with no listener.
		super.handleMessage(header, body);

		if (this.eventListener == null) {
			return;
		}

		// An exception from decoding or from the listener ends handling of this message and is not
		// passed on; a blob buffer in progress then stays in blobBuffers.
		try {
			if (header.getMessageType() == MessageType.CONTACT_ONLINE.getType()) {
				if (this.eventListener != null) {
					UserContract contract = new UserContract();
					contract.deserialize(body);
					this.eventListener.contactsConnected(contract.getUserID());
				}
			} else if (header.getMessageType() == MessageType.CONTACT_OFFLINE
					.getType()) {
				if (this.eventListener != null) {
					UserContract contract = new UserContract();
					contract.deserialize(body);
					this.eventListener.contactsOffline(contract.getUserID());
				}
			} else if (header.getMessageType() == MessageType.CONTACT_BROADCAST
					.getType()) {
				if (this.eventListener != null) {
					ContactMessage broadcast = new ContactMessage();
					broadcast.deserialize(body);
					broadcast.setHeader(header);

					// The sender comes from the header; group, type and content come from the
					// decoded body.
					this.eventListener.broadcastReceived(header.getUserID(),
							broadcast.getGroupID(),
							broadcast.getInformationType(),
							broadcast.getContent());
				}
			} else if (header.getMessageType() == MessageType.CONTACT_BROADCAST_BLOB
					.getType()) {
				if (this.eventListener != null) {
					BlobMessage blob = new BlobMessage();
					blob.deserialize(body);

					int blobID = blob.getBlobID();

					String ui = header.getUserID();
					Map<Integer, ByteBuf> bs = blobBuffers.get(ui);

					// The per-sender map is created on the first fragment from that sender and is
					// never removed afterwards.
					if (bs == null) {
						bs = new HashMap<Integer, ByteBuf>();
						blobBuffers.put(ui, bs);
					}

					ByteBuf cbb = bs.get(blobID);

					if (cbb == null) {
						// Starts at 4096 bytes; Netty's writeBytes grows the buffer as larger
						// blobs accumulate.
						cbb = BufferUtils.newBuffer(4096);
						bs.put(blobID, cbb);
					}

					// Fragments are appended in arrival order, and the fragment index is not
					// consulted, so the joined bytes are right only if fragments arrive in the
					// order they were sent.
					cbb.writeBytes(blob.getFragment());

					if (blob.getIsLast() == 1) {
						// Shrinks capacity to exactly the bytes written before the assembled
						// payload is decoded.
						cbb.capacity(cbb.writerIndex());

						BlobAndTagContract conctract = new BlobAndTagContract();
						conctract.deserialize(cbb);

						// The group is read from the header's destination field, which is where
						// broadcastBlob puts the group ID or "_0".
						this.eventListener.broadcastReceived(ui,
								header.getDestUserID(),
								blob.getInformationType(),
								conctract.getMsg());

						// Dropping the finished entry lets a later blob with the same ID start
						// from an empty buffer.
						bs.remove(blobID);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public final void register(MessageDispatcher dispatcher) {
		// Base registration first, then this service claims the four contact message types.
		super.register(dispatcher);

		dispatcher.registerHandler(MessageType.CONTACT_ONLINE.getType(), this);
		dispatcher
				.registerHandler(MessageType.CONTACT_OFFLINE.getType(), this);
		dispatcher.registerHandler(MessageType.CONTACT_BROADCAST.getType(),
				this);
		dispatcher.registerHandler(
				MessageType.CONTACT_BROADCAST_BLOB.getType(), this);
	}

	@Override
	public final void setContactsEventListener(ContactsEventListener listener) {
		this.eventListener = listener;
	}

	@Override
	public final List<String> getContacts() {
		int messageID = CommonUtils.generateMessageId();
		// The last argument is null here and true in getAllOnlineContacts; both read the user list
		// from the ResContacts reply.
		ReqContacts req = new ReqContacts(this.getMaxLengthOfUserId(),
				messageID, this.getCurrentUserId(), null);

		return ((ResContacts) this.sendAndWait(new Packet(req,
				new ResContacts()))).getUserList();
	}

	@Override
	public final List<String> getAllOnlineContacts() {
		int messageID = CommonUtils.generateMessageId();
		ReqContacts req = new ReqContacts(this.getMaxLengthOfUserId(),
				messageID, this.getCurrentUserId(), true);

		return ((ResContacts) this.sendAndWait(new Packet(req,
				new ResContacts()))).getUserList();
	}

	@Override
	public final GroupMates getGroupMembers(String groupID) {
		int messageID = CommonUtils.generateMessageId();
		ReqContactMembers req = new ReqContactMembers(
				this.getMaxLengthOfUserId(), messageID,
				this.getCurrentUserId(), groupID);

		// The response object passed in the Packet is cast back here, and its online and offline
		// lists are copied into a new GroupMates.
		RespGroupMemebers r = (RespGroupMemebers) this.sendAndWait(new Packet(
				req, new RespGroupMemebers()));
		GroupMates mates = new GroupMates();
		mates.setOfflineMates(r.getMembersOffline());
		mates.setOnlineMates(r.getMembersOnline());

		return mates;
	}

	@Override
	public final void broadcast(String groupID, int infoType, byte[] info,
			String destUserId, ActionTypeOnChannelIsBusy actionOnChannelIsBusy) {
		int messageID = CommonUtils.generateMessageId();
		ContactMessage message = new ContactMessage(
				this.getMaxLengthOfUserId(), messageID,
				MessageType.CONTACT_BROADCAST.getType(),
				this.getCurrentUserId(), actionOnChannelIsBusy, info, groupID,
				infoType, destUserId);
		Packet mc = new Packet(message, null);

		// Only CONTINUE uses sendPacket; any other action goes through sendPacketNoListener with
		// false.
		if (actionOnChannelIsBusy.equals(ActionTypeOnChannelIsBusy.CONTINUE)) {
			this.sendPacket(mc);
		} else {
			this.sendPacketNoListener(mc, false);
		}
	}

	@Override
	public final void broadcastBlob(String groupID, int infoType, byte[] info,
			String destUserId, int blockSize) {
		if (info == null || info.length == 0) {
			return;
		}

		// A null group is sent as "_0", matching the receiver, which reads the group from this
		// destination field.
		String destUserID = groupID == null ? "_0" : groupID;
		int remain = info.length;
		// Ceiling division; for 10000 bytes and blockSize 4096: count 2, remainder 1808, so 3
		// fragments covering 0-4096, 4096-8192 and 8192-10000. A blockSize of zero throws
		// ArithmeticException.
		int count = remain / blockSize;

		if (remain % blockSize > 0) {
			count += 1;
		}

		// All fragments share one blob ID, which the receiver uses to join them, while each
		// fragment gets its own message ID.
		int blobID = CommonUtils.generateBlobId();

		for (int i = 0; i < count; i++) {
			int start = i * blockSize;
			int al = blockSize * (i + 1);

			if (al > info.length) {
				al = info.length;
			}

			int end = al;
			byte[] fragment = new byte[end - start];

			System.arraycopy(info, start, fragment, 0, end - start);

			boolean isLast = (i == count - 1);

			BlobMessage message = new BlobMessage(
					this.getMaxLengthOfUserId(),
					CommonUtils.generateMessageId(), this.getCurrentUserId(),
					destUserID, infoType, blobID, fragment, i, isLast);
			// The type is set on the header so the receiving side routes these fragments to the
			// blob branch of handleMessage.
			message.getHeader().setMessageType(
					MessageType.CONTACT_BROADCAST_BLOB.getType());
			Packet mc = new Packet(message, null);

			this.sendPacketNoListener(mc, false);
		}
	}

}
