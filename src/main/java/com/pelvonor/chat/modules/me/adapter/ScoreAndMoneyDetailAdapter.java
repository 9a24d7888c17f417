/*
 * Shows coin logs (type 1) or balance logs (type 2), with the reason, time, signed amount and
 * remaining total for each entry. getDisplayText fills each "[##]" placeholder in the reason with
 * a custom title. getDisplaySpannableString then makes the first parenthesized part clickable, so
 * it opens a homepage using the id from the first custom entry, and setColor tints it. The type is
 * fixed when the adapter is constructed and picks which amount fields setMoney and setColor read.
 */
package com.pelvonor.chat.modules.me.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.emoji.MoonUtil;
import com.pelvonor.chat.model.Coin_log_list;
import com.pelvonor.chat.model.Coin_log_list.CoinLogBean;
import com.pelvonor.chat.model.Coin_log_list.CustomBean;
import com.pelvonor.chat.model.Coin_log_list.Params;
import com.pelvonor.chat.modules.avchat.Clickable;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//积分，余额明细
public class ScoreAndMoneyDetailAdapter extends RecyclerView.Adapter<ScoreAndMoneyDetailAdapter.ScoreAndMoneyHolder> {
    private View mInflate;
    private Context context;
    private List<CoinLogBean> mDatas = new ArrayList<>();
    /**
     * 1 means coins and 2 means money. Any other value leaves amount, balance and reason color
     * unset.
     */
    private int type = 1;

    public ScoreAndMoneyDetailAdapter(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    public void addAll(List<CoinLogBean> datas) {
        // New rows are reported from the old size, so adding 5 to 10 rows marks positions 10 to 14
        // as inserted.
        int startPos = mDatas.size();
        if (mDatas.addAll(datas)) {
            notifyItemRangeInserted(startPos, datas.size());
        }
    }

    public void clear() {
        if (mDatas != null) {
            mDatas.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public ScoreAndMoneyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Overwritten by every holder that is created, so it only ever refers to the latest view.
        mInflate = View.inflate(context, R.layout.item_score_and_money_detail, null);
        return new ScoreAndMoneyHolder(mInflate);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public void onBindViewHolder(ScoreAndMoneyHolder holder, int position) {
        CoinLogBean data = mDatas.get(position);
        // Overwritten a few lines below by the spannable reason.
        holder.reason.setText(data.getType_text());
        // created_at is in seconds; multiplying by 1000L gives milliseconds in long arithmetic.
        holder.time.setText(OtherUtils.dateToDateHour(new Date(data.getCreated_at() * 1000L)));
        setMoney(data, holder);
        SpannableString spannableString = getDisplaySpannableString(data, position);
        holder.reason.setText(spannableString);
        // LinkMovementMethod is what lets the clickable span receive taps.
        holder.reason.setMovementMethod(LinkMovementMethod.getInstance());

        if (position == 0) {
            holder.lineView.setVisibility(View.GONE);
        } else {
            holder.lineView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Each custom entry, in order, replaces the first remaining "[##]" with its title. The "+ 4"
     * skips the four-character placeholder. "sent [##] to [##]" with titles X and Y becomes "sent
     * X to Y". Extra placeholders stay as they are, and extra titles are ignored. If an exception
     * is thrown, it is printed and the text is returned as replaced so far.
     */
    protected String getDisplayText(CoinLogBean data) {
        String text = data.getCustom_text().getText();
        List<CustomBean> custom = data.getCustom_text().getCustom();
        if (custom != null && custom.size() != 0) {
            try {
                for (int i = 0; i < custom.size(); i++) {
                    int previousIndex = text.indexOf("[##]");
                    if (previousIndex != -1) {
                        RegexIndex regexIndex = new RegexIndex();
                        regexIndex.start = previousIndex;
                        regexIndex.end = previousIndex + custom.get(i).getTitle().length();
                        String neText = text.substring(0, previousIndex) + custom.get(i).getTitle() + text.substring(regexIndex.start + 4);
                        text = neText;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return text;
    }

    /**
     * Spans from the first "(" through the first ")" inclusive. In "sent by (X)", start is 8 and
     * end is 11. The span is set only if ")" follows "(" and there is at least one custom entry.
     */
    private SpannableString getDisplaySpannableString(CoinLogBean data, int position) {
        String displayText = getDisplayText(data);
        int start = displayText.indexOf("(");
        int end = displayText.indexOf(")") + 1;
        SpannableString spannableString = MoonUtil.makeSpannableStringTags(context, getDisplayText(data), 0.6f, 0);
        List<CustomBean> custom = data.getCustom_text().getCustom();
        if (start != -1 && end > start && custom != null && !custom.isEmpty()) {
            final String regex = displayText.substring(start, end);
            Params params = ((CustomBean) data.getCustom_text().getCustom().get(0)).getParams();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", params.getId());
            spannableString.setSpan(new Clickable(context,
                            Clickable.ClickType.OPEN_HOMEPAGE,
                            regex, jsonObject, R.color.white),
                    start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setColor(spannableString, data, start, end);
        }
        return spannableString;
    }

    /**
     * Positive amounts are tinted zhichu_color, and zero or negative amounts shouru_color.
     */
    private void setColor(SpannableString spannableString, CoinLogBean data, int start, int end) {
        if (type == 1) {
            if (data.getCoins() > 0) {
                spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.zhichu_color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.shouru_color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else if (type == 2) {
            if (data.getMoney() > 0) {
                spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.zhichu_color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.shouru_color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Type 1 uses zhichu_color for both positive and negative amounts, and type 2 uses
     * shouru_color for both. So 5 coins shows "+5" and -5 shows "-5" in the same color.
     */
    private void setMoney(CoinLogBean data, ScoreAndMoneyHolder holder) {
        //积分
        if (type == 1) {
            // Positive amounts get an explicit "+". Negative ones already carry "-". Zero restores
            // the default color.
            if (data.getCoins() > 0) {
                holder.money.setTextColor(context.getResources().getColor(R.color.zhichu_color));
                holder.money.setText("+" + data.getCoins());
            } else if (data.getCoins() < 0) {
                holder.money.setTextColor(context.getResources().getColor(R.color.zhichu_color));
                holder.money.setText(data.getCoins() + "");
            } else {
                holder.money.setTextColor(holder.defaultMoneyColors);
                holder.money.setText(data.getCoins() + "");
            }
            holder.no.setText(data.getHas_coins());
        }
        //余额
        else if (type == 2) {
            if (data.getMoney() > 0) {
                holder.money.setTextColor(context.getResources().getColor(R.color.shouru_color));
                holder.money.setText("+" + data.getMoney());
            } else if (data.getMoney() < 0) {
                holder.money.setTextColor(context.getResources().getColor(R.color.shouru_color));
                holder.money.setText(data.getMoney() + "");
            } else {
                holder.money.setTextColor(holder.defaultMoneyColors);
                holder.money.setText(data.getMoney() + "");
            }
            holder.no.setText(data.getHas_money());
        }
    }

    /**
     * Holds the start and end of one placeholder replacement.
     */
    class RegexIndex {
        @Override
        public String toString() {
            return "RegexIndex{" +
                    "start=" + start +
                    ", end=" + end +
                    '}';
        }

        int start;
        int end;
    }

    class ScoreAndMoneyHolder extends RecyclerView.ViewHolder {
        private TextView reason;
        private TextView money;
        private TextView no;
        private TextView time;
        private View lineView;
        private ColorStateList defaultMoneyColors;

        public ScoreAndMoneyHolder(View itemView) {
            super(itemView);
            reason = itemView.findViewById(R.id.reason);
            time = itemView.findViewById(R.id.time);
            money = itemView.findViewById(R.id.money);
            // Saves the layout's text colors before any binding, so a reused holder can restore
            // them for zero amounts.
            defaultMoneyColors = money.getTextColors();
            no = itemView.findViewById(R.id.no);
            lineView = itemView.findViewById(R.id.item_line);
        }
    }
}
