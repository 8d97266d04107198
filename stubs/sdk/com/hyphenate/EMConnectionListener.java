// Stand-in for Hyphenate IM's EMConnectionListener (in-process IM, see chat/EMClient).
package com.hyphenate;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
