/*
 * Checks the chat-room message path inside one Robolectric activity. Outgoing text is read back
 * from the EMClient chat manager's sent list, while incoming text and gifts are injected with
 * deliverIncomingMessage. Results are read from the message list rows and from the ll_giftcontent
 * banner container. Every test first opens a room owned by bob and enters it as me through the
 * base class, so bob sits at seat 1 and me sits at whatever seat getSeatPoi reports.
 */
package com.velbetro.langren.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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

import java.time.Duration;
import java.util.List;

/**
 * Text and gifts over the IM chat room: a line typed here goes out to the room and shows on my
 * side; others' lines show on their side with their seat; a gift from another player shows as a
 * gift line and a banner, and gifts that come while it plays wait their turn; a message from
 * someone not seated is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomChatTest extends ChatRoomTestBase {

    @Test
    public void aTypedLineGoesOutToTheRoomAndShowsOnMySide() throws Exception {
        openChatRoom(bob);
        enterRoom();
        // hxId is the IM chat room id that enterRoom put into the intent; anything sent to the
        // room must be addressed to it.
        String hxId = activity.getIntent().getStringExtra("hxId");
        // Clicking the input strip must reveal the ll_input panel before text can be typed and
        // sent.
        activity.findViewById(R.id.ll_edt_input).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_input).getVisibility());
        ((EditText) activity.findViewById(R.id.et_input)).setText("大家好");
        activity.findViewById(R.id.iv_send).performClick();

        List<EMMessage> sent = EMClient.getInstance().chatManager().getSentMessages();
        // The newest sent message is the one this send produced.
        EMMessage message = sent.get(sent.size() - 1);
        assertEquals(hxId, message.getTo());
        assertEquals(EMMessage.ChatType.ChatRoom, message.getChatType()); // the type the receivers keep
        assertEquals("大家好", ((EMTextMessageBody) message.getBody()).getMessage());
        List<View> rows = rows();
        View last = rows.get(rows.size() - 1);
        // My own line is drawn on the right-hand views with my name and seat number, and the input
        // box is emptied after sending.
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
        // The row count is taken before delivery, so the checks are relative to whatever system
        // rows the entry already produced.
        int before = rows().size();

        // deliverIncomingMessage reports whether the message was delivered. bob sits at seat 1, so
        // his row shows position "1" on the left-hand views.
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
        // The helper returns the exact body text, so the gift row's tv_des can be compared with it
        // word for word.
        String line = giftFromBob(hxId, "玫瑰花", 3, "gift_rose");

        List<View> rows = rows();
        View last = rows.get(rows.size() - 1);
        assertEquals(View.VISIBLE, last.findViewById(R.id.rl_gift).getVisibility());
        assertEquals(line, shownText(last, R.id.tv_des));
        LinearLayout banners = (LinearLayout) activity.findViewById(R.id.ll_giftcontent);
        // A single gift makes one banner, with the sender's name, the target seat and gift name,
        // and a reward of +3 matching num.
        assertEquals(1, banners.getChildCount());
        GiftFrameLayout banner = (GiftFrameLayout) banners.getChildAt(0);
        assertNotNull(banner);
        assertEquals("bob", shownText(banner, R.id.tv_gift_sender));
        assertEquals("送给[" + myPoi + "]号玩家[玫瑰花]", shownText(banner, R.id.tv_gift_content));
        assertEquals("+3", shownText(banner, R.id.tv_gift_reward));
        assertTrue(banner.isAnimating());

        // More gifts while the banner and a big gift play: they wait, all play when a banner
        // ends, and once the banners are done they are cleared.
        giftFromBob(hxId, "玫瑰花", 2, "gift_rose");
        giftFromBob(hxId, "跑车", 1, "gift_car");
        // Pending fragment transactions are run here, so whatever the first car gift added is in
        // place before the next gifts arrive.
        activity.getSupportFragmentManager().executePendingTransactions();
        giftFromBob(hxId, "跑车", 1, "gift_car");
        giftFromBob(hxId, "玫瑰花", 3, "gift_rose");
        giftFromBob(hxId, "玫瑰花", 2, "gift_rose");
        // Six gifts have now arrived, but only two banners are attached at once.
        assertEquals(2, banners.getChildCount());
        // Five seconds of main-looper time let the playing and waiting gifts finish, after which
        // the container is empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, banners.getChildCount());
    }

    /** Delivers bob's gift to me as the IM service would; returns its line. */
    private String giftFromBob(String hxId, String name, int num, String giftId) {
        // Worked body for 3 roses when me sits at seat 2: "[1]号玩家 送给 [2]号玩家\n玫瑰花 X 3\n人气值 +3",
        // with the popularity figure equal to num.
        String line = "[1]号玩家 送给 [" + activity.getSeatPoi(me) + "]号玩家\n" + name + " X " + num + "\n人气值 +" + num;
        EMMessage gift = roomMessage(bob, hxId, line);
        // These are the same attributes ChatRoomGiftTest reads back from a gift this screen sends;
        // to and from carry uids as strings.
        gift.setAttribute("isGift", true);
        gift.setAttribute("num", num);
        gift.setAttribute("to", "" + me);
        gift.setAttribute("from", "" + bob);
        gift.setAttribute("giftId", giftId);
        EMClient.getInstance().chatManager().deliverIncomingMessage(gift);
        return line;
    }
}
