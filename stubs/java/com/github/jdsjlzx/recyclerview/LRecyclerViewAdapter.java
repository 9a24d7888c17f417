/* Stand-in for LRecyclerView (not served): wraps an adapter with a pull-to-refresh header row (position 0),
   then header views, the inner items, and footer views; reports item clicks with inner positions. */
package com.github.jdsjlzx.recyclerview;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.jdsjlzx.interfaces.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class LRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_REFRESH_HEADER = -0x40000000;
    private static final int TYPE_HEADER_BASE = -0x30000000;
    private static final int TYPE_FOOTER_BASE = -0x20000000;

    private final RecyclerView.Adapter innerAdapter;
    private final List<View> headerViews = new ArrayList<>();
    private final List<View> footerViews = new ArrayList<>();
    private View refreshHeader;
    private OnItemClickListener onItemClickListener;

    public LRecyclerViewAdapter(RecyclerView.Adapter innerAdapter) {
        this.innerAdapter = innerAdapter;
        innerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart + innerOffset(), itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart + innerOffset(), itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + innerOffset(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + innerOffset(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    public RecyclerView.Adapter getInnerAdapter() {
        return innerAdapter;
    }

    /** Called by LRecyclerView.setAdapter with the view it grows while the list is pulled down. */
    void setRefreshHeader(View view) {
        refreshHeader = view;
    }

    public void addHeaderView(View view) {
        headerViews.add(view);
        notifyDataSetChanged();
    }

    public void addFooterView(View view) {
        footerViews.add(view);
        notifyDataSetChanged();
    }

    public void removeFooterView() {
        footerViews.clear();
        notifyDataSetChanged();
    }

    public int getHeaderViewsCount() {
        return headerViews.size();
    }

    public int getFooterViewsCount() {
        return footerViews.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /** Adapter position of the first inner item: the refresh row plus the header views. */
    private int innerOffset() {
        return 1 + headerViews.size();
    }

    @Override
    public int getItemCount() {
        return innerOffset() + innerAdapter.getItemCount() + footerViews.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_REFRESH_HEADER;
        }
        if (position < innerOffset()) {
            return TYPE_HEADER_BASE + position - 1;
        }
        int inner = position - innerOffset();
        if (inner < innerAdapter.getItemCount()) {
            return innerAdapter.getItemViewType(inner);
        }
        return TYPE_FOOTER_BASE + inner - innerAdapter.getItemCount();
    }

    private boolean isInnerPosition(int position) {
        int inner = position - innerOffset();
        return inner >= 0 && inner < innerAdapter.getItemCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View fixedView = null;
        if (viewType == TYPE_REFRESH_HEADER) {
            if (refreshHeader == null) {
                refreshHeader = new View(parent.getContext());
                refreshHeader.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            }
            fixedView = refreshHeader;
        } else if (viewType >= TYPE_HEADER_BASE && viewType < TYPE_HEADER_BASE + headerViews.size()) {
            fixedView = headerViews.get(viewType - TYPE_HEADER_BASE);
        } else if (viewType >= TYPE_FOOTER_BASE && viewType < TYPE_FOOTER_BASE + footerViews.size()) {
            fixedView = footerViews.get(viewType - TYPE_FOOTER_BASE);
        }
        if (fixedView == null) {
            return innerAdapter.onCreateViewHolder(parent, viewType);
        }
        if (fixedView.getLayoutParams() == null) {
            fixedView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return new FixedViewHolder(fixedView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, new ArrayList<>());
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (!isInnerPosition(position)) {
            return;
        }
        innerAdapter.onBindViewHolder(holder, position - innerOffset(), payloads);
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int inner = holder.getAdapterPosition() - innerOffset();
                    if (onItemClickListener != null && inner >= 0) {
                        onItemClickListener.onItemClick(v, inner);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int inner = holder.getAdapterPosition() - innerOffset();
                    if (onItemClickListener != null && inner >= 0) {
                        onItemClickListener.onItemLongClick(v, inner);
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        fitGrid(recyclerView.getLayoutManager());
    }

    /** In a grid the refresh row, headers and footers take a whole line. */
    void fitGrid(RecyclerView.LayoutManager manager) {
        if (manager instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) manager;
            GridLayoutManager.SpanSizeLookup current = grid.getSpanSizeLookup();
            if (current instanceof WholeLineLookup && ((WholeLineLookup) current).owner() == this) {
                return;
            }
            if (current instanceof WholeLineLookup) {
                current = ((WholeLineLookup) current).inner;
            }
            grid.setSpanSizeLookup(new WholeLineLookup(grid, current));
        }
    }

    private class WholeLineLookup extends GridLayoutManager.SpanSizeLookup {
        final GridLayoutManager grid;
        final GridLayoutManager.SpanSizeLookup inner;

        WholeLineLookup(GridLayoutManager grid, GridLayoutManager.SpanSizeLookup inner) {
            this.grid = grid;
            this.inner = inner;
        }

        LRecyclerViewAdapter owner() {
            return LRecyclerViewAdapter.this;
        }

        @Override
        public int getSpanSize(int position) {
            if (!isInnerPosition(position)) {
                return grid.getSpanCount();
            }
            return inner == null ? 1 : inner.getSpanSize(position - innerOffset());
        }
    }

    static class FixedViewHolder extends RecyclerView.ViewHolder {
        FixedViewHolder(View itemView) {
            super(itemView);
        }
    }
}
