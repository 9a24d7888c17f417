package com.pelvonor.chat.customview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelvonor.chat.R;

/**
 * The app-wide information popup: an optional title, a message and one button that closes it.
 * <p>
 * Settings are chained on the shared instance and used by the next {@link #show}, which clears
 * them, so every popup starts with no title, the button reading {@code R.string.iknow}
 * and no listeners. The Yes listener runs after the button has closed the popup; the dismiss
 * listener runs whenever the popup goes away (button, back key or {@link #close}). Only one
 * information popup is shown at a time.
 */
public class PopInfoView {

    /**
     * Called when the button of the popup is pressed.
     */
    public interface OnYesClickListener {
        void onClick();
    }

    private static volatile PopInfoView instance;

    private CharSequence title;
    private CharSequence text;
    private CharSequence yesText;
    private OnYesClickListener yesClickListener;
    private DialogInterface.OnDismissListener dismissListener;

    private Dialog dialog;
    private Activity owner;

    private PopInfoView() {
    }

    public static PopInfoView getInstance() {
        if (instance == null) {
            synchronized (PopInfoView.class) {
                if (instance == null) {
                    instance = new PopInfoView();
                }
            }
        }
        return instance;
    }

    public PopInfoView setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public PopInfoView setText(CharSequence text) {
        this.text = text;
        return this;
    }

    public PopInfoView setYesText(CharSequence yesText) {
        this.yesText = yesText;
        return this;
    }

    public PopInfoView setOnYesClickListener(OnYesClickListener listener) {
        this.yesClickListener = listener;
        return this;
    }

    public PopInfoView setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    /**
     * Shows the popup over the activity of the given context with the settings made so far, then
     * clears them. Without a running activity nothing is shown.
     */
    public void show(Context context) {
        CharSequence title = this.title;
        CharSequence text = this.text;
        CharSequence yesText = this.yesText;
        OnYesClickListener yesListener = this.yesClickListener;
        DialogInterface.OnDismissListener onDismiss = this.dismissListener;
        this.title = null;
        this.text = null;
        this.yesText = null;
        this.yesClickListener = null;
        this.dismissListener = null;

        Activity activity = PopLoading.findActivity(context);
        if (!PopLoading.isAlive(activity)) {
            return;
        }
        dismissDialog();

        Dialog newDialog = new Dialog(activity, R.style.dialog);
        newDialog.setContentView(R.layout.customview_popinfoview);
        newDialog.setCanceledOnTouchOutside(false);

        TextView titleView = newDialog.findViewById(R.id.pop_info_title);
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        TextView textView = newDialog.findViewById(R.id.pop_info_text);
        textView.setText(text);
        TextView yesView = newDialog.findViewById(R.id.pop_info_yes);
        yesView.setText(TextUtils.isEmpty(yesText) ? activity.getString(R.string.iknow) : yesText);
        yesView.setOnClickListener(v -> {
            newDialog.dismiss();
            if (yesListener != null) {
                yesListener.onClick();
            }
        });
        newDialog.setOnDismissListener(d -> {
            if (dialog == d) {
                dialog = null;
                owner = null;
            }
            if (onDismiss != null) {
                onDismiss.onDismiss(d);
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
