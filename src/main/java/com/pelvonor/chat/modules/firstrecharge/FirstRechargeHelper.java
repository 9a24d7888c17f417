package com.pelvonor.chat.modules.firstrecharge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.PreferenceManager2;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.utils.ApiUtils;

/**
 * Drives the first-recharge gift entry of a screen: a gift button and its close button. Both stay
 * hidden unless the server says the user has not paid yet (first_pay_status 1) and the user has
 * not closed the entry before. The gift button opens the first-recharge gift dialog; the close
 * button hides the entry and remembers it. The "first_pay" broadcast (the first payment went
 * through) hides the entry too.
 * <p>
 * Use: setView, then initData; call onDestroy with the screen.
 */
public class FirstRechargeHelper {

    private Activity activity;
    private ImageView giftView;
    private ImageView closeView;
    private boolean receiverRegistered;
    private boolean destroyed;

    private final BroadcastReceiver firstPayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideEntry();
        }
    };

    public void setView(Activity activity, ImageView giftView, ImageView closeView) {
        this.activity = activity;
        this.giftView = giftView;
        this.closeView = closeView;
        hideEntry();
        giftView.setOnClickListener(v -> {
            if (this.activity != null && !this.activity.isFinishing()) {
                new FirstRechargeGiftDialog(this.activity).show();
            }
        });
        closeView.setOnClickListener(v -> {
            PreferenceManager2.getInstance().setFirstPayClose(true);
            hideEntry();
        });
    }

    /**
     * Asks the server whether the user still has the first recharge ahead and shows the entry if
     * so.
     */
    public void initData() {
        if (activity == null || PreferenceManager2.getInstance().getFirstPayClose()) {
            return;
        }
        String url = ApiUtils.getApiUserInfo("first_pay_status");
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            if (destroyed || activity == null) {
                return;
            }
            if (!MySingleton.showErrorCode(activity, response)
                    && response.optInt("first_pay_status", 0) == 1
                    && !PreferenceManager2.getInstance().getFirstPayClose()) {
                showEntry();
            }
        }, error -> {
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    private void showEntry() {
        giftView.setVisibility(View.VISIBLE);
        closeView.setVisibility(View.VISIBLE);
        if (!receiverRegistered) {
            // The broadcast comes from this app (MqttReceiver), so no other app may send it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(firstPayReceiver, new IntentFilter("first_pay"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(firstPayReceiver, new IntentFilter("first_pay"));
            }
            receiverRegistered = true;
        }
    }

    private void hideEntry() {
        if (giftView != null) {
            giftView.setVisibility(View.GONE);
        }
        if (closeView != null) {
            closeView.setVisibility(View.GONE);
        }
    }

    public void onDestroy() {
        destroyed = true;
        if (receiverRegistered && activity != null) {
            try {
                activity.unregisterReceiver(firstPayReceiver);
            } catch (IllegalArgumentException ignored) {
                // Already unregistered.
            }
            receiverRegistered = false;
        }
        activity = null;
    }
}
