/*
 * Contract for running a ParamDescription: asynchronously through callback C, or synchronously
 * returning R, in request and post variants.
 */
package com.velbetro.langren.engine.networkutil.basehttp;

/**
 * 封装请求链接的通用接口
 *
 */
public interface RequestExecutor<C extends HttpCallback,R> {

    public void requestAsync(ParamDescription description, C callback);

    public R requestSync(ParamDescription description);

    public void postAsync(ParamDescription description, C callback);

    public R postSync(ParamDescription description);
}
