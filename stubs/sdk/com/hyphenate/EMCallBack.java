// Stand-in for Hyphenate IM's EMCallBack (the IM SDK runs in-process here; see chat/EMClient).
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
