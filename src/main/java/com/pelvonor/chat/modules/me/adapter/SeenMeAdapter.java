/*
 * Lists users who viewed the profile, showing avatar, VIP badge, name, gender and age, live and
 * wealth level icons, view time and signature. addAll appends with a range notification, and clear
 * empties the list and redraws everything. Tapping a row opens HomepageActivity with that user's
 * uid.
 */
package com.pelvonor.chat.modules.me.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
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
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class SeenMeAdapter extends RecyclerView.Adapter<SeenMeAdapter.ViewHolder> {

    private List<User> mDatas = new ArrayList<>();
    private Context mContext;
    private LayoutInflater inflater;


    public SeenMeAdapter(Context context) {
        // The inflater is created once from the constructor's context and reused for every row.
        this.inflater = LayoutInflater.from(context);
        this.mContext = context;
    }

    /**
     * New rows are reported from the old size, so adding 3 to 8 marks positions 8 to 10 as
     * inserted.
     */
    public void addAll(List<User> datas) {
        int startPos = mDatas.size();
        if (mDatas.addAll(datas)) {
            notifyItemRangeInserted(startPos, datas.size());
        }
    }

    public void clear() {
        if (mDatas != null) {
            mDatas.clear();
        }
        notifyDataSetChanged();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent without attaching, so RecyclerView can add the view with the
        // layout params from item_seen_me.
        return new ViewHolder(inflater.inflate(R.layout.item_seen_me, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final User user = mDatas.get(position);
        holder.civ_avatar.setImageURI(OtherUtils.getFileUrl(user.getAvatar()));

        // The badge shows for any level other than "0". When VIP data or its level is null,
        // the badge is hidden.
        if (user.getVip_data() != null && user.getVip_data().getLevel() != null) {
            if (!"0".equalsIgnoreCase(user.getVip_data().getLevel())) {
                holder.iv_vip_level.setImageResource(ImageRes.getVipLevel(user.getVip_data().getLevel()));
                holder.iv_vip_level.setVisibility(View.VISIBLE);
            } else {
                holder.iv_vip_level.setVisibility(View.GONE);
            }
        } else {
            holder.iv_vip_level.setVisibility(View.GONE);
        }
        holder.tv_name.setText(user.getNickname());
        holder.ll_gender_box.setGenderAngAge(user.getGender(), user.getAge());

        int live_level = user.getLive_level();
        int wealth_level = user.getWealth_level();
        // Levels above the icon table use its last icon, so with 30 icons level 99 uses index 29.
        holder.sdv_live_level.setImageResource(ImageRes.imageLiveLevelRes[Math.min(live_level, ImageRes.imageLiveLevelRes.length - 1)]);
        holder.sdv_wealth_level.setImageResource(ImageRes.imageWealthRes[Math.min(wealth_level, ImageRes.imageWealthRes.length - 1)]);

        holder.tv_time.setText(user.getView_at_text());
        holder.tv_sign.setText(user.getSign());

        // The user captured during this binding is the one opened, even after the holder is
        // rebound later.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, HomepageActivity.class);
                intent.putExtra("uid", user.getUid());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView civ_avatar, sdv_live_level, sdv_wealth_level;
        ImageView iv_vip_level;
        TextView tv_name, tv_time, tv_sign;
        GenderView ll_gender_box;

        public ViewHolder(View itemView) {
            super(itemView);
            civ_avatar = itemView.findViewById(R.id.civ_avatar);
            iv_vip_level = itemView.findViewById(R.id.iv_vip_level);
            tv_name = itemView.findViewById(R.id.tv_name);
            ll_gender_box = itemView.findViewById(R.id.ll_gender_box);
            sdv_live_level = itemView.findViewById(R.id.sdv_live_level);
            sdv_wealth_level = itemView.findViewById(R.id.sdv_wealth_level);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_sign = itemView.findViewById(R.id.tv_sign);

        }
    }

}
