/*
 * Logs each call with its verb and the description's toString, then forwards it to the executor it
 * wraps. N is the executor's response type and C is its callback type. The sync get and post
 * return the executor's result, which the OkHttp adapter leaves null on an IOException. The async
 * versions return at once and report through the callback.
 */
package com.velbetro.langren.engine.networkutil.service;

import com.velbetro.langren.engine.networkutil.basehttp.HttpCallback;
import com.velbetro.langren.engine.networkutil.basehttp.ParamDescription;
import com.velbetro.langren.engine.networkutil.basehttp.RequestExecutor;
import com.velbetro.langren.utils.LogUtil;

public class RequestSender<N, C extends HttpCallback, R extends RequestExecutor<C, N>> {

    public static final String LOG_TAG = LogUtil.getClassTag(RequestSender.class);
    private R adapter;

    public RequestSender(R adapter) {
        this.adapter = adapter;
    }

    public N get(ParamDescription description) {
        LogUtil.logHttp("GET", description.toString());
        return adapter.requestSync(description);
    }

    public void get(ParamDescription description, C callback) {
        LogUtil.logHttp("GET", description.toString());

        adapter.requestAsync(description, callback);
    }

    public N post(ParamDescription description) {
        LogUtil.logHttp("POST", description.toString());
        return adapter.postSync(description);
    }

    public void post(ParamDescription description, C callback) {
        LogUtil.logHttp("POST", description.toString());
        adapter.postAsync(description, callback);
    }
}
