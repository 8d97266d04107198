/*
 * Drives the chat room activity set up by ChatRoomTestBase through voice scenarios, comparing the
 * RtcEngine held by BaseApplication with what the seats and buttons show. Each test opens a room
 * and enters it. It then acts through touches on the speak view, engine calls made on another
 * player's behalf, server calls or pushes. Because the screen updates arrive on the main looper
 * after the action, results are polled with waitUntil. The engine's muted flag and channel name
 * are the shared state that each test checks against the seat mic views.
 */
package com.velbetro.langren.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.velbetro.langren.R;
import com.velbetro.langren.constart.BaseApplication;

import io.agora.rtc.RtcEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Voice in the chat room: the bound service joins the room's channel, push-to-talk unmutes only
 * while held, speakers' seats light from the engine's reports, a banned mic stays muted, and a
 * speak turn in an odd round starts the day.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomVoiceTest extends ChatRoomTestBase {

    /**
     * Finds the iv_mic image of the seat at position poi, going first to the seat holder and then
     * to its view for that same position.
     */
    private ImageView mic(int poi) {
        return (ImageView) activity.getSeat(poi).getSeatView(poi).findViewById(R.id.iv_mic);
    }

    /**
     * Gives the resource id the view's drawable was created from, read through Robolectric's
     * shadow, so the loud and quiet pictures are told apart by id. It fails if the view has no
     * drawable, which is why one caller checks getDrawable first.
     */
    private static int drawableRes(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pushToTalkUnmutesOnlyWhileHeld() throws Exception {
        openChatRoom(bob);
        enterRoom();
        RtcEngine rtc = BaseApplication.getRtcEngine();
        // The channel name is "room" followed by the room id, so a room id of 1001 gives room1001.
        // The engine starts muted, and only push-to-talk opens it.
        assertEquals("room" + roomId, rtc.getChannelName());
        assertTrue(rtc.isLocalAudioMuted());
        int myPoi = activity.getSeatPoi(me);
        View speak = activity.findViewById(R.id.img_speak);

        // The effect of pressing is asserted with no wait, so the touch handler unmutes the engine
        // and shows both the own seat's mic and iv_mics while it handles the event.
        touch(speak, MotionEvent.ACTION_DOWN);
        assertFalse(rtc.isLocalAudioMuted());
        assertEquals(View.VISIBLE, mic(myPoi).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_mics).getVisibility());

        // Releasing mutes the engine again and hides the seat mic. iv_mics is not checked after
        // the release.
        touch(speak, MotionEvent.ACTION_UP);
        assertTrue(rtc.isLocalAudioMuted());
        assertEquals(View.GONE, mic(myPoi).getVisibility());
    }

    @Test
    public void speakersSeatsLightFromTheEnginesReports() throws Exception {
        openChatRoom(bob);
        enterRoom();
        RtcEngine rtc = BaseApplication.getRtcEngine();

        // The room reacts to bob's remote audio being unmuted. bob owns the room here, and his mic
        // is read at seat 1.
        rtc.remoteUserMuteAudio(bob, false);
        waitUntil("bob's seat speaking", () -> mic(1).getVisibility() == View.VISIBLE);
        rtc.setSpeakerVolume(bob, 200);
        // Advances the main looper's clock by 600 ms so that a volume report taken after the
        // change can reach the seat before the drawable is polled. The same step follows the
        // change to 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // A volume of 200 must give the loud picture and 60 the quiet one. The boundary between
        // them lies somewhere in that range and is not pinned here.
        waitUntil("bob loud", () -> drawableRes(mic(1)) == R.drawable.bg_yuyinggao);
        rtc.setSpeakerVolume(bob, 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitUntil("bob quiet", () -> drawableRes(mic(1)) == R.drawable.bg_yuyingdi);

        rtc.remoteUserMuteAudio(bob, true);
        waitUntil("bob's seat silent", () -> mic(1).getVisibility() == View.GONE);
    }

    @Test
    public void aBannedMicStaysMutedUntilAllowedAgain() throws Exception {
        openChatRoom(bob);
        // carol enters through the server before this client does, so her seat position is taken
        // from the server's answer rather than assumed.
        int carolPoi = server.enter(roomId, carol);
        enterRoom();
        RtcEngine rtc = BaseApplication.getRtcEngine();
        View speak = activity.findViewById(R.id.img_speak);
        rtc.remoteUserMuteAudio(bob, false);
        rtc.remoteUserMuteAudio(carol, false);
        waitUntil("both speaking", () -> mic(1).getVisibility() == View.VISIBLE && mic(carolPoi).getVisibility() == View.VISIBLE);

        // Only the owner may ban mics.
        activity.findViewById(R.id.ll_jinmai).performClick();
        // The toast is read right after the click with no wait, so a non-owner's refusal is
        // decided on the client.
        assertEquals("您不是房主无法禁麦", ShadowToast.getTextOfLatestToast());

        // The owner bans: every seat stops speaking and push-to-talk is refused.
        call("wolf.forbidSay", "[{\"id\":\"" + roomId + "\",\"uid\":\"" + bob + "\",\"operate\":\"2\"}]", bobSid, bob);
        waitForToast("您已被禁麦");
        assertEquals(View.GONE, mic(1).getVisibility());
        assertEquals(View.GONE, mic(carolPoi).getVisibility());
        // While the ban holds, a press only raises a refusal toast and the engine stays muted. The
        // matching UP is still sent so that the next press starts from a released state.
        touch(speak, MotionEvent.ACTION_DOWN);
        assertEquals("已经被禁止发言", ShadowToast.getTextOfLatestToast());
        assertTrue(rtc.isLocalAudioMuted());
        touch(speak, MotionEvent.ACTION_UP);

        // operate 1 lifts the ban, after which the same press unmutes again.
        call("wolf.forbidSay", "[{\"id\":\"" + roomId + "\",\"uid\":\"" + bob + "\",\"operate\":\"1\"}]", bobSid, bob);
        waitForToast("您可以发言了");
        touch(speak, MotionEvent.ACTION_DOWN);
        assertFalse(rtc.isLocalAudioMuted());
        touch(speak, MotionEvent.ACTION_UP);
    }

    @Test
    public void aSpeakTurnInAnOddRoundStartsTheDay() throws Exception {
        openChatRoom(bob);
        enterRoom();
        // Round 1 ends (no death list came), then seat 1 is to speak.
        server.push(roomId, "5#1");
        server.push(roomId, "10#" + bob + "#1#1");
        // Only the two pushed lines precede this line, so the day's announcement comes from the
        // client's own reading of the speak turn.
        waitUntil("the day", () -> hasSystemLine("天亮了,昨晚是平安夜"));
    }

    @Test
    public void ownerBansTheMics() throws Exception {
        // me opens the room here, so this client is the owner and the ban button acts instead of
        // refusing.
        openChatRoom(me);
        enterRoom();
        ImageView banIcon = (ImageView) activity.findViewById(R.id.img_jinmai);
        activity.findViewById(R.id.ll_jinmai).performClick();
        // The icon is swapped asynchronously, so it is polled. The null check comes first because
        // drawableRes cannot read a missing drawable. A second click brings back the unbanned
        // icon.
        waitUntil("ban shown", () -> banIcon.getDrawable() != null && drawableRes(banIcon) == R.drawable.btn_jiejin);
        activity.findViewById(R.id.ll_jinmai).performClick();
        waitUntil("ban lifted", () -> drawableRes(banIcon) == R.drawable.btn_jinmaix);
    }
}
