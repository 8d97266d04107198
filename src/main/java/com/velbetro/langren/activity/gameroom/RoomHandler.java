package com.velbetro.langren.activity.gameroom;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Dispatches game phase messages to a listener.
 */
public class RoomHandler extends Handler {

    /**
     * Held weakly so messages still queued after the activity is destroyed do not keep it in
     * memory.
     */
    private final WeakReference<RoomActivity> activityRef;
    private HandlerListener listener;

    public interface HandlerListener {
        void onGameStart();
        void onVoteStart();
        void onVoteEnd();
        void onNightStart();
        void onDayStart();
        void onSpeechStart();
        void onGameOver();
    }

    public void setListener(HandlerListener listener) {
        this.listener = listener;
    }

    public RoomHandler(RoomActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive before setListener, or after it is set to null, are discarded, not
        // kept for later.
        if (listener == null) return;
        // Only what values 17 to 21, 23 and 33 reach the listener; any other value is ignored.
        switch (msg.what) {
            case 17:
                listener.onGameStart();
                break;
            case 18:
                listener.onVoteStart();
                break;
            case 19:
                listener.onVoteEnd();
                break;
            case 20:
                listener.onNightStart();
                break;
            case 23:
                listener.onDayStart();
                break;
            case 21:
                listener.onSpeechStart();
                break;
            case 33:
                listener.onGameOver();
                break;
        }
    }
}
