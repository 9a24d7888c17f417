/*
 * Lists income log entries page by page, with the query chosen by the optional "from" extra.
 * onCreate builds the pull-and-load screen and initData sends a Volley GET built by
 * ApiUtils.getApiUserInfo for the current page. fastjson parses the response into Coin_log_list,
 * which fills IncomeAdapter. Refresh resets page to 1 and load-more increments it, with the error
 * listener undoing the increment. Each row shows a date, a signed amount and a title in which a
 * "[##]" placeholder becomes a clickable name that opens HomepageActivity.
 */
package com.torvalia.qingshu.modules.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.base.AppBarActivity;
import com.pelvonor.chat.customview.CustomSwipeRefreshLayout;
import com.pelvonor.chat.customview.LoadMoreRecyclerView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.Coin_log_list;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.utils.ApiUtils;
import com.yixin.qingshu.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class IncomeDetailActivity extends AppBarActivity {

    private CustomSwipeRefreshLayout refreshLayout;
    private LoadMoreRecyclerView recyclerView;
    private IncomeAdapter incomeAdapter;
    /**
     * Current page, shared by the refresh and load-more listeners and both response listeners.
     */
    private int page = 1;
    /**
     * Empty by default, so with no "from" extra none of the named cases match and initData uses
     * its default query.
     */
    private String mFrom = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mFrom is overwritten only when the extra is present, so it keeps its empty default
        // otherwise.
        if (getIntent().getStringExtra("from") != null) {
            mFrom = getIntent().getStringExtra("from");
        }

        setContentView(R.layout.layout_pull_and_load);
        setTitle("收益明细");
        refreshLayout = findViewById(R.id.refreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
        refreshLayout.setColorSchemeColors(0xffff4d81, 0xffffa940, 0xff00ffff, 0xff0000ff);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        incomeAdapter = new IncomeAdapter(this);
        recyclerView.setAdapter(incomeAdapter);
        // Page 1 makes the next successful response clear the list before adding.
        refreshLayout.setOnRefreshListener(() -> {
            page = 1;
            initData();
        });
        // Advanced before the request; onErrorResponse steps it back on failure.
        recyclerView.setOnLoaMoreListener(() -> {
            page++;
            initData();
        });
        initData();
    }

    private void initData() {
        // Default query: money in-flow with is_master=1. The page is appended, so page 3 ends in
        // "&page=3".
        String params = "money|coin_log_list&type=money&flow=in&is_master=1&page=" + page;

        // "invite" filters inviter_action_reward in money, "inviteMale" uses the same filter in
        // coins, and "task" filters task_log in money. None of them carries the is_master flag or
        // the "money|" prefix.
        if ("invite".equals(mFrom)) {
            params = "coin_log_list&filter_type=inviter_action_reward&type=money&flow=in&page=" + page;
        } else if ("inviteMale".equals(mFrom)) {
            params = "coin_log_list&filter_type=inviter_action_reward&type=coins&flow=in&page=" + page;
        } else if ("task".equals(mFrom)) {
            params = "coin_log_list&filter_type=task_log&type=money&flow=in&page=" + page;
        }
        // Passing null as the request body makes JsonObjectRequest send a GET.
        String api = ApiUtils.getApiUserInfo(params);
        JsonObjectRequest req = new JsonObjectRequest(api, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Coin_log_list model = JSON.parseObject(response.toString(), Coin_log_list.class);
                            // Clears only after a response arrives, so a failed refresh keeps the
                            // current rows.
                            if (page == 1) {
                                incomeAdapter.clear();
                            }
                            LoadMoreRecyclerView.Status status1 = LoadMoreRecyclerView.Status.STATUS_NORMAL;
                            // A missing model, a missing list or an empty list all end loading
                            // without adding rows.
                            if (model == null || model.getCoin_log_list() == null || model.getCoin_log_list().size() == 0) {
                                status1 = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                            } else {
                                incomeAdapter.addAll(model.getCoin_log_list());
                                // A page under 20 entries is the last one; exactly 20 allows
                                // another request.
                                if (model.getCoin_log_list().size() < 20) {
                                    status1 = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                                }
                            }
                            recyclerView.setStatus(status1);
                            refreshLayout.setRefreshing(false);
                            recyclerView.loadingComplete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Rolls back the load-more increment so the same page is requested next
                        // time; page 1 stays 1.
                        if (page > 1) page--;
                        refreshLayout.setRefreshing(false);
                        recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NORMAL);
                        recyclerView.loadingComplete();
                    }
                }
        );
        // Volley uses a 5000 ms first timeout and up to 3 retries. With multiplier 1, each retry
        // adds the current timeout to itself, giving 5, 10, 20 and 40 seconds.
        req.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        // Requests go through the shared queue held by MySingleton.
        MySingleton.getInstance().getRequestQueue().add(req);

    }

    /**
     * Keeps the accumulated log entries in mDatas and formats each one into a row.
     */
    private class IncomeAdapter extends RecyclerView.Adapter<IncomeAdapter.ViewHolder> {
        private List<Coin_log_list.CoinLogBean> mDatas;
        private Context context;
        /**
         * The most recently inflated row, used only inside onCreateViewHolder.
         */
        private View mInflate;
        private LayoutInflater inflater;

        public IncomeAdapter(Context context) {
            inflater = LayoutInflater.from(IncomeDetailActivity.this);
            this.context = context;
            this.mDatas = new ArrayList<Coin_log_list.CoinLogBean>();
        }

        /**
         * Announces only the appended range; an empty list adds nothing and sends no notification.
         */
        public void addAll(List<Coin_log_list.CoinLogBean> list) {
            int lastIndex = this.mDatas.size();
            if (this.mDatas.addAll(list)) {
                notifyItemRangeInserted(lastIndex, list.size());
            }
        }

        public void clear() {
            if (mDatas != null) {
                mDatas.clear();
            }
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            mInflate = inflater.inflate(R.layout.item_income_detail, parent, false);
            return new ViewHolder(mInflate);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The date text starts as getDate and is replaced when created_at is non-zero.
            // created_at is read as seconds, multiplied by 1000 and formatted as yyyy-MM-dd in the
            // device's default time zone.
            final Coin_log_list.CoinLogBean model = mDatas.get(position);
            holder.date.setText(model.getDate());
            if (model.getCreated_at() != 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                long times = Long.valueOf(model.getCreated_at());
                String dd = sdf.format(new Date(times * 1000L)); // 时间戳转换日期
                holder.date.setText(dd);
            }
            // Only positive amounts get a "+". Zero prints bare and a negative amount keeps its
            // own minus sign.
            if (model.getMoney() > 0) {
                holder.income.setText("+" + model.getMoney());
            } else {
                holder.income.setText("" + model.getMoney());
            }
            // The last row hides its bottom divider; every other row shows it, which also resets
            // recycled holders.
            if (position == getItemCount() - 1) {
                holder.bottomLine.setVisibility(View.GONE);
            } else {
                holder.bottomLine.setVisibility(View.VISIBLE);
            }
            // With no custom_text the title is cleared.
            if (model.getCustom_text() != null) {
                String url = model.getCustom_text().getText();
                if (url != null) {
                    // The placeholder becomes a link only when at least one custom entry exists;
                    // otherwise the text is shown unchanged, "[##]" included.
                    if (url.contains("[##]") && model.getCustom_text().getCustom() != null && model.getCustom_text().getCustom().size() != 0) {
                        // The offset is taken before substitution, so the span starts where the
                        // first "[##]" was. With "Gift from [##]" and title "(abc)", the offset is
                        // 10, the name becomes "abc", the text "Gift from abc", and the span
                        // covers 10 to 13.
                        int offset = url.indexOf("[##]");
                        String name = model.getCustom_text().getCustom().get(0).getTitle();
                        if (name == null) {
                            name = "";
                        }
                        name = name.replaceAll("\\(", "");
                        name = name.replaceAll("\\)", "");
                        url = url.replace("[##]", name);
                        int end = offset + name.length();
                        SpannableString spannableString = new SpannableString(url);
                        // Draws the name in the theme pink without an underline.
                        spannableString.setSpan(new ClickableSpan() {
                                                    @Override
                                                    public void updateDrawState(TextPaint ds) {
                                                        super.updateDrawState(ds);
                                                        ds.setColor(0xffff4d81);
                                                        ds.setUnderlineText(false);
                                                    }

                                                    @Override
                                                    public void onClick(View widget) {
                                                        // Opens the user's homepage, passing the first
                                                        // custom entry's params id parsed as an int under
                                                        // "uid".
                                                        IncomeDetailActivity.this.startActivity(new Intent(IncomeDetailActivity.this, HomepageActivity.class).putExtra("uid", Integer.parseInt(model.getCustom_text().getCustom().get(0).getParams().getId())));
                                                    }
                                                }, offset, end,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(spannableString);
                        // ClickableSpan receives taps only when the TextView uses
                        // LinkMovementMethod.
                        holder.title.setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        holder.title.setText(url);
                    }
                }
            } else {
                holder.title.setText("");
            }
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }

        /**
         * Returns the position as the id; it affects RecyclerView only when stable ids are
         * enabled.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the title, date, amount and divider views of one row.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView
                    title,
                    date,
                    income;
            View bottomLine;

            public ViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.item_income_detail_title);
                date = view.findViewById(R.id.item_income_detail_date);
                income = view.findViewById(R.id.item_income_detail_income);
                bottomLine = view.findViewById(R.id.item_income_detail_bottom_line);
            }
        }
    }
}
