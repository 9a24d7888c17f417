/*
 * Lists invite log entries, each row showing the entry's type text, creation time text and number,
 * with no click handling. Data arrives through clear() and addAll(), which update the list and
 * send the matching RecyclerView notice.
 */
package com.pelvonor.chat.modules.invite.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.model.InviteLogList;

import java.util.ArrayList;
import java.util.List;

public class InviteTodayDetailAdapter extends RecyclerView.Adapter<InviteTodayDetailAdapter.ViewHolder> {

    private List<InviteLogList.InviterLogBean> mDatas = new ArrayList<>();

    public void clear() {
        mDatas.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<InviteLogList.InviterLogBean> list) {
        int lastIndex = mDatas.size();
        // An empty list makes addAll return false, so no insert notice fires; otherwise the range
        // starts at the old size.
        if (mDatas.addAll(list)) {
            notifyItemRangeInserted(lastIndex, list.size());
        }
    }

    @NonNull
    @Override
    public InviteTodayDetailAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new InviteTodayDetailAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invite_today_detail, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final InviteTodayDetailAdapter.ViewHolder holder, final int position) {
        InviteLogList.InviterLogBean user = mDatas.get(position);
        holder.tv_label.setText(user.getType_text());
        holder.tv_time.setText(user.getCreated_at_text());
        // Concatenating with "" hands setText a CharSequence, so a numeric value is never taken as
        // a string resource id.
        holder.tv_num.setText("" + user.getNumber());
    }

    @Override
    public int getItemCount() {
        // Null guard only; the field starts as an empty list.
        return mDatas == null ? 0 : mDatas.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView tv_label;
        private final TextView tv_time;
        private final TextView tv_num;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_label = itemView.findViewById(R.id.tv_label);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_num = itemView.findViewById(R.id.tv_num);
        }
    }
}
