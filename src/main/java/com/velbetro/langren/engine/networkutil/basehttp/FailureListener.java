/*
 * Receives a request failure plus an int code, either as a NormalFailed wrapping an OkHttp Call or
 * as a bare object.
 */
package com.velbetro.langren.engine.networkutil.basehttp;

public interface FailureListener {
    void onFailed(NormalFailed<okhttp3.Call> failed, int code);
    void onFailed(Object result, int code);
}
