/*
 * Retrofit interface for the server API: each call returns an Observable that sends the request
 * when subscribed and takes a caller-supplied header map. Four methods post the same form fields
 * to one endpoint and differ only in the type the response body is converted to; uploadHead sends
 * a single multipart file part.
 */
package com.velbetro.langren.engine.handler;

import com.google.gson.JsonObject;
import com.velbetro.langren.bean.DateBean;
import com.velbetro.langren.bean.FriendsBean;

import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import rx.Observable;

/**
 * @描述 .api解析
 */
public interface ApiService {

    @FormUrlEncoded
    @POST("mobilegw/mgw")
    Observable<DateBean> postDate(@FieldMap Map<String, String> request, @HeaderMap Map<String,String> header);

    //上传头像
    @Multipart
    @POST("mobilegw/file/headUpload")
    Observable<JsonObject> uploadHead(@Part MultipartBody.Part file, @HeaderMap Map<String, String> header);

    /**
     * postJson and postJsonBase have identical signatures; callers choose between them by which
     * header map they pass.
     */
    @FormUrlEncoded
    @POST("mobilegw/mgw")
    Observable<JsonObject> postJson(@FieldMap Map<String, String> request, @HeaderMap Map<String, String> headers);

    @FormUrlEncoded
    @POST("mobilegw/mgw")
    Observable<FriendsBean> postFriends(@FieldMap Map<String, String> request, @HeaderMap Map<String, String> headers);

    @FormUrlEncoded
    @POST("mobilegw/mgw")
    Observable<JsonObject> postJsonBase(@FieldMap Map<String, String> request, @HeaderMap Map<String, String> headers);
}
