/*
 * Shows users as avatar-and-nickname rows without duplicates and opens a user's homepage on tap.
 * addAll appends only users not already held, and clear empties the list.
 */
package com.pelvonor.chat.modules.search.adapter;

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
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchViewedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Duplicates are judged by User.equals, through contains.
     */
    private List<User> mDatas = new ArrayList<>();

    private Context mContext;

    public SearchViewedAdapter(Context context) {
        this.mContext = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_viewed_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        User user = mDatas.get(position);
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.avator.setImageURI(OtherUtils.getFileUrl(user.getAvatar()));
        viewHolder.nickName.setText(user.getNickname());
        viewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OtherUtils.hideSoftInputFromWindow(view);
                // The uid goes to HomepageActivity under the extra key uid, the same key the
                // search results use.
                mContext.startActivity(new Intent(mContext, HomepageActivity.class).putExtra("uid", user.getUid()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Skips users already present, then notifies once for the range actually added. Example: with
     * 4 held and 3 given, of which 1 is already present, the list reaches 6 and an insert of 2 is
     * sent at position 4. If nothing new arrives, no notification is sent.
     */
    public void addAll(List<User> list) {
        int size = mDatas.size();
        for (User user : list) {
            if (!mDatas.contains(user))
                mDatas.add(user);
        }
        // The list only grows here, so the difference is never negative and Math.abs leaves it
        // unchanged.
        if (size != mDatas.size())
            notifyItemRangeInserted(size, Math.abs(mDatas.size() - size));
    }

    /**
     * 清空数据
     */
    public void clear() {
        mDatas.clear();
        notifyDataSetChanged();
    }

    /**
     * Holds the row root for the click listener, plus the avatar and nickname views.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private View root;
        private SimpleDraweeView avator;
        private TextView nickName;

        public ViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            avator = itemView.findViewById(R.id.gift_user_avator);
            nickName = itemView.findViewById(R.id.gift_user_nickname);
        }
    }
}
