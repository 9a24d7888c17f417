/*
 * Shows a list of users in a RecyclerView, one row each with nickname, signature, avatar, VIP
 * badge and gender/age, fed by addAll and emptied by clear. Each row changes its behaviour by the
 * hosting context. Inside ProtectChooseFriendActivity, tapping the row does nothing and a button
 * returns the user's uid, nickname and avatar to that activity's chooseFriend. Anywhere else,
 * tapping the row opens HomepageActivity for that uid, and an in-room label can send the user into
 * a voice room through the RoomController singleton. The context must be an Activity, because it
 * is cast to one to start activities for a result.
 */
package com.pelvonor.chat.modules.contact.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torvalia.qingshu.widgets.GenderView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.config.preference.ImageRes;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.protect.ProtectChooseFriendActivity;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ViewHoder> {
    /**
     * Backing list, only changed through addAll and clear so that every change is reported to the
     * RecyclerView.
     */
    private List<User> mDatas = new ArrayList<>();
    /**
     * Holds only the most recently inflated row view; each holder keeps its own reference.
     */
    private View mView;

    private Context context;

    public ContactAdapter(Context context) {
        this.context = context;
    }

    /**
     * Appends after the current last item and notifies just that range. For example, with 5 items,
     * adding 3 reports an insert at 5 with count 3. An empty list makes ArrayList.addAll return
     * false, so nothing is notified.
     */
    public void addAll(List<User> list) {
        int temp = mDatas.size();
        if (mDatas.addAll(list)) {
            notifyItemRangeInserted(temp, list.size());
        }
    }

    public void clear() {
        if (mDatas != null) {
            mDatas.clear();
        }
        notifyDataSetChanged();
    }

    public User getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @NonNull
    @Override
    public ViewHoder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A fresh row layout is inflated for each holder and is not attached to the parent here.
        mView = View.inflate(context, R.layout.contact_list_item, null);
        return new ViewHoder(mView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHoder viewHoder, final int position) {
        viewHoder.mTv_item_onetoone_rv_nick3.setText(getItem(position).getNickname());
        viewHoder.sign.setText(getItem(position).getSign());
        viewHoder.mIv_item_onttoone_rv_avetor3.setImageURI(OtherUtils.getFileUrl(getItem(position).getAvatar()));
        // The badge shows only when vip_data and its level are both present and the level is not
        // "0". Every branch sets visibility explicitly because holders are recycled, so a reused
        // row would otherwise keep the previous user's badge.
        if (getItem(position).getVip_data() != null && getItem(position).getVip_data().getLevel() != null) {
            if (!"0".equalsIgnoreCase(getItem(position).getVip_data().getLevel())) {
                viewHoder.iv_vip_level.setImageResource(ImageRes.getVipLevel(getItem(position).getVip_data().getLevel()));
                viewHoder.iv_vip_level.setVisibility(View.VISIBLE);
            } else {
                viewHoder.iv_vip_level.setVisibility(View.GONE);
            }
        } else {
            viewHoder.iv_vip_level.setVisibility(View.GONE);
        }

        viewHoder.dynamic_gender.setGenderAngAge(getItem(position).getGender(), getItem(position).getAge());

        viewHoder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row taps are ignored while choosing a friend. Otherwise the user's profile opens
                // with request code 1, and any result goes back to the hosting activity.
                if (!(context instanceof ProtectChooseFriendActivity)) {
                    Intent intent = new Intent(context, HomepageActivity.class);
                    intent.putExtra("uid", mDatas.get(position).getUid());
                    ((Activity) context).startActivityForResult(intent, 1);
                }
            }
        });

        // In choose-friend mode the in-room label is always hidden, and the protect button hands
        // this user's details to the host activity.
        if (context instanceof ProtectChooseFriendActivity) {
            viewHoder.tv_in_room.setVisibility(View.GONE);
            viewHoder.tv_protect_ta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ProtectChooseFriendActivity) context).chooseFriend(String.valueOf(getItem(position).getUid()), getItem(position).getNickname(), getItem(position).getAvatar());
                }
            });
            viewHoder.tv_protect_ta.setVisibility(View.VISIBLE);

        } else {
            viewHoder.tv_protect_ta.setVisibility(View.GONE);
            // The label shows only for a non-empty in_room other than "0", and it displays
            // in_room_text. Empty or null hides it, so recycled rows don't keep an old label.
            if (mDatas.get(position).getIn_room() != null && !mDatas.get(position).getIn_room().isEmpty()) {
                viewHoder.tv_in_room.setText(mDatas.get(position).getIn_room_text());
                viewHoder.tv_in_room.setVisibility("0".equalsIgnoreCase(mDatas.get(position).getIn_room()) ? View.GONE : View.VISIBLE);
            } else {
                viewHoder.tv_in_room.setVisibility(View.GONE);
            }

            viewHoder.tv_in_room.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both room covers are stored on the controller before the room starts. The
                    // room id is round-tripped through Long, so "0123" becomes "123".
                    RoomController.getInstance().setRoom_cover(mDatas.get(position).getRoom_cover());
                    RoomController.getInstance().setRoom_enter_cover(mDatas.get(position).getRoom_enter_cover());
                    RoomController.getInstance().startVoiceRoom(context, String.valueOf(Long.valueOf(mDatas.get(position).getIn_room())));
                }
            });
        }

    }

    /**
     * Caches every child view once per holder, so binding does not search the layout again.
     */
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
