/*
 * Receives OkHttp call results on a background thread, moves them to the main thread, and turns
 * them into onSuccess or onError. A 200 body is parsed as an OverallBean: code 0 means success,
 * and otherwise errcode chooses the error type. Non-200 statuses and transport failures become
 * error codes that dispatchErrorCode maps back to an error type. Subclasses receive onSuccess and
 * onError on the main looper.
 */
package com.velbetro.langren.engine.networkutil.service;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.velbetro.langren.engine.handler.WeakHandler;
import com.velbetro.langren.engine.networkutil.basehttp.HttpCallback;
import com.velbetro.langren.engine.networkutil.basehttp.KeyValuePair;
import com.velbetro.langren.engine.networkutil.basehttp.NormalFailed;
import com.velbetro.langren.engine.networkutil.responsebean.base.OverallBean;
import com.velbetro.langren.utils.LogUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Turns HTTP results into onSuccess and onError calls. Results are posted to the main thread
 * through mainThreadPoster, a plain Handler, so a posted result stays queued until it runs.
 */
public abstract class ResponseCallback extends WeakHandler implements HttpCallback {

    public static final int SUCCESS_RESULT_CODE = 98766;
    public static final String SUCCESS_RESULT_KEY = "success_result_key";
    public static final int FAILURE_RESULT_CODE = 98765;
    public static final String FAILURE_TYPE_KEY = "failure_type_key";
    public static final String LOG_TAG = LogUtil.getClassTag(ResponseCallback.class);

    private Handler mainThreadPoster;

    public ResponseCallback() {
        // Bound to the main looper at construction, so the callback can be created on any thread
        // and still deliver on the main thread.
        mainThreadPoster = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        LogUtil.logInfo("http_img", "code = " + response.code() + " result = " + response.toString());

        // Only status 200 reads the body. Any other status closes it unread and reports OTHERS.
        if (response.code() == 200) {
            // string() reads the whole body into memory and closes it. This runs on OkHttp's
            // thread, so parsing waits for the posted Runnable.
            String value = response.body().string();
            LogUtil.logInfo("http_img", "code = " + response.code() + " result = " + value + "线程 = " + Thread.currentThread().getName());
            // The success branch of dispatchResult never reads errorCode, so -1 has no effect.
            dispatchResult(true, value, -1);
        } else {
            // Closing the unread body releases the connection back to the pool.
            response.body().close();
            dispatchResult(false, null, NormalFailed.ErrorType.OTHERS.mErrorCode);
        }

    }


    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        LogUtil.logInfo("http_img", "异常信息" + e.toString());
        dispatchResult(false, null, NormalFailed.ErrorType.CONNECTION_FAILED.mErrorCode);
    }

    private void dispatchResult(final boolean isSuccess, final String result, final int errorCode) {
        // Only the flag, the string and the code cross threads, captured as finals. The Call is
        // not passed, so the later handlers always receive a null Call.
        mainThreadPoster.post(new Runnable() {
            @Override
            public void run() {
                if (isSuccess) {
                    parseBody(result, null);
                } else {
                    dispatchErrorCode(errorCode, null);
                }
            }
        });
    }


    private void parseBody(final String result, final Call call) {
        OverallBean operateBean = null;
        try {
            // A parse exception reports OTHERS once and leaves operateBean null, so nothing else
            // runs.
            operateBean = JSON.parseObject(result, OverallBean.class);
        } catch (Exception e) {
            NormalFailed normalFailed = new NormalFailed(call);
            normalFailed.setErrorType(NormalFailed.ErrorType.OTHERS);
            onError(normalFailed);
            e.printStackTrace();
        }
        if (operateBean != null) {
            // getCode decides success, and getErrcode is read only on failure. For example, code 1
            // with errcode 501 reports SERVER_ERROR with the server's errmsg.
            if (operateBean.getCode() == 0) {
                onSuccess(new KeyValuePair<Call, Response>(operateBean.getValue(), call));
            } else {
                NormalFailed failed = new NormalFailed(call);
                failed.setMessage(operateBean.getErrmsg());
                switch (operateBean.getErrcode()) {
                    case 500:
                        failed.setErrorType(NormalFailed.ErrorType.AUTHENTICATE_FAILED);
                        onError(failed);
                        break;
                    case 501:
                        failed.setErrorType(NormalFailed.ErrorType.SERVER_ERROR);
                        onError(failed);
                        break;
                    case 502:
                        failed.setErrorType(NormalFailed.ErrorType.SERVER_ERROR);
                        onError(failed);
                        break;
                    default:
                        failed.setErrorType(NormalFailed.ErrorType.OTHERS);
                        onError(failed);
                        break;
                }
            }
        }
    }

    private void dispatchErrorCode(int errorCode, Call call) {
        NormalFailed.ErrorType errorType = null;
        // Maps the code back to its enum by scanning every value. If two types shared a code, the
        // last one would win.
        for (NormalFailed.ErrorType type : NormalFailed.ErrorType.values()) {
            if (type.mErrorCode == errorCode) {
                errorType = type;
            }
        }
        if (errorType == null) {
            NormalFailed failed = new NormalFailed(NormalFailed.ErrorType.OTHERS, call);
            onError(failed);
        }
        // Only CONNECTION_FAILED and OTHERS produce an onError here. Any other matched type
        // returns without a callback.
        switch (errorType) {
            case CONNECTION_FAILED:
                onError(new NormalFailed(NormalFailed.ErrorType.CONNECTION_FAILED, call));
                break;
            case OTHERS:
                onError(new NormalFailed(NormalFailed.ErrorType.OTHERS, call));
                break;
        }

    }

}
