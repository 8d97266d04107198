/*
 * Netty inbound handler that turns string frames from a TCP connection into app callbacks. A frame
 * whose first '#'-separated field is "15" goes to the EventBus as a RoomMessageBean; every other
 * frame goes to the registered MessageListeners on the main looper. An error closes the channel
 * and reports the failure twice: to the single FailureListener on the main looper, and as a
 * RoomMessageBean on the EventBus. The listener list and failure listener belong to this one
 * instance, which is marked Sharable.
 */
package com.velbetro.langren.engine.handler;

import android.os.Looper;

import com.velbetro.langren.bean.RoomMessageBean;
import com.velbetro.langren.engine.EventBus;
import com.velbetro.langren.utils.LogUtil;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.ArrayList;
import java.util.List;

@ChannelHandler.Sharable
public class NettyClientHandler extends ChannelInboundHandlerAdapter {
    private final String tag = "NettyClientHandler";

    private List<ConnectionListener.MessageListener> listeners = new ArrayList<>();
    private WeakHandler handler = new WeakHandler(Looper.getMainLooper());
    private ConnectionListener.FailureListener failureListener;

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        LogUtil.logWay("连接成功");
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Assumes a decoder earlier in the pipeline turns frames into Strings; any other message
        // type throws ClassCastException here.
        String con = (String)msg;
        LogUtil.logWay("收到内容"+con);
        // Frames whose first field is "15" never reach the listeners; only "15#1" produces an
        // event, and other "15" frames are dropped.
        if(con.split("#")[0].equals("15")){
            if(con.split("#")[1].equals("1")){
                EventBus.getInstance().post(new RoomMessageBean(true,1));
            }
        }else{
            dispatchMessage(con);
        }
        super.channelRead(ctx, msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        super.exceptionCaught(ctx, cause);
        ctx.close();
        connectionFailed();
    }

    /**
     * Tells the failure listener and the room; NettyManager calls it too when a connect fails
     * (the channel may be closed by then, and its pipeline empty).
     */
    void connectionFailed() {
        LogUtil.logWay("TCP异常");
        // Read once into a local so that a later clearFailureListener cannot null it before the
        // posted Runnable runs.
        final ConnectionListener.FailureListener listener = failureListener;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure();
                }
            });
        }

        //告诉房间重新链接聊天室
        EventBus.getInstance().post(new RoomMessageBean(true));
    }
    @Override
    public void channelReadComplete(final ChannelHandlerContext ctx) throws Exception {
        ctx.fireChannelReadComplete();
    }
    /**
     * 分发数据处理
      * @param message 数据
     */
    private synchronized void dispatchMessage(final String message){
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionListener.MessageListener listener : listeners) {
                    if (listener != null) {
                        listener.onMessage(message);
                    }
                }
            }
        });
    }

    /**
     * 添加受听者
      * @param listener
     */
    public void addMessageListener(ConnectionListener.MessageListener listener){
        // Duplicates are skipped, so each listener receives a given message once.
        if (!listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    /**
     * 移除监听
      * @param listener l
     */
    public void removeMessageListener(ConnectionListener.MessageListener listener){
        if (listeners.contains(listener)){
            listeners.remove(listener);
        }
    }

    public void setFailureListener(ConnectionListener.FailureListener listener){
        // Only the first listener set is kept; later calls are ignored until clearFailureListener.
        if (failureListener == null){
            failureListener = listener;
        }
    }
    public void clearFailureListener(){
        failureListener = null;
    }
}
