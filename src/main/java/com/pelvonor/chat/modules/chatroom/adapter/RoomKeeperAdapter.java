package com.pelvonor.chat.modules.chatroom.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.config.preference.ImageRes;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.List;

/**
 * Rows of the room keeper panel (the room's admins or its guards): avatar, nickname, wealth level
 * and signature. Row taps are handled by the wrapping LRecyclerViewAdapter.
 */
public class RoomKeeperAdapter extends RecyclerView.Adapter<RoomKeeperAdapter.ViewHolder> {

    private final Context context;
    private final List<User> list;

    /**
     * The list is kept by reference: the panel fills it and notifies this adapter.
     */
    public RoomKeeperAdapter(Context context, List<User> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_room_keeper, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        User user = list.get(position);
        holder.avatar.setImageURI(OtherUtils.getFileUrl(user.getAvatar()));
        holder.nickname.setText(user.getNickname());
        int level = user.getWealth_level();
        if (level > 0) {
            holder.level.setImageResource(ImageRes.imageWealthRes[Math.min(level, ImageRes.imageWealthRes.length - 1)]);
            holder.level.setVisibility(View.VISIBLE);
        } else {
            holder.level.setVisibility(View.GONE);
        }
        String sign = user.getSign();
        holder.sign.setText(sign);
        holder.sign.setVisibility(TextUtils.isEmpty(sign) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView avatar;
        final TextView nickname;
        final ImageView level;
        final TextView sign;

        ViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.room_keeper_avatar);
            nickname = itemView.findViewById(R.id.room_keeper_nickname);
            level = itemView.findViewById(R.id.room_keeper_level);
            sign = itemView.findViewById(R.id.room_keeper_sign);
        }
    }
}
