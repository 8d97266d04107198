/*
 * Singleton that sends the app's HTTP API calls through Retrofit and RxJava and reports each
 * outcome to a ResponseCallback on the Android main thread, tagged with the integer type the
 * caller passed. request uses that type to pick the Retrofit instance (the gateway address or the
 * one from setBaseUrl), the ApiService method and the header map. Both Retrofit instances share
 * one OkHttpClient, and their ApiService proxies are created lazily and discarded whenever their
 * address changes. setCallback has to come before request or uploadImage, because each call uses
 * the callback current at that moment.
 */
package com.velbetro.langren.engine.handler;

import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.velbetro.langren.bean.DateBean;
import com.velbetro.langren.bean.FriendsBean;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.PrefUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ConnectionPool;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 *  类的说明：请求 单例管理类
 */

public class RequestManager {
    //单例包装===服务器地址
    private static RequestManager instance;
    /**
     * Base address for the type 1–10, 12 and 13 requests; only setBaseUrl sets it.
     */
    private String baseUrl;//动态域名地址
    /**
     * retrofit targets the gateway address from checkGateway, and dynamicRetrofit targets baseUrl;
     * both share the one OkHttpClient.
     */
    private Retrofit retrofit, dynamicRetrofit;
    /**
     * headers holds the fixed client headers; sessionHeaders is a copy of them plus session id and
     * user id, built on first need and reused until clearSessionHeaders.
     */
    private Map<String, String> params, headers, sessionHeaders;

    ///==客户端
    private OkHttpClient client;
    private OkHttpClient.Builder clientBuilder;
    /**
     * Proxy on dynamicRetrofit, created lazily and set to null by setBaseUrl so the next request
     * rebuilds it against the new address.
     */
    ApiService dateService;
    /**
     * Proxy on retrofit, created lazily and set to null by checkGateway when the gateway address
     * changes.
     */
    ApiService apiService;
    // ---回调
    private ResponseCallback callback;
    private String gatewayUrl;//当前服务器地址(gateway.url)

    /**
     * Builds the client settings, the common headers and the gateway Retrofit; it runs once, from
     * getInstance.
     */
    private RequestManager(){
        initClient();
    }

    /**
     * 拦截器
      */
    private void initClient() {
        try{
            clientBuilder = new OkHttpClient.Builder();
            // Rebuilds each request with its own method and body, so as written the request goes
            // out unchanged.
            clientBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    //按原请求方法和请求体重新构建请求
                    Request original = chain.request();
                    Request request = original
                            .newBuilder()
                            .method(original.method(),original.body())
                            .build();
                    return chain.proceed(request);
                }
            })
                    .connectTimeout(20L, TimeUnit.SECONDS)
                    .readTimeout(20L,TimeUnit.SECONDS)
                    .writeTimeout(20L, TimeUnit.SECONDS)
                    .connectionPool(new ConnectionPool());
            //初始公共请求头部
            headers = new HashMap<>();
            headers.put("x-did", BaseApplication.getTelephonyDeviceId());
            headers.put("x-client", "mga");
            headers.put("x-app-version",BaseApplication.getVersionName());
            headers.put("x-sign", "android");
            // Runs last because createRetrofit builds the client from clientBuilder, which must
            // already carry the interceptor and timeouts.
            checkGateway();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The server is the one the system property gateway.url names (http://gateway.example/ when
     * it is not set); when the setting changes, later requests go to the new server.
     */
    private void checkGateway() {
        String url = System.getProperty("gateway.url", "http://gateway.example/");
        // The first call always rebuilds, since gatewayUrl starts null; later calls rebuild only
        // when the property value differs.
        if (!url.equals(gatewayUrl)) {
            gatewayUrl = url;
            retrofit = createRetrofit(url);
            // Forces request and uploadImage to recreate the proxy on the new Retrofit.
            apiService = null;
        }
    }

    /**
     * 单例--获取管理类
      * @return RequestManager
     */
    public static RequestManager getInstance(){
        if (instance == null){
            synchronized (RequestManager.class){
                if (instance == null){
                    instance = new RequestManager();
                }
            }
        }return instance;
    }

    /**
     * ---设置响应 回调
      * @param callback ResponseCallback
     */
    public RequestManager setCallback(ResponseCallback callback){
        this.callback = callback;
        // Returns the singleton so calls can chain, as in setCallback(cb).request(...).
        return instance;
    }

    /**
     * 设置请求访问的baseUrl地址
      * @param url url
     */
    public void setBaseUrl(String url){
        this.baseUrl = url;
        // The new Retrofit is built at once, so an invalid url throws here and not on the next
        // request.
        this.dynamicRetrofit = createRetrofit(baseUrl);
        // Dropping the proxy makes the next request that uses the dynamic address create one on
        // the new Retrofit.
        this.dateService = null;
    }

    /**
     * 网络访问-----api----
      * @param api data
      * @param reqData data
      * @param type type
     */
    public void request(String api, String reqData, final int type){
        // Captured now, so a setCallback made while this request is in flight does not redirect
        // its result.
        final ResponseCallback callback = this.callback;
        checkGateway();
        if (api == null) LogUtil.logWay("网络请求：api:" + api + "\nreqDte:"+ reqData+"\n类型："+ type);
        params = new HashMap<>();//每个请求一份参数:请求发出前,后一个请求不会改写它
        params.put("api", api);
        if (!TextUtils.isEmpty(reqData))
            params.put("reqData", reqData);
        // Created up front because types 21, 28 and 33, the JSON types and the default case use it
        // without a null check.
        if (apiService == null) {
            apiService = retrofit.create(ApiService.class);
        }
        // Built only while sessionHeaders is null, so the session id and uid are read from prefs
        // once; new values take effect only after clearSessionHeaders.
        if (type != 22 && type != 23 && type != 24 && type != 34 && sessionHeaders == null) {//除22、23、24、34外的请求携带会话头
            sessionHeaders = new HashMap<>();
            sessionHeaders.putAll(headers);
            LogUtil.logWay("x-uid=" + PrefUtil.getInt(BaseApplication.getContext(), "uid"));
            sessionHeaders.put("x-sid", PrefUtil.getString(BaseApplication.getContext(), "msession"));
            sessionHeaders.put("x-uid", ""+PrefUtil.getInt(BaseApplication.getContext(), "uid"));
        }
        // Example: type 11 has no case and falls to the default, which posts through the gateway
        // with session headers and delivers a DateBean.
        switch (type){
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
                try {
                    // This is still null if setBaseUrl was never called; building with a null
                    // address throws and ends in the catch below.
                    if (dynamicRetrofit == null){
                        dynamicRetrofit = createRetrofit(baseUrl);
                    }
                    if (dateService == null) {
                        dateService = dynamicRetrofit.create(ApiService.class);
                    }
                    // Unlike the other cases, this one posts to the address from setBaseUrl
                    // instead of the gateway.
                    dateService.postDate(params, sessionHeaders)
                            .subscribeOn(Schedulers.io())//线程一
                            .observeOn(AndroidSchedulers.mainThread())//线程二
                            .subscribe(new Subscriber<Object>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    // Network, HTTP status and conversion errors arrive here on
                                    // the main thread with the caller's type.
                                    callback.onFailure(e, type);
                                }

                                @Override
                                public void onNext(Object object) {
                                    // The cast holds because postDate declares DateBean, and Gson
                                    // has already converted the body.
                                    handleResult((DateBean) object);
                                }

                                public void handleResult(DateBean dateBean){
                                    callback.onSuccess(dateBean, type);
                                }
                            });
                }catch (Exception e){
                    // Failures that happen while building the call are reported from the calling
                    // thread, not the main thread.
                    callback.onFailure(e, type);
                    e.printStackTrace();
                }
                break;
            // Same gateway proxy and session headers, with the response converted to FriendsBean.
            case 21:
            case 28:
            case 33:
                apiService.postFriends(params,sessionHeaders)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Object>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                callback.onFailure(e, type);
                            }

                            @Override
                            public void onNext(Object data) {
                                handleResult((FriendsBean) data);
                            }

                            public void handleResult(FriendsBean dataBean){
                                callback.onSuccess(dataBean, type);
                            }
                        });
                break;
            // These types go out with only the fixed client headers and no session headers, and
            // the response is handed over as a JSON string.
            case 22:
            case 23:
            case 24:
            case 34:
                if (apiService == null) {
                    apiService = retrofit.create(ApiService.class);
                }
                apiService.postJsonBase(params,headers)
                        .subscribeOn(Schedulers.io()) // 切换到新线程--被观察者所在的线程
                        .observeOn(AndroidSchedulers.mainThread())// 切换到主线程--观察者所在的线程
                        .subscribe(new Subscriber<Object>() {

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                callback.onFailure(e, type);
                            }

                            @Override
                            public void onNext(Object data) {
                                handleResult((JsonObject)data);
                            }
                            public void handleResult(JsonObject dataBean){
                                // toString re-serializes the parsed JsonObject, so its formatting
                                // may differ from the raw body.
                                callback.onSuccess(dataBean.toString(), type);
                            }
                        });
                break;
            // Like the default case, but the body is parsed as a JsonObject and passed on in its
            // string form.
            case 27:
            case 35:
            case 37:
            case 38:
            case 39:
            case 42:
            case 43:
            case 44:
            case 46:
                apiService.postJson(params,sessionHeaders)
                        .subscribeOn(Schedulers.io()) // 切换到新线程--被观察者所在的线程
                        .observeOn(AndroidSchedulers.mainThread())// 切换到主线程--观察者所在的线程
                        .subscribe(new Subscriber<Object>() {

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                callback.onFailure(e, type);
                            }

                            @Override
                            public void onNext(Object data) {
                                handleResult((JsonObject)data);
                            }
                            public void handleResult(JsonObject dataBean){
                                callback.onSuccess(dataBean.toString(), type);
                            }
                        });
                break;
            default:
                apiService.postDate(params,sessionHeaders)
                        .subscribeOn(Schedulers.io()) // 切换到新线程--被观察者所在的线程
                        .observeOn(AndroidSchedulers.mainThread())// 切换到主线程--观察者所在的线程
                        .subscribe(new Subscriber<Object>() {

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                callback.onFailure(e, type);
                            }

                            @Override
                            public void onNext(Object data) {
                                handleResult((DateBean)data);
                            }
                            public void handleResult(DateBean dataBean){
                                callback.onSuccess(dataBean, type);
                            }
                        });
                break;
        }
    }

    /**
     * 上传头像
      * @param imagePath file
     */
    public void uploadImage(String imagePath, final int type) {
        // Same callback capture and gateway check as request.
        final ResponseCallback callback = this.callback;
        checkGateway();
        //创建file文件
        File file = new File(imagePath);
        // A missing file shows a toast and returns without calling the callback.
        if (!file.exists()) {
            Toast.makeText(BaseApplication.getContext(), "图片不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        //创建RequestBody, 其中"multipart/form-data"为上传类型
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);

        //创建Part
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), requestBody);
        if (apiService == null) {
            apiService = retrofit.create(ApiService.class);
        }
        // Sends the image as a multipart part named "file" under its own file name, with the fixed
        // headers only.
        apiService.uploadHead(part,headers)
                .subscribeOn(Schedulers.io()) // 切换到新线程--被观察者所在的线程
                .observeOn(AndroidSchedulers.mainThread())// 切换到主线程--观察者所在的线程
                .subscribe(new Subscriber<Object>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onFailure(e, type);
                    }

                    @Override
                    public void onNext(Object data) {
                        handleResult((JsonObject)data);
                    }
                    public void handleResult(JsonObject dataBean){
                        callback.onSuccess(dataBean.toString(), type);
                    }
                });
    }

    /**
     * 清除session头
     */
    public void clearSessionHeaders(){
        // The next request that carries session headers rebuilds them from the values in prefs at
        // that time.
        if (sessionHeaders != null) {
            sessionHeaders.clear();
            sessionHeaders = null;
        }
    }
    /**
     * 请求数据
      * @param baseUrl 服务器地址
      * @return Retrofit对象
     */
    private Retrofit createRetrofit(String baseUrl) {
        // Built once, so both Retrofit instances share one client and its connection pool; changes
        // to clientBuilder after this have no effect.
        if (client == null) {
            client = clientBuilder.build();
        }
        // Retrofit consults converters in the order they were added, so Gson is tried before
        // scalars for each body type.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    /**
     * 网络返回相应类型-结果直接返回
     */
    public interface ResponseCallback{
        /**
         * result is a DateBean or FriendsBean for those request types, and a JSON string for the
         * others.
         */
        void onSuccess(Object result, int type);

        /**
         * type is the value the caller passed, so one callback can tell apart the results of
         * requests of different types.
         */
        void onFailure(Throwable e, int type);
    }
}
