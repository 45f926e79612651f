/*
 * Stand-in for the IM server the socket engine (com.mivetec.es.communicate) connects to. Frames as
 * the engine does (36-byte little-endian header, body length at offset 8); checks logon 112 against
 * the seed's IM keys; pushes out a duplicate logon (105) and serves kick-out (108 -> 109) and ping
 * (102 -> 103); relays what users send to users verbatim (sender kept; 205 is answered with 206 and
 * delivered as 201); fans group broadcasts (604/605, 704/705) out to the group's members; hands what
 * is sent to "_0" to a pluggable AppServer (203 answered with 204).
 */
package standin;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.AttributeKey;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class ImServer {

    /** The app server's side of "_0" (contacts, departments, groups, messages), plugged in later. */
    public interface AppServer {
        /** A query (203) to "_0": the reply content, sent back as 204 with the same information type. */
        byte[] query(String sender, int informationType, byte[] content);

        /** A message (201/202/205, or a whole 207/208 blob) to "_0": consumed here. */
        void message(String sender, int informationType, byte[] content);
    }

    public static final String SERVER = "_0";
    private static final int HEADER = 36;
    private static final int ID_LEN = 11;
    private static final AttributeKey<String> USER = AttributeKey.valueOf("standin.user");
    /** frames held back for a user until it sends its first frame after logon (or for 1 s) */
    private static final AttributeKey<List<ByteBuf>> HELD = AttributeKey.valueOf("standin.held");

    private final Seed seed;
    private final Map<String, Channel> online = new ConcurrentHashMap<>();
    private final Map<String, ByteArrayOutputStream> blobs = new ConcurrentHashMap<>();
    private volatile AppServer appServer = new AppServer() {
        @Override
        public byte[] query(String sender, int informationType, byte[] content) {
            StandIn.log("im query " + informationType + " from " + sender + ": no app server");
            return null;
        }

        @Override
        public void message(String sender, int informationType, byte[] content) {
            StandIn.log("im message " + informationType + " from " + sender + ": no app server");
        }
    };

    public ImServer(Seed seed) {
        this.seed = seed;
    }

    public void setAppServer(AppServer appServer) {
        this.appServer = appServer;
    }

    /** Listens on port (0: any free one); returns the port. */
    public int start(int port) throws InterruptedException {
        Channel server = new ServerBootstrap()
                .group(new NioEventLoopGroup(1, daemon("standin-im-accept")), new NioEventLoopGroup(0, daemon("standin-im")))
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new IdleStateHandler(60, 0, 0),
                                new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, 16 << 20, 8, 4, HEADER - 12, 0, true),
                                new Connection());
                    }
                })
                .bind(port).sync().channel();
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    public boolean isOnline(String userId) {
        return online.containsKey(userId);
    }

    /** Pushes a custom message (201) from "_0" to a user; false if the user is not logged on. */
    public boolean push(String userId, int informationType, byte[] content) {
        Channel ch = online.get(userId);
        if (ch == null) {
            return false;
        }
        send(ch, frame(201, 0, SERVER, userId, customBody(content, informationType)));
        return true;
    }

    private final class Connection extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            ByteBuf frame = (ByteBuf) msg;
            try {
                String user = ctx.channel().attr(USER).get();
                if (user == null) {
                    logon(ctx.channel(), frame);
                } else {
                    release(ctx.channel());
                    route(ctx.channel(), user, frame);
                }
            } catch (Exception e) {
                StandIn.log("im frame failed: " + e);
            } finally {
                frame.release();
            }
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
            if (evt instanceof IdleStateEvent) {
                ctx.close();
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            String user = ctx.channel().attr(USER).get();
            if (user != null && online.remove(user, ctx.channel())) {
                StandIn.log("im " + user + " offline");
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }
    }

    private void logon(Channel ch, ByteBuf frame) {
        String user = id(frame, 12);
        if (frame.getShortLE(2) != 112) {
            ch.close();
            return;
        }
        frame.readerIndex(HEADER + 4);
        str(frame); // login name
        String password = str(frame);
        JSONObject entry = seed.user(user);
        String cause = entry == null ? "no such user" : entry.optString("imKey").equals(password) ? "" : "wrong key";
        ByteBuf body = Unpooled.buffer();
        writeStr(body, cause);
        body.writeByte(0);
        body.writeIntLE(cause.isEmpty() ? 0 : entry == null ? 1 : 2);
        body.writeByte(0);
        body.writeByte(0);
        ByteBuf reply = frame(112, frame.getIntLE(4), SERVER, user, withLength(body));
        if (!cause.isEmpty()) {
            StandIn.log("im logon " + user + " refused: " + cause);
            ch.writeAndFlush(reply).addListener(ChannelFutureListener.CLOSE);
            return;
        }
        ch.attr(HELD).set(new ArrayList<>());
        ch.attr(USER).set(user);
        ch.writeAndFlush(reply);
        ch.eventLoop().schedule(() -> release(ch), 1, TimeUnit.SECONDS);
        Channel old = online.put(user, ch);
        StandIn.log("im " + user + " logged on");
        if (old != null) {
            old.attr(USER).set(null);
            forceOut(old, 105, user);
        }
    }

    private void route(Channel ch, String user, ByteBuf frame) {
        int type = frame.getShortLE(2);
        int id = frame.getIntLE(4);
        String dest = id(frame, 24);
        switch (type) {
            case 104: // heartbeat
                return;
            case 108: { // kick out
                frame.readerIndex(HEADER + 4);
                String target = str(frame);
                Channel victim = online.remove(target);
                StandIn.log("im " + user + " kicks out " + target);
                if (victim != null) {
                    victim.attr(USER).set(null);
                    forceOut(victim, 109, target);
                }
                return;
            }
            case 604:
            case 605:
            case 704:
            case 705: { // group broadcast
                String[] members = seed.members(dest);
                for (int i = 0; members != null && i < members.length; i++) {
                    Channel to = members[i].equals(user) ? null : online.get(members[i]);
                    if (to != null) {
                        send(to, frame.retainedDuplicate());
                    }
                }
                return;
            }
            default:
                break;
        }
        if (!SERVER.equals(dest)) {
            Channel to = online.get(dest);
            if (to == null) {
                StandIn.log("im " + type + " from " + user + " to " + dest + " dropped: not online");
            } else if (type == 205) {
                ByteBuf copy = frame.copy();
                copy.setShortLE(2, 201);
                send(to, copy);
            } else {
                send(to, frame.retainedDuplicate());
            }
            if (type == 205) {
                send(ch, frame(206, id, dest, user, customBody(new byte[0], customType(frame))));
            }
            return;
        }
        switch (type) {
            case 102: // ping
                send(ch, frame(103, id, SERVER, user, null));
                return;
            case 201:
            case 202:
            case 205: {
                frame.readerIndex(HEADER + 4);
                byte[] content = bytes(frame);
                appServer.message(user, frame.readIntLE(), content);
                if (type == 205) {
                    send(ch, frame(206, id, SERVER, user, customBody(new byte[0], customType(frame))));
                }
                return;
            }
            case 203: {
                frame.readerIndex(HEADER + 4);
                byte[] content = bytes(frame);
                int informationType = frame.readIntLE();
                send(ch, frame(204, id, SERVER, user, customBody(appServer.query(user, informationType, content), informationType)));
                return;
            }
            case 207:
            case 208: { // blob fragments: body int blobID, bytes fragment, int index, int type, byte isLast
                frame.readerIndex(HEADER + 4);
                String key = user + "/" + frame.readIntLE();
                byte[] fragment = bytes(frame);
                frame.readIntLE();
                int informationType = frame.readIntLE();
                ByteArrayOutputStream blob = blobs.computeIfAbsent(key, k -> new ByteArrayOutputStream());
                blob.write(fragment, 0, fragment.length);
                if (frame.readByte() == 1) {
                    blobs.remove(key);
                    appServer.message(user, informationType, blob.toByteArray());
                }
                return;
            }
            default:
                StandIn.log("im " + type + " from " + user + " to _0 ignored");
        }
    }

    /** Tells a connection it is pushed out (105) or kicked out (109); closes it if it stays open. */
    private void forceOut(Channel ch, int type, String user) {
        StandIn.log("im " + user + (type == 105 ? " pushed out by a new logon" : " kicked out"));
        ch.writeAndFlush(frame(type, 0, SERVER, user, null));
        ch.eventLoop().schedule(() -> ch.close(), 1, TimeUnit.SECONDS);
    }

    /** Sends, or holds the frame while the user's engine is still finishing its logon. */
    private void send(Channel ch, ByteBuf frame) {
        List<ByteBuf> held = ch.attr(HELD).get();
        if (held != null) {
            synchronized (held) {
                if (ch.attr(HELD).get() != null) {
                    held.add(frame);
                    return;
                }
            }
        }
        ch.writeAndFlush(frame);
    }

    private void release(Channel ch) {
        List<ByteBuf> held = ch.attr(HELD).get();
        if (held != null) {
            synchronized (held) {
                ch.attr(HELD).set(null);
                for (ByteBuf frame : held) {
                    ch.write(frame);
                }
                ch.flush();
            }
        }
    }

    // ------------------------------------------------------------------ wire format

    private static ByteBuf frame(int type, int messageId, String from, String to, ByteBuf body) {
        int bodyLen = body == null ? 0 : body.readableBytes();
        ByteBuf f = Unpooled.buffer(HEADER + bodyLen);
        f.writeByte(0xFF);
        f.writeByte(0);
        f.writeShortLE(type);
        f.writeIntLE(messageId);
        f.writeIntLE(bodyLen);
        writeId(f, from);
        writeId(f, to);
        if (body != null) {
            f.writeBytes(body);
            body.release();
        }
        return f;
    }

    /** Body after the header: int32 inner length, then the inner bytes. */
    private static ByteBuf withLength(ByteBuf inner) {
        ByteBuf body = Unpooled.buffer(4 + inner.readableBytes());
        body.writeIntLE(inner.readableBytes());
        body.writeBytes(inner);
        inner.release();
        return body;
    }

    /** A CustomMessage body: int32 content length (-1 for none), content, int32 information type. */
    private static ByteBuf customBody(byte[] content, int informationType) {
        ByteBuf inner = Unpooled.buffer();
        inner.writeIntLE(content == null ? -1 : content.length);
        if (content != null) {
            inner.writeBytes(content);
        }
        inner.writeIntLE(informationType);
        return withLength(inner);
    }

    private static int customType(ByteBuf frame) {
        return frame.getIntLE(HEADER + 8 + Math.max(frame.getIntLE(HEADER + 4), 0));
    }

    private static void writeId(ByteBuf f, String id) {
        byte[] b = id.getBytes(StandardCharsets.UTF_8);
        f.writeByte(b.length);
        f.writeBytes(b);
        f.writeZero(ID_LEN - b.length);
    }

    private static String id(ByteBuf frame, int at) {
        return frame.toString(at + 1, Math.min(frame.getUnsignedByte(at), ID_LEN), StandardCharsets.UTF_8);
    }

    private static void writeStr(ByteBuf body, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        body.writeIntLE(b.length);
        body.writeBytes(b);
    }

    private static String str(ByteBuf frame) {
        return new String(bytes(frame), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(ByteBuf frame) {
        byte[] b = new byte[Math.max(frame.readIntLE(), 0)];
        frame.readBytes(b);
        return b;
    }
}
