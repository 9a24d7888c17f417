package com.pelvonor.chat.customview.webview;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.SimpleActivityLifecycleCallbacks;
import com.pelvonor.common.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's H5 page: a screen-filling window over the current activity with a title bar (back
 * button and title) and a web view that loads a URL.
 * <p>
 * The settings are chained on the shared instance and used by the next {@link #show}, for example
 * {@code MyWebView.getInstance().setTitle("协议").setUrl(url).show(activity)}. show takes the
 * settings and clears them, so every page starts from none:
 * <ul>
 * <li>{@link #setTitle}: the text of the title bar; when it is blank the page's own title is
 * shown once loaded;</li>
 * <li>{@link #setUrl}: the page to load; without one nothing is shown;</li>
 * <li>{@link #setJSObj}: a JS bridge the page reaches as {@code window.}{@value LKJSObject#NAME};</li>
 * <li>{@link #setAdditionalHttpHeaders}: a Referer sent with the page and with every http(s) page it
 * goes on to, as H5 pay pages ask for.</li>
 * </ul>
 * Links to http(s) pages open in the same window; links with other schemes (a pay or chat app,
 * tel:) are handed to the app that handles them. Back (the key or the button) goes back in the
 * page's history and closes the window at its first page. Several pages may be open at once, the
 * newest on top.
 * <p>
 * The window needs an activity: when the context leads to none (an application context), an
 * http(s) page is opened in the browser instead.
 */
public class MyWebView {

    private static final String TAG = "MyWebView";

    private static volatile MyWebView instance;

    private String title;
    private String url;
    private LKJSObject jsObj;
    private String referer;

    /**
     * The open pages, oldest first.
     */
    private final List<Page> pages = new ArrayList<>();

    private MyWebView() {
    }

    public static MyWebView getInstance() {
        if (instance == null) {
            synchronized (MyWebView.class) {
                if (instance == null) {
                    instance = new MyWebView();
                }
            }
        }
        return instance;
    }

    public MyWebView setTitle(String title) {
        this.title = title;
        return this;
    }

    public MyWebView setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * The JS bridge of the next page.
     */
    public MyWebView setJSObj(LKJSObject jsObj) {
        this.jsObj = jsObj;
        return this;
    }

    /**
     * The Referer header of the next page.
     */
    public MyWebView setAdditionalHttpHeaders(String referer) {
        this.referer = referer;
        return this;
    }

    /**
     * Opens the page over the activity of the given context with the settings made so far, then
     * clears them.
     */
    public void show(Context context) {
        String title = this.title;
        String url = this.url;
        LKJSObject jsObj = this.jsObj;
        String referer = this.referer;
        reset();

        if (context == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(url.trim())) {
            Log.w(TAG, "show: no url");
            return;
        }
        url = url.trim();
        Activity activity = OtherUtils.scanForActivity(context);
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            openInBrowser(context, url);
            return;
        }
        Page page = new Page(activity, title, url, jsObj, referer);
        synchronized (pages) {
            pages.add(page);
        }
        page.show();
    }

    /**
     * Closes the newest page open over the activity of the given context; a context without an
     * activity closes the newest page wherever it is.
     */
    public void close(Context context) {
        Activity activity = OtherUtils.scanForActivity(context);
        Page target = null;
        synchronized (pages) {
            for (int i = pages.size() - 1; i >= 0; i--) {
                Page page = pages.get(i);
                if (activity == null || page.activity == activity) {
                    target = page;
                    break;
                }
            }
        }
        if (target != null) {
            target.dismiss();
        }
    }

    private void reset() {
        title = null;
        url = null;
        jsObj = null;
        referer = null;
    }

    private void onPageClosed(Page page) {
        synchronized (pages) {
            pages.remove(page);
        }
    }

    private static boolean isHttp(String url) {
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static void openInBrowser(Context context, String url) {
        if (!isHttp(url)) {
            Log.w(TAG, "show: no activity for " + url);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "show: no browser for " + url);
        }
    }

    /**
     * One open page: its window and web view.
     */
    private final class Page {
        private final Activity activity;
        private final String url;
        private final LKJSObject jsObj;
        private final Map<String, String> headers;
        private final boolean fixedTitle;

        private Dialog dialog;
        private WebView webView;
        private TextView titleView;
        private ProgressBar progressBar;

        private final Application.ActivityLifecycleCallbacks lifecycle = new SimpleActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    dismiss();
                }
            }
        };

        Page(Activity activity, String title, String url, LKJSObject jsObj, String referer) {
            this.activity = activity;
            this.url = url;
            this.jsObj = jsObj;
            if (TextUtils.isEmpty(referer)) {
                headers = Collections.emptyMap();
            } else {
                Map<String, String> map = new HashMap<>();
                map.put("Referer", referer);
                headers = map;
            }
            fixedTitle = title != null && !title.trim().isEmpty();
            build(title);
        }

        private void build(String title) {
            dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
            dialog.setContentView(R.layout.my_web_view);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            titleView = dialog.findViewById(R.id.my_web_view_title);
            progressBar = dialog.findViewById(R.id.my_web_view_progress);
            webView = dialog.findViewById(R.id.my_web_view_web);
            titleView.setText(fixedTitle ? title : "");
            dialog.findViewById(R.id.my_web_view_back).setOnClickListener(v -> goBack());
            dialog.setOnKeyListener((d, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        goBack();
                    }
                    return true;
                }
                return false;
            });
            dialog.setOnDismissListener(d -> release());

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setSupportZoom(false);
            if (jsObj != null) {
                webView.addJavascriptInterface(jsObj, LKJSObject.NAME);
            }
            webView.setWebViewClient(new PageClient());
            webView.setWebChromeClient(new PageChromeClient());
        }

        void show() {
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
            dialog.show();
            webView.loadUrl(url, headers);
        }

        void dismiss() {
            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (RuntimeException e) {
                    // The window is already gone together with its activity.
                    release();
                }
            } else {
                release();
            }
        }

        private void goBack() {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                dismiss();
            }
        }

        private void release() {
            onPageClosed(this);
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
            WebView view = webView;
            webView = null;
            if (view == null) {
                return;
            }
            view.stopLoading();
            if (jsObj != null) {
                view.removeJavascriptInterface(LKJSObject.NAME);
            }
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view.destroy();
        }

        /**
         * Decides where a link goes: http(s) stays in the page (carrying the Referer when one is
         * set), any other scheme goes to the app that handles it.
         */
        private boolean handleLink(WebView view, String link) {
            if (TextUtils.isEmpty(link)) {
                return false;
            }
            if (isHttp(link)) {
                if (headers.isEmpty()) {
                    return false;
                }
                view.loadUrl(link, headers);
                return true;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "no app for " + link);
            }
            return true;
        }

        private final class PageClient extends WebViewClient {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                return handleLink(view, link);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String link = request.getUrl() == null ? null : request.getUrl().toString();
                if (!request.isForMainFrame() && link != null && isHttp(link)) {
                    return false;
                }
                return handleLink(view, link);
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
        }

        private final class PageChromeClient extends WebChromeClient {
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
        }
    }
}
