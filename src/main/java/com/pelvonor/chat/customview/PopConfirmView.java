package com.pelvonor.chat.customview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelvonor.chat.R;

/**
 * The app-wide confirm popup: an optional title, a message and a Yes and a No button.
 * <p>
 * The settings are chained on the shared instance and used by the next {@link #show}, for example
 * {@code PopConfirmView.getInstance().setTitle(t).setText(m).setYesClickListener(l).show(activity)}.
 * show takes the settings and clears them, so every popup starts from the defaults: no title,
 * Yes reading {@code R.string.widgets_confirm}, No reading {@code R.string.cancel}, and the
 * layout {@code R.layout.customview_popconfirmview}.
 * <p>
 * Either button closes the popup first and then calls its listener, if any. Only one confirm
 * popup is shown at a time; a new show replaces the one on screen.
 * <p>
 * A layout given with {@link #setLayoutId} must hold the same view ids as customview_popconfirmview
 * (pop_confirm_title, pop_confirm_text, pop_confirm_yes, pop_confirm_no); a view it leaves out is
 * simply not used, and a layout without the Yes button is replaced by the default one.
 */
public class PopConfirmView {

    private static volatile PopConfirmView instance;

    private CharSequence title;
    private CharSequence text;
    private CharSequence yesText;
    private CharSequence noText;
    private View.OnClickListener yesClickListener;
    private View.OnClickListener noClickListener;
    private int layoutId;

    private Dialog dialog;
    private Activity owner;

    private PopConfirmView() {
        reset();
    }

    public static PopConfirmView getInstance() {
        if (instance == null) {
            synchronized (PopConfirmView.class) {
                if (instance == null) {
                    instance = new PopConfirmView();
                }
            }
        }
        return instance;
    }

    public PopConfirmView setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public PopConfirmView setText(CharSequence text) {
        this.text = text;
        return this;
    }

    public PopConfirmView setYesText(CharSequence yesText) {
        this.yesText = yesText;
        return this;
    }

    public PopConfirmView setNoText(CharSequence noText) {
        this.noText = noText;
        return this;
    }

    public PopConfirmView setYesClickListener(View.OnClickListener listener) {
        this.yesClickListener = listener;
        return this;
    }

    public PopConfirmView setOnNoClickListener(View.OnClickListener listener) {
        this.noClickListener = listener;
        return this;
    }

    /**
     * A layout used instead of customview_popconfirmview for the next popup.
     */
    public PopConfirmView setLayoutId(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    /**
     * Shows the popup over the activity of the given context with the settings made so far, then
     * clears them. Without a running activity nothing is shown, but the settings are still
     * cleared.
     */
    public void show(Context context) {
        CharSequence title = this.title;
        CharSequence text = this.text;
        CharSequence yesText = this.yesText;
        CharSequence noText = this.noText;
        View.OnClickListener yesListener = this.yesClickListener;
        View.OnClickListener noListener = this.noClickListener;
        int layout = this.layoutId;
        reset();

        Activity activity = PopLoading.findActivity(context);
        if (!PopLoading.isAlive(activity)) {
            return;
        }
        dismissDialog();

        Dialog newDialog = new Dialog(activity, R.style.dialog);
        newDialog.setContentView(layout);
        if (newDialog.findViewById(R.id.pop_confirm_yes) == null && layout != R.layout.customview_popconfirmview) {
            newDialog.setContentView(R.layout.customview_popconfirmview);
        }
        newDialog.setCanceledOnTouchOutside(false);

        TextView titleView = newDialog.findViewById(R.id.pop_confirm_title);
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
        TextView textView = newDialog.findViewById(R.id.pop_confirm_text);
        if (textView != null) {
            textView.setText(text);
        }
        TextView yesView = newDialog.findViewById(R.id.pop_confirm_yes);
        if (yesView != null) {
            yesView.setText(TextUtils.isEmpty(yesText) ? activity.getString(R.string.widgets_confirm) : yesText);
            yesView.setOnClickListener(v -> {
                newDialog.dismiss();
                if (yesListener != null) {
                    yesListener.onClick(v);
                }
            });
        }
        TextView noView = newDialog.findViewById(R.id.pop_confirm_no);
        if (noView != null) {
            noView.setText(TextUtils.isEmpty(noText) ? activity.getString(R.string.cancel) : noText);
            noView.setOnClickListener(v -> {
                newDialog.dismiss();
                if (noListener != null) {
                    noListener.onClick(v);
                }
            });
        }
        newDialog.setOnDismissListener(d -> {
            if (dialog == d) {
                dialog = null;
                owner = null;
            }
        });
        dialog = newDialog;
        owner = activity;
        newDialog.show();
    }

    /**
     * Closes the popup if it is showing over the activity of the given context; a context without
     * an activity closes it wherever it is.
     */
    public void close(Context context) {
        if (dialog == null) {
            return;
        }
        Activity activity = PopLoading.findActivity(context);
        if (activity == null || activity == owner || !PopLoading.isAlive(owner)) {
            dismissDialog();
        }
    }

    private void reset() {
        title = null;
        text = null;
        yesText = null;
        noText = null;
        yesClickListener = null;
        noClickListener = null;
        layoutId = R.layout.customview_popconfirmview;
    }

    private void dismissDialog() {
        Dialog old = dialog;
        dialog = null;
        owner = null;
        if (old != null && old.isShowing()) {
            try {
                old.dismiss();
            } catch (RuntimeException ignored) {
                // The window is already gone together with its activity.
            }
        }
    }
}
