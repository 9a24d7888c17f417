/*
 * Lists coin log entries, each row showing its date and a signed amount in a condensed bold font
 * loaded from the app assets. addAll appends entries and clear drops them all. Only the last row
 * shows a bottom divider.
 */
package com.pelvonor.chat.modules.me.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.model.Coin_log_list;

import java.util.ArrayList;
import java.util.List;

public class DayAdapter extends RecyclerView.Adapter<DayAdapter.ViewHolder> {

    private View mInflate;
    private List<Coin_log_list.CoinLogBean> mDatas = new ArrayList<>();
    private int type = 1;
    private Context context;
    private Typeface typeface;

    public DayAdapter(Context context, int type) {
        this.context = context;
        this.type = type;
        // Loaded once per adapter and shared by every holder. createFromAsset throws if the font
        // file is missing from the assets.
        typeface = Typeface.createFromAsset(context.getAssets(), "DINCondensedBold.woff.ttf");
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void addAll(List<Coin_log_list.CoinLogBean> data) {
        final int size = mDatas.size();
        if (mDatas.addAll(data)) {
            notifyItemRangeInserted(size, data.size());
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
        // With a null parent, the layout_* attributes of the item's root view are not applied.
        // mInflate only ever holds the most recently created row.
        mInflate = View.inflate(context, R.layout.item_integral, null);
        return new ViewHolder(mInflate);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.time.setText(mDatas.get(position).getDate());

        // Positive amounts get an explicit plus sign, so 5 shows "+5". A value of -3 shows "-3"
        // and 0 shows "0" from the number's own text.
        if (mDatas.get(position).getMoney() > 0){
            holder.count.setText("+" + mDatas.get(position).getMoney());
        }else{
            holder.count.setText("" + mDatas.get(position).getMoney());
        }

        // Only the final row shows the bottom divider. The else branch hides it again on recycled
        // views that showed it before.
        if (position == getItemCount() - 1)
            holder.bottomLine.setVisibility(View.VISIBLE);
        else
            holder.bottomLine.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView time;
        TextView count;
        View bottomLine;


        public ViewHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.time_count_tv);
            count = itemView.findViewById(R.id.integral_tv);
            // Uses the enclosing adapter's typeface, so this holder must be created through an
            // adapter instance.
            count.setTypeface(typeface);
            bottomLine = itemView.findViewById(R.id.bottomLine);
        }
    }
}
