package com.pelvonor.chat.modules;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;

/**
 * A web page as a screen of its own (used for a tapped splash ad): the "url" extra loads under a
 * title bar showing the "title" extra, or the page's own title when none is given. http(s) links
 * stay in the page, other links (an app's scheme, tel:) go to the app that handles them. Back
 * steps back through the page's history and closes the screen at its first page.
 */
public class WebViewActivity extends BaseActivity {

    private WebView webView;
    private TextView titleView;
    private ProgressBar progressBar;
    private boolean fixedTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        setContentView(R.layout.my_web_view);
        titleView = findViewById(R.id.my_web_view_title);
        progressBar = findViewById(R.id.my_web_view_progress);
        webView = findViewById(R.id.my_web_view_web);
        fixedTitle = !TextUtils.isEmpty(title) && !title.trim().isEmpty();
        titleView.setText(fixedTitle ? title : "");
        findViewById(R.id.my_web_view_back).setOnClickListener(v -> onBackPressed());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                return handleLink(link);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleLink(request.getUrl() == null ? null : request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String link, Bitmap favicon) {
                super.onPageStarted(view, link, favicon);
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String link) {
                super.onPageFinished(view, link);
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (!fixedTitle && pageTitle != null) {
                    titleView.setText(pageTitle);
                }
            }
        });
        webView.loadUrl(url.trim());
    }

    private boolean handleLink(String link) {
        if (TextUtils.isEmpty(link)) {
            return false;
        }
        String lower = link.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return false;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
