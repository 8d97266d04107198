package com.velbetro.langren.engine.networkutil.okhttp;

import com.velbetro.langren.engine.networkutil.basehttp.HttpCallback;
import com.velbetro.langren.engine.networkutil.basehttp.ParamDescription;
import com.velbetro.langren.engine.networkutil.basehttp.RequestExecutor;

import java.io.IOException;

import okhttp3.ab;

/**
 * Bridges RequestExecutor calls onto the single client held by OkHttpManager. The type parameter C
 * is not used by any method here.
 */
public class OkHttpAdapter<C extends HttpCallback> implements RequestExecutor {

    private OkHttpManager manager;

    @Override
    public Object requestSync(ParamDescription description) {
        return executeGet(description);
    }

    @Override
    public Object postSync(ParamDescription description) {
        return executePost(description);
    }

    public OkHttpAdapter(OkHttpManager manager) {
        this.manager = manager;
    }


    /**
     * This is a blocking call. An IOException is printed and swallowed, so the caller gets null
     * instead of an exception.
     */
    public ab executeGet(ParamDescription description) {
        ab result = null;
        try {
            result = manager.getClient().a(OkHttpManager.toRequest(description)).b();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void requestAsync(ParamDescription description, HttpCallback callback) {
        manager.getClient().a(OkHttpManager.toRequest(description)).a(callback);
    }

    /**
     * The request is built the same way as in executeGet. Whether it goes out as GET or POST
     * depends on the description's method, not on which method is called here.
     */
    public ab executePost(ParamDescription description) {
        ab result = null;
        try {
            result = manager.getClient().a(OkHttpManager.toRequest(description)).b();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void postAsync(ParamDescription description, HttpCallback callback) {
        manager.getClient().a(OkHttpManager.toRequest(description)).a(callback);
    }

}
