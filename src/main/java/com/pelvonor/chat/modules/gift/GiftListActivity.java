package com.pelvonor.chat.modules.gift;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.customview.OnekeyRechargeView;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.GiftList;
import com.pelvonor.chat.modules.me.RechargeActivity;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a gift to one user (the int "uid" extra), outside any room: a grid of the gifts on sale,
 * the coin balance and a send button. A gift is sent with created_in "gift_list". When opened from
 * a private chat ("from_p2p") the screen closes after a gift is sent and hands back the gift
 * ("gift_id", "gift_name", "gift_filename"); otherwise it stays open for more.
 */
public class GiftListActivity extends BaseActivity {

    private int toUid;
    private boolean fromP2p;
    private long coins;

    private TextView coinsView;
    private final List<GiftList.GiftItem> gifts = new ArrayList<>();
    private GiftAdapter adapter;
    private int selected = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toUid = getIntent().getIntExtra("uid", 0);
        fromP2p = getIntent().getBooleanExtra("from_p2p", false);
        if (toUid == 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_gift_list);
        findViewById(R.id.gift_list_back).setOnClickListener(v -> finish());
        coinsView = findViewById(R.id.gift_list_coins);
        GridView gridView = findViewById(R.id.gift_list_grid);
        adapter = new GiftAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            selected = position;
            adapter.notifyDataSetChanged();
        });
        findViewById(R.id.gift_list_recharge).setOnClickListener(v -> {
            Intent intent = new Intent(this, RechargeActivity.class);
            intent.putExtra("from", CreateInType.GIFT_LIST_ACTIVITY.getValue());
            startActivity(intent);
        });
        findViewById(R.id.gift_list_send).setOnClickListener(v -> send());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so the balance is fresh after a recharge.
        loadData();
    }

    private void loadData() {
        String url = ApiUtils.getApiUserInfo("coins|" + GiftList.REQUEST_CODE
                + "&created_in=" + CreateInType.GIFT_LIST_ACTIVITY.getValue() + "&created_in_id=" + toUid);
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            if (!MySingleton.showErrorCode(this, response)) {
                setCoins(response.optLong("coins", coins));
                GiftList giftList = JSON.parseObject(response.toString(), GiftList.class);
                if (giftList != null && giftList.getGift_list() != null) {
                    gifts.clear();
                    gifts.addAll(giftList.getGift_list());
                    if (selected >= gifts.size()) {
                        selected = -1;
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }, error -> MySingleton.showVolleyError(this, error));
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    private void setCoins(long coins) {
        this.coins = coins;
        coinsView.setText("余额：" + OtherUtils.format3Num(coins) + "金币");
    }

    private void send() {
        if (selected < 0 || selected >= gifts.size()) {
            ToastUtils.getInstance().showToast(this, getString(R.string.send_gift_select_limit));
            return;
        }
        final GiftList.GiftItem gift = gifts.get(selected);
        if (coins < gift.getPrice()) {
            OnekeyRechargeView.getInstance().setTitle("余额不足，赠送" + gift.getName() + "需要" + gift.getPrice() + "金币")
                    .show(this, CreateInType.GIFT_LIST_ACTIVITY.getValue());
            return;
        }
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this);
        String url = ApiUtils.getApiGiftLogCreate("&gift_id=" + gift.getId() + "&to_uid=" + toUid + "&number=1"
                + "&created_in=" + CreateInType.GIFT_LIST_ACTIVITY.getValue() + "&created_in_id=" + toUid);
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            PopLoading.getInstance().hide(this);
            if (MySingleton.showErrorCode(this, response)) {
                return;
            }
            JSONObject coinLog = response.optJSONObject("coin_log");
            if (coinLog != null && coinLog.has("has_coins")) {
                long hasCoins = coinLog.optLong("has_coins");
                setCoins(hasCoins);
                if (UserHelper.getInstance().getUser() != null) {
                    UserHelper.getInstance().getUser().setCoins(hasCoins);
                }
            } else {
                setCoins(coins - gift.getPrice());
            }
            ToastUtils.getInstance().showToast(this, "赠送成功");
            if (fromP2p) {
                Intent data = new Intent();
                data.putExtra("gift_id", gift.getId());
                data.putExtra("gift_name", gift.getName());
                data.putExtra("gift_filename", gift.getFilename());
                setResult(RESULT_OK, data);
                finish();
            }
        }, error -> {
            PopLoading.getInstance().hide(this);
            MySingleton.showVolleyError(this, error);
        });
        // No retries: each accepted request sends one gift.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    private class GiftAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return gifts.size();
        }

        @Override
        public GiftList.GiftItem getItem(int position) {
            return gifts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gift_list, parent, false);
            }
            GiftList.GiftItem gift = getItem(position);
            SimpleDraweeView image = view.findViewById(R.id.gift_item_image);
            image.setImageURI(OtherUtils.getFileUrl(gift.getFilename()));
            ((TextView) view.findViewById(R.id.gift_item_name)).setText(gift.getName());
            ((TextView) view.findViewById(R.id.gift_item_price)).setText(gift.getPrice() + "金币");
            view.setBackgroundColor(position == selected ? 0x1AFF4D81 : 0x00000000);
            return view;
        }
    }
}
