/*
 * Owns one Netty TCP connection to the configured host and port, performs the logon handshake, and
 * then acts as the writer thread for outgoing packets. connect() opens a channel whose
 * channelActive handler sends a logon request. The first frame read before logon is parsed as the
 * logon reply and handed back through a one-slot queue that connect() polls for up to five
 * seconds. Once logged in, incoming frames go to the dispatcher, and run() drains
 * dispatcher.takePacket() into the channel. State changes go through setState under stateLock, and
 * a channel that fails or drops while logged in starts reconnect().
 */
package com.mivetec.es.communicate.framework.Basic;

import com.mivetec.es.communicate.core.Configuration;
import com.mivetec.es.communicate.proto.Header;
import com.mivetec.es.communicate.proto.Packet;
import com.mivetec.es.communicate.proto.ReqLogon;
import com.mivetec.es.communicate.proto.RespLogon;
import com.mivetec.es.communicate.utils.CommonUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.ByteOrder;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

class ESSocket extends Thread
{
	private Configuration configuration;
	private MessageDispatcher dispatcher;

	/**
	 * Only prepares the bootstrap and pipeline: no connection is made until connect(), and the
	 * writer loop in run() starts only when the thread is started.
	 */
	public ESSocket(Configuration configuration, MessageDispatcher dispatcher)
	{
		this.configuration = configuration;
		this.dispatcher = dispatcher;

		this.setName("ESSocket" + this.getName());

		ESSocket socket = this;

		eventLoopGroup = new NioEventLoopGroup();
		bootstrap = new Bootstrap();
		bootstrap.group(eventLoopGroup);
		bootstrap.channel(NioSocketChannel.class);
		bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
		bootstrap.handler(new ChannelInitializer()
		{
			@Override
			protected final void initChannel(Channel ch) throws Exception
			{
				ChannelPipeline pipeline = ((SocketChannel) ch).pipeline();

				Header header = new Header(socket.configuration.getMaxLengthOfUserId());
				// Frames carry a 4-byte little-endian length at offset 8. The length adjustment
				// grows with the configured maximum user-ID length, because (max - 11) << 1 binds
				// as a shift of the difference: for max 11 the adjustment is 24, and for max 20 it
				// is 42.
				pipeline.addLast("chartDecoder", new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, Integer.MAX_VALUE,
						8 /* offset */, 4 /* lengthFieldLength */, (header.getMaxLengthOfUserID() - 11 << 1) + 36 - 12,
						0, false));
				pipeline.addLast("messageHandler", socket.new MessageHandler());
			}
		});
	}

	private boolean reconnectEnabled = true;

	public final void disableReconnect(boolean disableReconnect)
	{
		this.reconnectEnabled = false;
	}

	private String password;

	/**
	 * Read by channelActive when it builds the logon request, so it must be set before connect().
	 */
	public final void setPassword(String password)
	{
		this.password = password;
	}

	Logger log = Logger.getLogger(ESSocket.class);

	private boolean running = true;
	private RespLogon logonResponse;
	public final RespLogon getLogonResponse()
	{
		return logonResponse;
	}

	/**
	 * One-slot handoff of the logon reply from the Netty thread in channelRead to connect().
	 */
	private BlockingQueue<RespLogon> logonResponseQueue = new ArrayBlockingQueue<RespLogon>(1);
	private Bootstrap bootstrap;

	private EventLoopGroup eventLoopGroup;
	private Channel channel;
	// 1 = logged on, 2 = disconnected, 3 = connecting
	private int state;

	public final int getConnectionState()
	{
		synchronized (stateLock)
		{
			return state;
		}
	}

	public final void setState(int state)
	{
		synchronized (stateLock)
		{
			this.state = state;
		}
	}

	/**
	 * Success needs a reply within five seconds with logon result 0; then state becomes 1 and the
	 * channel is kept for run(). On a timeout (null) or any other result the channel is closed,
	 * state stays 3, and the reply, possibly null, is returned for the caller to judge.
	 */
	public final RespLogon connect() throws InterruptedException
	{
		running = true;
		setState(3);
		ChannelFuture f = bootstrap.connect(configuration.getHost(), configuration.getPort());
		RespLogon logonResponse = logonResponseQueue.poll(5, TimeUnit.SECONDS);
		if (logonResponse != null && logonResponse.getLogonResult() == 0)
		{
			setState(1);
			channel = f.channel();
		}
		else
		{
			f.channel().close();
		}
		return logonResponse;
	}

	public final void close()
	{
		running = false;

		eventLoopGroup.shutdownGracefully();
		try
		{
			if (channel != null)
			{
				channel.close();
			}
			// The writer thread is interrupted and joined, so close() returns only after run() has
			// ended; shutting down the event loop also stops a pending reconnect loop at its next
			// isShuttingDown check.
			this.interrupt();
			this.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			log.error("close ESSock:" + e.getMessage());
		}
	}

	public final boolean isLoggedIn()
	{
		return state == 1;
	}

	private Object stateLock = new Object();

	/**
	 * Marks disconnected and, if allowed, retries on a new thread every 1 to 6 seconds until a
	 * logon returns result 0, then reports state 5, or until the socket is closed.
	 */
	public final void reconnect()
	{
		// State 2 is what SocketManager's alarm receiver looks for when it queues sockets for
		// reconnection.
		this.setState(2);
		ESSocket socket = this;
		dispatcher.onConnectionStateChanged(3);
		if (reconnectEnabled)
		{
			new Thread(new Runnable()
			{
				private ESSocket socketRef = socket;
				private Random random = new Random();

				@Override
				public final void run()
				{
					do
					{
						socketRef.setState(3);
						int delay = random.nextInt(6);
						delay++; // to be between 0 and 5, plus 1
						// Example: nextInt(6) returns 2, plus 1 is 3, and times 1000 gives a 3000
						// ms wait.
						delay *= 1000;
						try
						{
							Thread.sleep(delay);
						}
						catch (Exception e)
						{
							return;
						}
						if (socketRef.eventLoopGroup.isShuttingDown())
						{
							return;
						}
						try
						{
							socketRef.dispatcher.onConnectionStateChanged(2);
							// Stored in the field so the loop condition and getLogonResponse() see
							// the latest attempt.
							socketRef.logonResponse = socketRef.connect();
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
						}
					}
					while (socketRef.logonResponse == null || socketRef.logonResponse.getLogonResult() != 0);

					socketRef.dispatcher.onConnectionStateChanged(5);
				}
			}).start();
		}
	}

	@Override
	public void run()
	{
		while (running)
		{
			Packet packet = dispatcher.takePacket();
			if (packet != null)
			{
				try
				{
					// Writes go to the channel saved by the last successful connect(); a failing
					// write is printed and the loop moves on to the next packet.
					ChannelFuture f = channel.writeAndFlush(packet.getRequest().serialize());
					if (packet.channelFutureListener != null)
					{
						f.addListener(packet.channelFutureListener);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public class MessageHandler extends ChannelInboundHandlerAdapter
	{
		private ESSocket socket;

		public MessageHandler()
		{
			this.socket = ESSocket.this;
		}

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception
		{
			ByteBuf buffer = ((ByteBuf) msg).order(ByteOrder.LITTLE_ENDIAN);

			// Before logon the only expected frame is the logon reply, so it is parsed here rather
			// than passed to the dispatcher.
			if (this.socket.isLoggedIn())
			{
				this.socket.dispatcher.enqueueIncoming(buffer);
			}
			else
			{
				// 应答登录消息的代码
				RespLogon logonResponse = new RespLogon();

				try
				{
					Header header = new Header(this.socket.configuration.getMaxLengthOfUserId());
					header.deserialize(buffer);
					logonResponse.deserialize(buffer);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					ctx.channel().close();
					this.socket.log.error(e.getMessage());
				}

				// Queued even when parsing threw, so connect() gets an answer before its
				// five-second timeout; put waits while the single slot is still full.
				this.socket.logonResponseQueue.put(logonResponse);
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception
		{
			super.exceptionCaught(ctx, cause);
			this.socket.log.error("exceptionCaught" + cause.getMessage());
			ctx.channel().close();

			// Reconnect starts only for a session that was logged in; failures while connecting
			// are left to connect()'s caller.
			if (this.socket.isLoggedIn())
			{
				this.socket.reconnect();
			}
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception
		{
			super.channelInactive(ctx);
			this.socket.log.error("channel disconnect");
			ctx.channel().close();

			if (this.socket.isLoggedIn())
			{
				this.socket.reconnect();
			}
		}

		@Override
		public void channelActive(ChannelHandlerContext ctx) throws Exception
		{
			super.channelActive(ctx);
			this.socket.log.info("channel connect");
			if (!this.socket.isLoggedIn())
			{
				// On a fresh channel the logon request goes out first, and its reply comes back
				// through channelRead.
				ChannelFuture future = ctx.writeAndFlush(new ReqLogon(this.socket.configuration.getMaxLengthOfUserId(),
						CommonUtils.generateMessageId(), this.socket.configuration.getCurrentUserId(), "placeholder", this.socket.configuration.getSystemToken(), this.socket.password).serialize());
				future.sync();
			}
		}
	}

}
