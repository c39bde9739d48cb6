/*
 * Shows a fixed web page in a WebView under a back button. JavaScript and wide-viewport settings
 * are applied in onStart. The URL is loaded only on the first onResume, and links clicked in the
 * page open inside the same WebView.
 */
package com.ixdelor.skywalker.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.ixdelor.skywalker.R;
import com.ixdelor.skywalker.utils.DensityUtils;
import com.ixdelor.skywalker.utils.MyApplication;

public class ComingSoonActivity extends Activity implements View.OnClickListener {

    @ViewInject(R.id.comsoon_web)
    WebView webView;
    /**
     * Cleared after the first load, so returning to the screen keeps the current page instead of
     * reloading the start URL.
     */
    private boolean firstLoading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        MyApplication.addActivity(this);
        DensityUtils.setWindowStatusBarColor(this, R.color.colorBlack);
        setContentView(R.layout.activity_comingsoon);
        ViewUtils.inject(this);

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onStart() {
        super.onStart();
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstLoading) {
            firstLoading = false;
            String url = "https://www.vendor.example/";
            webView.loadUrl(url);
        }
        // A new client is set on every resume; it only keeps navigation inside this view.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Loading the URL here and returning true keeps each clicked link in this WebView
                // rather than handing it to an external browser.
                webView.loadUrl(url);
                return true;
            }
        });
    }

    @OnClick({R.id.account_top_back})
    public void onClick(View view) {
        finish();
    }
}
