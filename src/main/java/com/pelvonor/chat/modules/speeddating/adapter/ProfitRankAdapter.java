package com.pelvonor.chat.modules.speeddating.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.utils.FontsUtil;
import com.pelvonor.chat.utils.OtherUtils;
import com.torvalia.qingshu.model.FemaleIncome;

import java.util.ArrayList;
import java.util.List;

/**
 * Today's income rank of the speed-dating women: place, avatar, name and today's income. A tap
 * opens the woman's homepage.
 */
public class ProfitRankAdapter extends RecyclerView.Adapter<ProfitRankAdapter.ViewHolder> {

    private final Context context;
    private final List<FemaleIncome.RankItem> datas = new ArrayList<>();

    public ProfitRankAdapter(Context context) {
        this.context = context;
    }

    /**
     * Shows the given rows instead of the previous ones.
     */
    public void setData(List<FemaleIncome.RankItem> list) {
        datas.clear();
        if (list != null) {
            datas.addAll(list);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_profit_rank, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final FemaleIncome.RankItem item = datas.get(position);
        String rank = item.getRank();
        holder.index.setText(TextUtils.isEmpty(rank) ? String.valueOf(position + 1) : rank);
        holder.avatar.setImageURI(OtherUtils.getFileUrl(item.getAvatar()));
        holder.nickname.setText(item.getNickname());
        holder.money.setText(String.valueOf(item.getTodayMoney()));
        holder.itemView.setOnClickListener(v -> {
            if (TextUtils.isEmpty(item.getUid())) {
                return;
            }
            try {
                Intent intent = new Intent(context, HomepageActivity.class);
                intent.putExtra("uid", Integer.parseInt(item.getUid()));
                context.startActivity(intent);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView index;
        private final SimpleDraweeView avatar;
        private final TextView nickname;
        private final TextView money;

        ViewHolder(View itemView) {
            super(itemView);
            index = itemView.findViewById(R.id.profit_rank_index);
            avatar = itemView.findViewById(R.id.profit_rank_avatar);
            nickname = itemView.findViewById(R.id.profit_rank_nickname);
            money = itemView.findViewById(R.id.profit_rank_money);
            money.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        }
    }
}
