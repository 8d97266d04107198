/*
 * Holds app-wide values in public static fields that any screen reads and writes directly, with no
 * locking and no notice when one changes. The fields live only as long as the process. If the
 * process is restarted they return to their defaults: null, false and 0, with networkAvailable
 * true. Only saveUserInfo also writes to the preferences, through PrefUtil.
 */
package com.velbetro.langren.constart;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.velbetro.langren.bean.GiftBean;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.utils.PrefUtil;

import java.util.HashMap;
import java.util.List;

/**
 * The state the screens share while the app runs: the signed-in user, the gift list and maps, the
 * room the user is in and the connection flags.
 */
public class AppState {
    /**
     * The signed-in user; null until a login or a profile fetch sets it.
     */
    public static UserInfo currentUser;
    /**
     * The gifts of wolf.gifts.
     */
    public static List<GiftBean> giftList;
    /**
     * Gift mark -> icon, its alternative image, and its name (filled by BaseApplication).
     */
    public static HashMap<String, Integer> giftIconMap;
    /**
     * These maps use the same mark keys as giftIconMap. A mark missing from a map gives null
     * there, which unboxing into an int would turn into a NullPointerException.
     */
    public static HashMap<String, Integer> giftIconMapAlt;
    public static HashMap<String, String> giftNameMap;
    /**
     * The received gifts of the current user, as the JSON text of the profile's "received" list.
     */
    public static String received;
    /**
     * No receiver watches the network, so the app counts it as available.
     */
    public static boolean networkAvailable = true;
    /**
     * Whether the IM connection is up.
     */
    public static boolean isChatConnected;
    /**
     * The room whose socket was last connected; 0 when none.
     */
    public static int currentRoomId;
    /**
     * The room the user is in or is to join next (an accepted invitation); 0 when none.
     */
    public static int joinRoomId;
    /**
     * 0 not in a room, 1 in a room, 2 in a game.
     */
    public static int roomState;
    /**
     * When the user last acted in a room (millis).
     */
    public static long lastActionTime;
    /**
     * The fragment manager of the screen in front, for dialogs shown from elsewhere.
     */
    public static FragmentManager fragmentManager;

    /**
     * Makes user the current user and keeps its profile in the preferences.
     */
    public static void saveUserInfo(Context context, UserInfo user) {
        currentUser = user;
        // The field is set before the preferences are written, so code reading currentUser sees
        // the new user at once.
        PrefUtil.saveUserInfo(context, user);
    }
}
