/*
 * Exercises every way out of a voice chat room, plus the invite path, always from a room owned by
 * bob that me has entered. Leaving is checked on both ends: the activity finishing and the
 * server's userMap no longer holding me. For kicks and idle timeouts the activity must also finish
 * with result code 2. The idle prompt is brought up by a line pushed from the server and driven by
 * advancing the main looper's clock.
 */
package com.velbetro.langren.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.velbetro.langren.R;
import com.velbetro.langren.bean.RoomMessageBean;
import com.velbetro.langren.engine.EventBus;
import com.velbetro.langren.views.InvitationDialog;
import com.velbetro.langren.views.LeaveRoomDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

/**
 * Leaving the chat room (by the leave dialog, by a kick, when idle) and inviting a friend into it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomLeaveTest extends ChatRoomTestBase {

    @Test
    public void leavingThroughTheDialogReturnsToTheMainScreen() throws Exception {
        openChatRoom(bob);
        enterRoom();
        String hxId = activity.getIntent().getStringExtra("hxId");
        // bt_out only opens the LeaveRoomDialog; its btn_out confirms the leave.
        activity.findViewById(R.id.bt_out).performClick();
        idle();
        LeaveRoomDialog leave = dialog(LeaveRoomDialog.class);
        assertNotNull(leave);
        leave.getDialog().findViewById(R.id.btn_out).performClick();

        waitUntil("the room screen closes", () -> activity.isFinishing());
        // The server side is checked once the screen is finishing. The IM chat room is checked
        // only after the activity is destroyed, when the chat room manager no longer returns it.
        assertFalse(roomState().getJSONObject("userMap").has("" + me));
        controller.pause().stop().destroy();
        assertNull(EMClient.getInstance().chatroomManager().getChatRoom(hxId));
    }

    @Test
    public void leavingStillClosesTheScreenWhenTheServerCannotBeReached() throws Exception {
        openChatRoom(bob);
        enterRoom();
        // With the server stopped the leave request cannot get a reply, yet the screen must still
        // finish.
        server.stop();
        activity.findViewById(R.id.bt_out).performClick();
        idle();
        dialog(LeaveRoomDialog.class).getDialog().findViewById(R.id.btn_out).performClick();
        waitUntil("the room screen closes", () -> activity.isFinishing());
    }

    @Test
    public void aKickedUserLeavesWithTheKickResult() throws Exception {
        openChatRoom(bob);
        enterRoom();
        // Pushing "15#1" brings up the idle prompt. The kick itself then comes from bob, the
        // owner, through wolf.kick with my uid.
        server.push(roomId, "15#1");
        waitUntil("the idle prompt", () -> dialog(LeaveRoomDialog.class) != null);
        call("wolf.kick", "[{\"id\":" + roomId + ",\"round\":1,\"uid\":\"" + me + "\"}]", bobSid, bob);
        waitUntil("the room screen closes", () -> activity.isFinishing());
        // A kicked screen finishes with result code 2 and the room id in the result intent.
        assertEquals(2, shadowOf(activity).getResultCode());
        assertEquals(roomId, shadowOf(activity).getResultIntent().getIntExtra("roomId", 0));
        // The idle prompt goes with the screen: it forces no leave later (of a room joined since).
        controller.pause().stop().destroy();
        List<RoomMessageBean> leaves = new ArrayList<>();
        // For 20 s of looper time, the watch collects any RoomMessageBean with isOut set. None may
        // come from the prompt once its screen is destroyed.
        Subscription watch = EventBus.getInstance().observe(RoomMessageBean.class).filter(b -> b.isOut).subscribe(leaves::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        watch.unsubscribe();
        assertTrue(leaves.isEmpty());
    }

    @Test
    public void anIdleUserIsAskedThenLeaves() throws Exception {
        openChatRoom(bob);
        enterRoom();
        server.push(roomId, "15#1");
        waitUntil("the idle prompt", () -> dialog(LeaveRoomDialog.class) != null);
        TextView tip = (TextView) dialog(LeaveRoomDialog.class).getDialog().findViewById(R.id.tv_des);
        assertTrue(tip.getText().toString().contains("未进行操作"));

        // Ten seconds into the countdown the screen must still be open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(activity.isFinishing());
        // The prompt counts 15 s down, then the room is left (its reply comes from the server).
        long end = System.currentTimeMillis() + 20000;
        // The loop advances the looper one second at a time and sleeps briefly so the server's
        // reply, arriving on another thread, can land. It gives up after 20 s of wall time.
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultCode());
        assertFalse(roomState().getJSONObject("userMap").has("" + me));
    }

    @Test
    public void theInvitationDialogInvitesAFriend() throws Exception {
        // me requests and carol agrees, so carol is a friend by the time the invitation list
        // loads.
        call("wolf.addFriend", "[{\"uid\":\"" + carol + "\"}]", meSid, me);
        call("wolf.agree", "[{\"uid\":" + me + "}]", carolSid, carol);
        openChatRoom(bob);
        enterRoom();
        activity.findViewById(R.id.ib_invitation).performClick();
        idle();
        InvitationDialog invitation = dialog(InvitationDialog.class);
        assertNotNull(invitation);
        ListView friends = (ListView) invitation.getDialog().findViewById(R.id.lv_friends);
        waitUntil("the friend list", () -> friends.getAdapter() != null && friends.getAdapter().getCount() > 0);
        // The row is built straight from the adapter instead of taken from the ListView's
        // children, so the test does not depend on the list having been laid out.
        View row = friends.getAdapter().getView(0, null, friends);
        row.findViewById(R.id.ib_invitation).performClick();

        List<EMMessage> sent = EMClient.getInstance().chatManager().getSentMessages();
        EMMessage message = sent.get(sent.size() - 1);
        // The invitation is an IM message to carol's uid with isInvitation set and the room id as
        // its text.
        assertEquals("" + carol, message.getTo());
        assertTrue(message.getBooleanAttribute("isInvitation", false));
        assertEquals("" + roomId, ((EMTextMessageBody) message.getBody()).getMessage());
    }
}
