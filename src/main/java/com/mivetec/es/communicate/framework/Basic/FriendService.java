/*
 * Turns friend presence notices from the server into listener callbacks and offers blocking
 * queries for friend lists. handleMessage decodes FRIEND_ONLINE_NOTIFY only when a listener is
 * set. The query methods build a ReqFriends, block in sendAndWait until the paired reply comes
 * back, and return its user list.
 */
package com.mivetec.es.communicate.framework.Basic;

import com.mivetec.es.communicate.common.MessageType;
import com.mivetec.es.communicate.framework.FriendEventListener;
import com.mivetec.es.communicate.framework.IFriendsOutter;
import com.mivetec.es.communicate.proto.Header;
import com.mivetec.es.communicate.proto.NotifyFriendOnOrOffline;
import com.mivetec.es.communicate.proto.Packet;
import com.mivetec.es.communicate.proto.ReqFriends;
import com.mivetec.es.communicate.proto.RespFriends;
import com.mivetec.es.communicate.utils.CommonUtils;

import io.netty.buffer.ByteBuf;

import java.util.List;

final class FriendService extends AbstractBasicProcessor implements
        IFriendsOutter
{
    private FriendEventListener friendEventListener;

    @Override
	public final void setFriendEventListener(
            FriendEventListener friendEventListener)
    {
        this.friendEventListener = friendEventListener;
    }

    public FriendService(RapidPassiveEngineImpl engine)
    {
        super(engine);
    }

    @Override
	public final void handleMessage(Header header, ByteBuf buffer)
    {
        super.handleMessage(header, buffer);

        if (this.friendEventListener != null)
            if (header.getMessageType() == MessageType.FRIEND_ONLINE_NOTIFY
                    .getType())
                try
                {
                    NotifyFriendOnOrOffline notifyFriendOnOrOffline = new NotifyFriendOnOrOffline();
                    notifyFriendOnOrOffline.deserialize(buffer);
                    int connected = notifyFriendOnOrOffline.getConnected();

                    // Only a connected value of exactly 1 counts as online; 0 or any other value
                    // reports the friend offline.
                    if (connected != 1)
                    {// 有朋友下线
                        this.friendEventListener
                                .friendOffline(notifyFriendOnOrOffline
                                        .getFriendUserID());
                    }
                    else
                        this.friendEventListener
                                .friendConnected(notifyFriendOnOrOffline
                                        .getFriendUserID());
                }
                catch (Exception ex)
                {
                    // Decode failures are printed and not passed on, so the listener gets no event
                    // for that message.
                    ex.printStackTrace();
                }
    }

    @Override
	public final void register(MessageDispatcher dispatcher)
    {
        super.register(dispatcher);

        dispatcher.registerHandler(MessageType.FRIEND_ONLINE_NOTIFY.getType(),
                this);
    }

    @Override
	public final List<String> getAllOnlineFriends()
    {
        int messageId = CommonUtils.generateMessageId();

        // The true flag is what sets this request apart from the group-name form used by
        // getFriends.
        ReqFriends reqFriends = new ReqFriends(this.getMaxLengthOfUserId(),
                messageId, this.getCurrentUserId(), true);
        // The empty RespFriends in the packet names the reply type, and this call blocks until
        // sendAndWait returns the reply, which is then cast.
        RespFriends respFriends = (RespFriends) this
                .sendAndWait(new Packet(reqFriends, new RespFriends()));

        return respFriends.getUserList();
    }

    @Override
	public final List<String> getFriends(String groupName)
    {
        int messageId = CommonUtils.generateMessageId();
        // Same blocking exchange, asking by group name instead.
        ReqFriends reqFriends = new ReqFriends(this.getMaxLengthOfUserId(),
                messageId, this.getCurrentUserId(), groupName);
        RespFriends respFriends = (RespFriends) this
                .sendAndWait(new Packet(reqFriends, new RespFriends()));

        return respFriends.getUserList();
    }

}
