/*
 * Manages one Netty client connection for the whole app through a lazily created singleton. init
 * takes the host from the address and builds the bootstrap once. The bootstrap uses one event-loop
 * thread, a 10-second connect timeout, and a pipeline that splits input into lines, converts UTF-8
 * text in both directions and hands each line to the NettyClientHandler. init then drops any old
 * channel and connects. send and connect queue work on the current channel future, and close and
 * release clear the initialized flag, which a failed connect also clears. Call init first, or
 * connect and send do nothing.
 */
package com.velbetro.langren.engine.handler;

import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.utils.LogUtil;

import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

/**
 * The room socket: one TCP connection to the room server, one text line per message each way.
 * Lines that arrive go through NettyClientHandler to the message listeners, on the main thread.
 */
public class NettyManager {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static NettyManager instance;

    /**
     * Created once with the manager, so listeners registered on it stay across later init calls.
     */
    private final NettyClientHandler clientHandler;
    private EventLoopGroup group;
    private Bootstrap bootstrap;
    private ChannelFuture channelFuture;
    private String host;
    private int port;
    /**
     * volatile so that isInitialized, which is not synchronized, sees changes made by init, close
     * and release, and by the connect listener on the event-loop thread.
     */
    private volatile boolean initialized;

    private NettyManager() {
        clientHandler = new NettyClientHandler();
    }

    public static NettyManager getInstance() {
        if (instance == null) {
            synchronized (NettyManager.class) {
                if (instance == null) {
                    instance = new NettyManager();
                }
            }
        }
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Connects to the room server.
     *
     * @param address the room server's address; the part before ':' is the host
     * @param port    the socket port
     */
    public synchronized void init(String address, int port) {
        // Only the part before the first ':' is kept. For example, roomhost:8080 with port 9000
        // connects to roomhost on port 9000, and the port in the address is ignored.
        this.host = address.split(":")[0];
        this.port = port;
        // Set before connecting. A failed connect sets it back to false from the event-loop
        // thread.
        initialized = true;
        // The group and bootstrap are built on the first init only. Later calls reuse them with
        // the new host and port.
        if (bootstrap == null) {
            group = new NioEventLoopGroup(1);
            bootstrap = new Bootstrap()
                    .group(group)
                    .channel(NioSocketChannel.class)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            // Incoming bytes are split at line ends, and the line end is removed
                            // before decoding. A line longer than 1024 * 1024 bytes raises
                            // TooLongFrameException instead of being delivered. The encoder sends
                            // strings unchanged, so outgoing text must carry its own line end,
                            // which send adds.
                            ch.pipeline().addLast(new LineBasedFrameDecoder(1024 * 1024),
                                    new StringDecoder(UTF_8), new StringEncoder(UTF_8), clientHandler);
                        }
                    });
        }
        // The old channel, if any, is closed and forgotten before the new connect.
        closeChannel();
        openChannel();
    }

    private void openChannel() {
        LogUtil.logWay("TCP连接：" + host + ":" + port);
        // connect returns at once. The listener below runs on the event-loop thread when the
        // attempt ends, whether it succeeds or fails.
        channelFuture = bootstrap.connect(host, port);
        channelFuture.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                if (!future.isSuccess()) {
                    // NettyClientHandler tells the failure listener and the room, as for a
                    // socket error; the next join connects again.
                    initialized = false;
                    clientHandler.connectionFailed();
                }
            }
        });
    }

    /**
     * Reconnects to the last room server after delay ms, unless the socket is open or opening.
     */
    public synchronized void connect(int delay) {
        if (bootstrap == null || host == null) {
            return;
        }
        // A pending attempt counts as opening. A reconnect is scheduled only when the last attempt
        // has finished and its channel is inactive.
        if (channelFuture != null && (!channelFuture.isDone() || channelFuture.channel().isActive())) {
            return;
        }
        // Runs on the event loop after delay ms, then checks the channel again under the same lock
        // as the public methods, since it may have changed while waiting.
        group.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (NettyManager.this) {
                    if (channelFuture == null || !channelFuture.channel().isActive()) {
                        openChannel();
                    }
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends the line {@code type#id#uid} (uid: the signed-in user) after delay ms, once the
     * socket is connected; type 5 with a room id joins that room.
     */
    public synchronized void send(int type, String id, long delay) {
        if (channelFuture == null) {
            return;
        }
        final String line = type + "#" + id + "#"
                + (AppState.currentUser == null ? 0 : AppState.currentUser.getId()) + "\n";
        final long wait = delay;
        // A listener added to an already finished future runs right away, so this works during and
        // after the connect. A failed connect drops the message.
        channelFuture.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                if (!future.isSuccess()) {
                    return;
                }
                final Channel channel = future.channel();
                // The delay counts from the end of the connect, or from now if already connected,
                // and runs on the channel's own event loop.
                channel.eventLoop().schedule(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.logWay("TCP发送：" + line);
                        channel.writeAndFlush(line);
                    }
                }, wait, TimeUnit.MILLISECONDS);
            }
        });
    }

    public void addMessageListener(ConnectionListener.MessageListener listener) {
        clientHandler.addMessageListener(listener);
    }

    public void removeMessageListener(ConnectionListener.MessageListener listener) {
        clientHandler.removeMessageListener(listener);
    }

    /**
     * The listener told when the socket fails; it replaces an earlier one (NettyClientHandler
     * keeps one), so a new lobby screen hears of its own joins.
     */
    public void addFailureListener(ConnectionListener.FailureListener listener) {
        clientHandler.clearFailureListener();
        clientHandler.setFailureListener(listener);
    }

    /**
     * Closes the socket; the next join connects again.
     */
    public synchronized void close() {
        // The channel is closed before the flag is cleared. The event-loop group keeps running, so
        // a later init can reuse it.
        closeChannel();
        initialized = false;
    }

    /**
     * The lobby is done with the socket (the room screen has it now): the next join connects
     * again to its own room server, and the lobby's failure listener is dropped.
     */
    public synchronized void release() {
        // The channel stays open and its message listeners stay registered. Only the flag and the
        // failure listener change.
        initialized = false;
        clientHandler.clearFailureListener();
    }

    private void closeChannel() {
        if (channelFuture != null) {
            // close returns at once, and the channel finishes closing on its event loop.
            channelFuture.channel().close();
            channelFuture = null;
        }
    }
}
