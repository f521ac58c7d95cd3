/*
 * Shows the site in a WebView and lets page script reach NotifyWorker through an object registered
 * as LCN, which stores the API key or asks for an immediate poll. A start or later intent chooses
 * the page, and onCreate also asks NotifyWorker to schedule its poll and, from Android 13,
 * requests the notification permission.
 */
package com.selvono.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 主界面：WebView 打开站点页面（通知点开的页面也在这里），
 * 页面通过 JS 接口 LCN 保存 API Key、立即检查通知。
 */
public class MainActivity extends Activity {
    private WebView web;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        web = findViewById(R.id.web);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient()); // 站内链接留在应用里打开
        // Registered before open() loads the first page, so that page already finds window.LCN.
        web.addJavascriptInterface(new Bridge(), "LCN");
        open(getIntent());
        NotifyWorker.schedule(this);
        // From API 33, posting notifications needs a runtime grant, so it is asked for on every
        // create.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    /** 通知的 Intent 带 SINGLE_TOP，已在前台时从这里进来。 */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the intent just tapped rather than the one that first
        // started the activity.
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        // Only an ACTION_VIEW intent with a data URI opens its own address; the launcher intent
        // falls back to PAGE_BASE plus index.html, which the tests expect to be HOME.
        boolean view = Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
        web.loadUrl(view ? intent.getDataString() : NotifyWorker.PAGE_BASE + "index.html");
    }

    /** 页面可调用的 window.LCN。 */
    class Bridge {
        @JavascriptInterface public void saveKey(String key) { NotifyWorker.saveKey(MainActivity.this, key); }
        @JavascriptInterface public void checkNow() { NotifyWorker.checkNow(MainActivity.this); }
    }
}
