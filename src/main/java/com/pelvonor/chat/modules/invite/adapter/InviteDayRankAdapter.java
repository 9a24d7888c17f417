/*
 * Shows a ranked list of users in a RecyclerView: the first three rows show a medal image in place
 * of a number, later rows show their 1-based rank as text, and every row shows avatar, nickname
 * and score. Callers fill it through clear() and addAll(), each of which changes the backing list
 * and then sends the matching RecyclerView change notice. Rank is taken from list position, so the
 * list must arrive already sorted by rank. Tapping a row opens HomepageActivity with that user's
 * uid.
 */
package com.pelvonor.chat.modules.invite.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class InviteDayRankAdapter extends RecyclerView.Adapter<InviteDayRankAdapter.ViewHolder> {

    /**
     * Backing list owned by the adapter; rows map one-to-one to its indices, so index 0 is rank 1.
     */
    private List<User> mDatas = new ArrayList<>();

    public void clear() {
        mDatas.clear();
        notifyDataSetChanged();
    }

    /**
     * Only the appended range is announced, e.g. 10 existing rows plus 5 new fires
     * notifyItemRangeInserted(10, 5); an empty list makes addAll return false so no notice is
     * sent, and a null list throws from ArrayList.addAll.
     */
    public void addAll(List<User> list) {
        int lastIndex = mDatas.size();
        if (mDatas.addAll(list)) {
            notifyItemRangeInserted(lastIndex, list.size());
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invite_day_rank, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final User user = mDatas.get(position);
        // Both views get their visibility set in every branch because a recycled holder keeps
        // whatever visibility its previous row left behind.
        if (position == 0) {
            holder.sdv_rank.setVisibility(View.VISIBLE);
            holder.tv_rank.setVisibility(View.GONE);
            holder.sdv_rank.setImageResource(R.drawable.icon_stph_1);
        } else if (position == 1) {
            holder.sdv_rank.setVisibility(View.VISIBLE);
            holder.tv_rank.setVisibility(View.GONE);
            holder.sdv_rank.setImageResource(R.drawable.icon_stph_2);
        } else if (position == 2) {
            holder.sdv_rank.setVisibility(View.VISIBLE);
            holder.tv_rank.setVisibility(View.GONE);
            holder.sdv_rank.setImageResource(R.drawable.icon_stph_3);
        } else {
            holder.sdv_rank.setVisibility(View.GONE);
            holder.tv_rank.setVisibility(View.VISIBLE);
            // Position 3 shows "4"; the text rank is position + 1.
            holder.tv_rank.setText(String.valueOf(position + 1));
        }
        holder.sdv_avatar.setImageURI(OtherUtils.getFileUrl(user.getAvatar()));
        holder.tv_name.setText(user.getNickname());
        holder.tv_money.setText(String.valueOf(user.getScore()));
        // The listener is replaced on each bind so the captured user always matches the row now
        // shown.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(holder.itemView.getContext(), HomepageActivity.class);
                intent.putExtra("uid", Integer.valueOf(user.getUid()));
                holder.itemView.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Guards against a null list, which the shown code never produces since the field starts
        // as an empty ArrayList.
        return mDatas == null ? 0 : mDatas.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final SimpleDraweeView sdv_rank;
        private final TextView tv_rank;
        private final SimpleDraweeView sdv_avatar;
        private final TextView tv_name;
        private final TextView tv_money;

        public ViewHolder(View itemView) {
            super(itemView);
            sdv_rank = itemView.findViewById(R.id.sdv_rank);
            tv_rank = itemView.findViewById(R.id.tv_rank);
            sdv_avatar = itemView.findViewById(R.id.sdv_avatar);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_money = itemView.findViewById(R.id.tv_money);
        }
    }
}
