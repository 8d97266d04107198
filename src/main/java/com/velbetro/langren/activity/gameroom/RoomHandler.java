/*
 * Routes Handler messages to one HandlerListener method each, chosen by their what code: 17 day
 * end, 18 night tick, 19 night end, 20 speaking, 21 last words, 23 hunter and 33 vote.
 */
package com.velbetro.langren.activity.gameroom;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Dispatches game phase messages to a listener.
 */
public class RoomHandler extends Handler {

    /**
     * Weak, so messages still queued on this Handler do not keep the activity from being garbage
     * collected.
     */
    private final WeakReference<RoomActivity> activityRef;
    private HandlerListener listener;

    public interface HandlerListener {
        void onDayEndTick();
        void onNightTick();
        void onNightEnd();
        void onSpeakTick();
        void onHunterTick();
        void onLastWordsTick();
        void onVoteTick();
    }

    public void setListener(HandlerListener listener) {
        this.listener = listener;
    }

    public RoomHandler(RoomActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages handled before setListener is called, or while the listener is null, are
        // dropped. So are what values with no matching case.
        if (listener == null) return;
        switch (msg.what) {
            case 17:
                listener.onDayEndTick();
                break;
            case 18:
                listener.onNightTick();
                break;
            case 19:
                listener.onNightEnd();
                break;
            case 20:
                listener.onSpeakTick();
                break;
            case 23:
                listener.onHunterTick();
                break;
            case 21:
                listener.onLastWordsTick();
                break;
            case 33:
                listener.onVoteTick();
                break;
        }
    }
}
