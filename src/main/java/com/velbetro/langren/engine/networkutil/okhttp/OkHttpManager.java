package com.velbetro.langren.engine.networkutil.okhttp;

import com.alibaba.fastjson.JSON;
import com.velbetro.langren.engine.networkutil.basehttp.ParamDescription;
import com.velbetro.langren.engine.networkutil.basehttp.TimeoutConstants;
import com.velbetro.langren.utils.LogUtil;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.aa;
import okhttp3.k;
import okhttp3.r;
import okhttp3.v;
import okhttp3.w;
import okhttp3.x;
import okhttp3.z;

/**
 * Holds one shared client and turns a ParamDescription into a request for it.
 */
public class OkHttpManager implements TimeoutConstants {
    private static OkHttpManager instance;
    public static final v MEDIA_MIXED = v.a("multipart/mixed");
    public static final v MEDIA_ALTERNATIVE = v.a("multipart/alternative");
    public static final v MEDIA_DIGEST = v.a("multipart/digest");
    public static final v MEDIA_PARALLEL = v.a("multipart/parallel");
    public static final v MEDIA_FORM_DATA = v.a("multipart/form-data");
    private static final v MEDIA_PNG = v.a("image/png");
    public static final v MEDIA_JSON = v.a("application/json; charset=utf-8");
    public static final v MEDIA_FORM_URLENCODED = v.a("application/x-www-form-urlencoded");

    private x client;


    /**
     * Built once, with the 5-second setting below. Every adapter created from getInstance shares
     * this client.
     */
    private OkHttpManager() {
        client = new x.a()
                .a(5L, TimeUnit.SECONDS)
                .a(new k())
                .c();
    }

    /**
     * The lock is taken only while instance is still null. Once it is set, later calls return it
     * without synchronizing.
     */
    public static OkHttpManager getInstance() {
        if (instance == null) {
            synchronized (OkHttpManager.class) {
                if (instance == null) {
                    instance = new OkHttpManager();
                }
            }
        }
        return instance;
    }

    public x getClient() {
        return client;
    }


    /**
     * Returns null for any method other than GET or POST. The result is passed straight on to the
     * client by the adapter.
     */
    public static z toRequest(ParamDescription description) {
        z request = null;
        switch (description.getMethod()) {
            case GET:
                request = toGetRequest(description);
                break;
            case POST:
                request = toPostRequest(description);
                break;
        }
        return request;
    }

    /**
     * Header entries with a null value are skipped here, while toGetRequest sends them as "". The
     * body kind is picked in this order: the enabled flag, then BINARY, then FORM, and otherwise
     * multipart.
     */
    private static z toPostRequest(ParamDescription description) {
        String url = description.getUrl();
        z.a builder = new z.a().a(url);


        //设置请求头
        Map<String, String> headers = description.getHeaders();
        if (headers != null && headers.size() > 0) {
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                if (headers.get(key) != null) {
                    builder.a(key, headers.get(key));
                }
            }
        }

        z request;


        // When enabled, the request bean serialized by fastjson is the JSON body. Without a bean,
        // the encoding string is sent instead, and buildJsonBody turns null into "".
        if (description.getEnabled()) {
            //普通json请求
            LogUtil.logInfo("http_img", "normal");
            request = builder.a(buildJsonBody(description.getRequestBean() == null ? description.getEncoding() : JSON.toJSONString(description.getRequestBean()))).d();
        } else {
            if (description.getContentType() != null && description.getContentType() == ParamDescription.ContentTypeEnum.BINARY) {
                //以string作为请求体
                LogUtil.logInfo("http_img", "string");
                String rawBody = description.getMimeType();
                request = builder.a(aa.a(MEDIA_JSON, rawBody.getBytes())).d();
                LogUtil.logInfo("http_img", "request :" + request.d().toString());
            } else if (description.getContentType() != null && description.getContentType() == ParamDescription.ContentTypeEnum.FORM) {
                //两个参数的参数转换
                LogUtil.logInfo("http_img", "form" + description.getRequestBean().toString());
                // Only the bean's api and reqData fields go into the form. A null request bean
                // throws here and in the log line above.
                aa body = new r.a()
                        .a("api", description.getRequestBean().api)
                        .a("reqData", description.getRequestBean().reqData)
                        .a();
                request = builder.a(body).d();
                LogUtil.logInfo("http_img", "request :" + body.b().toString() + "   " + request.c().toString());
            } else {
                //multiple请求
                LogUtil.logInfo("http_img", "multiple");
                // A null body map yields a null body (see buildMultipartBody).
                request = builder.a(buildMultipartBody(description.getBody())).d();
            }
        }

        return request;
    }

    /**
     * Each map key decides how its entries are added. Under FILE, each entry becomes a PNG part
     * whose field name is also its file name. Under any other key, each entry becomes a plain
     * field. Values are cast to String. Returns null when the map itself is null.
     */
    private static aa buildMultipartBody(Map<ParamDescription.ContentTypeEnum, Map<String, Object>> requestBodys) {
        w body = null;
        if (requestBodys == null) {
            return null;
        } else {
            w.a multiBody = new w.a();
            multiBody.a(MEDIA_FORM_DATA);

            Set<ParamDescription.ContentTypeEnum> set = requestBodys.keySet();
            for (ParamDescription.ContentTypeEnum key : set) {
                Map<String, Object> tiFileRequestBodys = requestBodys.get(key);
                switch (key) {
                    case FILE:
                        if (tiFileRequestBodys.keySet() != null) {
                            for (String name : tiFileRequestBodys.keySet()) {
                                if (tiFileRequestBodys.get(name) == null) {
                                    multiBody.a(name, name, aa.a(MEDIA_PNG, new File("")));
                                } else {
                                    multiBody.a(name, name, aa.a(MEDIA_PNG, new File((String) tiFileRequestBodys.get(name))));
                                }
                            }
                        }
                        break;
                    default:
                        // A null inner map for a key throws when its key set is read, both here
                        // and in the FILE branch.
                        for (String name : tiFileRequestBodys.keySet()) {
                            multiBody.a(name, (String) tiFileRequestBodys.get(name));
                        }

                        break;
                }
            }

            body = multiBody.a();
        }
        return body;
    }

    /**
     * Returns null when the url is null. Null header values are sent as "", so every key in the
     * map is still present in the request.
     */
    private static z toGetRequest(ParamDescription description) {
        String url = description.getUrl();
        if (url == null) {
            return null;
        }
        z.a builder = new z.a().a(url);

        //设置请求头
        Map<String, String> headers = description.getHeaders();
        if (headers != null && headers.size() > 0) {
            Set<String> keys = headers.keySet();

            for (String key : keys) {
                String value = "";
                if (headers.get(key) != null) {
                    value = headers.get(key);
                }
                builder.a(key, value);
            }
        }


        return builder.a().d();
    }

    private static aa buildJsonBody(String json) {
        return aa.a(MEDIA_JSON, (json == null ? "" : json));
    }
}
