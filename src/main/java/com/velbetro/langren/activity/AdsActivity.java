/*
 * Shows a web page in a WebView, taking its address from the "url" intent extra, with JavaScript
 * on and zoom off. The user leaves through a close view. Followed links stay inside the same
 * WebView, and the back key steps through its history before it leaves the screen. The activity
 * registers with BaseApplication on create and unregisters on destroy, after it tears the WebView
 * down.
 */
package com.velbetro.langren.activity;

import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseActivity;
import com.velbetro.langren.constart.BaseApplication;

public class AdsActivity extends BaseActivity {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApplication.addActivity(this);
        setContentView(R.layout.activity_ads);

        initWebView();
    }

    private void initWebView() {

        String url = this.getIntent().getStringExtra("url");

        // Tapping this view closes the screen at once, whatever page is showing.
        findViewById(R.id.tv_ads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = findViewById(R.id.web_ads);
        WebSettings webSettings = webView.getSettings();
        //设置支持javascript脚本
        webSettings.setJavaScriptEnabled(true);
        //调整手机屏幕，这两行代码可以让网页自适应屏幕宽度
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // Built-in zoom is off, so the display-controls flag two lines below has no visible
        // effect.
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(true);

        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        // The client is set before loadUrl so that the first navigation already goes through it.
        webView.setWebViewClient(new AdsWebViewClient());
        Log.i("zzzz", "加载" + url);
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's own history. Only when there is no earlier page
        // does the default handling run and leave the activity.
        if (webView != null && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack(); //返回webView的上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //广告
    private class AdsWebViewClient extends WebViewClient {

        /**
         * Loading the URL here and returning true keeps every followed link inside this WebView
         * instead of handing it to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("zzzz", "加载1");
            view.loadUrl(url);
            return true;
        }

        /**
         * The error callbacks only log after the default handling, and none of them changes what
         * the page shows.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.i("zzzz", "加载2");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.i("zzzz", "加载8");
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.i("zzzz", "加载3");
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            Log.i("zzzz", "加载4");
        }

        /**
         * The default handling cancels the load, so a page with a certificate error is not shown.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            Log.i("zzzz", "加载5");
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown runs in this order: blank the page and drop history, detach from the layout,
        // then destroy. Destroy is meant for a WebView that is out of the view tree, and nulling
        // the field makes onKeyDown skip it.
        if (webView != null) {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        BaseApplication.removeActivity(this);
        super.onDestroy();
    }
}
