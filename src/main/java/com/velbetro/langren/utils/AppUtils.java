/*
 * Builds WeChat Pay requests and keeps app-wide payment state: one recharge dialog, the WeChat API
 * handle and the order number of the last request built. A caller shows the dialog, gets a prepay
 * id, then passes it to buildPayRequest. That method fills a PayReq, records orderNo and signs the
 * fields. getWxApi supplies the handle the request is sent through. The sign string is built by
 * buildSignParams in a fixed key order, joined by createSign and hashed by md5Hex.
 */
package com.velbetro.langren.utils;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.velbetro.langren.activity.MainActivity;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.views.RechargeDialog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AppUtils {

    /**
     * One dialog instance is reused by every show call, so its state carries over from one display
     * to the next.
     */
    private static RechargeDialog rechargeDialog;
    private static String orderNo;
    private static IWXAPI wxApi;

    public static void showRechargeDialog(FragmentManager manager) {
        if (rechargeDialog == null) {
            rechargeDialog = new RechargeDialog();
        }
        rechargeDialog.show(manager, "");
    }

    public static void dismissRechargeDialog() {
        if (rechargeDialog != null) {
            // The host activity is read before dismiss(), so the home refresh runs while the
            // dialog is still attached.
            FragmentActivity activity = rechargeDialog.getActivity();
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).refreshHomeFragment();
            }
            rechargeDialog.dismiss();
        }
    }

    /**
     * Returns the order number recorded by the most recent buildPayRequest call, or null if none
     * has been built yet.
     */
    public static String getOrderNo() {
        return orderNo;
    }

    public static IWXAPI getWxApi() {
        if (wxApi == null) {
            synchronized (AppUtils.class) {
                // Created once, then registered with the same app id that buildPayRequest puts
                // into each request.
                if (wxApi == null) {
                    wxApi = WXAPIFactory.createWXAPI(BaseApplication.getContext(), "YOUR_WX_APP_ID", true);
                    // 注册appId
                    wxApi.registerApp("YOUR_WX_APP_ID");
                }
            }
        }
        return wxApi;
    }

    public static PayReq buildPayRequest(String prepayId, String orderNo) {
        AppUtils.orderNo = orderNo;
        PayReq req = new PayReq();
        // currentTimeMillis gives 13 digits and the first 10 are whole seconds: 1234567890123
        // becomes "1234567890".
        String timeStamp = String.valueOf(System.currentTimeMillis()).substring(0, 10);
        req.appId = "YOUR_WX_APP_ID";
        req.partnerId = "YOUR_WX_PARTNER_ID";
        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        // The nonce is the 32-character MD5 hex of a random number from 0 to 999. md5Hex returns
        // null on failure, and then the whole request is returned as null.
        String nonceStr = md5Hex((String.valueOf(new Random().nextInt(1000))).getBytes());
        if (TextUtils.isEmpty(nonceStr)) {
            req = null;
        } else {
            req.nonceStr = nonceStr;
            req.timeStamp = timeStamp;
            req.sign = createSign(buildSignParams(req.appId, req.prepayId, req.nonceStr, req.timeStamp));
        }
        return req;
    }

    private static String md5Hex(byte[] source) {
        String s = null;
        char[] hexDigits = new char[]{
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
                'd', 'e', 'f'};
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(source);
            byte[] tmp = md.digest();
            char[] str = new char[tmp.length * 2];
            int k = 0;
            for (byte aTmp : tmp) {
                // The signed byte widens to an int with sign extension, and the mask keeps only
                // the high nibble. Byte 0xA5 becomes 0xFFFFFFA5, the shift gives 0x0FFFFFFA and
                // the mask gives 0xa. The low nibble 5 follows, so the output is "a5".
                str[k++] = hexDigits[aTmp >>> 4 & 0xf];
                str[k++] = hexDigits[aTmp & 0xf];
            }
            s = new String(str);
        } catch (Exception e) {
        }
        return s;
    }

    private static List<NameValuePair> buildSignParams(String appId, String prepayId, String nonceStr, String timeStamp) {
        // Keys are added in ascending order. createSign joins them in list order, so reordering
        // them changes the signature.
        List<NameValuePair> signParams = new LinkedList<>();
        signParams.add(new BasicNameValuePair("appid", appId));
        signParams.add(new BasicNameValuePair("noncestr", nonceStr));
        signParams.add(new BasicNameValuePair("package", "Sign=WXPay"));
        signParams.add(new BasicNameValuePair("partnerid", "YOUR_WX_PARTNER_ID"));
        signParams.add(new BasicNameValuePair("prepayid", prepayId));
        signParams.add(new BasicNameValuePair("timestamp", timeStamp));
        return signParams;
    }

    private static String createSign(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            sb.append(params.get(i).getName());
            sb.append('=');
            sb.append(params.get(i).getValue());
            sb.append('&');
        }
        // The hashed string looks like
        // appid=A&noncestr=N&package=Sign=WXPay&partnerid=P&prepayid=I&timestamp=T&key=K, and the
        // result is lowercase hex.
        sb.append("key=");
        sb.append("YOUR_WX_PAY_API_KEY");
        return md5Hex(sb.toString().getBytes());
    }
}
