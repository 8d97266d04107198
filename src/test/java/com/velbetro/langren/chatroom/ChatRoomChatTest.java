package com.velbetro.langren.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.velbetro.langren.R;
import com.velbetro.langren.weight.gifgift.GiftFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Text and gifts over the IM chat room: a line typed here goes out to the room and shows on my
 * side; others' lines show on their side with their seat; a gift from another player shows as a
 * gift line and a banner; a message from someone not seated is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomChatTest extends ChatRoomTestBase {

    @Test
    public void aTypedLineGoesOutToTheRoomAndShowsOnMySide() throws Exception {
        openChatRoom(bob);
        enterRoom();
        String hxId = activity.getIntent().getStringExtra("hxId");
        activity.findViewById(R.id.ll_edt_input).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_input).getVisibility());
        ((EditText) activity.findViewById(R.id.et_input)).setText("大家好");
        activity.findViewById(R.id.iv_send).performClick();

        List<EMMessage> sent = EMClient.getInstance().chatManager().getSentMessages();
        EMMessage message = sent.get(sent.size() - 1);
        assertEquals(hxId, message.getTo());
        assertEquals("大家好", ((EMTextMessageBody) message.getBody()).getMessage());
        List<View> rows = rows();
        View last = rows.get(rows.size() - 1);
        assertEquals("大家好", shownText(last, R.id.tv_right_massage));
        assertEquals("me", shownText(last, R.id.tv_right_user));
        assertEquals("" + activity.getSeatPoi(me), shownText(last, R.id.tv_right_position));
        assertEquals("", ((EditText) activity.findViewById(R.id.et_input)).getText().toString());
    }

    @Test
    public void othersLinesShowOnTheirSideWithTheirSeat() throws Exception {
        openChatRoom(bob);
        enterRoom();
        String hxId = activity.getIntent().getStringExtra("hxId");
        int before = rows().size();

        assertTrue(EMClient.getInstance().chatManager().deliverIncomingMessage(roomMessage(bob, hxId, "欢迎")));
        List<View> rows = rows();
        assertEquals(before + 1, rows.size());
        View last = rows.get(rows.size() - 1);
        assertEquals("欢迎", shownText(last, R.id.tv_left_massage));
        assertEquals("bob", shownText(last, R.id.tv_left_user));
        assertEquals("1", shownText(last, R.id.tv_left_position));

        // carol is not seated in this room: her line is dropped.
        EMClient.getInstance().chatManager().deliverIncomingMessage(roomMessage(carol, hxId, "hello"));
        assertEquals(before + 1, rows().size());
    }

    @Test
    public void aGiftFromAnotherPlayerShowsAsAGiftLineAndABanner() throws Exception {
        openChatRoom(bob);
        enterRoom();
        String hxId = activity.getIntent().getStringExtra("hxId");
        int myPoi = activity.getSeatPoi(me);
        String line = "[1]号玩家 送给 [" + myPoi + "]号玩家\n玫瑰花 X 3\n人气值 +3";
        EMMessage gift = roomMessage(bob, hxId, line);
        gift.setAttribute("isGift", true);
        gift.setAttribute("num", 3);
        gift.setAttribute("to", "" + me);
        gift.setAttribute("from", "" + bob);
        gift.setAttribute("giftId", "gift_rose");
        EMClient.getInstance().chatManager().deliverIncomingMessage(gift);

        List<View> rows = rows();
        View last = rows.get(rows.size() - 1);
        assertEquals(View.VISIBLE, last.findViewById(R.id.rl_gift).getVisibility());
        assertEquals(line, shownText(last, R.id.tv_des));
        LinearLayout banners = (LinearLayout) activity.findViewById(R.id.ll_giftcontent);
        assertEquals(1, banners.getChildCount());
        GiftFrameLayout banner = (GiftFrameLayout) banners.getChildAt(0);
        assertNotNull(banner);
        assertEquals("bob", shownText(banner, R.id.tv_gift_sender));
        assertEquals("送给[" + myPoi + "]号玩家[玫瑰花]", shownText(banner, R.id.tv_gift_content));
        assertEquals("+3", shownText(banner, R.id.tv_gift_reward));
        assertTrue(banner.isAnimating());
    }
}
