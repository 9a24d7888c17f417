/*
 * Supplies a RecyclerView with User rows built from the contact_list_item layout, showing
 * nickname, sign, avatar, VIP badge, gender and age. Callers append pages with addAll or empty the
 * list with clear, and onBindViewHolder reads the same mDatas list by position. The hosting
 * Context decides how a row behaves: inside ProtectChooseFriendActivity a pick button reports the
 * user to that activity; anywhere else, a tap opens the user's homepage and a room label can start
 * a voice room.
 */
package com.pelvonor.chat.modules.fav.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvalia.qingshu.widgets.GenderView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.config.preference.ImageRes;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.model.Vip_data;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.protect.ProtectChooseFriendActivity;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class FansAdapter extends RecyclerView.Adapter<FansAdapter.ViewHoder> {
    private List<User> mDatas = new ArrayList<>();
    /**
     * Used for inflation and also cast to Activity or ProtectChooseFriendActivity in click
     * handlers, so it must be an Activity.
     */
    private Context context;

    public FansAdapter(Context context) {
        this.context = context;
    }


    public void addAll(List<User> list) {
        // The old size is the index of the first appended row: with 10 rows and 5 added, rows 10
        // to 14 are announced. An empty list makes addAll return false, so nothing is notified; a
        // null list throws.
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

    public User getItem(int index) {
        return mDatas.get(index);
    }

    @Override
    public ViewHoder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so layout attributes on the item's root are not applied and
        // RecyclerView supplies default layout params.
        View view = View.inflate(context, R.layout.contact_list_item, null);
        return new ViewHoder(view);
    }

    @Override
    public void onBindViewHolder(ViewHoder holder, final int position) {
        holder.mTv_item_onetoone_rv_nick3.setText(getItem(position).getNickname());
        holder.sign.setText(getItem(position).getSign());
        holder.mIv_item_onttoone_rv_avetor3.setImageURI(OtherUtils.getFileUrl(getItem(position).getAvatar()));

        // The badge is hidden when vip data or its level is null, or when the level is "0"; any
        // other level, such as "3", is mapped by ImageRes to an image resource. Every branch sets
        // visibility because a recycled holder keeps the previous row's state.
        Vip_data vipData = getItem(position).getVip_data();
        if (vipData != null && getItem(position).getVip_data().getLevel() != null) {
            if (!"0".equalsIgnoreCase(getItem(position).getVip_data().getLevel())) {
                holder.iv_vip_level.setImageResource(ImageRes.getVipLevel(getItem(position).getVip_data().getLevel()));
                holder.iv_vip_level.setVisibility(View.VISIBLE);
            } else {
                holder.iv_vip_level.setVisibility(View.GONE);
            }
        } else {
            holder.iv_vip_level.setVisibility(View.GONE);
        }

        holder.dynamic_gender.setGenderAngAge(getItem(position).getGender(), getItem(position).getAge());

        // Listeners capture position at bind time and read mDatas at that index on click, so the
        // list should only change through calls that trigger a rebind. Request code 1 comes back
        // to the host's onActivityResult.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(context instanceof ProtectChooseFriendActivity)){
                    Intent intent = new Intent(context, HomepageActivity.class);
                    intent.putExtra("uid", mDatas.get(position).getUid());
                    ((Activity)context).startActivityForResult(intent, 1);
                }
            }
        });

        // In pick mode the room label is hidden, and the uid is passed as a String with nickname
        // and avatar.
        if (context instanceof ProtectChooseFriendActivity){
            holder.tv_in_room.setVisibility(View.GONE);
            holder.tv_protect_ta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ProtectChooseFriendActivity)context).chooseFriend(String.valueOf(getItem(position).getUid()), getItem(position).getNickname(), getItem(position).getAvatar());
                }
            });
            holder.tv_protect_ta.setVisibility(View.VISIBLE);
        }else{
            holder.tv_protect_ta.setVisibility(View.GONE);

            // The label shows getIn_room_text only when in_room is non-empty and not "0"; null or
            // empty hides it.
            if (mDatas.get(position).getIn_room() != null && !mDatas.get(position).getIn_room().isEmpty()) {
                holder.tv_in_room.setText(mDatas.get(position).getIn_room_text());
                holder.tv_in_room.setVisibility("0".equalsIgnoreCase(mDatas.get(position).getIn_room()) ? View.GONE : View.VISIBLE);
            } else {
                holder.tv_in_room.setVisibility(View.GONE);
            }
            holder.tv_in_room.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both covers are set on RoomController.getInstance() before startVoiceRoom
                    // runs. The id goes through Long.valueOf, so "007" is passed as "7", and a
                    // non-numeric id throws NumberFormatException.
                    RoomController.getInstance().setRoom_cover(mDatas.get(position).getRoom_cover());
                    RoomController.getInstance().setRoom_enter_cover(mDatas.get(position).getRoom_enter_cover());
                    RoomController.getInstance().startVoiceRoom(context, String.valueOf(Long.valueOf(mDatas.get(position).getIn_room())));
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }


    public class ViewHoder extends RecyclerView.ViewHolder {
        private SimpleDraweeView mIv_item_onttoone_rv_avetor3;
        private TextView mTv_item_onetoone_rv_nick3;
        private TextView sign;
        private GenderView dynamic_gender;
        private ImageView iv_vip_level;
        private TextView tv_in_room;
        private TextView tv_protect_ta;

        public ViewHoder(View view) {
            super(view);
            mIv_item_onttoone_rv_avetor3 = view.findViewById(R.id.iv_item_onttoone_rv_avetor3);
            mTv_item_onetoone_rv_nick3 = view.findViewById(R.id.tv_item_onetoone_rv_nick3);
            sign = view.findViewById(R.id.sign);
            dynamic_gender = itemView.findViewById(R.id.genderView);
            iv_vip_level = itemView.findViewById(R.id.iv_vip_level);
            tv_in_room = itemView.findViewById(R.id.tv_in_room);
            tv_protect_ta = itemView.findViewById(R.id.tv_protect_ta);
        }
    }
}
