// Stand-in for Umeng share's UMShareAPI (sign-in through QQ/WeChat; not served). It authorizes nobody by
// itself: with no platform app here, an authorization answers onError. Only a test's own call
// (setNextProfile) hands it the profile the next authorization of a platform returns.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    private static UMShareAPI instance;
    private static final Map<SHARE_MEDIA, Map<String, String>> nextProfiles = new EnumMap<>(SHARE_MEDIA.class);

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /**
     * Stand-in only (for tests): the next getPlatformInfo for this platform completes once with
     * this profile (keys such as uid, screen_name, gender, city, iconurl). null takes it back.
     */
    public static synchronized void setNextProfile(SHARE_MEDIA platform, Map<String, String> profile) {
        if (profile == null) {
            nextProfiles.remove(platform);
        } else {
            nextProfiles.put(platform, new HashMap<>(profile));
        }
    }

    /** Authorizes the user on the platform and answers with his profile (onComplete) or a failure (onError). */
    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        Map<String, String> profile;
        synchronized (UMShareAPI.class) {
            profile = nextProfiles.remove(platform);
        }
        listener.onStart(platform);
        if (!PlatformConfig.isConfigured(platform)) {
            listener.onError(platform, UMAuthListener.ACTION_GET_PROFILE,
                    new IllegalStateException("no app key set for " + platform));
        } else if (profile == null) {
            listener.onError(platform, UMAuthListener.ACTION_GET_PROFILE,
                    new IllegalStateException(platform + " is not installed; nobody authorized"));
        } else {
            listener.onComplete(platform, UMAuthListener.ACTION_GET_PROFILE, new HashMap<>(profile));
        }
    }

    /** Drops the platform's authorization: none is kept here, so it always succeeds. */
    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        listener.onComplete(platform, UMAuthListener.ACTION_DELETE, null);
    }

    /** The platforms' apps would answer here; none is started by this stand-in, so no result is waited for. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
