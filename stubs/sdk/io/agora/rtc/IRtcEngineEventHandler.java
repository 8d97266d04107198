// Stand-in for Agora RTC's IRtcEngineEventHandler: what the stand-in RtcEngine reports.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    public static class AudioVolumeInfo {
        /** 0 is the local user. */
        public int uid;
        /** 0 to 255. */
        public int volume;
    }

    /** A remote user in the channel muted (true) or unmuted (false) his audio. */
    public void onUserMuteAudio(int uid, boolean muted) {
    }

    /** The loudest speakers of the last interval and the mixed volume (0 to 255). */
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
    }
}
