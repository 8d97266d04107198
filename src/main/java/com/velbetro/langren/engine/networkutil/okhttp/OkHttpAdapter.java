/*
 * Adapts RequestExecutor calls onto the OkHttpClient held by an OkHttpManager. Each call converts
 * the ParamDescription with OkHttpManager.toRequest, so the method stored in the description
 * decides GET or POST, not which adapter method is called. Sync calls block and return the
 * Response. Async calls enqueue the callback on OkHttp's dispatcher threads.
 */
package com.velbetro.langren.engine.networkutil.okhttp;

import com.velbetro.langren.engine.networkutil.basehttp.HttpCallback;
import com.velbetro.langren.engine.networkutil.basehttp.ParamDescription;
import com.velbetro.langren.engine.networkutil.basehttp.RequestExecutor;

import java.io.IOException;

import okhttp3.Response;

/**
 * Bridges RequestExecutor calls onto the single client held by OkHttpManager. C is the callback type
 * the async calls take.
 */
public class OkHttpAdapter<C extends HttpCallback> implements RequestExecutor<C, Response> {

    private OkHttpManager manager;

    @Override
    public Response requestSync(ParamDescription description) {
        return executeGet(description);
    }

    @Override
    public Response postSync(ParamDescription description) {
        return executePost(description);
    }

    public OkHttpAdapter(OkHttpManager manager) {
        this.manager = manager;
    }


    public Response executeGet(ParamDescription description) {
        // Returns null when execute throws IOException, so callers of requestSync and postSync
        // must check for null. A returned Response belongs to the caller, who must close it.
        Response result = null;
        try {
            result = manager.getClient().newCall(OkHttpManager.toRequest(description)).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void requestAsync(ParamDescription description, C callback) {
        // The callback goes straight to enqueue, so its methods run on an OkHttp background thread
        // and not on the caller's thread.
        manager.getClient().newCall(OkHttpManager.toRequest(description)).enqueue(callback);
    }

    public Response executePost(ParamDescription description) {
        Response result = null;
        try {
            result = manager.getClient().newCall(OkHttpManager.toRequest(description)).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void postAsync(ParamDescription description, C callback) {
        manager.getClient().newCall(OkHttpManager.toRequest(description)).enqueue(callback);
    }

}
