/*
 * Runs the game's voice and sound side as a bound service. On creation it joins the voice channel
 * named by EngineClient, mutes the local stream, turns on volume reports and opens the game sound
 * assets. EngineBinder then lets bound clients play a sound or rejoin a channel, and
 * stopAndJoinChannel stops any sound before joining. One MediaPlayer is shared by every sound;
 * onDestroy leaves the channel, destroys the shared RtcEngine and releases that player.
 */
package com.velbetro.langren.engine.backstage;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.utils.LogUtil;

import io.agora.rtc.RtcEngine;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EngineService extends Service implements MediaPlayer.OnPreparedListener {
    /**
     * Each SOUND_ value is an index into soundFiles, so it must match the order of the openFd
     * calls in onCreate: SOUND_VOTE is 6 and SOUND_OVER_LOVE is 7 because game_vote.mp3 is added
     * before game_over_love.mp3.
     */
    public static final int SOUND_GAME_START = 0;
    public static final int SOUND_NIGHT = 1;
    public static final int SOUND_MORNING = 2;
    public static final int SOUND_MIC = 3;
    public static final int SOUND_OVER_GOOD = 4;
    public static final int SOUND_OVER_WEREWOLF = 5;
    public static final int SOUND_OVER_LOVE = 7;
    public static final int SOUND_VOTE = 6;
    public static final int ACTION_LEAVE_CHANNEL = 1;
    public static final int ACTION_JOIN_CHANNEL = 2;
    public static final int ACTION_DESTROY = 3;
    private MediaPlayer mediaPlayer;
    private List<AssetFileDescriptor> soundFiles;
    private AssetManager assetManager;

    private String channelName;

    @Override
    public void onCreate() {
        // The channel name comes from the client singleton, so it must already be set when the
        // service starts.
        channelName = EngineClient.getInstance().channelName;
        handleChannelAction(channelName, ACTION_JOIN_CHANNEL);
        mediaPlayer = new MediaPlayer();
        BaseApplication.getRtcEngine().muteLocalAudioStream(true);
        // Asks the engine for speaker volume reports every 500 ms with a smoothing factor of 3;
        // onDestroy turns them off again with an interval of -1.
        BaseApplication.getRtcEngine().enableAudioVolumeIndication(500, 3);
        soundFiles = new ArrayList<>();
        assetManager = getAssets();
        // If one openFd throws, the assets after it are not added, and playSound with any of their
        // indices throws IndexOutOfBoundsException.
        try {
            soundFiles.add(assetManager.openFd("game_start.mp3"));
            soundFiles.add(assetManager.openFd("game_night.mp3"));
            soundFiles.add(assetManager.openFd("game_morning.mp3"));
            soundFiles.add(assetManager.openFd("game_mic.mp3"));
            soundFiles.add(assetManager.openFd("game_over_good.mp3"));
            soundFiles.add(assetManager.openFd("game_over_werewolf.mp3"));
            soundFiles.add(assetManager.openFd("game_vote.mp3"));
            soundFiles.add(assetManager.openFd("game_over_love.mp3"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayer.setLooping(false);
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new EngineBinder();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        mediaPlayer.start();
    }

    @Override
    public void onDestroy() {
        handleChannelAction("", ACTION_DESTROY);
        mediaPlayer.release();
        mediaPlayer = null;
        super.onDestroy();
    }

    private void playSound(int sound) {
        // the night sound also leaves the voice channel
        if (sound == SOUND_NIGHT) {
            handleChannelAction("", ACTION_LEAVE_CHANNEL);
        }
        // Assets packed inside the app share one file descriptor, so the player is also given this
        // asset's start offset and length.
        FileDescriptor fd = soundFiles.get(sound).getFileDescriptor();
        // reset returns the player to its idle state, which setDataSource requires, even when an
        // earlier sound is still playing or has finished.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(fd, soundFiles.get(sound).getStartOffset(), soundFiles.get(sound).getLength());
            // prepare blocks until the sound is ready, so start can follow directly.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopAndJoinChannel(String channelName) {
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        handleChannelAction(channelName, ACTION_JOIN_CHANNEL);
    }

    private void handleChannelAction(String channelName, int action) {
        switch (action) {
            case ACTION_JOIN_CHANNEL:
                // joinChannel returns 0 on success, which is what the log line checks; the local
                // stream is muted again after every join.
                int joinChannel = BaseApplication.getRtcEngine().joinChannel("YOUR_AGORA_APP_ID", channelName, "", AppState.currentUser.getId());
                BaseApplication.getRtcEngine().muteLocalAudioStream(true);
                LogUtil.logWay(joinChannel == 0 ? "加入成功" : "加入失败");
                break;
            case ACTION_LEAVE_CHANNEL:
                BaseApplication.getRtcEngine().leaveChannel();
                LogUtil.logWay("离开频道");
                break;
            case ACTION_DESTROY:
                try {
                    BaseApplication.getRtcEngine().leaveChannel();
                    BaseApplication.getRtcEngine().enableAudioVolumeIndication(-1, 3);
                    RtcEngine.destroy();
                    BaseApplication.rtcEngine = null;
                    LogUtil.logWay("离开房间退出频道...");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public class EngineBinder extends Binder {

        public void playSound(int sound) {
            EngineService.this.playSound(sound);
        }

        public void stopAndJoinChannel(String channelName) {
            EngineService.this.stopAndJoinChannel(channelName);
        }

        public void handleChannelAction(String channelName, int action) {
            EngineService.this.handleChannelAction(channelName, action);
        }
    }
}
