// Stand-in for Umeng share's Config: the SDK's debug-log switch.
package com.umeng.socialize;

public class Config {
    public static boolean DEBUG = false;
}
