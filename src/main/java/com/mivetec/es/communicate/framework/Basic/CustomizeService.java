/*
 * Sends application-defined payloads tagged with an info type, either just sent through sendPacket
 * or sent through sendAndWait with an empty CustomMessage to take the reply. When no destination
 * is given, "_0" is used. Query calls mark the message QUERY_SYNC and return the reply's content,
 * while sendCertainly marks it ACK_REQ and waits without using the reply. Blob senders cut a
 * payload into blockSize fragments that share one blob ID and carry their index and a
 * last-fragment flag.
 */
package com.mivetec.es.communicate.framework.Basic;

import com.mivetec.es.communicate.common.ActionTypeOnChannelIsBusy;
import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.framework.ICustomizeOutter;
import com.mivetec.es.communicate.proto.BlobMessage;
import com.mivetec.es.communicate.proto.CustomMessage;
import com.mivetec.es.communicate.proto.Packet;
import com.mivetec.es.communicate.utils.CommonUtils;

final class CustomizeService extends AbstractBasicProcessor implements
		ICustomizeOutter {

	public CustomizeService(RapidPassiveEngineImpl engine) {
		super(engine);
	}

	@Override
	public final void send(int infoType, byte[] info) {
		// "_0" stands in as the destination when none is given, the same value the blob senders
		// use for a null destination.
		CustomMessage message = new CustomMessage(
				this.getMaxLengthOfUserId(),
				CommonUtils.generateMessageId(), this.getCurrentUserId(),
				"_0", infoType, info);
		Packet mc = new Packet(message, null);

		this.sendPacket(mc);
	}

	@Override
	public final void send(String destUserID, int infoType, byte[] info) {
		CustomMessage message = new CustomMessage(
				this.getMaxLengthOfUserId(),
				CommonUtils.generateMessageId(), this.getCurrentUserId(),
				destUserID, infoType, info);
		Packet mc = new Packet(message, null);

		this.sendPacket(mc);
	}

	@Override
	public final byte[] query(int infoType, byte[] info) {
		CustomMessage message = new CustomMessage(
				this.getMaxLengthOfUserId(),
				CommonUtils.generateMessageId(), this.getCurrentUserId(),
				"_0", infoType, info,
				MessageType.QUERY_SYNC);

		// The reply fills the CustomMessage passed in the Packet, and its content is returned as
		// the answer.
		return ((CustomMessage) this.sendAndWait(new Packet(message,
				new CustomMessage()))).getContent();
	}

	@Override
	public final void send(String destUserID, int infoType, byte[] info,
			boolean ones, ActionTypeOnChannelIsBusy actionOnChannelIsBusy) {
		CustomMessage message = new CustomMessage(
				this.getMaxLengthOfUserId(),
				CommonUtils.generateMessageId(), this.getCurrentUserId(),
				destUserID, infoType, info);
		// Unlike the other send overloads, the packet carries an empty CustomMessage as its
		// response object. CONTINUE goes through sendPacket, and any other action goes through
		// sendPacketNoListener with false.
		Packet mc = new Packet(message, new CustomMessage());

		if (actionOnChannelIsBusy.equals(ActionTypeOnChannelIsBusy.CONTINUE)) {
			this.sendPacket(mc);
		} else {
			this.sendPacketNoListener(mc, false);
		}
	}

	@Override
	public final void sendCertainly(String destUserID, int infoType,
			byte[] info) {
		CustomMessage message = new CustomMessage(
				this.getMaxLengthOfUserId(),
				CommonUtils.generateMessageId(), this.getCurrentUserId(),
				destUserID, infoType, info, MessageType.ACK_REQ);
		Packet mc = new Packet(message, new CustomMessage());
		// The reply is discarded; this returns only once sendAndWait does.
		this.sendAndWait(mc);
	}

	@Override
	public final void sendBlob(String destUserID, int infoType, byte[] info,
			int blockSize) {
		if (info == null || info.length == 0) {
			return;
		}

		// A null destination becomes "_0" before any fragment is built.
		destUserID = destUserID == null ? "_0" : destUserID;
		int remain = info.length;
		// Ceiling division; for 5000 bytes and blockSize 2048: count 2, remainder 904, so 3
		// fragments, the last holding 904 bytes. A blockSize of zero throws ArithmeticException.
		int count = remain / blockSize;

		if (remain % blockSize > 0) {
			count += 1;
		}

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
			Packet mc = new Packet(message, null);

			// Each fragment goes through sendPacket, whereas ContactsService.broadcastBlob uses
			// sendPacketNoListener.
			this.sendPacket(mc);
		}
	}

	/**
	 * Slices the payload the same way as sendBlob but stamps every fragment's header with the
	 * given message type, so the receiver can route it to a specific handler.
	 */
	protected final void sendBlobWithType(String destUserID, int infoType,
			byte[] info, int blockSize, short type) {
		if (info == null || info.length == 0) {
			return;
		}

		destUserID = destUserID == null ? "_0" : destUserID;
		int remain = info.length;
		int count = remain / blockSize;

		if (remain % blockSize > 0) {
			count += 1;
		}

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
			message.getHeader().setMessageType(type);
			Packet mc = new Packet(message, null);

			this.sendPacket(mc);
		}
	}

	@Override
	public final byte[] query(String destUserID, int infoType, byte[] info) {
		CustomMessage message = new CustomMessage(
				this.getMaxLengthOfUserId(),
				CommonUtils.generateMessageId(), this.getCurrentUserId(),
				destUserID, infoType, info, MessageType.QUERY_SYNC);

		// Same as the other query but addressed to destUserID instead of "_0".
		return ((CustomMessage) this.sendAndWait(new Packet(message,
				new CustomMessage()))).getContent();
	}

}
