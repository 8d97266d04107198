// Stand-in for Hyphenate IM's EMGroupManager (in-process IM, see EMClient). The app uses no groups.
package com.hyphenate.chat;

public class EMGroupManager {
    /** Groups live only in memory here, so there is nothing to load from a local store. */
    public void loadAllGroups() {
    }
}
