package com.velbetro.langren.activity;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMMessage;
import com.velbetro.langren.bean.RoomMessageBean;
import com.velbetro.langren.util.Logger;
import com.velbetro.langren.constart.AppState;

import java.util.List;

class RoomActivity$1 implements EMMessageListener {
    final com.velbetro.langren.activity.RoomActivity activity;
    RoomMessageBean roomMessage;

    RoomActivity$1(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMessageReceived(List<EMMessage> messages) {

        for (final EMMessage message : messages) {
            if (message.getChatType() == EMMessage.ChatType.ChatRoom) {

                // The body's string form wraps the text; the substring strips that wrapper
                final String str = message.getBody().toString();
                final String from = message.getFrom();
                final boolean isGift = message.getBooleanAttribute(
                        "isGift", false);
                switch (message.getChatType()) {
                    case ChatRoom:
                        Logger.log("收到聊天室消息:"
                                + str.substring(str.indexOf(":") + 2,
                                str.length() - 1));
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                int userId = Integer.parseInt(from);
                                if (activity.leftSeats.containsUser(userId)
                                        || activity.rightSeats.containsUser(userId)) {
                                    int poi2 = activity.getPoi2(userId);
                                    if (isGift) {
                                        String to = message.getStringAttribute("to", "");
                                        int num = message.getIntAttribute("num", 1);
                                        String giftId = message.getStringAttribute("giftId", "");
                                        Logger.log("收到礼物:" + giftId + " num:" + num + "谁发的：" + from + "发给谁：" + to);
                                        activity.addMessage(str.substring(str.indexOf(":") + 2,
                                                str.length() - 1), 0, giftId, num);
                                        activity.showGiftMessage(from, AppState.GIFT_NAMES.get(giftId), AppState.GIFT_ICONS.get(giftId), activity.getSeat(poi2).getUser(poi2).getUserImg(), Integer.parseInt(to), num, Integer.parseInt(from));
                                    } else {
                                        roomMessage = new RoomMessageBean(
                                                from,
                                                str.substring(str.indexOf(":") + 2,
                                                        str.length() - 1), 1,
                                                -1);

                                        roomMessage.poi = poi2;
                                        roomMessage.userName = activity.getSeat(poi2).getUser(poi2)
                                                .getUserName();
                                        activity.messageAdapter.add(roomMessage);
                                    }
                                }
                            }
                        });
                        break;
                }
            }
        }
    }

    @Override
    public void onCmdMessageReceived(List<EMMessage> messages) {

    }

    @Override
    public void onMessageRead(List<EMMessage> messages) {

    }

    @Override
    public void onMessageDelivered(List<EMMessage> message) {

    }

    @Override
    public void onMessageChanged(EMMessage message, Object change) {

    }
}
