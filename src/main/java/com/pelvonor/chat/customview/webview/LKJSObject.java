package com.pelvonor.chat.customview.webview;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.modules.avchat.Clickable;
import com.pelvonor.common.log.Log;

/**
 * The JS bridge of an H5 page opened with {@link MyWebView#setJSObj}: the page reaches it as
 * {@code window.}{@value #NAME} and can
 * <ul>
 * <li>{@code action(key, title, params)}: run one of the app's link actions, the same ones the
 * links in chat messages run ({@link Clickable.ClickType}, e.g. {@code "user/homepage"} with
 * params {@code {"id":123}}, {@code "pay/vip"}, {@code "url"} with {@code {"link":...}});</li>
 * <li>{@code close()}: close the page.</li>
 * </ul>
 * The calls come on a background thread of the web view and are run on the activity's main
 * thread. Nothing happens once the activity is finishing.
 */
public class LKJSObject {

    /**
     * Name of the bridge object in the page.
     */
    public static final String NAME = "android";

    private static final String TAG = "LKJSObject";

    private final Activity activity;

    /**
     * @param activity the activity the page is shown over; the actions start their screens from
     *                 it
     */
    public LKJSObject(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs the link action with the given key; an unknown key does nothing.
     *
     * @param key    the action, a {@link Clickable.ClickType} key
     * @param title  the link text (some actions use it, e.g. the QQ number of "qq")
     * @param params the action's parameters as a JSON object text; may be empty
     */
    @JavascriptInterface
    public void action(final String key, final String title, final String params) {
        final Clickable.ClickType type = findType(key);
        if (type == null) {
            Log.w(TAG, "action: unknown key " + key);
            return;
        }
        runOnActivity(() -> {
            JSONObject json = null;
            if (!TextUtils.isEmpty(params)) {
                try {
                    json = JSON.parseObject(params);
                } catch (RuntimeException e) {
                    Log.w(TAG, "action: params are not a JSON object: " + params);
                }
            }
            new Clickable(activity, type, title == null ? "" : title, json, android.R.color.black).onClick(null);
        });
    }

    /**
     * Closes the page (the newest one over the activity).
     */
    @JavascriptInterface
    public void close() {
        runOnActivity(() -> MyWebView.getInstance().close(activity));
    }

    private void runOnActivity(Runnable runnable) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing()) {
                runnable.run();
            }
        });
    }

    private static Clickable.ClickType findType(String key) {
        if (key == null) {
            return null;
        }
        for (Clickable.ClickType type : Clickable.ClickType.values()) {
            if (key.equals(type.getKey())) {
                return type;
            }
        }
        return null;
    }
}
