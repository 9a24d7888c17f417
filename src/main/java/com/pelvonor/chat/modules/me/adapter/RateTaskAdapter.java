/*
 * Lists rate-task groups as cards, each showing a title and then one row per ListBean item built
 * during binding. Each row shows content, state, rate text and an optional progress bar. clear and
 * addAll change the backing list and redraw everything with notifyDataSetChanged.
 */
package com.pelvonor.chat.modules.me.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.model.RateTask;

import java.util.ArrayList;
import java.util.List;

public class RateTaskAdapter extends RecyclerView.Adapter<RateTaskAdapter.ViewHolder> {
    private Context context;
    private List<RateTask> mDatas = new ArrayList<>();

    public RateTaskAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with a null parent, so the root layout params from item_rate_task1 are not
        // applied.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rate_task1, null);
        return new ViewHolder(inflate);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public void clear() {
        mDatas.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<RateTask> lists) {
        // Notifies only when the list actually changed, so an empty input causes no redraw.
        if (mDatas.addAll(lists)) {
            notifyDataSetChanged();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mLayout;
        private TextView mTitle;
        private View mTitleLine;

        public ViewHolder(View itemView) {
            super(itemView);
            mTitleLine = itemView.findViewById(R.id.line);
            mTitle = itemView.findViewById(R.id.tv_title);
            mLayout = itemView.findViewById(R.id.ll_list);
        }
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {


        // The divider line is hidden on the first card only.
        if (position == 0) {
            holder.mTitleLine.setVisibility(View.GONE);
        } else {
            holder.mTitleLine.setVisibility(View.VISIBLE);
        }
        holder.mTitle.setText(mDatas.get(position).getTitle());
        // A recycled holder still has the rows from its previous binding, so they are removed
        // before new rows are added.
        if (holder.mLayout.getChildCount() != 0) {
            holder.mLayout.removeAllViews();
        }
        for (RateTask.ListBean lb : mDatas.get(position).getList()) {
            View inflate = LayoutInflater.from(context).inflate(R.layout.item_rate_task_list, holder.mLayout, false);
            TextView itemName = inflate.findViewById(R.id.item_name);
            TextView itemPercent = inflate.findViewById(R.id.item_percent);
            ProgressBar itemProgress = inflate.findViewById(R.id.item_progress);
            TextView itemProgressText = inflate.findViewById(R.id.item_progress_text);
            TextView itemStatus = inflate.findViewById(R.id.item_status);
            itemName.setText(lb.getContent());
            itemStatus.setText(lb.getState_text());
            itemPercent.setText(lb.getRate_text());
            // A percent string is parsed and cut to an int, so "66.7" sets progress 66. Only the
            // first two cards get a custom progress drawable; later cards keep the layout's
            // default.
            if (lb.getPercent() != null) {
                double percent = Double.parseDouble(lb.getPercent());

                if (position == 0) {
                    itemProgress.setProgressDrawable(context.getResources().getDrawable(R.drawable.divide_bar_colcor));

                } else if (position == 1) {
                    itemProgress.setProgressDrawable(context.getResources().getDrawable(R.drawable.blue_divide_seekbar_progress));
                }
                itemProgress.setProgress((int) percent);

            } else {
                // Without a percent, the bar is hidden and its text is cleared so no value from a
                // reused view stays on screen.
                itemProgress.setVisibility(View.GONE);
                itemProgressText.setText("");
            }

            holder.mLayout.addView(inflate);

        }
    }
}
