package com.pelvonor.chat.customview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelvonor.chat.R;

/**
 * The app-wide loading popup: a small dialog with a spinner and a line of text, shown over one
 * activity at a time.
 * <p>
 * Typical use is {@code PopLoading.getInstance().setText("正在登录").show(activity)} and later
 * {@code PopLoading.getInstance().hide(activity)}. Text set with {@link #setText} is used by the
 * next {@link #show}; without it the popup says {@code R.string.pop_loading}. While the popup is
 * showing, setText changes the shown text at once.
 * <p>
 * The popup needs an activity to attach to: a context that is not an activity (or a wrapper of
 * one), or an activity that is finishing, is ignored by show. Calls from other threads are moved
 * to the main thread.
 */
public class PopLoading {

    private static volatile PopLoading instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Dialog dialog;
    private Activity owner;
    private TextView textView;
    /**
     * Text for the next show; null means the default text.
     */
    private CharSequence pendingText;

    private PopLoading() {
    }

    public static PopLoading getInstance() {
        if (instance == null) {
            synchronized (PopLoading.class) {
                if (instance == null) {
                    instance = new PopLoading();
                }
            }
        }
        return instance;
    }

    /**
     * Sets the text of the popup. Returns this so show can be chained.
     */
    public PopLoading setText(CharSequence text) {
        if (!isMainThread()) {
            mainHandler.post(() -> setText(text));
            return this;
        }
        pendingText = text;
        // A showing popup changes at once; the text is still kept for a show that follows.
        if (dialog != null && dialog.isShowing() && textView != null) {
            textView.setText(TextUtils.isEmpty(text) ? textView.getContext().getString(R.string.pop_loading) : text);
        }
        return this;
    }

    /**
     * Shows the popup over the activity of the given context. If it is already showing over that
     * activity only its text is refreshed; if it is showing over another activity it moves here.
     */
    public void show(Context context) {
        if (!isMainThread()) {
            mainHandler.post(() -> show(context));
            return;
        }
        Activity activity = findActivity(context);
        if (!isAlive(activity)) {
            return;
        }
        if (dialog != null && owner == activity) {
            applyText(activity);
            if (!dialog.isShowing()) {
                dialog.show();
            }
            return;
        }
        dismissDialog();

        Dialog newDialog = new Dialog(activity, R.style.dialog);
        newDialog.setContentView(R.layout.customview_poploading);
        // Back closes the popup so a request that never answers cannot lock the screen; a tap
        // beside it does not.
        newDialog.setCancelable(true);
        newDialog.setCanceledOnTouchOutside(false);
        Window window = newDialog.getWindow();
        if (window != null) {
            // The content behind stays visible and undimmed while loading.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        newDialog.setOnDismissListener(d -> {
            // Forget the dialog once it is gone, whoever closed it.
            if (dialog == d) {
                dialog = null;
                owner = null;
                textView = null;
            }
        });
        dialog = newDialog;
        owner = activity;
        textView = newDialog.findViewById(R.id.pop_loading_text);
        applyText(activity);
        newDialog.show();
    }

    /**
     * Hides the popup if it is showing over the activity of the given context. A context that
     * leads to no activity (an application context, null) hides it wherever it is. A popup over
     * another, still running activity is left alone.
     */
    public void hide(Context context) {
        if (!isMainThread()) {
            mainHandler.post(() -> hide(context));
            return;
        }
        if (dialog == null) {
            return;
        }
        Activity activity = findActivity(context);
        if (activity == null || activity == owner || !isAlive(owner)) {
            dismissDialog();
        }
    }

    /**
     * Puts the text for this show into the popup. The text is used once; the next show without
     * setText says the default again.
     */
    private void applyText(Context context) {
        CharSequence text = pendingText;
        pendingText = null;
        if (textView != null) {
            textView.setText(TextUtils.isEmpty(text) ? context.getString(R.string.pop_loading) : text);
        }
    }

    private void dismissDialog() {
        Dialog old = dialog;
        dialog = null;
        owner = null;
        textView = null;
        if (old != null && old.isShowing()) {
            try {
                old.dismiss();
            } catch (RuntimeException ignored) {
                // The window is already gone together with its activity.
            }
        }
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Whether a dialog can be shown over this activity.
     */
    static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * The activity behind a context, unwrapping ContextWrappers; null if there is none.
     */
    static Activity findActivity(Context context) {
        Context c = context;
        while (c != null) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            if (c instanceof ContextWrapper) {
                Context base = ((ContextWrapper) c).getBaseContext();
                if (base == c) {
                    break;
                }
                c = base;
            } else {
                break;
            }
        }
        return null;
    }
}
