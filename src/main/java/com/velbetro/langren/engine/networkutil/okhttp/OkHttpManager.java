/*
 * Holds one process-wide OkHttpClient and turns a ParamDescription into an okhttp3 Request.
 * toRequest picks the GET or POST builder from the description's method. The POST builder then
 * picks a JSON, raw string, two-field form or multipart body from the enabled flag and the content
 * type. The client is created once inside getInstance, and OkHttpAdapter reads it on every call,
 * so all requests share its connection pool and its 5 second connect timeout.
 */
package com.velbetro.langren.engine.networkutil.okhttp;

import com.alibaba.fastjson.JSON;
import com.velbetro.langren.engine.networkutil.basehttp.ParamDescription;
import com.velbetro.langren.engine.networkutil.basehttp.TimeoutConstants;
import com.velbetro.langren.utils.LogUtil;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OkHttpManager implements TimeoutConstants {
    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance.
     */
    private static volatile OkHttpManager instance;
    public static final MediaType MEDIA_MIXED = MediaType.parse("multipart/mixed");
    public static final MediaType MEDIA_ALTERNATIVE = MediaType.parse("multipart/alternative");
    public static final MediaType MEDIA_DIGEST = MediaType.parse("multipart/digest");
    public static final MediaType MEDIA_PARALLEL = MediaType.parse("multipart/parallel");
    public static final MediaType MEDIA_FORM_DATA = MediaType.parse("multipart/form-data");
    private static final MediaType MEDIA_PNG = MediaType.parse("image/png");
    public static final MediaType MEDIA_JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType MEDIA_FORM_URLENCODED = MediaType.parse("application/x-www-form-urlencoded");

    /**
     * Built once in the private constructor and never replaced.
     */
    private OkHttpClient client;


    private OkHttpManager() {
        client = new OkHttpClient.Builder()
                .connectTimeout(5L, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool())
                .build();
    }

    public static OkHttpManager getInstance() {
        // Double-checked locking: only the first callers enter the synchronized block, and the
        // inner check stops a second thread from building another client.
        if (instance == null) {
            synchronized (OkHttpManager.class) {
                if (instance == null) {
                    instance = new OkHttpManager();
                }
            }
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }


    public static Request toRequest(ParamDescription description) {
        Request request = null;
        // Any method other than GET or POST falls through, and the method returns null.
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

    private static Request toPostRequest(ParamDescription description) {
        String url = description.getUrl();
        Request.Builder builder = new Request.Builder().url(url);


        //设置请求头
        Map<String, String> headers = description.getHeaders();
        // Headers with null values are skipped. header() replaces an earlier value for the same
        // name.
        if (headers != null && headers.size() > 0) {
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                if (headers.get(key) != null) {
                    builder.header(key, headers.get(key));
                }
            }
        }

        Request request;


        // When enabled is true the body is JSON: the request bean serialized with fastjson, or the
        // description's encoding string when no bean is set.
        if (description.getEnabled()) {
            //普通json请求
            LogUtil.logInfo("http_img", "normal");
            request = builder.post(buildJsonBody(description.getRequestBean() == null ? description.getEncoding() : JSON.toJSONString(description.getRequestBean()))).build();
        } else {
            if (description.getContentType() != null && description.getContentType() == ParamDescription.ContentTypeEnum.BINARY) {
                //以string作为请求体
                LogUtil.logInfo("http_img", "string");
                // The body text is taken from getMimeType and sent as bytes under the JSON media
                // type.
                String rawBody = description.getMimeType();
                request = builder.post(RequestBody.create(MEDIA_JSON, rawBody.getBytes())).build();
                LogUtil.logInfo("http_img", "request :" + request.body().toString());
            } else if (description.getContentType() != null && description.getContentType() == ParamDescription.ContentTypeEnum.FORM) {
                //两个参数的参数转换
                LogUtil.logInfo("http_img", "form" + description.getRequestBean().toString());
                // FormBody sends application/x-www-form-urlencoded with exactly two fields, api
                // and reqData, taken from the request bean. Every fetch method in ApiRequests
                // selects this branch.
                RequestBody body = new FormBody.Builder()
                        .add("api", description.getRequestBean().api)
                        .add("reqData", description.getRequestBean().reqData)
                        .build();
                request = builder.post(body).build();
                LogUtil.logInfo("http_img", "request :" + body.contentType() + "   " + request.headers().toString());
            } else {
                //multiple请求
                LogUtil.logInfo("http_img", "multiple");
                // Any other content type ends here, and so does a null content type.
                request = builder.post(buildMultipartBody(description.getBody())).build();
            }
        }

        return request;
    }

    private static RequestBody buildMultipartBody(Map<ParamDescription.ContentTypeEnum, Map<String, Object>> requestBodys) {
        MultipartBody body = null;
        // A null map yields a null body rather than an empty multipart body.
        if (requestBodys == null) {
            return null;
        } else {
            MultipartBody.Builder multiBody = new MultipartBody.Builder();
            // The form-data type makes each entry a Content-Disposition form-data part.
            multiBody.setType(MEDIA_FORM_DATA);

            Set<ParamDescription.ContentTypeEnum> set = requestBodys.keySet();
            for (ParamDescription.ContentTypeEnum key : set) {
                Map<String, Object> parts = requestBodys.get(key);
                // FILE entries become image/png file parts whose filename equals the field name
                // and whose value is a file path. Every other key's entries are added as plain
                // text fields, so their values must be Strings or the cast throws
                // ClassCastException. Parts appear in the map's iteration order.
                switch (key) {
                    case FILE:
                        if (parts.keySet() != null) {
                            for (String name : parts.keySet()) {
                                if (parts.get(name) == null) {
                                    multiBody.addFormDataPart(name, name, RequestBody.create(MEDIA_PNG, new File("")));
                                } else {
                                    multiBody.addFormDataPart(name, name, RequestBody.create(MEDIA_PNG, new File((String) parts.get(name))));
                                }
                            }
                        }
                        break;
                    default:
                        for (String name : parts.keySet()) {
                            multiBody.addFormDataPart(name, (String) parts.get(name));
                        }

                        break;
                }
            }

            body = multiBody.build();
        }
        return body;
    }

    private static Request toGetRequest(ParamDescription description) {
        String url = description.getUrl();
        // A null URL yields a null request instead of reaching the builder.
        if (url == null) {
            return null;
        }
        Request.Builder builder = new Request.Builder().url(url);

        //设置请求头
        Map<String, String> headers = description.getHeaders();
        if (headers != null && headers.size() > 0) {
            Set<String> keys = headers.keySet();

            for (String key : keys) {
                // Unlike the POST path, a null header value is sent as an empty string rather than
                // skipped.
                String value = "";
                if (headers.get(key) != null) {
                    value = headers.get(key);
                }
                builder.header(key, value);
            }
        }


        return builder.get().build();
    }

    private static RequestBody buildJsonBody(String json) {
        // A null JSON string becomes an empty body.
        return RequestBody.create(MEDIA_JSON, (json == null ? "" : json));
    }
}
