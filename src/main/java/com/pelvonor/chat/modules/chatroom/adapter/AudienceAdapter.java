/*
 * Binds chat room members to rows that show an avatar, an optional couple frame and a VIP badge.
 * Taps and long presses reach an optional listener as row positions. Each holder records the
 * position it was last bound at, and its click handlers report that value. addAll and clear edit
 * the held list and send the matching RecyclerView notifications.
 */
package com.pelvonor.chat.modules.chatroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.chatroom.module.ChatRoomMemberList;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.List;

public class AudienceAdapter extends RecyclerView.Adapter {
    private final static String TAG=AudienceAdapter.class.getSimpleName();
    private Context context;
    /**
     * Held by reference, not copied, so changes made through addAll or clear also appear in the
     * caller's list.
     */
    private List<ChatRoomMemberList.ChatRoomMember> list;
    private OnRecyclerViewListener onRecyclerViewListener;

    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    public AudienceAdapter(Context context, List<ChatRoomMemberList.ChatRoomMember> list){
        this.list=list;
        this.context=context;
    }

    public void addAll(List<ChatRoomMemberList.ChatRoomMember> listData) {
        // The old size is where the new rows begin; with 5 rows and 3 new ones, this notifies an
        // insert of 3 at position 5.
        int positionStart = list.size();
        // addAll returns false for an empty input, so no notification is sent in that case.
        if (list.addAll(listData)) {
            notifyItemRangeInserted(positionStart, listData.size());
        }
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.room_audience_list_item, null);
        return new PersonViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PersonViewHolder item = (PersonViewHolder) holder;
        // Saved so the holder's click handlers report the row it currently shows.
        item.position = position;
        ChatRoomMemberList.ChatRoomMember chatRoomMember = list.get(position);

        String avatar = chatRoomMember.getAvatar();
        // The signed-in user's own row uses the locally stored avatar instead of the one in the
        // member data.
        if (chatRoomMember.getId() == PreferenceManager.getInstance().getUserId()) {
            avatar = PreferenceManager.getInstance().getUserAvatar();
        }
        // Reloads only when the view's image_id tag is missing or differs from the avatar,
        // ignoring case; a non-null tag must be a String for this cast.
        if (item.headImageView.getTag(R.id.image_id) == null || !((String) item.headImageView.getTag(R.id.image_id)).equalsIgnoreCase(avatar)) {
            item.headImageView.setImageURI(OtherUtils.getFileUrl(avatar));
        }

        // Rows without couple data hide the frame, so a recycled row never keeps a frame from an
        // earlier member.
        if(chatRoomMember.getCouple_info() != null){
            item.coupleFlagView.setImageURI(OtherUtils.getFileUrl(chatRoomMember.getCouple_info().getAvatar_frame()));
            item.coupleFlagView.setVisibility(View.VISIBLE);
        }else {
            item.coupleFlagView.setVisibility(View.GONE);
        }

        if (chatRoomMember.getVip_data() != null) {
            showVipLevel(item.iv_vip_level, chatRoomMember.getVip_data().getLevel());
        } else {
            // No VIP data at all hides the badge, the same as a null or "0" level in showVipLevel.
            item.iv_vip_level.setVisibility(View.GONE);
        }
    }

    /**
     * Level "0" hides the badge and any other value shows it. A null level hides it.
     */
    private void showVipLevel(ImageView iv_vip_level,String vip_level) {
        if (vip_level != null) {
            if (!"0".equalsIgnoreCase(vip_level)) {
                iv_vip_level.setImageResource(R.drawable.icon_xq_vip);
                iv_vip_level.setVisibility(View.VISIBLE);
            } else {
                iv_vip_level.setVisibility(View.GONE);
            }
        } else {
            iv_vip_level.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class PersonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        public View rootView;
        public SimpleDraweeView headImageView, coupleFlagView;
        public ImageView levelImageView,iv_vip_level,iv_protect_level,iv_club_level;
        public int position;

        public PersonViewHolder(View view) {
            super(view);
            headImageView = view.findViewById(R.id.imageView_header);
            coupleFlagView = view.findViewById(R.id.coupleFlag);
            levelImageView = view.findViewById(R.id.imageView_level);
            iv_vip_level = view.findViewById(R.id.iv_vip_level);
            iv_protect_level = view.findViewById(R.id.iv_protect_level);
            iv_club_level = view.findViewById(R.id.iv_club_level);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onRecyclerViewListener != null) {
                onRecyclerViewListener.onItemClick(position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // With a listener, its answer decides whether the long press is consumed; without one,
            // false leaves the press unhandled.
            if (onRecyclerViewListener != null) {
                return onRecyclerViewListener.onItemLongClick(position);
            }
            return false;
        }
    }

    public interface OnRecyclerViewListener {
        void onItemClick(int position);
        boolean onItemLongClick(int position);
    }
}
