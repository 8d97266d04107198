package com.velbetro.langren.activity;

import com.hyphenate.chat.EMMessage;
import com.velbetro.langren.bean.RoomMessageBean;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.utils.LogUtil;

/**
 * Runs on the UI thread. A chat-room message is shown only when its sender sits in a left or right
 * seat; otherwise it is dropped.
 */
class RoomChatActivity$1$1 implements Runnable {
	
	final RoomChatActivity$1 parent;
	final EMMessage message;
	final String from;
	final String body;
	final boolean booleanAttribute;
	
	RoomChatActivity$1$1(RoomChatActivity$1 o, String s, boolean z, EMMessage message, String s1) {
		this.parent = o;
		
		this.from = s;
		this.booleanAttribute = z;
		this.message = message;
		this.body = s1;
	}
	
	@Override
	public void run() {
		// The sender id must be a decimal integer for the seat lookup.
		int uid = Integer.parseInt(from);
		if (parent.activity.leftSeats.hasUser(uid) || parent.activity.rightSeats.hasUser(uid)) {
			int poi = parent.activity.getSeatPoi(uid);
			if (booleanAttribute) {
				String from = message.getStringAttribute("from", "");
				String to = message.getStringAttribute("to", "");
				int num = message.getIntAttribute("num", 1);
				String giftId = message.getStringAttribute("giftId", "");
				// The gift name is the last "+"-separated part, so "a+b" gives "b". A body of only
				// "+" characters splits to nothing, hence the length check.
				String arryy[] = body.split("\\+");
				String giftNmae = "";
				if (arryy.length > 0) {
					giftNmae = arryy[arryy.length-1];
				}
				LogUtil.logWay("收到礼物:" + giftId + " num:" + num + "谁发的："
									   + from + "发给谁：" + to + "   " + giftNmae);
				// Keeps the text from two characters past the first colon up to, but not
				// including, the last character: `x:"hi"` yields hi.
				parent.activity.addSystemMessage(body.substring(body.indexOf(":") + 2, body.length() - 1), 0, giftId,
												 num);
				parent.activity.showGift(Integer.parseInt(to), Integer.parseInt(from), AppState.giftDetails.get(giftId),
										 AppState.giftValues.get(giftId).intValue(), parent.activity.getSeat(poi).getUser(poi)
										 .getUserImg(), num, giftNmae);
			}
			else {
				parent.pendingMessage = new RoomMessageBean(from, body.substring(body.indexOf(":") + 2, body.length() - 1),
															1, -1);
				parent.pendingMessage.poi = poi;
				parent.pendingMessage.userName = parent.activity.getSeat(poi).getUser(poi).getUserName();
				parent.activity.messageAdapter.addMessage(parent.pendingMessage);
			}
		}
	}
}
