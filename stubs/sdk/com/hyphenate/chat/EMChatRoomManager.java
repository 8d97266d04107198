// Stand-in for Hyphenate IM's EMChatRoomManager: chat rooms joined and left in memory.
package com.hyphenate.chat;

import android.text.TextUtils;

import com.hyphenate.EMError;
import com.hyphenate.EMValueCallBack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EMChatRoomManager {
    private final EMClient client;
    private final Map<String, EMChatRoom> joined = new ConcurrentHashMap<>();

    EMChatRoomManager(EMClient client) {
        this.client = client;
    }

    /**
     * Calls back on the calling thread before returning, whereas the Hyphenate SDK joins
     * asynchronously.
     */
    public void joinChatRoom(String roomId, EMValueCallBack<EMChatRoom> callback) {
        if (!client.isLoggedIn()) {
            callback.onError(EMError.USER_NOT_LOGIN, "user is not logged in");
        } else if (TextUtils.isEmpty(roomId)) {
            callback.onError(EMError.GENERAL_ERROR, "invalid chat room id");
        } else {
            EMChatRoom room = new EMChatRoom(roomId);
            joined.put(roomId, room);
            callback.onSuccess(room);
        }
    }

    public void leaveChatRoom(String roomId) {
        if (roomId != null) {
            joined.remove(roomId);
        }
    }

    /** The joined chat room with this id, or null when it is not joined. */
    public EMChatRoom getChatRoom(String roomId) {
        return roomId == null ? null : joined.get(roomId);
    }

    void leaveAll() {
        joined.clear();
    }
}
