package com.pelvonor.chat.modules.firstrecharge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.modules.me.RechargeActivity;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The first-recharge gift pack offered in rooms to users who have never paid: what the pack holds
 * (user/info first_pay_gift) and a button to the recharge page, which records the purchase as
 * coming from the first-pay offer. The dialog closes by itself when the server announces the
 * first payment (broadcast "first_pay") or the pack's delivery ("first_pay_prized").
 */
public class FirstRechargeGiftDialog extends AppCompatDialog {

    private final Activity activity;
    private final TextView titleView;
    private final TextView introView;
    private final TextView buttonView;
    private final List<GiftItem> items = new ArrayList<>();
    private final GiftAdapter adapter = new GiftAdapter();
    private boolean receiverRegistered;

    private final BroadcastReceiver paidReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isShowing()) {
                dismiss();
            }
        }
    };

    public FirstRechargeGiftDialog(Activity activity) {
        super(activity, 0);
        this.activity = activity;
        setContentView(R.layout.dialog_first_recharge_gift);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            int margin = ScreenUtil.dip2px(30);
            window.getDecorView().setPadding(margin, 0, margin, 0);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            window.setWindowAnimations(R.style.JifenTaskDialog);
        }
        titleView = findViewById(R.id.first_recharge_title);
        introView = findViewById(R.id.first_recharge_intro);
        buttonView = findViewById(R.id.first_recharge_button);
        buttonView.setText(R.string.rs_first_recharge_button);
        RecyclerView listView = findViewById(R.id.first_recharge_list);
        listView.setLayoutManager(new GridLayoutManager(activity, 4));
        listView.setAdapter(adapter);
        buttonView.setOnClickListener(v -> {
            Intent intent = new Intent(activity, RechargeActivity.class);
            intent.putExtra("from", CreateInType.FIRST_PAY.getValue());
            activity.startActivity(intent);
        });
        findViewById(R.id.first_recharge_close).setOnClickListener(v -> dismiss());
        setOnDismissListener(dialog -> unregister());
    }

    @Override
    public void show() {
        if (activity.isFinishing()) {
            return;
        }
        super.show();
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter("first_pay");
            filter.addAction("first_pay_prized");
            activity.registerReceiver(paidReceiver, filter);
            receiverRegistered = true;
        }
        loadData();
    }

    private void unregister() {
        if (receiverRegistered) {
            receiverRegistered = false;
            try {
                activity.unregisterReceiver(paidReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private void loadData() {
        JsonObjectRequest request = new JsonObjectRequest(ApiUtils.getApiUserInfo("first_pay_gift"), null, response -> {
            if (MySingleton.showErrorCode(activity, response)) {
                return;
            }
            JSONObject gift = response.optJSONObject("first_pay_gift");
            if (gift == null) {
                return;
            }
            String title = gift.optString("title", "");
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            }
            String intro = gift.optString("intro", "");
            introView.setText(intro);
            introView.setVisibility(TextUtils.isEmpty(intro) ? View.GONE : View.VISIBLE);
            String price = gift.optString("price", "");
            if (!TextUtils.isEmpty(price)) {
                buttonView.setText(activity.getString(R.string.rs_first_recharge_button_price_, price));
            }
            items.clear();
            JSONArray array = gift.optJSONArray("gift_list");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        items.add(new GiftItem(item.optString("name", ""), item.optString("pic", ""), item.optString("number", "")));
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }, error -> MySingleton.showVolleyError(activity, error));
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    private static class GiftItem {
        final String name;
        final String pic;
        final String number;

        GiftItem(String name, String pic, String number) {
            this.name = name;
            this.pic = pic;
            this.number = number;
        }
    }

    private class GiftAdapter extends RecyclerView.Adapter<GiftHolder> {

        @NonNull
        @Override
        public GiftHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new GiftHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gift_pack_content, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull GiftHolder holder, int position) {
            GiftItem item = items.get(position);
            holder.pic.setImageURI(OtherUtils.getFileUrl(item.pic));
            holder.name.setText(item.name);
            holder.number.setText(TextUtils.isEmpty(item.number) ? "" : "x" + item.number);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static class GiftHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView pic;
        final TextView name;
        final TextView number;

        GiftHolder(View itemView) {
            super(itemView);
            pic = itemView.findViewById(R.id.gift_pack_item_pic);
            name = itemView.findViewById(R.id.gift_pack_item_name);
            number = itemView.findViewById(R.id.gift_pack_item_number);
        }
    }
}
