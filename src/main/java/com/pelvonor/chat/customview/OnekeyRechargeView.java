package com.pelvonor.chat.customview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.me.RechargeActivity;

/**
 * The "not enough coins" popup: a title saying what the coins were needed for, a button that
 * opens the coin page of {@link RechargeActivity} and a close button.
 * <p>
 * The settings are chained on the shared instance and used by the next {@link #show}, e.g.
 * {@code OnekeyRechargeView.getInstance().setTitle(t).show(activity, from)}; show takes them and
 * clears them. The recharge button closes the popup, calls the yes listener and opens the coin
 * page, passing the {@code from} of show on as the page's "from" (the origin of the order).
 * Closing the popup any other way (close button, back key) calls the dismiss listener. Only one
 * popup is shown at a time; a new show replaces the one on screen.
 */
public class OnekeyRechargeView {

    private static volatile OnekeyRechargeView instance;

    private CharSequence title;
    private View.OnClickListener yesClickListener;
    private View.OnClickListener dismissClickListener;

    private Dialog dialog;

    private OnekeyRechargeView() {
    }

    public static OnekeyRechargeView getInstance() {
        if (instance == null) {
            synchronized (OnekeyRechargeView.class) {
                if (instance == null) {
                    instance = new OnekeyRechargeView();
                }
            }
        }
        return instance;
    }

    public OnekeyRechargeView setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public OnekeyRechargeView setYesClickListener(View.OnClickListener listener) {
        this.yesClickListener = listener;
        return this;
    }

    public OnekeyRechargeView setDismissClickListener(View.OnClickListener listener) {
        this.dismissClickListener = listener;
        return this;
    }

    /**
     * Shows the popup over the activity of the given context with the settings made so far, then
     * clears them. Without a running activity nothing is shown, and the settings are still
     * cleared.
     *
     * @param from where the request came from, handed to the coin page as its "from"
     */
    public void show(Context context, final String from) {
        final CharSequence title = this.title;
        final View.OnClickListener yesListener = this.yesClickListener;
        final View.OnClickListener dismissListener = this.dismissClickListener;
        this.title = null;
        this.yesClickListener = null;
        this.dismissClickListener = null;

        final Activity activity = findActivity(context);
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        dismissDialog();

        final Dialog newDialog = new Dialog(activity, R.style.dialog);
        newDialog.setContentView(R.layout.pop_onekey_recharge_view);
        newDialog.setCanceledOnTouchOutside(false);
        // Set when the recharge button closed the popup, so the dismiss listener is skipped.
        final boolean[] recharged = {false};

        TextView titleView = newDialog.findViewById(R.id.onekey_recharge_title);
        titleView.setText(TextUtils.isEmpty(title) ? activity.getString(R.string.widgets_extra_no_coins) : title);

        View yesView = newDialog.findViewById(R.id.onekey_recharge_yes);
        yesView.setOnClickListener(v -> {
            recharged[0] = true;
            newDialog.dismiss();
            if (yesListener != null) {
                yesListener.onClick(v);
            }
            Intent intent = new Intent(activity, RechargeActivity.class);
            intent.putExtra("pagerPosition", 0);
            intent.putExtra("from", from == null ? "" : from);
            activity.startActivity(intent);
        });
        final View closeView = newDialog.findViewById(R.id.onekey_recharge_close);
        closeView.setOnClickListener(v -> newDialog.dismiss());

        newDialog.setOnDismissListener(d -> {
            if (dialog == d) {
                dialog = null;
            }
            if (!recharged[0] && dismissListener != null) {
                dismissListener.onClick(closeView);
            }
        });
        dialog = newDialog;
        newDialog.show();
    }

    private void dismissDialog() {
        Dialog old = dialog;
        dialog = null;
        if (old != null && old.isShowing()) {
            try {
                old.dismiss();
            } catch (RuntimeException ignored) {
                // The window is already gone together with its activity.
            }
        }
    }

    private static Activity findActivity(Context context) {
        Context c = context;
        while (c != null) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            if (!(c instanceof ContextWrapper)) {
                break;
            }
            Context base = ((ContextWrapper) c).getBaseContext();
            if (base == c) {
                break;
            }
            c = base;
        }
        return null;
    }
}
