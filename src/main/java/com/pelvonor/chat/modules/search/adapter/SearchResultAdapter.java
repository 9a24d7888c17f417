/*
 * Shows blind-date entries through the preload helper's BlindDateViewHolder and enters a user's
 * room when an entry is tapped.
 */
package com.pelvonor.chat.modules.search.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.torvalia.qingshu.model.IndexBlindDateList;
import com.torvalia.qingshu.modules.index.BlindDateRecycledViewPoolPreloadHelper;
import com.torvalia.qingshu.util.RoomInUtil;
import com.pelvonor.chat.R;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<BlindDateRecycledViewPoolPreloadHelper.BlindDateViewHolder> {

    private final LayoutInflater inflater;
    /**
     * Starts empty; clear and addAll are the only ways its rows change.
     */
    private List<IndexBlindDateList.Date> mData = new ArrayList<>();
    private Context mContext;

    public SearchResultAdapter(Context context) {
        this.mContext = context;
        inflater = LayoutInflater.from(mContext);
    }

    public void clear() {
        if (mData != null) {
            mData.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Appends and notifies just the inserted range: 8 rows plus 4 inserts 4 rows at position 8. An
     * empty list changes nothing and sends no notification.
     */
    public void addAll(List<IndexBlindDateList.Date> list) {
        int oldSize = mData.size();
        if (mData.addAll(list)) {
            notifyItemRangeInserted(oldSize, list.size());
        }
    }


    @Override
    public BlindDateRecycledViewPoolPreloadHelper.BlindDateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BlindDateRecycledViewPoolPreloadHelper.BlindDateViewHolder(inflater.inflate(R.layout.blind_date_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(BlindDateRecycledViewPoolPreloadHelper.BlindDateViewHolder holder, int position) {
        IndexBlindDateList.Date date = mData.get(position);
        // The row's tag holds the whole entry, not its position.
        holder.itemView.setTag(date);
        // The click handler converts the user id with Integer.valueOf and passes it to
        // RoomInUtil.roomIn.
        holder.bindViewHolder(date, v -> {
            RoomInUtil.INSTANCE.roomIn(mContext, Integer.valueOf(date.getUid()));
        });
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    /**
     * Every row reports the same type, the ordinal of TYPE_ITEM in the helper's enum.
     */
    @Override
    public int getItemViewType(int position) {
        return BlindDateRecycledViewPoolPreloadHelper.ItemViewType.TYPE_ITEM.ordinal();
    }
}
