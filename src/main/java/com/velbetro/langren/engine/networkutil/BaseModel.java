/*
 * Wraps ApiRequests calls so that every result reaches one FailureListener. Each public method
 * starts an asynchronous request with an anonymous ResponseCallback that casts what it receives:
 * errors arrive as a NormalFailed and are passed on with key -1, and successes arrive as a
 * KeyValuePair whose key is read as the response text. Depending on the method, that text is
 * forwarded unchanged, parsed with fastjson into a DefaultBean or UpdateDefaultBean, or handed to
 * dispatchResponse, which forwards only the first dataList entry. Every one of these results,
 * success or error, goes to the listener's onFailed, so the key is what tells a caller's request
 * apart from an error.
 */
package com.velbetro.langren.engine.networkutil;

import android.annotation.SuppressLint;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.velbetro.langren.bean.UpdateDefaultBean;
import com.velbetro.langren.engine.networkutil.basehttp.FailureListener;
import com.velbetro.langren.engine.networkutil.basehttp.KeyValuePair;
import com.velbetro.langren.engine.networkutil.basehttp.NormalFailed;
import com.velbetro.langren.engine.networkutil.requestbean.BaseReq;
import com.velbetro.langren.engine.networkutil.responsebean.base.DefaultBean;
import com.velbetro.langren.engine.networkutil.service.ApiRequests;
import com.velbetro.langren.engine.networkutil.service.ResponseCallback;
import com.velbetro.langren.utils.LogUtil;

import java.util.HashMap;

import okhttp3.Response;

/**
 * 基本model,一切接口请求的最顶层
 */
public class BaseModel {

    /**
     * The single listener for every request this model starts; it is set only in the constructor,
     * and a null listener throws NullPointerException only when the first response or error
     * arrives.
     */
    FailureListener callback;

    public BaseModel(FailureListener callback) {
        this.callback = callback;
    }
            
    //ApiRequests发起请求后会异步返回到ResponseCallback

    public void fetchAndDispatch(String api, String id, final int key) {  //传入路径和Json发起请求，成功后交给dispatchResponse
        // The method returns before the response arrives; key is final so the anonymous callback
        // can capture it and tag the later result with it.
        ApiRequests.fetchUserInfoById(api, id, new ResponseCallback() {   // 异步等待响应回调
            @Override
            public void onError(Object o) { //错误回调
                // The cast assumes ApiRequests reports errors as a NormalFailed; any other object
                // raises ClassCastException here, inside the callback.
                NormalFailed<okhttp3.Call> returnError = (NormalFailed<okhttp3.Call>) o;
                this.handleFailure(returnError); //处理失败返回的信息！
            }

            // The success payload likewise must be a KeyValuePair; handleSuccess and handleFailure
            // are helpers on this anonymous object, reached through this.
            @Override
            public void onSuccess(Object o) {   //成功回调
                KeyValuePair<okhttp3.Call, Response> pair = (KeyValuePair<okhttp3.Call, Response>) o;
                this.handleSuccess(pair);
            }

            public void handleSuccess(KeyValuePair<okhttp3.Call, Response> s) { //取出响应内容交给dispatchResponse
                // The pair's key is taken as the response text. dispatchResponse then parses it
                // and forwards only the first dataList element, e.g. a body whose dataList holds
                // [A, B] reaches the listener as A with this key.
                String msg = s.getKey();
                dispatchResponse(msg, key);
            }

            public void handleFailure(NormalFailed<okhttp3.Call> t) {
                // Failures carry -1 instead of the request key, so the listener cannot tell from
                // the key which request failed, and callers should not use -1 as a request key.
                callback.onFailed(t, -1);    //失败时key为-1
            }
        });
    }

    public void postAndDispatch(String api, String uid, final int key) {    //对接接口层
        // Same flow as fetchAndDispatch, issued through fetchUserInfoByUid with a uid instead of
        // an id.
        ApiRequests.fetchUserInfoByUid(api, uid, new ResponseCallback() {
            @Override
            public void onError(Object o) {
                NormalFailed<okhttp3.Call> returnError = (NormalFailed<okhttp3.Call>) o;
                this.handleFailure(returnError);
            }
            
            @Override
            public void onSuccess(Object o) {
                KeyValuePair<okhttp3.Call, Response> pair = (KeyValuePair<okhttp3.Call, Response>) o;
                this.handleSuccess(pair);
            }
            
            public void handleSuccess(KeyValuePair<okhttp3.Call, Response> s) {
                String msg = s.getKey();
                dispatchResponse(msg, key);
            }
            
            public void handleFailure(NormalFailed<okhttp3.Call> t) {
                callback.onFailed(t, -1);
            }
        });
    }

    /**
     * 未处理请求，直接转发原始响应内容
     *
     * @param api
     */

    public void fetchRaw(String api, final int key) {   //未处理请求 传入api和key
        // Raw variant: nothing is parsed, and the response text itself is what the listener
        // receives.
        ApiRequests.fetchUserInfo(api, new ResponseCallback() {
            @Override
            public void onError(Object o) {
                NormalFailed<okhttp3.Call> returnError = (NormalFailed<okhttp3.Call>) o;
                this.handleFailure(returnError);
            }
            
            @Override
            public void onSuccess(Object o) {
                KeyValuePair<okhttp3.Call, Response> pair = (KeyValuePair<okhttp3.Call, Response>) o;
                this.handleSuccess(pair);
            }
            
            // The text goes out as is, so the listener must parse it itself; only the key tells
            // which request it answers.
            public void handleSuccess(KeyValuePair<okhttp3.Call, Response> s) {
                //异步转发，不再处理结果
                callback.onFailed(s.getKey(), key); //发起请求时提供的key
            }
            
            public void handleFailure(NormalFailed<okhttp3.Call> t) {
                callback.onFailed(t, -1);
            }
        });
    }

    /**
     * 以Json字符串传送参数
     * 直接转发原始响应内容
     */
    public void postRaw(String api, String id, final int key) {
        // Same raw forwarding as fetchRaw, with an id argument passed to fetchUserInfoByIdLogged.
        ApiRequests.fetchUserInfoByIdLogged(api, id, new ResponseCallback() {
            @Override
            public void onError(Object o) {
                NormalFailed<okhttp3.Call> returnError = (NormalFailed<okhttp3.Call>) o;
                this.handleFailure(returnError);
            }
            
            @Override
            public void onSuccess(Object o) {
                KeyValuePair<okhttp3.Call, Response> pair = (KeyValuePair<okhttp3.Call, Response>) o;
                this.handleSuccess(pair);
            }
            
            public void handleSuccess(KeyValuePair<okhttp3.Call, Response> s) {
                //直接转发原始响应内容
                callback.onFailed(s.getKey(), key);
            }
            
            public void handleFailure(NormalFailed<okhttp3.Call> t) {
                callback.onFailed(t, -1);
            }
        });
    }

    /**
     * 以map形式传送参数
     * 直接转发原始响应内容
     *
     * @param api
     * @param map
     */
    public void fetchMapRaw(String api, HashMap map, final int key) {
        // Raw forwarding again, with the map handed to ApiRequests as the request parameters; the
        // raw HashMap type means its contents are not checked here.
        ApiRequests.fetchUserInfoWithMap(api, map, new ResponseCallback() {
            @Override
            public void onError(Object o) {
                NormalFailed<okhttp3.Call> returnError = (NormalFailed<okhttp3.Call>) o;
                this.handleFailure(returnError);
            }
            
            @Override
            public void onSuccess(Object o) {
                KeyValuePair<okhttp3.Call, Response> pair = (KeyValuePair<okhttp3.Call, Response>) o;
                this.handleSuccess(pair);
            }
            
            public void handleSuccess(KeyValuePair<okhttp3.Call, Response> s) {
                //直接转发原始响应内容
                callback.onFailed(s.getKey(), key);
            }
            
            public void handleFailure(NormalFailed<okhttp3.Call> t) {
                callback.onFailed(t, -1);
            }
        });
    }

    /**
     * 以BaseReq对象传送参数，解析为DefaultBean后转发
     *
     * @param api
     * @param req
     * @param key
     */
    public void fetchRequest(String api, BaseReq req, final int key) {
        // The BaseReq object is handed to ApiRequests; the reply is parsed into a DefaultBean
        // before being forwarded.
        ApiRequests.fetchUserInfoWithBean(api, req, new ResponseCallback() {
            @Override
            public void onError(Object o) { //错误回调
                NormalFailed<okhttp3.Call> returnError = (NormalFailed<okhttp3.Call>) o;
                this.handleFailure(returnError);
            }
            
            @Override
            public void onSuccess(Object o) {
                KeyValuePair<okhttp3.Call, Response> pair = (KeyValuePair<okhttp3.Call, Response>) o;
                this.handleSuccess(pair);
            }
            
            public void handleSuccess(KeyValuePair<okhttp3.Call, Response> s) {
                //转换为DefaultBean再转发判定
                String raw = s.getKey();
                // fastjson maps the JSON fields onto DefaultBean. This method has no try/catch, so
                // if parsing throws, the exception leaves onSuccess and the listener hears nothing
                // for this key.
                DefaultBean defaultBean = JSON.parseObject(raw, DefaultBean.class);
                // Unlike dispatchResponse, the whole DefaultBean is forwarded, not only the first
                // dataList entry.
                callback.onFailed(defaultBean, key);
            }

            public void handleFailure(NormalFailed<okhttp3.Call> t) {
                callback.onFailed(t, -1);
            }
        });
    }

    /**
     * 以map形式传送参数
     * 解析为DefaultBean后转发
     *
     * @param map
     * @param key
     */
    public void postMapParsed(String api, HashMap map, final int key) {
        // Same parse-and-forward as fetchRequest, but the parameters come from a map sent through
        // fetchUserInfoWithMapAgain.
        ApiRequests.fetchUserInfoWithMapAgain(api, map, new ResponseCallback() {
            @Override
            public void onError(Object o) {
                NormalFailed<okhttp3.Call> returnError = (NormalFailed<okhttp3.Call>) o;
                this.handleFailure(returnError);
            }
            
            @Override
            public void onSuccess(Object o) {
                KeyValuePair<okhttp3.Call, Response> pair = (KeyValuePair<okhttp3.Call, Response>) o;
                this.handleSuccess(pair);
            }
            
            public void handleSuccess(KeyValuePair<okhttp3.Call, Response> s) {
                String raw = s.getKey();
                // As in fetchRequest, a parse exception is not caught here.
                DefaultBean defaultBean = JSON.parseObject(raw, DefaultBean.class);
                //转发处理结果
                callback.onFailed(defaultBean, key);
            }
            
            public void handleFailure(NormalFailed<okhttp3.Call> t) {
                callback.onFailed(t, -1);
            }
        });
    }

    /**
     * 以map形式传送参数
     * 解析为DefaultBean后转发
     *
     * @param map
     * @param key
     */

    public void putMapParsed(String api, HashMap map, final int key) {
        // Same handling as postMapParsed; only the ApiRequests entry point differs.
        ApiRequests.fetchUserInfoWithMapLogged(api, map, new ResponseCallback() {
            @Override
            public void onError(Object o) {
                NormalFailed<okhttp3.Call> returnError = (NormalFailed<okhttp3.Call>) o;
                this.handleFailure(returnError);
            }
            
            @Override
            public void onSuccess(Object o) {
                KeyValuePair<okhttp3.Call, Response> pair = (KeyValuePair<okhttp3.Call, Response>) o;
                this.handleSuccess(pair);
            }
            
            public void handleSuccess(KeyValuePair<okhttp3.Call, Response> s) {
                String raw = s.getKey();
                DefaultBean defaultBean = JSON.parseObject(raw, DefaultBean.class);
                //转发处理结果
                callback.onFailed(defaultBean, key);
            }
            
            public void handleFailure(NormalFailed<okhttp3.Call> t) {
                callback.onFailed(t, -1);
            }
        });
    }

    /**
     * 解析为DefaultBean后转发
     *
     * @param api
     */
    public void putParsed(String api, final int key) {
        // Same parsing and forwarding as postMapParsed, with no request parameters besides the
        // api name.
        ApiRequests.fetchUserInfoAlt(api, new ResponseCallback() {
            // Error handling matches every other method: cast to NormalFailed, then forward with
            // key -1.
            @Override
            public void onError(Object o) {
                NormalFailed<okhttp3.Call> returnError = (NormalFailed<okhttp3.Call>) o;
                this.handleFailure(returnError);
            }
            
            @Override
            public void onSuccess(Object o) {
                KeyValuePair<okhttp3.Call, Response> pair = (KeyValuePair<okhttp3.Call, Response>) o;
                this.handleSuccess(pair);
            }
            
            public void handleSuccess(KeyValuePair<okhttp3.Call, Response> s) {
                String raw = s.getKey();
                DefaultBean defaultBean = JSON.parseObject(raw, DefaultBean.class);
                //转发处理结果
                callback.onFailed(defaultBean, key);
            }
            
            public void handleFailure(NormalFailed<okhttp3.Call> t) {
                callback.onFailed(t, -1);
            }
        });
    }


    /**
     * 以map形式传送参数
     * 解析为DefaultBean后转发
     *
     * @param map
     * @param key
     */
    public void deleteMapParsed(String api, HashMap map, final int key) {
        // Same handling as postMapParsed, sent through fetchUserInfoWithMapRetry.
        ApiRequests.fetchUserInfoWithMapRetry(api, map, new ResponseCallback() {
            @Override
            public void onError(Object o) {
                NormalFailed<okhttp3.Call> returnError = (NormalFailed<okhttp3.Call>) o;
                this.handleFailure(returnError);
            }
            
            @Override
            public void onSuccess(Object o) {
                KeyValuePair<okhttp3.Call, Response> pair = (KeyValuePair<okhttp3.Call, Response>) o;
                this.handleSuccess(pair);
            }
            
            public void handleSuccess(KeyValuePair<okhttp3.Call, Response> s) {
                String raw = s.getKey();
                DefaultBean defaultBean = JSON.parseObject(raw, DefaultBean.class);
                //转发处理结果
                callback.onFailed(defaultBean, key);
            }
            
            public void handleFailure(NormalFailed<okhttp3.Call> t) {
                callback.onFailed(t, -1);
            }
        });
    }

    /**
     * 成功后交给dispatchResponse
     *
     * @param api
     */
    public void deleteDispatch(String api, final int key) {
        // Like fetchAndDispatch, but no argument besides api reaches ApiRequests.
        ApiRequests.fetchUserInfoWithNull(api, new ResponseCallback() {
            @Override
            public void onError(Object o) {
                NormalFailed<okhttp3.Call> returnError = (NormalFailed<okhttp3.Call>) o;
                this.handleFailure(returnError);
            }
            
            @Override
            public void onSuccess(Object o) {
                KeyValuePair<okhttp3.Call, Response> pair = (KeyValuePair<okhttp3.Call, Response>) o;
                this.handleSuccess(pair);
            }
            
            // dispatchResponse catches its own parse errors, so this path always ends in a
            // listener call, either with the first dataList item or with a NormalFailed.
            public void handleSuccess(KeyValuePair<okhttp3.Call, Response> s) {
                String msg = s.getKey();
                dispatchResponse(msg, key);
            }
            
            public void handleFailure(NormalFailed<okhttp3.Call> t) {
                callback.onFailed(t, -1);
            }
        });
    }

    /**
     * 以map形式传送参数，输出日志，成功后交给dispatchResponse
     *
     * @param api
     * @param map
     * @param key
     */
    public void requestWithLogging(String api, HashMap<String, Object> map, final int key) {
        // Same dispatch path as deleteDispatch, with a typed map of parameters and log lines on
        // both outcomes.
        ApiRequests.fetchUserInfoWithMapSecond(api, map, new ResponseCallback() {
            @Override
            public void onError(Object o) {
                NormalFailed<okhttp3.Call> returnError = (NormalFailed<okhttp3.Call>) o;
                this.handleFailure(returnError);
            }
            
            @Override
            public void onSuccess(Object o) {
                KeyValuePair<okhttp3.Call, Response> pair = (KeyValuePair<okhttp3.Call, Response>) o;
                this.handleSuccess(pair);
            }
            
            public void handleSuccess(KeyValuePair<okhttp3.Call, Response> s) {
                String msg = s.getKey();
                // The log tags mark which path ran: 9 on success before dispatch, 0 on failure, 1
                // inside dispatchResponse.
                Log.i("BaseModel", "关闭窗口9");
                //转换为DefaultBean再转发判定
                dispatchResponse(msg, key);
            }

            public void handleFailure(NormalFailed<okhttp3.Call> t) {
                Log.i("BaseModel", "关闭窗口0");
                callback.onFailed(t, -1);
            }
        });
    }

    /**
     * 解析为UpdateDefaultBean后转发
     */
    @SuppressLint("HandlerLeak")
    public void fetchUpdate(String api, final int key) {
        // The only method that parses into UpdateDefaultBean rather than DefaultBean.
        ApiRequests.fetchUserInfoAgain(api, new ResponseCallback() {
            @Override
            public void onError(Object o) {
                NormalFailed<okhttp3.Call> returnError = (NormalFailed<okhttp3.Call>) o;
                this.handleFailure(returnError);
            }

            @Override
            public void onSuccess(Object o) {
                KeyValuePair<okhttp3.Call, Response> pair = (KeyValuePair<okhttp3.Call, Response>) o;
                this.handleSuccess(pair);
            }

            //处理Json
            public void handleSuccess(KeyValuePair<okhttp3.Call, Response> s) {
                String raw = s.getKey();
                // The raw text is logged before parsing, so it is visible even when the parse
                // below throws.
                LogUtil.logWay("初步解析异常111  :" + s.getKey());

                // There is no try/catch here, so a parse exception leaves onSuccess and the
                // listener gets no call for this key.
                UpdateDefaultBean defaultBean = JSON.parseObject(raw, UpdateDefaultBean.class);

                //转发处理结果
                callback.onFailed(defaultBean, key);
            }

            public void handleFailure(NormalFailed<okhttp3.Call> t) {
                // Logged before forwarding, so the log shows the failure even when the listener
                // does nothing with it.
                LogUtil.logWay("初步解析异常222");
                callback.onFailed(t, -1);
            }
        });
    }

    /**
     * 转换为DefaultBean，取dataList的第一项转发
     *
     * @param raw
     * @param key
     */
    public void dispatchResponse(String raw, int key) {
        // Any exception in this block (unparsable JSON, a null dataList, an empty dataList) reaches
        // the listener as a failure with key -1, of type OTHERS.
        try {
            // The raw text and a tag are logged before parsing, so a failing body can be read in
            // the log.
            Log.i("BaseModel", raw);
            Log.i("BaseModel", "关闭窗口1");
            // The whole body is parsed, but only the first list item is used; other DefaultBean
            // fields are dropped on this path.
            DefaultBean defaultBean = JSON.parseObject(raw, DefaultBean.class);
            callback.onFailed(defaultBean.getDataList().get(0), key);   //转发dataList的第一项
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logWay("初步解析异常");
            // The substitute failure passes null as its second argument, so a listener handling
            // OTHERS must not expect that value to be set.
            callback.onFailed(new NormalFailed<okhttp3.Call>(NormalFailed.ErrorType.OTHERS, null), -1);
        }
    }

}
