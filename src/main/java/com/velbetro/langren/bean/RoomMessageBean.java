/*
 * One message type for several kinds of room events posted on the EventBus. Each constructor fills
 * its own subset of fields and leaves the rest at their defaults, so a receiver tells the kinds
 * apart by which fields are set.
 */
package com.velbetro.langren.bean;

import io.agora.rtc.IRtcEngineEventHandler;

import java.util.Arrays;

public class RoomMessageBean {
    public String userName;
    public String message;
    private int popularity;
    public int type;
    public int uid = 0;
    public boolean isSpeaker = false;
    public int poi = 0;
    public boolean isOut;
    public IRtcEngineEventHandler.AudioVolumeInfo[] audioVolumeInfos;

    /**
     * Posted by BaseApplication's onUserMuteAudio, which passes that callback's boolean in as
     * speaker.
     */
    public RoomMessageBean(int uid, boolean speaker) {
        this.uid = uid;
        this.isSpeaker = speaker;
    }

    public RoomMessageBean(String userName, String message, int type, int poi) {
        this.userName = userName;
        this.message = message;
        this.type = type;
        this.poi = poi;
    }

    public RoomMessageBean(boolean isOut) {
        this.isOut = isOut;
    }

    public RoomMessageBean(boolean isOut, int type) {
        this.isOut = isOut;
        this.type = type;
    }

    /**
     * Posted from onAudioVolumeIndication; the array is stored as given, not copied.
     */
    public RoomMessageBean(IRtcEngineEventHandler.AudioVolumeInfo[] speakers) {
        audioVolumeInfos = speakers;
    }

    public int getPopularity() {
        return popularity;
    }

    public void setPopularity(int popularity) {
        this.popularity = popularity;
    }

    @Override
    public String toString() {
        // Arrays.toString prints null when no volume array was set.
        return "RoomMessageBean{" +
                "userName='" + userName + '\'' +
                ", message='" + message + '\'' +
                ", popularity=" + popularity +
                ", type=" + type +
                ", uid=" + uid +
                ", isSpeaker=" + isSpeaker +
                ", poi=" + poi +
                ", isOut=" + isOut +
                ", audioVolumeInfos=" + Arrays.toString(audioVolumeInfos) +
                '}';
    }
}
