/*
 * Handles group presence notices and group broadcasts, both small ones and large ones split into
 * fragments. On the sending side broadcastBlob cuts the data into fixed-size fragments that share
 * one blob id. On the receiving side handleMessage appends each fragment to a buffer keyed by
 * sender and blob id, and hands the whole content to the listener when the fragment flagged last
 * arrives. Membership queries block in sendAndWait like the other services.
 */
package com.mivetec.es.communicate.framework.Basic;

import com.mivetec.es.communicate.common.ActionTypeOnChannelIsBusy;
import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.framework.GroupEventListener;
import com.mivetec.es.communicate.framework.IGroupOutter;
import com.mivetec.es.communicate.framework.model.GroupMates;
import com.mivetec.es.communicate.proto.BlobMessage;
import com.mivetec.es.communicate.proto.GroupMessage;
import com.mivetec.es.communicate.proto.Header;
import com.mivetec.es.communicate.proto.NotifyGroupMemberOffline;
import com.mivetec.es.communicate.proto.NotifyGroupMemberOnline;
import com.mivetec.es.communicate.proto.Packet;
import com.mivetec.es.communicate.proto.ReqGroupMembers;
import com.mivetec.es.communicate.proto.RespGroupMemebers;
import com.mivetec.es.communicate.utils.BufferUtils;
import com.mivetec.es.communicate.utils.CommonUtils;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

final class GroupService extends AbstractBasicProcessor implements
        IGroupOutter
{
    private GroupEventListener groupEventListener;
    /**
     * Reassembly buffers: the outer key is the sending user and the inner key the blob id, so two
     * senders can use the same id without clashing. Inner entries are removed when a blob
     * completes; the per-user map stays.
     */
    private Map<String, Map<Integer, ByteBuf>> blobBuffers = new HashMap<String, Map<Integer, ByteBuf>>();

    public GroupService(RapidPassiveEngineImpl engine)
    {
        super(engine);
    }

    @Override
	public final void setGroupEventListener(
            GroupEventListener groupEventListener)
    {
        this.groupEventListener = groupEventListener;
    }

    @Override
	public final void handleMessage(Header header, ByteBuf buffer)
    {
        super.handleMessage(header, buffer);
        MessageType messageType = MessageType
                .getMessageTypeByCode(header.getMessageType());

        // Exceptions from decoding or listener calls are caught and printed; other message types
        // do nothing.
        try
        {
            switch (messageType)
            {
                case GROUP_MENBER_OFFLINE_NOTIFY:
                    if (this.groupEventListener != null)
                    {
                        NotifyGroupMemberOffline notifyGroupMemberOffline = new NotifyGroupMemberOffline();
                        notifyGroupMemberOffline.deserialize(buffer);
                        this.groupEventListener
                                .groupmateOffline(notifyGroupMemberOffline
                                        .getMemberID());
                    }

                    return;

                case GROUP_MENBER_ONLINE_NOTIFY:
                    if (this.groupEventListener != null)
                    {
                        NotifyGroupMemberOnline notifyGroupMemberOnline = new NotifyGroupMemberOnline();
                        notifyGroupMemberOnline.deserialize(buffer);
                        this.groupEventListener
                                .groupmateConnected(notifyGroupMemberOnline
                                        .getMemberID());
                    }

                    return;

                case REQ_OR_NOTIFY_BROADCAST:
                    if (this.groupEventListener != null)
                    {
                        GroupMessage groupMessage = new GroupMessage();
                        groupMessage.deserialize(buffer);
                        groupMessage.setHeader(header);

                        // The sender comes from the header, while the group, information type and
                        // payload come from the message body.
                        this.groupEventListener.broadcastReceived(header
                                .getUserID(), groupMessage.getGroupID(), groupMessage
                                .getInformationType(), groupMessage
                                .getContent());
                    }

                    return;

                case REQ_OR_NOTIFY_BROADCAST_BLOB:
                    // Fragments are collected even with no listener set, so the buffer is always
                    // cleared when the last fragment arrives.
                    BlobMessage blobMessage = new BlobMessage();
                    blobMessage.deserialize(buffer);
                    int blobID = blobMessage.getBlobID();

                    String userID = header.getUserID();
                    Map<Integer, ByteBuf> blobBuffers = this.blobBuffers
                            .get(userID);

                    if (blobBuffers == null)
                    {
                        blobBuffers = new HashMap<Integer, ByteBuf>();
                        this.blobBuffers.put(userID, blobBuffers);
                    }

                    // The first fragment of a blob starts a 4096-byte buffer, which grows as more
                    // fragments are written.
                    ByteBuf contentBuffer = blobBuffers.get(blobID);
                    if (contentBuffer == null)
                    {
                        contentBuffer = BufferUtils.newBuffer(4096);
                        blobBuffers.put(blobID, contentBuffer);
                    }

                    // Fragments are appended in arrival order and their index is never checked, so
                    // correct content depends on the channel delivering them in order.
                    contentBuffer.writeBytes(blobMessage.getFragment());

                    if (blobMessage.getIsLast() == 1)
                    {
                        // 所有数据已经接收完毕.
                        if (this.groupEventListener != null)
                        {
                            // The capacity is cut to the bytes written so the backing array handed
                            // out matches the blob's length, for example 10000 bytes for a
                            // 10000-byte blob.
                            contentBuffer.capacity(contentBuffer.writerIndex());

                            // For blobs the group id is the header's destination, whereas small
                            // broadcasts carry it in the message body.
                            this.groupEventListener.broadcastReceived(userID,
                                    header.getDestUserID(), blobMessage
                                            .getInformationType(),
                                    contentBuffer.array());
                        }

                        // Dropping the entry frees the buffer and lets this sender use the same
                        // blob id again.
                        blobBuffers.remove(blobID);
                    }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
	public final void register(MessageDispatcher dispatcher)
    {
        super.register(dispatcher);

        dispatcher.registerHandler(MessageType.GROUP_MENBER_OFFLINE_NOTIFY
                .getType(), this);
        dispatcher.registerHandler(MessageType.GROUP_MENBER_ONLINE_NOTIFY
                .getType(), this);
        dispatcher.registerHandler(MessageType.REQ_OR_NOTIFY_BROADCAST
                .getType(), this);
        dispatcher.registerHandler(MessageType.REQ_OR_NOTIFY_BROADCAST_BLOB
                .getType(), this);
    }

    @Override
	public final GroupMates getGroupMembers(String groupName)
    {
        int messageId = CommonUtils.generateMessageId();

        ReqGroupMembers reqGroupMembers = new ReqGroupMembers(this
                .getMaxLengthOfUserId(), messageId, this.getCurrentUserId(),
                groupName);
        // Blocks until the reply arrives; the online and offline lists are copied from it into a
        // new GroupMates.
        RespGroupMemebers respGroupMemebers = (RespGroupMemebers) this
                .sendAndWait(new Packet(reqGroupMembers,
                        new RespGroupMemebers()));

        GroupMates r = new GroupMates();
        r.setOfflineMates(respGroupMemebers.getMembersOffline());
        r.setOnlineMates(respGroupMemebers.getMembersOnline());

        return r;
    }

    @Override
	public final void broadcast(String groupId, int informationType,
            byte[] content, ActionTypeOnChannelIsBusy isBusyAction)
    {
        int messageId = CommonUtils.generateMessageId();
        GroupMessage gm = new GroupMessage(this.getMaxLengthOfUserId(),
                messageId, this.getCurrentUserId(), isBusyAction, content,
                groupId, informationType);

        Packet packet = new Packet(gm, null);

        // Only CONTINUE goes through sendPacket; every other busy action uses sendPacketNoListener
        // with false.
        if (isBusyAction.equals(ActionTypeOnChannelIsBusy.CONTINUE))
            this.sendPacket(packet);
        else
            this.sendPacketNoListener(packet, false);
    }

    @Override
	public final void broadcastBlob(String groupId, int informationType,
            byte[] data, String config, int fileSplitLen,
            ActionTypeOnChannelIsBusy isBusyAction)
    {
        // Null or empty data sends nothing, and a null group becomes "_0".
        if (data == null || data.length == 0)
            return;

        if (groupId == null)
            groupId = "_0";

        // Ceiling division: 10000 bytes with fileSplitLen 4096 gives 2 remainder 1808, so 3
        // fragments. fileSplitLen must be positive, because 0 throws ArithmeticException here.
        int packetNumber = data.length / fileSplitLen;

        packetNumber = data.length % fileSplitLen > 0 ? packetNumber + 1
                : packetNumber;
        int blobID = CommonUtils.generateBlobId();

        for (int i = 0; i < packetNumber; i++)
        {
            // Fragment i covers bytes i*len up to (i+1)*len, clipped to the data's end, so in the
            // example the last fragment runs from 8192 to 10000 and is 1808 bytes long.
            int beginIndex = i * fileSplitLen;
            int endIndex = (i + 1) * fileSplitLen;
            endIndex = endIndex > data.length ? data.length : endIndex;

            byte[] fragment = new byte[endIndex - beginIndex];
            System.arraycopy(data, beginIndex, fragment, 0, fragment.length);

            // Only the final fragment is flagged last, and that flag is what makes the receiver
            // deliver the blob and drop its buffer.
            boolean isLast = i == packetNumber - 1;
            BlobMessage bm = new BlobMessage(this.getMaxLengthOfUserId(),
                    CommonUtils.generateMessageId(), this.getCurrentUserId(),
                    groupId, informationType, blobID, fragment, i, isLast);
            // The header type is set explicitly so the receiver routes these fragments to its blob
            // case.
            bm.getHeader().setMessageType(
                    MessageType.REQ_OR_NOTIFY_BROADCAST_BLOB.getType());

            Packet packet = new Packet(bm, null);
            if (isBusyAction.equals(ActionTypeOnChannelIsBusy.CONTINUE))
                this.sendPacket(packet);
            else
                this.sendPacketNoListener(packet, false);
        }
    }

}
