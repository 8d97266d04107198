// Stand-in for Hyphenate IM's EMContactManager: friend requests kept in memory, the contact listener kept.
package com.hyphenate.chat;

import com.hyphenate.EMContactListener;
import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EMContactManager {
    private final EMClient client;
    private final Map<String, String> sentRequests = new ConcurrentHashMap<>();
    private EMContactListener contactListener;

    EMContactManager(EMClient client) {
        this.client = client;
    }

    /** Sends a friend request with a reason to the user; the service would pass it on to that user. */
    public void addContact(String username, String reason) throws HyphenateException {
        if (!client.isLoggedIn()) {
            throw new HyphenateException(EMError.USER_NOT_LOGIN, "user is not logged in");
        }
        if (username == null || username.isEmpty() || username.equals(client.getCurrentUser())) {
            throw new HyphenateException(EMError.INVALID_USER_NAME, "invalid user name: " + username);
        }
        // The request is only recorded, so the other user is never told; a repeat request to the
        // same user replaces the first reason.
        sentRequests.put(username, reason == null ? "" : reason);
    }

    public void setContactListener(EMContactListener listener) {
        contactListener = listener;
    }

    /** Stand-in only (for tests): the friend requests sent so far, user name to reason. */
    public Map<String, String> getSentRequests() {
        return new ConcurrentHashMap<>(sentRequests);
    }

    /**
     * Stand-in only (for tests): a friend request from another user arrives. With
     * EMOptions.setAcceptInvitationAlways(true) it is accepted at once (onContactAdded),
     * otherwise the listener is told of the invitation (onContactInvited).
     */
    public void deliverInvitation(String fromUser, String reason) {
        EMContactListener listener = contactListener;
        if (client.getOptions().getAcceptInvitationAlways()) {
            if (listener != null) {
                listener.onContactAdded(fromUser);
            }
        } else if (listener != null) {
            listener.onContactInvited(fromUser, reason);
        }
    }
}
