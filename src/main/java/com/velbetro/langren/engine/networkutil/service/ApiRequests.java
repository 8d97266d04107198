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
 * Static helpers that each send a FORM POST to GET_USER_INFO. The first argument, named token,
 * always goes into the bean's api field. reqData carries a JSON array string. Each call makes a
 * new RequestSender over the shared OkHttpManager client.
 */
public class ApiRequests {
    public static final String TOKEN_KEY = "token";

    /**
     * reqData is built by concatenation, with key and value inserted verbatim between quotes. For
     * example, key "id" and value "42" give [{"id":"42"}].
     */
    private static RequestBean buildKeyValueRequest(String api, String key, String value) {
        RequestBean request = new RequestBean();

        String reqData = "[{\"" + key + "\":\"" + value + "\"}]";
        request.api = api;
        request.reqData = reqData;

        return request;
    }

    /**
     * Only a null value produces [{}]. Any non-null value, including "", leaves reqData as "", and
     * the value itself is never placed in the request.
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
     * Wraps the fastjson form of req in brackets, so one object becomes a one-element array, e.g.
     * [{"a":1}].
     */
    private static RequestBean buildBeanRequest(String api, BaseReq req) {
        RequestBean request = new RequestBean();

        String reqData = "[" + JSON.toJSONString(req) + "]";
        request.api = api;
        request.reqData = reqData;

        return request;
    }

    /**
     * A null map gives [{}] and an empty map gives "". A non-empty map gives its JSON in brackets,
     * e.g. {"uid":"7"} gives [{"uid":"7"}].
     */
    private static RequestBean buildMapRequest(String api, HashMap<String, Object> req) {
        RequestBean request = new RequestBean();

        String reqData = "[";
        if (req != null) {
            if (req.size() > 0) {
                reqData += JSON.toJSONString(req);
                reqData += "]";
            } else {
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
     * Sends reqData [{"id":<gameNumber>}]. With the enabled flag false and FORM set, OkHttpManager
     * sends api and reqData as two form fields.
     */
    public static void fetchUserInfoById(String token, String gameNumber, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        description.setRequestBean(buildKeyValueRequest(token, "id", gameNumber));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }

    //uid请求
    public static void fetchUserInfoByUid(String token, String gameNumber, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildKeyValueRequest(token, "uid", gameNumber));
        description.setRequestBean(buildKeyValueRequest(token, "uid", gameNumber));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }

    /**
     * Sends reqData "" because buildSimpleRequest gets "", not null. fetchUserInfoWithNull is the
     * variant that sends [{}].
     */
    public static void fetchUserInfo(String token, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildSimpleRequest(token, ""));
        description.setRequestBean(buildSimpleRequest(token, ""));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }

    /**
     * Sends the same request as fetchUserInfo.
     */
    public static void fetchUserInfoAgain(String token, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildSimpleRequest(token, ""));
        description.setRequestBean(buildSimpleRequest(token, ""));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }


    /**
     * map may be null (reqData [{}]) or empty (reqData ""). It is a raw HashMap, so its values are
     * serialized by fastjson as they stand.
     */
    public static void fetchUserInfoWithMap(String token, HashMap map, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildMapRequest(token, map));
        description.setRequestBean(buildMapRequest(token, map));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }

    public static void fetchUserInfoWithBean(String token, BaseReq req, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildBeanRequest(token, req));
        description.setRequestBean(buildBeanRequest(token, req));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }


    /**
     * For callers that fill in their own ParamDescription. Each call returns a new sender over the
     * shared client.
     */
    public static RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> createRequestSender() {
        return new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));
    }

    /**
     * Sends the same request as fetchUserInfoById.
     */
    public static void fetchUserInfoByIdLogged(String token, String gameNumber, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildKeyValueRequest(token, "id", gameNumber));
        description.setRequestBean(buildKeyValueRequest(token, "id", gameNumber));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }

    /**
     * Sends the same request as fetchUserInfoWithMap.
     */
    public static void fetchUserInfoWithMapAgain(String token, HashMap map, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildMapRequest(token, map));
        description.setRequestBean(buildMapRequest(token, map));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }

    /**
     * Sends the same request as fetchUserInfoWithMap.
     */
    public static void fetchUserInfoWithMapLogged(String token, HashMap map, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildMapRequest(token, map));
        description.setRequestBean(buildMapRequest(token, map));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }

    /**
     * Sends the same request as fetchUserInfo, with reqData "".
     */
    public static void fetchUserInfoAlt(String token, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildSimpleRequest(token, ""));
        description.setRequestBean(buildSimpleRequest(token, ""));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }


    /**
     * Sends the same request as fetchUserInfoWithMap.
     */
    public static void fetchUserInfoWithMapRetry(String token, HashMap map, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildMapRequest(token, map));
        description.setRequestBean(buildMapRequest(token, map));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }

    /**
     * Sends the same request as fetchUserInfoWithMap.
     */
    public static void fetchUserInfoWithMapSecond(String token, HashMap map, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildMapRequest(token, map));
        description.setRequestBean(buildMapRequest(token, map));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }

    /**
     * The only helper here that passes null to buildSimpleRequest, so its reqData is [{}].
     */
    public static void fetchUserInfoWithNull(String token, ResponseCallback callback) {
        RequestSender<Response, ResponseCallback, OkHttpAdapter<ResponseCallback>> sender = new RequestSender<>(new OkHttpAdapter<ResponseCallback>(OkHttpManager.getInstance()));

        ParamDescription<RequestBean> description = new ParamDescription<>();

        description.setUrl(UrlUtil.buildUrl(UrlUtil.BizUrlPart.GET_USER_INFO));
        LogUtil.logWay("http_img   " + buildSimpleRequest(token, (String) null));
        description.setRequestBean(buildSimpleRequest(token, (String) null));
        description.setContentType(ParamDescription.ContentTypeEnum.FORM);
        description.setEnabled(false);
        description.setMethod(CallMethod.POST);
        sender.post(description, callback);
    }
}
