// Stand-in for Umeng analytics' MobclickAgent: it would report to the maker's servers, which are not
// contacted here; it keeps the signed-in account in memory.
package com.umeng.analytics;

public class MobclickAgent {
    private static String provider;
    private static String userId;

    public static synchronized void onProfileSignIn(String provider, String puid) {
        MobclickAgent.provider = provider;
        MobclickAgent.userId = puid;
    }

    /** Stand-in only: "provider:id" of the last sign-in, or null. */
    public static synchronized String getSignedInProfile() {
        return userId == null ? null : provider + ":" + userId;
    }
}
