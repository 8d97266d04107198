// Stand-in for Hyphenate IM's EMChatManager: sends messages in memory (status callbacks fire) and hands
// arriving messages to the registered listeners. A test plays the IM service through deliverIncomingMessage.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private final EMClient client;
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();
    private final List<EMMessage> sent = new CopyOnWriteArrayList<>();
    private final List<EMMessage> held = new CopyOnWriteArrayList<>();

    EMChatManager(EMClient client) {
        this.client = client;
    }

    public void addMessageListener(EMMessageListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    /** Conversations live only in memory here, so there is nothing to load from a local store. */
    public void loadAllConversations() {
    }

    /**
     * The status callback runs on the calling thread before this returns, and onProgress is never
     * called; the Hyphenate SDK sends asynchronously and reports from its own thread.
     */
    public void sendMessage(EMMessage message) {
        EMCallBack callback = message.getMessageStatusCallback();
        String error = null;
        int code = EMError.GENERAL_ERROR;
        if (!client.isLoggedIn()) {
            error = "user is not logged in";
            code = EMError.USER_NOT_LOGIN;
        } else if (message.getTo() == null || message.getTo().isEmpty()) {
            error = "no receiver";
            code = EMError.INVALID_USER_NAME;
        } else if (message.getBody() instanceof EMFileMessageBody
                && !new File(((EMFileMessageBody) message.getBody()).getLocalUrl()).exists()) {
            error = "file not found: " + ((EMFileMessageBody) message.getBody()).getLocalUrl();
        }
        if (error != null) {
            message.setStatus(EMMessage.Status.FAIL);
            if (callback != null) {
                callback.onError(code, error);
            }
            return;
        }
        message.setStatus(EMMessage.Status.INPROGRESS);
        if (message.getFrom() == null) {
            message.setFrom(client.getCurrentUser());
        }
        // No upload takes place; the attachment is just marked done.
        if (message.getBody() instanceof EMFileMessageBody) {
            ((EMFileMessageBody) message.getBody()).setDownloadStatus(EMFileMessageBody.EMDownloadStatus.SUCCESSED);
        }
        sent.add(message);
        message.setStatus(EMMessage.Status.SUCCESS);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /** Stand-in only (for tests): every message sent so far, oldest first. */
    public List<EMMessage> getSentMessages() {
        return new ArrayList<>(sent);
    }

    /**
     * Stand-in only (for tests): the IM service hands this client a message from another user
     * (build it with EMMessage.createReceiveMessage, setFrom, setTo, setChatType, addBody).
     * The registered listeners get it at once, on the calling thread; returns true then.
     * While nobody is logged in it is held and delivered at the next login; a chat room
     * message for a room this client has not joined is dropped (both return false).
     */
    public boolean deliverIncomingMessage(EMMessage message) {
        if (!client.isLoggedIn()) {
            held.add(message);
            return false;
        }
        if (message.getChatType() == EMMessage.ChatType.ChatRoom
                && client.chatroomManager().getChatRoom(message.getTo()) == null) {
            return false;
        }
        if (message.getTo() == null) {
            message.setTo(client.getCurrentUser());
        }
        message.setStatus(EMMessage.Status.SUCCESS);
        EMFileMessageBody file = message.getBody() instanceof EMFileMessageBody ? (EMFileMessageBody) message.getBody() : null;
        if (file != null) {
            file.setDownloadStatus(new File(file.getLocalUrl()).exists()
                    ? EMFileMessageBody.EMDownloadStatus.SUCCESSED : EMFileMessageBody.EMDownloadStatus.FAILED);
        }
        List<EMMessage> messages = Collections.singletonList(message);
        for (EMMessageListener listener : listeners) {
            listener.onMessageReceived(messages);
        }
        // A listener may wait for the attachment through the message's status callback.
        EMCallBack callback = message.getMessageStatusCallback();
        if (file != null && callback != null) {
            if (file.downloadStatus() == EMFileMessageBody.EMDownloadStatus.SUCCESSED) {
                callback.onSuccess();
            } else {
                callback.onError(EMError.GENERAL_ERROR, "attachment not found: " + file.getLocalUrl());
            }
        }
        return true;
    }

    void deliverHeldMessages() {
        List<EMMessage> waiting = new ArrayList<>(held);
        held.clear();
        for (EMMessage message : waiting) {
            deliverIncomingMessage(message);
        }
    }
}
