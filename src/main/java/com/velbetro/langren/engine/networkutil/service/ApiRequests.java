/*
 * Builds the reqData string for each request shape and wires it into a ParamDescription that
 * OkHttpManager turns into a form POST. The private builders produce the string from a single
 * key-value pair, a map, a request object or nothing. The public methods differ only in which
 * builder they call and whether they log the bean first. Results reach the caller's
 * ResponseCallback asynchronously, on the main thread.
 */
package com.velbetro.langren.engine.networkutil.service;

import com.alibaba.fastjson.JSON;
import com.velbetro.langren.engine.networkutil.basehttp.CallMethod;
import com.velbetro.langren.engine.networkutil.basehttp.ParamDescription;
import com.velbetro.langren.engine.networkutil.basehttp.UrlUtil;
import com.velbetro.langren.engine.networkutil.okhttp.OkHttpAdapter;
import com.velbetro.langren.engine.networkutil.okhttp.OkHttpManager;
import com.velbetro.langren.engine.networkutil.requestbean.BaseReq;
import com.velbetro.langren.engine.networkutil.requestbean.RequestBean;
import com.velbetro.langren.utils.LogUtil;

import java.util.HashMap;

import okhttp3.Response;

/**
 * Static helpers that each send a FORM POST to GET_USER_INFO. The first argument, the api name,
 * goes into the bean's api field. reqData carries a JSON array string. Each call makes a
 * new RequestSender over the shared OkHttpManager client.
 */
public class ApiRequests {
    public static final String TOKEN_KEY = "token";

    /**
     * Concatenates key and value into a one-element JSON array. For key "id" and value "42" it
     * yields [{"id":"42"}]. A null value becomes the text null inside the quotes: [{"id":"null"}].
     */
    private static RequestBean buildKeyValueRequest(String api, String key, String value) {
        RequestBean request = new RequestBean();

        String reqData = "[{\"" + key + "\":\"" + value + "\"}]";
        request.api = api;
        request.reqData = reqData;

        return request;
    }

    /**
     * Only null gives [{}]. Any non-null value, including the empty string the callers pass,
     * leaves reqData empty, and the value itself never appears in the result.
     */
    private static RequestBean buildSimpleRequest(String api, String value) {
        RequestBean request = new RequestBean();
        String reqData = "";
        if (value == null) {
            reqData = "[{}]";
        }

        request.api = api;
        request.reqData = reqData;

        return request;
    }

    /**
     * Serializes req with fastjson and wraps the object in brackets, so reqData is a one-element
     * array of the same shape the other builders produce.
     */
    private static RequestBean buildBeanRequest(String api, BaseReq req) {
        RequestBean request = new RequestBean();

        String reqData = "[" + JSON.toJSONString(req) + "]";
        request.api = api;
        request.reqData = reqData;

        return request;
    }

    /**
     * A null map gives [{}]. The other two cases are handled below.
     */
    private static RequestBean buildMapRequest(String api, HashMap<String, Object> req) {
        RequestBean request = new RequestBean();

        String reqData = "[";
        if (req != null) {
            if (req.size() > 0) {
                // toJSONString of the map gives one object, so the brackets make a single-element
                // array: {"uid":"7"} becomes [{"uid":"7"}].
                reqData += JSON.toJSONString(req);
                reqData += "]";
            } else {
                // An empty map overwrites the opening bracket, so reqData is sent as an empty
                // string, not [].
                reqData = "";
            }

        } else {
            reqData = "[{}]";
        }
        request.api = api;
        request.reqData = reqData;

        return request;
    }


    /**
     * Sends reqData [{"id":<value>}]. With the enabled flag false and FORM set, OkHttpManager
     * sends api and reqData as two form fields.
     */
    public static void fetchUserInfoById(String api, String value, ResponseCallback callback) {
        // Each call builds a new adapter and sender, but both wrap the singleton client, so no
        // per-call connection state is created.
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        // UrlUtil builds the same GET_USER_INFO URL in every method of this class, so all of them
        // post to one endpoint and differ only in reqData.
        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        description.setRequestBean(buildKeyValueRequest(api, "id", value));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        // Asynchronous: returns right after enqueueing. The callback later gets onSuccess or
        // onError on the main thread.
        sender.post(description, callback);
    }

    //uid请求
    public static void fetchUserInfoByUid(String api, String value, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        // The bean is built twice, once for the log line and once for the request. The builders
        // have no side effects, so the logged text matches what is sent.
        LogUtil.logWay("http_img   " + buildKeyValueRequest(api, "uid", value));
        description.setRequestBean(buildKeyValueRequest(api, "uid", value));
        // These three settings together select the form branch. POST routes toRequest to the POST
        // builder, enabled false skips the JSON body, and FORM picks the two-field form over a raw
        // string or multipart body.
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }

    /**
     * Passes an empty string to buildSimpleRequest, so reqData is sent empty, not [{}].
     */
    public static void fetchUserInfo(String api, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildSimpleRequest(api, ""));
        description.setRequestBean(buildSimpleRequest(api, ""));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }

    /**
     * Sends the same request as fetchUserInfo, with an empty reqData.
     */
    public static void fetchUserInfoAgain(String api, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildSimpleRequest(api, ""));
        description.setRequestBean(buildSimpleRequest(api, ""));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }


    /**
     * The raw HashMap is forwarded to buildMapRequest. A null map sends [{}] and an empty map
     * sends an empty reqData.
     */
    public static void fetchUserInfoWithMap(String api, HashMap map, ResponseCallback callback) {
        // The map is read when the bean is built, before this method returns, not when the request
        // later runs.
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildMapRequest(api, map));
        description.setRequestBean(buildMapRequest(api, map));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }

    /**
     * reqData is the fastjson form of req inside a one-element array.
     */
    public static void fetchUserInfoWithBean(String api, BaseReq req, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildBeanRequest(api, req));
        description.setRequestBean(buildBeanRequest(api, req));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }


    /**
     * Gives callers the same kind of sender the fetch methods build, for requests whose
     * ParamDescription they set up themselves, including the sync get and post.
     */
    public static RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> createRequestSender() {
        return new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));
    }

    /**
     * Same request as fetchUserInfoById. This variant also logs the built bean before sending.
     */
    public static void fetchUserInfoByIdLogged(String api, String value, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildKeyValueRequest(api, "id", value));
        description.setRequestBean(buildKeyValueRequest(api, "id", value));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }

    /**
     * Identical to fetchUserInfoWithMap: map-based reqData in a form POST to the user info URL.
     */
    public static void fetchUserInfoWithMapAgain(String api, HashMap map, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildMapRequest(api, map));
        description.setRequestBean(buildMapRequest(api, map));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }

    /**
     * Same map-based form POST, logging the bean first like the other map variants.
     */
    public static void fetchUserInfoWithMapLogged(String api, HashMap map, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildMapRequest(api, map));
        description.setRequestBean(buildMapRequest(api, map));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }

    /**
     * Same as fetchUserInfo: the empty-string argument leaves reqData empty.
     */
    public static void fetchUserInfoAlt(String api, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildSimpleRequest(api, ""));
        description.setRequestBean(buildSimpleRequest(api, ""));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }


    /**
     * Sends once, with the same map-based request as fetchUserInfoWithMap. Nothing here repeats
     * the call.
     */
    public static void fetchUserInfoWithMapRetry(String api, HashMap map, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildMapRequest(api, map));
        description.setRequestBean(buildMapRequest(api, map));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }

    /**
     * Same map-based form POST as fetchUserInfoWithMap.
     */
    public static void fetchUserInfoWithMapSecond(String api, HashMap map, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildMapRequest(api, map));
        description.setRequestBean(buildMapRequest(api, map));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }

    /**
     * Passes null to buildSimpleRequest, the only caller that does, so reqData is sent as [{}].
     */
    public static void fetchUserInfoWithNull(String api, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildSimpleRequest(api, null));
        description.setRequestBean(buildSimpleRequest(api, null));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }
}
