// Stand-in for Hyphenate IM's EMValueCallBack (in-process IM, see chat/EMClient).
package com.hyphenate;

public interface EMValueCallBack<T> {
    void onSuccess(T value);

    void onError(int error, String errorMsg);
}
