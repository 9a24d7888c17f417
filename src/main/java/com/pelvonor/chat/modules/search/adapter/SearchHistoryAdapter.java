/*
 * Lists saved search terms under a header row that clears them all. Position 0 is always the
 * header and every other position is a term row. Both kinds of row read the list at their own
 * position, so the entry at index 0 is never displayed as a term. Tapping a term copies it into
 * the activity's input, puts the cursor at its end and calls startSearch. Tapping clear deletes
 * every stored term through ChatRepository and empties the list the adapter was given.
 */
package com.pelvonor.chat.modules.search.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.db.ChatRepository;
import com.pelvonor.chat.db.models.SearchHistory;
import com.pelvonor.chat.modules.search.SearchActivity;

import java.util.List;

public class SearchHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Stored by reference, so clearing it here also empties the caller's list object.
     */
    private List<SearchHistory> mDatas;
    private SearchActivity context;
    /**
     * View-type codes returned by getItemViewType and tested in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int SEARCH_HISTORY_CONTENT = 1;
    private static final int SEARCH_HISTORY_HEAD = 2;

    public SearchHistoryAdapter(SearchActivity context, List<SearchHistory> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == SEARCH_HISTORY_CONTENT) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_history, parent, false);
            return new ViewHolder(view);
        } else {
            // Any type other than SEARCH_HISTORY_CONTENT gets the header layout.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_head, parent, false);
            return new ViewHolderFoot(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case SEARCH_HISTORY_CONTENT:

                ViewHolder viewHolder = (ViewHolder) holder;
                viewHolder.name.setText(mDatas.get(position).getName());
                // The click reads the list at the position captured during binding, so it assumes
                // the list has not shifted between binding and the tap.
                viewHolder.name.setOnClickListener(view -> {
                    context.getEt_content().setText(mDatas.get(position).getName());
                    context.getEt_content().setSelection(mDatas.get(position).getName().length());
                    context.startSearch();
                });
                break;
            case SEARCH_HISTORY_HEAD:
                ViewHolderFoot viewHolderFoot = (ViewHolderFoot) holder;
                viewHolderFoot.clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //清空数据
                        ChatRepository.getInstance().delAllSearchHistory();
                        // After clearing, the item count is 0, so the header row disappears along
                        // with the terms.
                        mDatas.clear();
                        notifyDataSetChanged();
                    }
                });
                break;
            default:
                break;

        }

    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    private OnItemDeleteListener onItemDeleteListener;

    public void setonItemDeleteListener(OnItemDeleteListener onItemDeleteListener) {
        this.onItemDeleteListener = onItemDeleteListener;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return SEARCH_HISTORY_HEAD;
        } else {
            return SEARCH_HISTORY_CONTENT;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView name;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_name);
        }
    }

    /**
     * Extends ViewHolder, so its constructor also looks up tv_name in the header layout.
     */
    private class ViewHolderFoot extends ViewHolder {

        private TextView clear;

        public ViewHolderFoot(View itemView) {
            super(itemView);
            clear = itemView.findViewById(R.id.clear_search_history);
        }
    }

    public interface OnItemDeleteListener {
        void onItemDelete(int position);
    }
}
