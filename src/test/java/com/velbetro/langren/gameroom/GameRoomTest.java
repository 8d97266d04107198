/*
 * Plays game scenarios in RoomActivity. setUp creates five accounts and the app's own. The first
 * account opens a room, the other four sit in it, and this client enters last, on seat 6. Each
 * test drives the game by pushing server lines, either with a target user or without one, or by
 * calling the server as another player. Simulated time is passed with seconds and step, and the
 * seat views, chat lines and dialogs are then checked. The waiting, dialog lookups and clock come
 * from GameRoomTestSupport. tearDown takes the activity through pause, stop and destroy so that
 * its lifecycle ends before the next test.
 */
package com.velbetro.langren.gameroom;

import static com.velbetro.langren.gameroom.GameRoomTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.velbetro.langren.R;
import com.velbetro.langren.activity.gameroom.RoomActivity;
import com.velbetro.langren.adapter.UserListAdapter;
import com.velbetro.langren.bean.UserBean;
import com.velbetro.langren.bean.RoomMessageBean;
import com.velbetro.langren.engine.EventBus;
import com.velbetro.langren.views.GameOverDialog;
import com.velbetro.langren.views.GrabDialog;
import com.velbetro.langren.views.HelpDialog;
import com.velbetro.langren.views.IdentityDialog;
import com.velbetro.langren.views.LeaveRoomDialog;
import com.velbetro.langren.views.PlayerCardDialog;
import com.velbetro.langren.views.RoleActionDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A game in the game room through the screen, the lines a game server decides pushed by the test
 * into the stand-in server (six players; the app's user sits on seat 6, the owner on seat 1).
 */
@RunWith(RobolectricTestRunner.class)
public class GameRoomTest {

    /**
     * Kept so that tests can recreate the activity, as a rotation does, and so tearDown can end
     * it.
     */
    private ActivityController<RoomActivity> controller;
    private RoomActivity room;
    private Account[] players; // seats 1..5
    private Account me; // seat 6
    private int roomId;

    @Before
    public void setUp() throws Exception {
        prepareHost();
        players = new Account[5];
        for (int i = 0; i < players.length; i++) {
            players[i] = newAccount("P" + (i + 1));
        }
        me = newAccount("Mia");
        signIn(me);
        // The owner and four others are seated before this client enters, which is why the app's
        // user lands on seat 6.
        roomId = openRoom(players[0], 12, players[1], players[2], players[3], players[4]);
        controller = enter(me, roomId);
        room = controller.get();
        assertEquals("Mia", seatName(room, 6));
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private int uid(int seat) {
        // Maps seats 1 to 6 to their uids. Seat 6 is the app's user, and seats 1 to 5 index
        // players from 0, so seats outside 1 to 6 are not handled.
        return seat == 6 ? me.uid : players[seat - 1].uid;
    }

    /** The game starts with this role line for the app's user; the 12 s pre-night count runs out. */
    private void startAs(String roleLine) throws Exception {
        // The role line is pushed only to this user. The identity button appearing shows that it
        // was handled.
        server().push(roomId, me.uid, roleLine);
        waitUntil("game started", () -> visible(room.findViewById(R.id.ib_identity)));
        // 13 s rather than 12, so the count has surely run out before the title is read.
        seconds(13);
        assertTrue(((TextView) room.findViewById(R.id.tv_title)).getText().toString().contains("黑夜"));
    }

    private View skillDialog() {
        // Waits for the role action dialog and returns its content view so that its buttons and
        // grid can be looked up.
        return content(waitForDialog(room, RoleActionDialog.class));
    }

    private void click(View dialogView, int id) {
        dialogView.findViewById(id).performClick();
        // Idles after each click so that the click's posted work has run before the next check.
        idle();
    }

    private int seatIcon(int seat) {
        ImageView icon = (ImageView) room.getSeatUser(seat).getSeatView(seat).findViewById(R.id.iv_homeowners);
        // Returns the id of the seat's role mark, or -1 while the mark is hidden, so tests can
        // assert both a given icon and its absence.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : -1;
    }

    @Test
    public void eachPlayerSeesItsRoleCard() throws Exception {
        server().push(roomId, me.uid, "4#0#6#1");
        waitForChat(room, "您当前的身份是村民");
        Dialog card = latestDialog();
        assertNotNull(card);
        assertTrue(card.isShowing());
        assertEquals(R.drawable.icon_cunming, seatIcon(6));
        assertTrue(visible(room.findViewById(R.id.ib_identity)));
        // the card closes by itself during the count to the night, and the button shows it again
        seconds(5);
        assertFalse(card.isShowing());
        room.findViewById(R.id.ib_identity).performClick();
        // The identity button shows the same dialog object again, not a new one.
        assertSame(card, latestDialog());
        assertTrue(card.isShowing());
    }

    @Test
    public void wolvesSeeTheOtherWolfsPickAndAgreeOnATarget() throws Exception {
        startAs("4#0 1 0 0 6");
        View dialog = skillDialog();
        assertEquals("请选择你们要袭击的玩家", ((TextView) dialog.findViewById(R.id.tv_des)).getText().toString());

        // the other wolf (seat 1) picks seat 3: the server relays it, the mark "1" shows on seat 3
        ok(call("wolf.wolfKill", "[{\"id\":" + roomId + ",\"uid\":" + uid(3) + ",\"round\":1}]", players[0]));
        GridView grid = (GridView) dialog.findViewById(R.id.gv_userimg);
        // markOf adds a trailing space after each mark, so contains is used rather than equals.
        waitUntil("the other wolf's mark", () -> markOf(grid, 3).contains("1"));

        // Picking a seat is enough here: the wolves' dialog closes with no confirm button pressed.
        pickSeat(dialog, R.id.gv_userimg, 3);
        waitUntil("the wolves' dialog closed", () -> shown(room, RoleActionDialog.class) == null);
    }

    /**
     * Finds the cell whose tv_hao shows the seat number and joins the texts of the visible
     * children of rl_xuanze, each followed by a space, so a single mark "1" gives "1 ". Returns an
     * empty string when no laid-out cell shows that number.
     */
    private String markOf(GridView grid, int seat) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (String.valueOf(seat).equals(((TextView) cell.findViewById(R.id.tv_hao)).getText().toString())) {
                RelativeLayout marks = (RelativeLayout) cell.findViewById(R.id.rl_xuanze);
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < marks.getChildCount(); j++) {
                    if (marks.getChildAt(j).getVisibility() == View.VISIBLE) {
                        sb.append(((TextView) marks.getChildAt(j)).getText()).append(' ');
                    }
                }
                return sb.toString();
            }
        }
        return "";
    }

    @Test
    public void theSeerChecksASeatAndSeesTheCard() throws Exception {
        startAs("4#0#6#4");
        View dialog = skillDialog();
        pickSeat(dialog, R.id.gv_userimg, 2);
        click(dialog, R.id.btn_check);
        // The check closes the dialog at once. The result only comes with the reply pushed below.
        assertNull(shown(room, RoleActionDialog.class));

        server().push(roomId, me.uid, "7#0#2#0");
        waitForChat(room, "[2]号玩家的身份为狼人");
        assertNotNull(waitForDialog(room, PlayerCardDialog.class));
        assertEquals(R.drawable.icon_langren, seatIcon(2));
        // 2100 ms of simulated time is enough for the card dialog to close by itself.
        step(java.time.Duration.ofMillis(2100));
        assertNull(shown(room, PlayerCardDialog.class));
    }

    @Test
    public void theWitchSavesTheKilledPlayer() throws Exception {
        startAs("4#0#6#2");
        push(roomId, "8#1#1#" + uid(3) + "#3#2");
        View dialog = skillDialog();
        assertEquals("被杀的是[3]号玩家，你要救吗？", ((TextView) dialog.findViewById(R.id.tv_des)).getText().toString());
        click(dialog, R.id.btn_jr);
        waitForChat(room, "你对[3]号玩家使用了解药");
        assertNull(shown(room, RoleActionDialog.class));
        // the night's notice: the wolves' target, but no dead seat
        push(roomId, "8#0#0#" + uid(3) + "#3#9#0#0##0#0");
        push(roomId, "9#0#0##0##0#0");
        // The same 36 s jump as in the other day tests, taken after the night's lines have
        // arrived.
        seconds(36);
        waitForChat(room, "昨晚是平安夜");
        // The saved seat stays alive in the seat list.
        assertTrue(room.getSeatUser(3).getUserAt(3).isSurvival());
    }

    @Test
    public void theWitchWhoDoesNotSavePoisons() throws Exception {
        startAs("4#0#6#2");
        push(roomId, "8#1#1#" + uid(3) + "#3#2");
        // Declining the save opens a second dialog, for the poison, which skillDialog waits for.
        click(skillDialog(), R.id.btn_bj);
        View poison = skillDialog();
        assertEquals("请选择你要使用毒药的玩家", ((TextView) poison.findViewById(R.id.tv_des)).getText().toString());
        pickSeat(poison, R.id.gv_userimg, 2);
        click(poison, R.id.btn_poison);
        waitForChat(room, "你对[2]号玩家使用了毒药");
    }

    @Test
    public void theKilledHunterShoots() throws Exception {
        startAs("4#0#6#3");
        push(roomId, "8#0#0#" + me.uid + "#6#18#" + me.uid);
        View dialog = skillDialog();
        assertEquals("请选择你要枪杀的玩家", ((TextView) dialog.findViewById(R.id.tv_des)).getText().toString());
        // The own seat's death mark shows before the shot is taken.
        assertTrue(visible(room.getSeatUser(6).getSeatView(6).findViewById(R.id.iv_death)));
        pickSeat(dialog, R.id.gv_userimg, 2);
        click(dialog, R.id.btn_kill);
        assertNull(shown(room, RoleActionDialog.class));
    }

    @Test
    public void theWildChildPicksAMaster() throws Exception {
        startAs("4#0#6#5");
        View dialog = skillDialog();
        assertEquals("请选择你要绑定的主人", ((TextView) dialog.findViewById(R.id.tv_des)).getText().toString());
        pickSeat(dialog, R.id.gv_userimg, 2);
        click(dialog, R.id.btn_binding);
        assertNull(shown(room, RoleActionDialog.class));

        server().push(roomId, me.uid, "27#0#2");
        // The master's mark appears only after the line pushed to this user.
        waitUntil("the master's mark", () -> seatIcon(2) == R.drawable.icon_zhuren);
    }

    @Test
    public void theCupidBindsTwoLovers() throws Exception {
        startAs("4#0#6#7");
        View dialog = skillDialog();
        assertEquals("请选择你要绑定为情侣的玩家", ((TextView) dialog.findViewById(R.id.tv_des)).getText().toString());
        pickSeat(dialog, R.id.gv_userimg, 2);
        pickSeat(dialog, R.id.gv_userimg, 3);
        // The two seats are picked before confirming. The confirm button shares the btn_kill id
        // with the hunter's shot.
        click(dialog, R.id.btn_kill);
        assertNull(shown(room, RoleActionDialog.class));

        push(roomId, "30#0#1#2#0#1#3#0#7#6");
        waitForChat(room, "[2] 和 [3]");
        assertTrue(visible(room.getSeatUser(2).getSeatView(2).findViewById(R.id.img_love)));
        assertTrue(visible(room.getSeatUser(3).getSeatView(3).findViewById(R.id.img_love)));
    }

    @Test
    public void theWarlockBindsTheSoulStoneUntilItIsTriggered() throws Exception {
        startAs("4#0#6#6");
        View dialog = skillDialog();
        assertEquals("请选择你要绑定灵魂石的玩家", ((TextView) dialog.findViewById(R.id.tv_des)).getText().toString());
        pickSeat(dialog, R.id.gv_userimg, 2);
        click(dialog, R.id.btn_binding);
        // No server line comes before this wait, so the soul stone mark follows from the click
        // alone.
        waitUntil("the soul stone on seat 2", () -> seatIcon(2) == R.drawable.icon_linhunshi);

        push(roomId, "26");
        waitForChat(room, "灵魂石已被触发");
        // After the trigger the mark is hidden, so seatIcon reports -1.
        assertEquals(-1, seatIcon(2));
    }

    @Test
    public void dayAnnouncesTheDeadAndSpeakersPassTheMicAndBanMics() throws Exception {
        startAs("4#0#6#1");
        push(roomId, "9#0#0#3#0##0#0");
        // The dead seat is marked in the seat list as soon as the line arrives, while the
        // announcement waits for the day.
        waitUntil("seat 3 dead in the list", () -> room.getSeatUser(3).getUserAt(3).isSurvival() == false);
        seconds(36); // the night ends once 15 s are left
        waitForChat(room, "天亮了,昨晚[3]号 死亡");
        assertTrue(visible(room.getSeatUser(3).getSeatView(3).findViewById(R.id.iv_death)));
        assertTrue(((TextView) room.findViewById(R.id.tv_des)).getText().toString().contains("[4] 号发言"));
        // While another seat speaks, bt_state stays hidden.
        assertFalse(visible(room.findViewById(R.id.bt_state)));

        push(roomId, "10#2#1#6");
        // On this user's turn bt_state appears together with bt_banned. bt_state hides again once
        // clicked.
        waitUntil("my turn", () -> visible(room.findViewById(R.id.bt_state)));
        assertTrue(visible(room.findViewById(R.id.bt_banned)));
        room.findViewById(R.id.bt_banned).performClick();
        // Both conditions are polled: the ban button must be enabled again and show the btn_kaimai
        // background.
        waitUntil("mics banned", () -> room.findViewById(R.id.bt_banned).isEnabled()
                && R.drawable.btn_kaimai == shadowOf(room.findViewById(R.id.bt_banned).getBackground()).getCreatedFromResId());
        room.findViewById(R.id.bt_state).performClick();
        assertFalse(visible(room.findViewById(R.id.bt_state)));

        push(roomId, "10#2#1#1");
        waitUntil("seat 1 speaks", () -> ((TextView) room.findViewById(R.id.tv_des)).getText().toString().contains("[1] 号发言"));
        // The speaking frame v_bk follows the turn: it is on for seat 1 and off for seat 6.
        assertTrue(visible(room.getSeatUser(1).getSeatView(1).findViewById(R.id.v_bk)));
        assertFalse(visible(room.getSeatUser(6).getSeatView(6).findViewById(R.id.v_bk)));
    }

    @Test
    public void theVoteDialogThenTheResultAndLastWords() throws Exception {
        startAs("4#0#6#1");
        push(roomId, "9#0#0#3#0##0#0");
        seconds(36);
        waitForChat(room, "天亮了");
        push(roomId, "10#2##0");
        // This line opens the vote dialog rather than giving a turn to a speaker.
        View dialog = skillDialog();
        assertEquals("请选择你要投的玩家", ((TextView) dialog.findViewById(R.id.tv_des)).getText().toString());
        pickSeat(dialog, R.id.gv_userimg, 2);
        click(dialog, R.id.btn_vote);
        assertNull(shown(room, RoleActionDialog.class));

        // two vote groups, a third slot left empty
        push(roomId, "12#0#" + uid(2) + " " + uid(1) + " " + me.uid + "#" + uid(4) + " " + uid(5) + "###1#0#0#0");
        waitForChat(room, "[2]号被处决");
        // The chat names the voters of the first group, seats 1 and 6, as having voted for seat 2.
        assertTrue(chatHas(room, "[1][6]号玩家投给[2]号"));
        assertEquals("[2]号玩家请留遗言", ((TextView) room.findViewById(R.id.tv_des)).getText().toString());
        assertTrue(visible(room.getSeatUser(2).getSeatView(2).findViewById(R.id.iv_death)));

        // after the last words the server starts the next night
        seconds(21);
        push(roomId, "5#3");
        waitUntil("night 3", () -> ((TextView) room.findViewById(R.id.tv_title)).getText().toString().equals("第2天黑夜"));
    }

    @Test
    public void aTiedVoteKillsNobodyAndTheNightFollows() throws Exception {
        startAs("4#0#6#1");
        push(roomId, "9#0#0##0##0#0");
        seconds(36);
        waitForChat(room, "昨晚是平安夜");
        push(roomId, "10#2##0");
        skillDialog();
        push(roomId, "12#0#" + uid(2) + " " + uid(1) + "#" + uid(4) + " " + uid(5) + "##0#0#0#0");
        // Two equal groups give a tie. Nobody dies, and 13 s later the title shows night again.
        waitForChat(room, "平票,无玩家死亡");
        seconds(13);
        assertTrue(((TextView) room.findViewById(R.id.tv_title)).getText().toString().contains("黑夜"));
    }

    @Test
    public void gameOverShowsBothSidesAndTheRoomResets() throws Exception {
        startAs("4#0#6#1");
        push(roomId, "13#0#" + uid(2) + " 2 0 " + uid(3) + " 3 1 " + me.uid + " 6 0#"
                + uid(1) + " 1 4 " + uid(4) + " 4 2##" + uid(5) + " 5 0");
        GameOverDialog over = waitForDialog(room, GameOverDialog.class);
        LinearLayout panels = (LinearLayout) content(over).findViewById(R.id.ll_result);
        // The second panel lists two players and the first lists four.
        assertEquals(2, panels.getChildCount());
        assertEquals(4, ((GridView) panels.getChildAt(0).findViewById(R.id.gv_over)).getAdapter().getCount());
        assertEquals(2, ((GridView) panels.getChildAt(1).findViewById(R.id.gv_over)).getAdapter().getCount());
        assertTrue(chatHas(room, "[1]：狼人(票死)"));
        assertTrue(chatHas(room, "[5]：女巫(存活)"));

        // the room is a lobby again: ready button back, timer and role gone
        assertTrue(visible(room.findViewById(R.id.bt_state)));
        assertFalse(visible(room.findViewById(R.id.rl_jishiqi)));
        assertFalse(visible(room.findViewById(R.id.ib_identity)));
        assertEquals(-1, seatIcon(6));
        content(over).findViewById(R.id.bt_are).performClick();
        idle();
        // Pressing bt_are closes the result dialog.
        assertNull(shown(room, GameOverDialog.class));
        // and the players ready up for the next game
        room.findViewById(R.id.bt_state).performClick();
        waitUntil("ready for the next game", () -> room.getSeatUser(6).getUserAt(6).getStatus() == 3);
    }

    @Test
    public void aGrabbedRoleIsBooked() throws Exception {
        // The balance is set on the server so that the grab's cost check passes here, with 25, and
        // fails with 0 in the next test.
        server().setUserField(me.uid, "balance", 25);
        room.findViewById(R.id.img_grad).performClick();
        waitForDialog(room, GrabDialog.class);
        room = controller.recreate().get(); // rotation while the dialog shows
        // The grab dialog must show again after the recreate, and it is looked up on the new
        // activity.
        GrabDialog grab = waitForDialog(room, GrabDialog.class);
        android.widget.ListView roles = (android.widget.ListView) content(grab).findViewById(R.id.ls_grab_id);
        // The dialog offers seven roles, and the first row is booked.
        assertEquals(7, roles.getAdapter().getCount());
        roles.getChildAt(0).findViewById(R.id.img_grad_btn).performClick();
        waitForChat(room, "您预约了预言家身份");
        assertEquals(R.drawable.icon_yuyanjiaa, shadowOf(room.findViewById(R.id.img_grad).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aGrabWithoutTheGoldIsRefusedAndUndone() throws Exception {
        server().setUserField(me.uid, "balance", 0);
        room.findViewById(R.id.img_grad).performClick();
        GrabDialog grab = waitForDialog(room, GrabDialog.class);
        android.widget.ListView roles = (android.widget.ListView) content(grab).findViewById(R.id.ls_grab_id);
        roles.getChildAt(1).findViewById(R.id.img_grad_btn).performClick();
        waitForChat(room, "您的余额不足");
        // After the refusal the grab button returns to btn_qiang, so the failed booking leaves no
        // mark.
        assertEquals(R.drawable.btn_qiang, shadowOf(room.findViewById(R.id.img_grad).getBackground()).getCreatedFromResId());
    }

    @Test
    public void roomChatGoesOutAndComesIn() throws Exception {
        ((EditText) room.findViewById(R.id.et_input)).setText("hello all");
        room.findViewById(R.id.iv_send).performClick();
        waitForChat(room, "hello all");
        // Reads the last message the chat manager sent. It must go to the room's hxId extra as a
        // ChatRoom message.
        EMMessage sent = EMClient.getInstance().chatManager().getSentMessages()
                .get(EMClient.getInstance().chatManager().getSentMessages().size() - 1);
        assertEquals(room.getIntent().getStringExtra("hxId"), sent.getTo());
        assertEquals(EMMessage.ChatType.ChatRoom, sent.getChatType()); // the type the receivers keep

        EMMessage in = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        in.setFrom("" + uid(2));
        in.setTo(room.getIntent().getStringExtra("hxId"));
        in.setChatType(EMMessage.ChatType.ChatRoom);
        in.addBody(new EMTextMessageBody("good luck"));
        // deliverIncomingMessage reports whether the message was delivered, and the room then
        // shows its text in the chat.
        assertTrue(EMClient.getInstance().chatManager().deliverIncomingMessage(in));
        waitForChat(room, "good luck");
    }

    @Test
    public void aGiftFromAnotherPlayerShowsItsBanner() throws Exception {
        EMMessage gift = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        gift.setFrom("" + uid(2));
        gift.setTo(room.getIntent().getStringExtra("hxId"));
        gift.setChatType(EMMessage.ChatType.ChatRoom);
        gift.addBody(new EMTextMessageBody("送给[6]号玩家 玫瑰花+1"));
        // These attributes mark the message as a gift. Besides the chat line, the room adds
        // exactly one banner to ll_giftcontent.
        gift.setAttribute("isGift", true);
        gift.setAttribute("from", "" + uid(2));
        gift.setAttribute("to", "" + me.uid);
        gift.setAttribute("num", 1);
        gift.setAttribute("giftId", "gift_rose");
        assertTrue(EMClient.getInstance().chatManager().deliverIncomingMessage(gift));
        waitForChat(room, "送给[6]号玩家 玫瑰花+1");
        waitUntil("the gift banner", () -> ((LinearLayout) room.findViewById(R.id.ll_giftcontent)).getChildCount() == 1);
    }

    @Test
    public void leavingMidGameAsksThenLeavesTheRoom() throws Exception {
        startAs("4#0#6#1");
        room.findViewById(R.id.bt_out).performClick();
        LeaveRoomDialog leave = waitForDialog(room, LeaveRoomDialog.class);
        assertEquals("存活状态退出将会增加逃跑率，且不会获得经验奖励",
                ((TextView) content(leave).findViewById(R.id.tv_outDes)).getText().toString());
        content(leave).findViewById(R.id.btn_out).performClick();
        waitUntil("room closed", room::isFinishing);
        // The trailing comma keeps a longer uid from matching a shorter one, so uid 12 is not
        // found inside "\"uid\":123,".
        assertFalse(server().roomJson(roomId).contains("\"uid\":" + me.uid + ","));
    }

    @Test
    public void theIdlePromptRemovesAnIdlePlayer() throws Exception {
        // This pushed line opens the idle prompt.
        push(roomId, "15#1");
        LeaveRoomDialog idlePrompt = waitForDialog(room, LeaveRoomDialog.class);
        assertTrue(((TextView) content(idlePrompt).findViewById(R.id.tv_des)).getText().toString().contains("未进行操作"));
        seconds(17);
        waitUntil("room closed", room::isFinishing);
        // After 17 s with no answer the room closes itself with result code 2.
        assertEquals(2, shadowOf(room).getResultCode());
    }

    @Test
    public void theIdlePromptIsAnsweredByStaying() throws Exception {
        push(roomId, "15#1");
        LeaveRoomDialog idlePrompt = waitForDialog(room, LeaveRoomDialog.class);
        content(idlePrompt).findViewById(R.id.btn_cancel).performClick();
        seconds(17);
        // After cancelling, the same 17 s pass and the looper is settled, yet the room stays open.
        settle();
        assertFalse(room.isFinishing());
    }

    @Test
    public void aFailedLeaveStillClosesTheRoom() throws Exception {
        // With the server stopped the leave request fails, but confirming still finishes the
        // activity.
        server().stop();
        room.findViewById(R.id.bt_out).performClick();
        LeaveRoomDialog leave = waitForDialog(room, LeaveRoomDialog.class);
        content(leave).findViewById(R.id.btn_out).performClick();
        waitUntil("room closed", room::isFinishing);
    }

    // ---- rules the jobs rest on ----

    @Test
    public void theHuntersNightNoticeAlsoMarksTheSeatTakenAlong() throws Exception {
        startAs("4#0#6#3");
        push(roomId, "8#0#0#" + me.uid + "#6#18#" + me.uid + "#2");
        skillDialog();
        // The extra trailing value names seat 2, which is marked dead both on its view and in the
        // seat list.
        assertTrue(visible(room.getSeatUser(6).getSeatView(6).findViewById(R.id.iv_death)));
        assertTrue(visible(room.getSeatUser(2).getSeatView(2).findViewById(R.id.iv_death)));
        assertFalse(room.getSeatUser(2).getUserAt(2).isSurvival());
    }

    @Test
    public void aHunterWhoIsALoverTakesThePartnerAlong() throws Exception {
        startAs("4#0#6#3");
        push(roomId, "30#0#3#6#0#1#2#0#7#5");
        push(roomId, "18#" + uid(4) + "#4#0");
        skillDialog();
        waitForChat(room, "情侣已经殉情");
        // The partner of the lovers' pair dies with the hunter's target: seat 2 is dead in the
        // seat list.
        assertFalse(room.getSeatUser(2).getUserAt(2).isSurvival());
    }

    @Test
    public void aLoverNamedDeadInTheNightsRoundInfoTakesThePartnerAlong() throws Exception {
        startAs("4#0#6#1");
        push(roomId, "30#0#1#2#0#1#3#0#7#5");
        push(roomId, "8#0#0#" + uid(2) + "#0#9#0#0#2#0#0");
        waitForChat(room, "情侣已经殉情");
        assertFalse(room.getSeatUser(2).getUserAt(2).isSurvival());
        assertFalse(room.getSeatUser(3).getUserAt(3).isSurvival());
        // Both lovers are dead in the seat list, and the partner, seat 3, also shows the death
        // mark.
        assertTrue(visible(room.getSeatUser(3).getSeatView(3).findViewById(R.id.iv_death)));
    }

    @Test
    public void anExecutedLoversPartnerIsNamedBySeat() throws Exception {
        startAs("4#0#6#1");
        push(roomId, "30#0#1#2#0#1#3#0#7#5");
        push(roomId, "9#0#0##0##0#0");
        seconds(36);
        waitForChat(room, "天亮了");
        push(roomId, "10#2##0");
        skillDialog();
        push(roomId, "12#0#" + uid(2) + " " + uid(1) + " " + me.uid + "#" + uid(4) + " " + uid(5) + "##1#0#0#0");
        // The partner is named by seat number, [3], not by uid.
        waitForChat(room, "TA的情侣 [3] 号玩家已经殉情死亡");
    }

    @Test
    public void aCupidWhoBindsTwoWolvesJoinsTheWolves() throws Exception {
        startAs("4#0#6#7");
        skillDialog();
        push(roomId, "30#0#0#2#0#0#3#2#7#6");
        waitForChat(room, "爱神已经加入狼人阵营");
        assertEquals(R.drawable.icon_langren, seatIcon(2));
        assertEquals(R.drawable.icon_langren, seatIcon(3));
        // Both bound seats show the wolf mark, and the own seat shows bg_aishenlang.
        assertEquals(R.drawable.bg_aishenlang, seatIcon(6));
    }

    @Test
    public void aVillagerWinsWithTheGoodSideAfterTheWildChildRaged() throws Exception {
        startAs("4#0#6#1");
        push(roomId, "25#0#4#" + uid(1) + " 1");
        waitForChat(room, "野孩子已经暴怒变为狼人");
        push(roomId, "13#0#" + uid(2) + " 2 0 " + me.uid + " 6 0#" + uid(1) + " 1 4##" + uid(5) + " 5 0##" + uid(4) + " 4 1");
        GameOverDialog over = waitForDialog(room, GameOverDialog.class);
        ImageView header = (ImageView) content(over).findViewById(R.id.iv_title);
        // After the rage line this villager's dialog shows the win header.
        assertEquals(R.drawable.bg_youxishengli, shadowOf(header.getDrawable()).getCreatedFromResId());
        // the raged wild child is listed with the wolves, who lost
        LinearLayout panels = (LinearLayout) content(over).findViewById(R.id.ll_result);
        assertEquals(2, ((GridView) panels.getChildAt(1).findViewById(R.id.gv_over)).getAdapter().getCount());
    }

    @Test
    public void aWolfWinListsTheWolvesAsWinners() throws Exception {
        startAs("4#0#6#1");
        push(roomId, "13#2#" + uid(2) + " 2 1 " + uid(3) + " 3 1 " + me.uid + " 6 1#" + uid(1) + " 1 0 " + uid(4) + " 4 0");
        GameOverDialog over = waitForDialog(room, GameOverDialog.class);
        LinearLayout panels = (LinearLayout) content(over).findViewById(R.id.ll_result);
        assertEquals(2, ((GridView) panels.getChildAt(0).findViewById(R.id.gv_over)).getAdapter().getCount());
        assertEquals(3, ((GridView) panels.getChildAt(1).findViewById(R.id.gv_over)).getAdapter().getCount());
        ImageView header = (ImageView) content(over).findViewById(R.id.iv_title);
        // This villager is on the losing side here, so the header is the loss picture.
        assertEquals(R.drawable.bg_youxishibai, shadowOf(header.getDrawable()).getCreatedFromResId());
        // the screen is recreated (rotation): the result shows again
        room = controller.recreate().get();
        // After the recreate the result dialog shows again, with the same three players in the
        // second panel.
        panels = (LinearLayout) content(waitForDialog(room, GameOverDialog.class)).findViewById(R.id.ll_result);
        assertEquals(3, ((GridView) panels.getChildAt(1).findViewById(R.id.gv_over)).getAdapter().getCount());
    }

    @Test
    public void aRecycledPlayerCellShowsOnlyItsOwnPlayer() {
        UserBean wolf = new UserBean();
        wolf.setPoi(6);
        wolf.setInfo(0);
        UserBean wildChild = new UserBean();
        wildChild.setPoi(2);
        wildChild.setInfo(5);
        UserListAdapter adapter = new UserListAdapter(java.util.Arrays.asList(wolf, wildChild), room, 33, 6, true, false);
        // The cell is built for the first player, who is on seat 6 and shows iv_icon. It is then
        // rebound to the second player, and the same view must come back.
        View cell = adapter.getView(0, null, null);
        assertTrue(visible(cell.findViewById(R.id.iv_icon)));
        assertSame(cell, adapter.getView(1, cell, null));
        // Rebinding resets the number background and hides iv_icon, so nothing from the previous
        // player stays on the recycled cell.
        assertEquals(R.drawable.icon_hao, shadowOf(cell.findViewById(R.id.tv_hao).getBackground()).getCreatedFromResId());
        assertFalse(visible(cell.findViewById(R.id.iv_icon)));
    }

    @Test
    public void aSpeakersMicMarkLandsOnItsSeatAndAnUnseatedOnesNowhere() throws Exception {
        EventBus.getInstance().post(new RoomMessageBean(uid(2), false));
        waitUntil("seat 2's mic", () -> visible(room.getSeatUser(2).getSeatView(2).findViewById(R.id.iv_mic)));
        // 424242 matches no seated uid. After settling, no mark may appear, and the own seat 6 is
        // the one checked.
        EventBus.getInstance().post(new RoomMessageBean(424242, false));
        settle();
        assertFalse(visible(room.getSeatUser(6).getSeatView(6).findViewById(R.id.iv_mic)));
    }

    @Test
    public void aLongPressMarksTheRoleAPlayerIsTakenFor() throws Exception {
        startAs("4#0#6#1");
        room.getSeatUser(2).getSeatView(2).performLongClick();
        IdentityDialog mark = waitForDialog(room, IdentityDialog.class);
        GridView roles = (GridView) content(mark).findViewById(R.id.gv_info);
        // Clicking the grid item at position 3 picks that role. The mark lands on seat 2 and the
        // dialog closes.
        roles.performItemClick(roles.getChildAt(3), 3, 3);
        idle();
        assertEquals(R.drawable.icon_yuyanjia, seatIcon(2));
        assertNull(shown(room, IdentityDialog.class));
    }

    @Test
    public void theHelpOpensFromTheRoom() throws Exception {
        room.findViewById(R.id.ib_help).performClick();
        waitForDialog(room, HelpDialog.class);
    }

    @Test
    public void aBannedMicRefusesPushToTalkWhileAnotherSpeaks() throws Exception {
        startAs("4#0#6#1");
        push(roomId, "9#0#0##0##0#0");
        seconds(36);
        waitForChat(room, "天亮了");
        push(roomId, "10#2#1#4");
        waitUntil("seat 4 speaks", () -> ((TextView) room.findViewById(R.id.tv_des)).getText().toString().contains("[4] 号发言"));
        View speak = room.findViewById(R.id.bt_speak);
        // Touches are dispatched straight to the view. Before the ban, pressing shows iv_mics and
        // releasing hides it, even while seat 4 holds the turn.
        speak.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(visible(room.findViewById(R.id.iv_mics)));
        speak.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(visible(room.findViewById(R.id.iv_mics)));

        // the speaker bans the others' mics
        ok(call("wolf.forbidSay", "[{\"id\":\"" + roomId + "\",\"uid\":\"" + uid(4) + "\",\"operate\":\"2\"}]", players[3]));
        settle();
        speak.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("当前状态不允许发言", latestToast());
        assertFalse(visible(room.findViewById(R.id.iv_mics)));
    }
}
