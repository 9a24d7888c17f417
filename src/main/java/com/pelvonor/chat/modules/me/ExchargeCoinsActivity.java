/*
 * Lets the user pick a coin package and convert points into coins. Each onResume calls initData,
 * which fetches the coin balance and the exchange data, rebuilds mList as display labels and
 * refreshes the grid. The parsed Money_exchange is kept, so the adapter can look up each package's
 * point cost by grid position. The adapter writes the highlighted tile's point cost into money,
 * and the confirm button sends that amount through exChargeCoins. On success, exChargeCoins
 * updates the balance shown and fetches again.
 */
package com.pelvonor.chat.modules.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.customview.PopConfirmView;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.Money_exchange;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class ExchargeCoinsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the labels in the same order as money_exchange's list, so one grid position indexes
     * both.
     */
    private ArrayList<PayDataList> mList = new ArrayList<>();
    private MyAdaptor myAdaptor;
    /**
     * Null until the first successful fetch. The tile click checks for null; the lookup in getView
     * relies on its catch instead.
     */
    private Money_exchange money_exchange;
    /**
     * Point amount sent by exChargeCoins. It stays 0 until a highlighted tile has been bound or a
     * tile has been clicked.
     */
    private long money = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_excharge_coins_activity2);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches on every resume, so the balance and packages are current again after returning
        // from AuthNameActivity2 or any other screen; the loading popup shows each time.
        initData();
    }

    private void initView() {
        ((TextView) findViewById(R.id.title)).setText("积分兑换金币");
        findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
        findViewById(R.id.backBtn).setOnClickListener(this);
        findViewById(R.id.topBarRightBtn).setVisibility(View.GONE);
        findViewById(R.id.btn_sure_charge).setOnClickListener(this);
        myAdaptor = new MyAdaptor(this);
        GridView gridView = findViewById(R.id.gridView_me_excharge_core);
        gridView.setAdapter(myAdaptor);
    }

    private void initData() {
        PopLoading.getInstance().setText("加载中").show(this);
        // Requests only the coin balance and the exchange data fields.
        String url = ApiUtils.getApiUserInfo("money|money_exchange_data");
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            PopLoading.getInstance().hide(ExchargeCoinsActivity.this);
                            User user = JSON.parseObject(response.toString(), User.class);
                            ((TextView) findViewById(R.id.tv_coins)).setText(OtherUtils.defaultformatMoney(String.valueOf(user.getMoney())));
                            // The same response is parsed twice: once as User for the balance, and
                            // once as Money_exchange for the ratio and the package list.
                            money_exchange = JSON.parseObject(response.toString(), Money_exchange.class);
                            ((TextView) findViewById(R.id.tv_ratio)).setText(money_exchange.getMoney_exchange_data().getRatio());
                            // Cleared before refilling, so repeated resumes do not add duplicate
                            // tiles.
                            mList.clear();
                            for (Money_exchange.MoneyExchangeDataBean.ListBean listBean :money_exchange.getMoney_exchange_data().getList()) {
                                // Each package becomes two formatted labels: the coin count with
                                // its suffix and the point cost with its suffix. Long.valueOf
                                // throws on non-numeric text; the catch below then also skips
                                // notifyDataSetChanged.
                                mList.add(new PayDataList(OtherUtils.format3Num(Long.valueOf(listBean.getCoin())) + "金币", OtherUtils.format3Num(Long.valueOf(listBean.getMoney())) + "积分"));
                            }

                            // Re-binding the grid makes getView write the highlighted package's
                            // cost into money.
                            myAdaptor.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PopLoading.getInstance().hide(ExchargeCoinsActivity.this);
                MySingleton.showVolleyError(null, error);
            }
        });
        // Read request: 5 second timeout, retried up to 3 times.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.btn_sure_charge:
                exChargeCoins();
                break;
        }
    }

    /**
     * 兑换金币
     */
    private void exChargeCoins() {
        // The selected amount goes in as a query parameter; for example, money 500 gives
        // "&money=500".
        String url = ApiUtils.getApiPayExchange("&money=" + money);
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing status is treated the same as a failure.
                            if (response.has("status") && response.getString("status").equals("ok")) {
                                String msg = response.getString("msg");
                                // The success response is also read as a User, so the balance
                                // updates before the refetch completes.
                                User user = JSON.parseObject(response.toString(), User.class);
                                if (user != null) {
                                    TextView tv_coins = findViewById(R.id.tv_coins);
                                    if (tv_coins != null) {
                                        tv_coins.setText(OtherUtils.defaultformatMoney(String.valueOf(user.getMoney())));
                                    }
                                }
                                if (msg != null && !msg.trim().isEmpty()) {
                                    ToastUtils.getInstance().showToast(ExchargeCoinsActivity.this, msg, Toast.LENGTH_LONG).show();
                                }
                                // The refetch reloads the balance and rebuilds the package grid.
                                initData();
                            } else {
                                String err_code = response.has("err_code") ? response.getString("err_code") : "";
                                String err_msg = response.has("err_msg") ? response.getString("err_msg") : "";
                                // Both account-setup codes open AuthNameActivity2 from the confirm
                                // popup. Any other code, including the empty fallback, shows
                                // err_msg as a toast.
                                switch (err_code) {
                                    case "no_bank_id":
                                    case "no_auth":
                                        PopConfirmView.getInstance().setText(err_msg).setYesClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                startActivity(new Intent(ExchargeCoinsActivity.this, AuthNameActivity2.class));
                                            }
                                        }).setYesText("去设置").show(ExchargeCoinsActivity.this);
                                        break;
                                    default:
                                        if (err_msg != null) {
                                            ToastUtils.getInstance().showToast(ExchargeCoinsActivity.this, err_msg, Toast.LENGTH_LONG).show();
                                        }
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(null, error);
            }
        });
        // No retries, so a timed-out exchange is not submitted a second time by the request queue.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }


    /**
     * Reads the outer mList for its tiles and writes the outer money field. The selection is kept
     * only as a grid index.
     */
    class MyAdaptor extends BaseAdapter {
        private Context context;
        /**
         * Starts at 1, so the second tile is preselected. With only one package that package is
         * preselected instead.
         */
        private int selected = 1;

        MyAdaptor(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public PayDataList getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflates only when there is no recycled view; the child views are looked up once
                // and stored in the tag.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_excharge_corn_grideview, null);
                holder = new ViewHolder();
                holder.textView_rmb = convertView.findViewById(R.id.tv_rmb);
                holder.textView_coin = convertView.findViewById(R.id.tv_coin);
                holder.linear_root = convertView.findViewById(R.id.ll_root);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            try {
                // textView_rmb shows the coin label and textView_coin shows the point label.
                holder.textView_rmb.setText(getItem(position).getCoreMoney());
                holder.textView_coin.setText(getItem(position).getJifen());
                // Math.min clamps the selection to the last tile. With 3 packages and selected 1,
                // tile 1 is highlighted; with a single package, getCount() - 1 is 0, so tile 0 is
                // highlighted.
                if (position == Math.min(selected, getCount() - 1)) {
                    holder.linear_root.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.me_excharge_corn_item_bg_pressed));
                    holder.textView_rmb.setTextColor(context.getResources().getColor(R.color.white));
                    holder.textView_coin.setTextColor(context.getResources().getColor(R.color.white80));

                    // Writing money during binding keeps it in step with the highlight without a
                    // click. If money_exchange is still null, the catch leaves money unchanged.
                    money = Long.parseLong(money_exchange.getMoney_exchange_data().getList().get(position).getMoney());
                } else {
                    holder.linear_root.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.me_excharge_corn_item_bg_normal));
                    holder.textView_rmb.setTextColor(context.getResources().getColor(R.color.global_color));
                    holder.textView_coin.setTextColor(context.getResources().getColor(R.color.black9));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The listener is attached on every bind, so a recycled view always carries the
            // listener for its current position.
            holder.linear_root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the raw position; notifyDataSetChanged then re-binds every tile,
                    // which clears the old highlight.
                    selected = position;
                    if (money_exchange != null) {
                        // Sets money at once instead of waiting for the re-bind.
                        money = Long.parseLong(money_exchange.getMoney_exchange_data().getList().get(position).getMoney());
                    }
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView textView_rmb, textView_coin;
            LinearLayout linear_root;
        }
    }

    /**
     * Holds two display strings per package: coreMoney is the coin label and jifen is the
     * point-cost label.
     */
    class PayDataList {
        public String coreMoney;
        public String jifen;

        public PayDataList(String coreMoney, String jifen) {
            this.coreMoney = coreMoney;
            this.jifen = jifen;
        }

        public String getCoreMoney() {
            return coreMoney;
        }

        public String getJifen() {
            return jifen;
        }
    }
}
