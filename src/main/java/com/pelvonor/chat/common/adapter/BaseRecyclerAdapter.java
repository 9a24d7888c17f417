package com.pelvonor.chat.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * An adapter over the list a subclass keeps ({@link #getList()}): one row per item, each bound by
 * its {@link BaseRecyclerViewHolder}. Rows report clicks and long clicks to the subclass's
 * {@link #onClick} and {@link #onLongClick}, with the row's position in the view's tag.
 * {@link #setData} replaces the items and {@link #addData} appends to them.
 *
 * @param <VH> the row holder
 */
public abstract class BaseRecyclerAdapter<VH extends BaseRecyclerViewHolder> extends RecyclerView.Adapter<VH>
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * The items shown; the adapter changes this list in place.
     */
    public abstract List<?> getList();

    @Override
    public int getItemCount() {
        List<?> list = getList();
        return list == null ? 0 : list.size();
    }

    /**
     * Binds the holder to its item and wires the row's clicks to this adapter. Subclasses that
     * override this call super first.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);
        holder.onBindViewHolder(getList().get(position));
    }

    /**
     * Replaces the items with data (none if null) and redraws.
     */
    @SuppressWarnings("unchecked")
    public void setData(List<?> data) {
        List list = getList();
        list.clear();
        if (data != null) {
            list.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends data to the items and redraws the new rows.
     */
    @SuppressWarnings("unchecked")
    public void addData(List<?> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        List list = getList();
        int start = list.size();
        list.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    /**
     * Inflates a row layout into parent without attaching it.
     */
    protected View inflater(Context context, ViewGroup parent, int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, parent, false);
    }
}
