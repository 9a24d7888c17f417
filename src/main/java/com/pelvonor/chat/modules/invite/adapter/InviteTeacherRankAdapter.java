/*
 * Shows a ranked user list with a medal image for the first three rows and a numeric rank after,
 * plus each row's prize text and an optional claim button. The owning Fragment comes in through
 * the constructor; a button tap calls receive() with the row's 1-based rank, which forwards to
 * InviteTeacherRankFragment.getPrize only when the fragment is of that type. The button's label,
 * whether it reacts to taps and its background are all recomputed from the user's button fields on
 * every bind. Like the other rank list, clear() and addAll() change the data and notify
 * RecyclerView, and a row tap opens HomepageActivity with the uid.
 */
package com.pelvonor.chat.modules.invite.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.invite.InviteTeacherRankFragment;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class InviteTeacherRankAdapter extends RecyclerView.Adapter<InviteTeacherRankAdapter.ViewHolder> {

    private List<User> mDatas = new ArrayList<>();
    /**
     * Held only to route claim taps back; if it is any other Fragment type, taps do nothing.
     */
    private final Fragment fragment;

    public InviteTeacherRankAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    public void clear() {
        mDatas.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<User> list) {
        int lastIndex = mDatas.size();
        // Notifies just the new range, e.g. 20 rows plus 10 gives notifyItemRangeInserted(20, 10);
        // an empty list sends nothing.
        if (mDatas.addAll(list)) {
            notifyItemRangeInserted(lastIndex, list.size());
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invite_teacher_rank, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final User user = mDatas.get(position);
        // Every branch sets both rank views, since recycled holders keep the previous row's
        // visibility.
        if (position == 0) {
            holder.sdv_rank.setVisibility(View.VISIBLE);
            holder.tv_rank.setVisibility(View.GONE);
            holder.sdv_rank.setImageResource(R.drawable.icon_stph_1);
        } else if (position == 1) {
            holder.sdv_rank.setVisibility(View.VISIBLE);
            holder.tv_rank.setVisibility(View.GONE);
            holder.sdv_rank.setImageResource(R.drawable.icon_stph_2);
        } else if (position == 2) {
            holder.sdv_rank.setVisibility(View.VISIBLE);
            holder.tv_rank.setVisibility(View.GONE);
            holder.sdv_rank.setImageResource(R.drawable.icon_stph_3);
        } else {
            holder.sdv_rank.setVisibility(View.GONE);
            holder.tv_rank.setVisibility(View.VISIBLE);
            holder.tv_rank.setText(String.valueOf(position + 1));
        }
        holder.sdv_avatar.setImageURI(OtherUtils.getFileUrl(user.getAvatar()));
        holder.tv_name.setText(user.getNickname());
        // Concatenating with "" turns a null prize text into the string "null" rather than an
        // empty view.
        holder.tv_money.setText("" + user.getPrize_text());

        String button_text = user.getButton_text();
        holder.btn_receive.setText(button_text);
        // Only the exact string "1" enables the button; null or any other value leaves it
        // disabled.
        boolean enable = TextUtils.equals("1", user.getButton_click());
        holder.btn_receive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the 1-based rank, so the third row sends 3.
                receive(position + 1);
            }
        });
        // This must follow setOnClickListener, because Android's setOnClickListener makes a view
        // clickable again; calling setClickable(false) afterwards is what keeps a disabled button
        // from reacting.
        holder.btn_receive.setClickable(enable);
        holder.btn_receive.setBackgroundResource(enable ? R.drawable.invite_receive_btn_bg_red : R.drawable.btn_whiteb_corners100_bg);
        // A null or empty label hides the button whatever its enabled state.
        boolean visible = !TextUtils.isEmpty(button_text);
        holder.btn_receive.setVisibility(visible ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(holder.itemView.getContext(), HomepageActivity.class);
                intent.putExtra("uid", Integer.valueOf(user.getUid()));
                holder.itemView.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Silently ignores taps when the adapter was built with a Fragment other than
     * InviteTeacherRankFragment.
     */
    private void receive(int rank) {
        if (fragment instanceof InviteTeacherRankFragment) {
            ((InviteTeacherRankFragment)fragment).getPrize(rank);
        }
    }

    @Override
    public int getItemCount() {
        // Null guard; the list field is initialised and never set to null in the shown code.
        return mDatas == null ? 0 : mDatas.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final SimpleDraweeView sdv_rank;
        private final TextView tv_rank;
        private final SimpleDraweeView sdv_avatar;
        private final TextView tv_name;
        private final TextView tv_money;
        private final Button btn_receive;

        public ViewHolder(View itemView) {
            super(itemView);
            sdv_rank = itemView.findViewById(R.id.sdv_rank);
            tv_rank = itemView.findViewById(R.id.tv_rank);
            sdv_avatar = itemView.findViewById(R.id.sdv_avatar);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_money = itemView.findViewById(R.id.tv_money);
            btn_receive = itemView.findViewById(R.id.btn_receive);
        }
    }
}
