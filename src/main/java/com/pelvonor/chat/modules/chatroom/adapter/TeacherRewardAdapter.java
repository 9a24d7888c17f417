package com.pelvonor.chat.modules.chatroom.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.model.TeacherRewardList;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.List;

/**
 * Rows of the invite-winner history: the winner, the prize, and a claim button that is live only
 * when the server allows the claim (button_click "1"); a tap on it goes to the listener with the
 * row's winner_id. A tap on the avatar opens the winner's homepage.
 */
public class TeacherRewardAdapter extends RecyclerView.Adapter<TeacherRewardAdapter.ViewHolder> {

    /**
     * Told which winner's prize to claim.
     */
    public interface onClickReward {
        void onClickRewardListener(String winner_id);
    }

    private final Context context;
    private final List<TeacherRewardList.ListBean> list;
    private onClickReward onClickRewardListener;

    /**
     * The list is kept by reference, so clear and addAll change the caller's list too.
     */
    public TeacherRewardAdapter(Context context, List<TeacherRewardList.ListBean> list) {
        this.context = context;
        this.list = list;
    }

    public void setOnClickRewardListener(onClickReward listener) {
        this.onClickRewardListener = listener;
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<TeacherRewardList.ListBean> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        int start = list.size();
        list.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_teacher_reward, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TeacherRewardList.ListBean item = list.get(position);
        holder.avatar.setImageURI(OtherUtils.getFileUrl(item.getAvatar()));
        holder.name.setText(item.getNickname());
        holder.prize.setText(item.getPrize_text());
        holder.button.setText(item.getButton_text());
        boolean clickable = "1".equals(item.getButton_click());
        if (clickable) {
            holder.button.setBackgroundResource(R.drawable.shape_gradient_primary_secondary_corners_100);
            holder.button.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            holder.button.setBackgroundResource(R.drawable.btn_white10_corners100_bg);
            holder.button.setTextColor(context.getResources().getColor(R.color.white50));
        }
        holder.button.setClickable(clickable);
        holder.button.setOnClickListener(clickable ? v -> {
            if (onClickRewardListener != null) {
                onClickRewardListener.onClickRewardListener(item.getWinner_id());
            }
        } : null);
        holder.avatar.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(context, HomepageActivity.class);
                intent.putExtra("uid", Integer.parseInt(item.getUid()));
                context.startActivity(intent);
            } catch (NumberFormatException ignored) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView avatar;
        final TextView name;
        final TextView prize;
        final TextView button;

        ViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.teacher_reward_avatar);
            name = itemView.findViewById(R.id.teacher_reward_name);
            prize = itemView.findViewById(R.id.teacher_reward_prize);
            button = itemView.findViewById(R.id.teacher_reward_btn);
        }
    }
}
