package com.velbetro.langren.activity;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMMessage;
import com.velbetro.langren.bean.RoomMessageBean;
import com.velbetro.langren.utils.LogUtil;

import java.util.List;

/**
 * Passes each chat-room message to the activity; messages of other chat types are ignored.
 */
class RoomChatActivity$1 implements EMMessageListener {
	
	final RoomChatActivity activity;
	RoomMessageBean pendingMessage;
	
	RoomChatActivity$1(RoomChatActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onMessageReceived(List<EMMessage> messages) {
		for (EMMessage message : messages) {
			if (message.getChatType() == EMMessage.ChatType.ChatRoom) {
				final String body = message.getBody().toString();
				final String from = message.getFrom();
				// A message without the isGift attribute is treated as plain text.
				final boolean booleanAttribute = message.getBooleanAttribute("isGift", false);
				switch (message.getChatType()) {
					case ChatRoom:
						LogUtil.logWay("收到聊天室消息:" + body.substring(body.indexOf(":") + 2, body.length() - 1));
						// Seat lookups and adapter changes happen in the posted Runnable on the UI
						// thread, not in this callback.
						activity.runOnUiThread(new RoomChatActivity$1$1(this, from, booleanAttribute, message,
																			 body));
						break;
				}
			}
		}
	}
	
	@Override
	public void onCmdMessageReceived(List<EMMessage> messages) {}
	
	@Override
	public void onMessageRead(List<EMMessage> messages) {}
	
	@Override
	public void onMessageDelivered(List<EMMessage> messages) {}
	
	@Override
	public void onMessageChanged(EMMessage message, Object change) {}
}
