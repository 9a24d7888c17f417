package com.pelvonor.chat.common.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of a {@link BaseRecyclerAdapter}: it fills its views from one item of the adapter's list.
 *
 * @param <T> the type of the list items
 */
public abstract class BaseRecyclerViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseRecyclerViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void onBindViewHolder(T item);
}
