/*
 * Adapts a list of User objects to RecyclerView rows from the contact_list_item layout, each
 * showing nickname, sign, avatar, VIP badge, gender and age. Rows are appended through addAll or
 * dropped through clear, and every bind reads mDatas by position. Behaviour depends on the Context
 * given to the constructor: in ProtectChooseFriendActivity each row exposes a pick button that
 * hands the user to that activity; otherwise a tap opens HomepageActivity and a room label can
 * enter a voice room.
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

public class FavAdapter extends RecyclerView.Adapter<FavAdapter.ViewHoder> {
    private List<User> mDatas = new ArrayList<>();
    /**
     * Serves as the inflation context and is cast to Activity or ProtectChooseFriendActivity when
     * rows are clicked, so it has to be an Activity.
     */
    private Context context;

    public FavAdapter(Context context) {
        this.context = context;
    }


    public void addAll(List<User> list) {
        // The previous size is where the new rows start: 4 existing rows plus 3 new ones notifies
        // an insert at index 4 with count 3. Appending an empty list returns false and skips
        // notification; a null list throws.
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
        // With no parent passed, the root's layout attributes are ignored and RecyclerView assigns
        // default layout params to the row.
        View view = View.inflate(context, R.layout.contact_list_item, null);
        return new ViewHoder(view);
    }

    @Override
    public void onBindViewHolder(ViewHoder holder, final int position) {
        holder.mTv_item_onetoone_rv_nick3.setText(getItem(position).getNickname());
        holder.sign.setText(getItem(position).getSign());
        holder.mIv_item_onttoone_rv_avetor3.setImageURI(OtherUtils.getFileUrl(getItem(position).getAvatar()));

        // A null vip object, a null level or level "0" hides the badge; other levels, for example
        // "2", become an image resource through ImageRes. Visibility is set on every path since
        // holders are reused across rows.
        Vip_data vipData = getItem(position).getVip_data();
        if (vipData != null && getItem(position).getVip_data().getLevel()!= null) {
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

        // The click handlers keep the bind-time position and look up mDatas when tapped, so the
        // list must not change without a rebind. Request code 1 returns its result to the host's
        // onActivityResult.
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

        // Pick mode hides the room label and passes uid (as a String), nickname and avatar to
        // chooseFriend.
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

            // A null or empty in_room hides the label; a non-empty value shows getIn_room_text
            // unless it equals "0".
            if (mDatas.get(position).getIn_room() != null && !mDatas.get(position).getIn_room().isEmpty()) {
                holder.tv_in_room.setText(mDatas.get(position).getIn_room_text());
                holder.tv_in_room.setVisibility("0".equalsIgnoreCase(mDatas.get(position).getIn_room()) ? View.GONE : View.VISIBLE);
            } else {
                holder.tv_in_room.setVisibility(View.GONE);
            }
            holder.tv_in_room.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Room and entry covers are handed to RoomController.getInstance() before
                    // startVoiceRoom. The id is parsed with Long.valueOf, turning "0012" into
                    // "12", and a non-numeric id throws NumberFormatException.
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
