// Stand-in for Hyphenate IM's EMChatRoom: a chat room joined through EMChatRoomManager.
package com.hyphenate.chat;

public class EMChatRoom {
    private final String id;

    EMChatRoom(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
