// Stand-in for Hyphenate IM's EMClient: an in-process IM client (the served SDK needs native code).
// It keeps the session, the managers and the connection listeners in memory; nothing goes over a network.
package com.hyphenate.chat;

import android.content.Context;
import android.text.TextUtils;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMClient {
    private static final EMClient instance = new EMClient();

    private Context context;
    private EMOptions options = new EMOptions();
    private String currentUser;
    private EMChatManager chatManager = new EMChatManager(this);
    private EMChatRoomManager chatroomManager = new EMChatRoomManager(this);
    private EMGroupManager groupManager = new EMGroupManager();
    private EMContactManager contactManager = new EMContactManager(this);
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();

    public static EMClient getInstance() {
        return instance;
    }

    /** Starts the client from nothing, as a process start does: no session is kept between inits. */
    public void init(Context context, EMOptions options) {
        this.context = context.getApplicationContext();
        this.options = options != null ? options : new EMOptions();
        currentUser = null;
        chatManager = new EMChatManager(this);
        chatroomManager = new EMChatRoomManager(this);
        groupManager = new EMGroupManager();
        contactManager = new EMContactManager(this);
        connectionListeners.clear();
    }

    /**
     * Runs wholly on the calling thread: the callback, then onConnected for each listener, then
     * the held messages. The Hyphenate SDK logs in asynchronously.
     */
    public void login(String username, String password, EMCallBack callback) {
        if (context == null) {
            callback.onError(EMError.GENERAL_ERROR, "EMClient is not initialized");
        } else if (TextUtils.isEmpty(username)) {
            callback.onError(EMError.INVALID_USER_NAME, "invalid user name");
        } else if (TextUtils.isEmpty(password)) {
            callback.onError(EMError.INVALID_PASSWORD, "invalid password");
        } else if (currentUser != null && !currentUser.equals(username)) {
            callback.onError(EMError.USER_ALREADY_LOGIN, "another user is logged in");
        } else {
            currentUser = username;
            callback.onSuccess();
            for (EMConnectionListener listener : connectionListeners) {
                listener.onConnected();
            }
            chatManager.deliverHeldMessages();
        }
    }

    /**
     * unbindToken is ignored here; the SDK uses it to unbind the device's push token.
     */
    public void logout(boolean unbindToken) {
        currentUser = null;
        chatroomManager.leaveAll();
    }

    public String getCurrentUser() {
        return currentUser;
    }

    boolean isLoggedIn() {
        return currentUser != null;
    }

    EMOptions getOptions() {
        return options;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMChatRoomManager chatroomManager() {
        return chatroomManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMContactManager contactManager() {
        return contactManager;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /**
     * Stand-in only (for tests): the IM service drops the connection with the given EMError code.
     * USER_REMOVED and USER_LOGIN_ANOTHER_DEVICE also end the session, as the service does.
     */
    public void reportDisconnected(int error) {
        if (error == EMError.USER_REMOVED || error == EMError.USER_LOGIN_ANOTHER_DEVICE) {
            currentUser = null;
            chatroomManager.leaveAll();
        }
        for (EMConnectionListener listener : connectionListeners) {
            listener.onDisconnected(error);
        }
    }
}
