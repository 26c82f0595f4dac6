/*
 * Shows one web page inside the app. start puts a relative page path in an Intent extra, and
 * beforeContentView reads it back. initViews then picks toolbar titles for two known paths, looks
 * up the views and configures the WebView. The page loads from UrlConstants.SERVER_URL joined with
 * that path, and a ProgressBar follows the load. The right toolbar action opens WifiListActivity,
 * and onDestroy detaches and destroys the WebView.
 */
package com.valratix.voicebox.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.valratix.voicebox.R;
import com.valratix.voicebox.base.BaseActivity;
import com.valratix.voicebox.base.UrlConstants;

/**
 * Webview 的管理
 */
public class CommonH5Activity extends BaseActivity {
    /**
     * Relative page path taken from the launching Intent. It is appended to
     * UrlConstants.SERVER_URL, and initViews compares it with string literals to choose the
     * titles.
     */
    private String url;
    private WebView webView;
    private ProgressBar progressBar;
    private View toolbarLine;

    /**
     * 跳转
     *
     * @param context context
     * @param url     地址
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, CommonH5Activity.class);
        // This key must match the one read in beforeContentView.
        intent.putExtra("key_common_h5_url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void beforeContentView() {
        super.beforeContentView();
        // initViews calls url.equals, so the extra has to be present before that runs; start
        // always sets it.
        url = getIntent().getStringExtra("key_common_h5_url");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_common_h5;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // page/index.html gets the wifi_failed_title heading and a right-side wifi_restart_connect
        // action, which onRightClick handles. page/flowChart.html gets only the help heading, and
        // any other path keeps the default titles.
        if (url.equals("page/index.html")) {
            setRightTextResId(R.string.wifi_restart_connect);
            setMiddleTextResId(R.string.wifi_failed_title);//连接失败
        } else if (url.equals("page/flowChart.html")) {
            setMiddleTextResId(R.string.wifi_course_title);//帮助
        }
        webView = findViewById(R.id.common_h5_wv);
        progressBar = findViewById(R.id.common_h5_pb);
        toolbarLine = findViewById(R.id.common_toolbar_line);

        // Called after the findViewById calls because initWebView dereferences webView, and its
        // progress callback uses progressBar.
        initWebView();

    }

    private void initWebView() {
        WebSettings mWebSettings = webView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        mWebSettings.setSupportZoom(true);// 设置出现缩放工具
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setDisplayZoomControls(false);
        // 缓存模式
        mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebSettings.setAllowFileAccess(true);// 设置可以访问文件
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 支持通过JS打开新窗口
        mWebSettings.setLoadsImagesAutomatically(true);// 支持自动加载图片
        mWebSettings.setDefaultTextEncodingName("utf-8");// 设置编码格式

        // Plain string concatenation, for example the server base followed by
        // "page/flowChart.html", so any path separator must already be part of one of the two
        // pieces.
        webView.loadUrl(UrlConstants.SERVER_URL + url);
        // 如果不设置WebViewClient，请求会跳转系统浏览器
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Loading the requested URL in this view and returning true keeps link navigation
                // inside this WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is shown with the current percentage while it is below 100, and hidden
                // once the page reports 100.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {

            }
        });
    }

    @Override
    protected void onRightClick(View v) {
        super.onRightClick(v);
        // The right-side action only has text for page/index.html, and tapping it opens the Wi-Fi
        // list.
        WifiListActivity.launch(context);
    }

    @Override
    protected void onDestroy() {
        // The WebView is removed from its parent before destroy() so the view hierarchy no longer
        // holds it, and the field is nulled so this block does not run twice.
        if (webView != null) {
            webView.clearHistory();

            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
