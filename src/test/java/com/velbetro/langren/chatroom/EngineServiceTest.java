/*
 * Binds EngineService through EngineClient the way Robolectric allows, then checks what the
 * service does to the RtcEngine and to its MediaPlayer. bind() installs static shadow hooks that
 * record every player and name a player's data source by the asset file it reads. It then sets the
 * channel name on the client, creates the service, hands the service's binder to the shadow
 * application, and only after that binds and idles. unbind() releases the client and resets the
 * static hooks so they do not carry into other test classes. The single test walks through sounds,
 * the channel, and teardown in that order.
 */
package com.velbetro.langren.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.backstage.EngineClient;
import com.velbetro.langren.engine.backstage.EngineService;

import io.agora.rtc.RtcEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The rooms' voice service as the lobby binds it: it joins the room's channel muted with volume
 * reports on, plays the room sounds from the app's assets, leaves the channel for the night sound
 * and joins again, and gives the engine up when unbound.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineServiceTest {
    /**
     * Holds the one service instance so the test can destroy it after unbinding.
     */
    private ServiceController<EngineService> service;
    /**
     * Every MediaPlayer the shadow creates, in creation order. The test reads only the first one
     * and expects later sounds to reuse it.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void bind() {
        AppState.currentUser = ChatRoomTestBase.userInfo("{\"id\":10042,\"nick\":\"me\"}");
        // The players behave as a device's do when called in the wrong state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // EMULATE makes a call made in the wrong state move the player into its error state,
            // as on a device, rather than being ignored.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        // Every source reports a 1000 ms duration and a preparation delay of 0, so preparing never
        // waits on the clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A player's data source names the asset file that its descriptor reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // Reads FileDescriptor's private int by reflection and resolves /proc/self/fd/<n>
                // to the file it is open on. A source then reads as the file name, "@", and the
                // offset, so this hook needs a /proc file system.
                Field number = FileDescriptor.class.getDeclaredField("fd");
                number.setAccessible(true);
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))).getFileName() + "@" + offset;
            } catch (Exception e) {
                // A failed lookup fails the test at once instead of yielding a source that matches
                // nothing.
                throw new AssertionError(e);
            }
        });
        // The name is set before the bind so that the join made on binding already has it. The
        // test expects room1001 right after setup.
        EngineClient.getInstance().setChannelName("room1001");
        service = Robolectric.buildService(EngineService.class).create();
        // Maps the service's component to the binder of the service created above, so that
        // EngineClient.bindService connects to this very instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), EngineService.class), service.get().onBind(null));
        EngineClient.getInstance().bindService();
        // Runs the posted connection work so that the service is bound and the channel joined
        // before any test code runs.
        ChatRoomTestBase.idle();
    }

    @After
    public void unbind() {
        // Runs even when the test has already unbound. The resets below matter because the hooks
        // are static and would otherwise apply to every later test.
        EngineClient.getInstance().unbindService();
        ShadowMediaPlayer.resetStaticState();
        DataSource.reset();
    }

    @Test
    public void theBoundServiceJoinsTheChannelPlaysTheSoundsAndLetsGo() throws Exception {
        RtcEngine rtc = BaseApplication.getRtcEngine();
        assertEquals("room1001", rtc.getChannelName());
        assertTrue(rtc.isLocalAudioMuted());

        // Two sounds in a row go through the same first player, each time with its own asset as
        // the source, so the player is reused rather than recreated.
        EngineClient.getInstance().playSound(EngineService.SOUND_OVER_LOVE);
        MediaPlayer player = players.get(0);
        assertPlaying(player, "game_over_love.mp3");
        EngineClient.getInstance().playSound(EngineService.SOUND_MORNING);
        assertPlaying(player, "game_morning.mp3");

        // The night sound leaves the channel; the day joins it again.
        EngineClient.getInstance().playSound(EngineService.SOUND_NIGHT);
        // The night sound leaves the channel while its player keeps playing. joinChannel then
        // joins the saved channel name again.
        assertNull(rtc.getChannelName());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        EngineClient.getInstance().joinChannel();
        assertEquals("room1001", rtc.getChannelName());

        // Leaving the room: the service goes and takes the engine with it.
        EngineClient.getInstance().unbindService();
        // Destroying the service after unbinding leaves the channel and clears
        // BaseApplication.rtcEngine. The local rtc still refers to the old engine, whose channel
        // name now reads null.
        service.destroy();
        assertNull(rtc.getChannelName());
        assertNull(BaseApplication.rtcEngine);
        EngineClient.getInstance().playSound(EngineService.SOUND_VOTE); // nothing left to play it
    }

    private static void assertPlaying(MediaPlayer player, String asset) throws Exception {
        // Builds the expected source from the same asset through the same descriptor transform.
        // Both sides therefore become file name plus offset, and they match only when the player
        // is playing that asset.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        AssetFileDescriptor sound = RuntimeEnvironment.getApplication().getAssets().openFd(asset);
        assertEquals(DataSource.toDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength()), shadowOf(player).getDataSource());
    }
}
