package com.velbetro.langren.engine.networkutil.basehttp;

import okhttp3.f;

/**
 * Implementers receive a typed result through onSuccess and a typed error through onError.
 */
public interface ResponseCallback<R, E> extends f {
    void onSuccess(R r);
	void onError(E e);
}
