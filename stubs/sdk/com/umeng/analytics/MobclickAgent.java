// Stand-in for Umeng analytics' MobclickAgent: it would report to the maker's servers, which are not
// contacted here; it takes the sign-in and reports it nowhere.
package com.umeng.analytics;

public class MobclickAgent {

    public static void onProfileSignIn(String provider, String puid) {
    }
}
