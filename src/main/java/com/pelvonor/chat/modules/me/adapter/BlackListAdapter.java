/*
 * Shows blocked users as rows of avatar, nickname, signature and last-online text, and opens
 * HomepageActivity with the row's uid when a row is tapped. addAll appends rows and notifies only
 * the inserted range; clear removes every row at once.
 */
package com.pelvonor.chat.modules.me.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class BlackListAdapter extends RecyclerView.Adapter<BlackListAdapter.ViewHolder> {

    private List<User> data = new ArrayList<>();
    private Context context;

    public BlackListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Notifies only the new range: 3 existing users plus 2 new ones inserts positions 3 and 4. An
     * empty list changes nothing, so no notification is sent, and a null list throws from addAll.
     */
    public void addAll(List<User> users) {
        final int size = data.size();
        if (data.addAll(users)) {
            notifyItemRangeInserted(size, users.size());
        }
    }

    public void clear() {
        if (data != null)
            data.clear();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.blacklist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        User user = data.get(position);
        holder.sdv_avatar.setImageURI(OtherUtils.getFileUrl(user.getAvatar()));
        holder.tv_nickname.setText(user.getNickname());
        holder.tv_sign.setText(user.getSign());
        holder.tv_time.setText(user.getLast_online_at_text());
        // The uid is stored as an Integer tag, which the holder's own listener reads back with an
        // int cast.
        holder.itemView.setTag(Integer.valueOf(user.getUid()));
        // Replaces the listener set in the holder constructor. This one looks up the user again by
        // the bound position when the row is tapped.
        holder.itemView.setOnClickListener((v)-> {
                Intent intent = new Intent(context, HomepageActivity.class);
                intent.putExtra("uid", data.get(position).getUid());
                context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView sdv_avatar;
        TextView tv_nickname;
        TextView tv_sign;
        TextView tv_time;

        /**
         * Reads the uid from the tag set in onBindViewHolder, so it depends on the row having been
         * bound.
         */
        View.OnClickListener onClickListener = (v) -> {
            int tag = (int) itemView.getTag();
            Intent intent = new Intent(context, HomepageActivity.class);
            intent.putExtra("uid", tag);
            context.startActivity(intent);
        };

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(onClickListener);
            sdv_avatar = itemView.findViewById(R.id.sdv_avatar);
            tv_nickname = itemView.findViewById(R.id.tv_nickname);
            tv_sign = itemView.findViewById(R.id.tv_sign);
            tv_time = itemView.findViewById(R.id.tv_time);
        }
    }
}
