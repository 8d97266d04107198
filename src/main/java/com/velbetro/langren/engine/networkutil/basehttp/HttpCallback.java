/*
 * Adds typed success and error calls on top of OkHttp's Callback, so implementers also handle
 * onFailure and onResponse.
 */
package com.velbetro.langren.engine.networkutil.basehttp;

import okhttp3.Callback;

/**
 * Implementers receive a typed result through onSuccess and a typed error through onError.
 */
public interface HttpCallback<R, E> extends Callback {
    void onSuccess(R r);
	void onError(E e);
}
