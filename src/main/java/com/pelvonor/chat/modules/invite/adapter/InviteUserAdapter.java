/*
 * Lists invited users, each row showing avatar, nickname, a gender and age badge, height and city,
 * using the item_group_info_layout row. Data comes through clear() and addAll(), which update the
 * backing list and send the matching RecyclerView notice. Tapping a row opens HomepageActivity
 * with that user's uid as an Integer extra.
 */
package com.pelvonor.chat.modules.invite.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torvalia.qingshu.widgets.GenderView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.model.InviteUserList;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class InviteUserAdapter extends RecyclerView.Adapter<InviteUserAdapter.ViewHolder> {

    private List<InviteUserList.InviterUserBean> mDatas = new ArrayList<>();

    public void clear() {
        mDatas.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<InviteUserList.InviterUserBean> list) {
        int lastIndex = mDatas.size();
        // Only the newly appended range is announced; an empty list sends no notice.
        if (mDatas.addAll(list)) {
            notifyItemRangeInserted(lastIndex, list.size());
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_info_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        InviteUserList.InviterUserBean user = mDatas.get(position);
        holder.sdv_avatar.setImageURI(OtherUtils.getFileUrl(user.getAvatar()));
        holder.tv_name.setText(user.getNickname());
        holder.gender.setGenderAngAge(Integer.valueOf(user.getGender()), Integer.valueOf(user.getAge()));
        // Height is hidden when empty or equal to the literal "秘密", otherwise "cm" is appended,
        // e.g. "170" shows "170cm"; getDetail_height() must not return null since isEmpty() is
        // called on it directly.
        if (user.getDetail_height().isEmpty() || "秘密".equals(user.getDetail_height())) {
            holder.height.setVisibility(View.GONE);
        } else {
            // Set back to visible explicitly because a recycled holder may have had height hidden
            // by an earlier row.
            holder.height.setVisibility(View.VISIBLE);
            holder.height.setText(user.getDetail_height() + "cm");
        }
        holder.city.setText(user.getCity());
        // The lambda captures this bind's user, so each tap opens the profile shown in that row.
        holder.itemView.setOnClickListener(view -> {
            Intent intent = new Intent(holder.itemView.getContext(), HomepageActivity.class);
            intent.putExtra("uid", Integer.valueOf(user.getUid()));
            holder.itemView.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final SimpleDraweeView sdv_avatar;
        private final TextView tv_name;
        private final GenderView gender;
        private final TextView height;
        private final TextView city;

        public ViewHolder(View itemView) {
            super(itemView);
            // Layout ids differ from the field names here, e.g. R.id.tv_area fills city and
            // R.id.avatar fills sdv_avatar.
            sdv_avatar = itemView.findViewById(R.id.avatar);
            tv_name = itemView.findViewById(R.id.name);
            gender = itemView.findViewById(R.id.gender);
            height = itemView.findViewById(R.id.tv_height);
            city = itemView.findViewById(R.id.tv_area);
        }
    }
}
