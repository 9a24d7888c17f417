package com.pelvonor.chat.modules.session.gift;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvonor.chat.R;

import java.util.List;

/**
 * Quantity picker of the room gift panel: one choice per allowed number of the selected gift
 * (its send_number), exactly one checked. A new list (another gift picked) checks the first
 * quantity again.
 */
public class GiftNumberAdapter extends RecyclerView.Adapter<GiftNumberAdapter.ViewHolder> {

    private final Context mContext;
    private final List<Integer> mNumberList;
    private final Typeface typeface;
    private int selected;

    /**
     * The list is kept by reference; setData replaces its contents.
     */
    public GiftNumberAdapter(Context context, List<Integer> numberList) {
        mContext = context;
        mNumberList = numberList;
        typeface = Typeface.createFromAsset(context.getAssets(), "DINCondensedBold.woff.ttf");
    }

    /**
     * Replaces the quantities and checks the first one; callers notify the adapter.
     */
    public void setData(List<Integer> numberList) {
        if (numberList == null || mNumberList == null) {
            return;
        }
        if (numberList != mNumberList) {
            mNumberList.clear();
            mNumberList.addAll(numberList);
        }
        selected = 0;
    }

    /**
     * The checked quantity: 0 when there is none to choose from, 1 if the checked index is out of
     * range.
     */
    public int getGiftNumber() {
        if (mNumberList.isEmpty()) {
            return 0;
        }
        if (selected >= mNumberList.size()) {
            return 1;
        }
        return mNumberList.get(selected);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.avchat_gift_number_item, parent, false));
        holder.numberView.getPaint().setTypeface(typeface);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        int number = mNumberList.get(position);
        if (number == 100000) {
            holder.numberView.setText(mContext.getString(R.string.room_gift_number_10w));
        } else if (number == 1000000) {
            holder.numberView.setText(mContext.getString(R.string.room_gift_number_100w));
        } else {
            holder.numberView.setText(String.valueOf(number));
        }
        boolean checked = position == selected || (position == 0 && selected >= mNumberList.size());
        holder.numberView.setChecked(checked);
        holder.numberView.setOnClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                selected = adapterPosition;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mNumberList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final RadioButton numberView;

        ViewHolder(View itemView) {
            super(itemView);
            numberView = itemView.findViewById(R.id.git_number_text);
        }
    }
}
