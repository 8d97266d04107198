// Stand-in for Agora RTC's RtcEngine (the served SDK is native only): one in-process engine that keeps
// the channel, the local mute state and the speakers' volumes, and reports through the handler it was given.
// With no audio device and no media server, a test plays the other side: remoteUserMuteAudio, setSpeakerVolume.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RtcEngine {
    public static final int ERR_INVALID_ARGUMENT = -2;
    public static final int ERR_NOT_READY = -3;
    public static final int ERR_JOIN_CHANNEL_REJECTED = -17;

    private static RtcEngine instance;

    private final IRtcEngineEventHandler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Integer> volumes = new LinkedHashMap<>();
    private String channelName;
    private int localUid;
    private boolean localAudioMuted;
    private int indicationInterval;
    private final Runnable volumeReport = new Runnable() {
        @Override
        public void run() {
            reportVolumes();
        }
    };

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    /** One engine per process: a second create returns the engine already made. */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        if (context == null || TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("context and appId are required");
        }
        if (instance == null) {
            instance = new RtcEngine(handler);
        }
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.leaveChannel();
            instance.enableAudioVolumeIndication(0, 3);
            instance = null;
        }
    }

    public synchronized int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (TextUtils.isEmpty(channelName)) {
            return ERR_INVALID_ARGUMENT;
        }
        if (this.channelName != null) {
            return ERR_JOIN_CHANNEL_REJECTED;
        }
        this.channelName = channelName;
        localUid = optionalUid;
        scheduleReport();
        return 0;
    }

    public synchronized int leaveChannel() {
        channelName = null;
        volumes.clear();
        mainHandler.removeCallbacks(volumeReport);
        return 0;
    }

    public synchronized int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    /** Reports the speakers every interval ms while in a channel; interval <= 0 turns the reports off. */
    public synchronized int enableAudioVolumeIndication(int interval, int smooth) {
        // smooth is ignored in this stub; in Agora it sets how much the reported volumes are
        // smoothed.
        indicationInterval = interval;
        mainHandler.removeCallbacks(volumeReport);
        scheduleReport();
        return 0;
    }

    /** Stand-in only: the channel joined, or null. */
    public synchronized String getChannelName() {
        return channelName;
    }

    /** Stand-in only: whether the local audio stream is muted. */
    public synchronized boolean isLocalAudioMuted() {
        return localAudioMuted;
    }

    /** Stand-in only (for tests): a remote user in the channel mutes or unmutes his audio. */
    public int remoteUserMuteAudio(int uid, boolean muted) {
        synchronized (this) {
            if (channelName == null) {
                return ERR_NOT_READY;
            }
        }
        handler.onUserMuteAudio(uid, muted);
        return 0;
    }

    /**
     * Stand-in only (for tests): the volume (0..255) a user speaks at from now on; uid 0 (or the
     * local uid) is the local microphone, heard only while the local stream is not muted.
     */
    public synchronized int setSpeakerVolume(int uid, int volume) {
        if (channelName == null) {
            return ERR_NOT_READY;
        }
        volumes.put(uid == localUid ? 0 : uid, Math.max(0, Math.min(255, volume)));
        return 0;
    }

    private void scheduleReport() {
        if (channelName != null && indicationInterval > 0) {
            mainHandler.postDelayed(volumeReport, indicationInterval);
        }
    }

    private void reportVolumes() {
        List<IRtcEngineEventHandler.AudioVolumeInfo> speakers = new ArrayList<>();
        int total = 0;
        synchronized (this) {
            if (channelName == null) {
                return;
            }
            for (Map.Entry<Integer, Integer> entry : volumes.entrySet()) {
                int volume = entry.getKey() == 0 && localAudioMuted ? 0 : entry.getValue();
                if (volume > 0) {
                    IRtcEngineEventHandler.AudioVolumeInfo info = new IRtcEngineEventHandler.AudioVolumeInfo();
                    info.uid = entry.getKey();
                    info.volume = volume;
                    speakers.add(info);
                    total = Math.max(total, volume);
                }
            }
            scheduleReport();
        }
        handler.onAudioVolumeIndication(speakers.toArray(new IRtcEngineEventHandler.AudioVolumeInfo[0]), total);
    }
}
