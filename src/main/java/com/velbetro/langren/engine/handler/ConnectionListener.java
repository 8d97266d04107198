/*
 * Callback contracts for a socket connection: text messages, connection failure, session events
 * with a delay, and raw data with a codec type.
 */
package com.velbetro.langren.engine.handler;

public interface ConnectionListener {
    //消息返回
    interface MessageListener{
        void onMessage(String message);
    }

    //连接异常
    interface  FailureListener{
        void onFailure();
    }

    void onEvent(int type, String sessionId, long delay);

    void setMessageListener(MessageListener listener);

    void onData(String data, int codecType);
}
