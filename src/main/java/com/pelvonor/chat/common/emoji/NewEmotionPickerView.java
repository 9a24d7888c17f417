/*
 * Shows a grid of emoji images from EmojiManager plus a delete button, and reports the text tag of
 * whichever one is tapped to a single OnSelectedListener. Cell size and column count come from the
 * screen width at construction. One shared click handler reads each view's tag: the adapter sets
 * it on emoji cells when they are bound, and init sets KEY_DEL on the delete button.
 */
package com.pelvonor.chat.common.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.utils.OtherUtils;

public class NewEmotionPickerView extends ConstraintLayout {
    /**
     * Tag given to the delete button, so a listener can tell a delete tap apart from an emoji
     * text.
     */
    public static final String KEY_DEL = "/DEL";
    private OnSelectedListener onSelectedListener;
    private int disPlayCount;
    private RecyclerView emotionListView;
    private RecyclerView.LayoutParams itemParams;
    private int itemPadding;
    /**
     * Shared by every emoji cell and the delete button; the tag it reads is set in
     * onBindViewHolder or init, and with no listener set the tap is ignored.
     */
    private View.OnClickListener onItemClickListener = v -> {
        String name = (String) v.getTag();
        if (onSelectedListener!=null){
            onSelectedListener.onSelected(name);
        }
    };
    private Context context;

    public NewEmotionPickerView(Context context) {
        this(context, null);
    }

    public NewEmotionPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewEmotionPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.emotion_picker_view, this, true);
        // init must follow the inflate call because it looks up emotionList and delButton in the
        // inflated layout.
        init();
    }

    /**
     * Example, if dpToPx(44) returns 132 and dpToPx(28) returns 84 on a 1080 px wide screen:
     * numColumns = 1080 / 132 = 8, cellWidth = 1080 / 8 = 135, itemPadding = (135 - 84) / 2 = 25.
     */
    private void init() {
        //列数
        int numColumns = getResources().getDisplayMetrics().widthPixels / OtherUtils.dpToPx(44);
        //每个格子的宽度
        int cellWidth = getResources().getDisplayMetrics().widthPixels / numColumns;

        // Square cells; this one params object is applied to every holder created.
        itemParams = new RecyclerView.LayoutParams(cellWidth, cellWidth);
        itemPadding = (cellWidth - OtherUtils.dpToPx(28)) / 2;

        // Item count is read once here and getItemCount returns this cached value; the adapter
        // never reloads it.
        disPlayCount = EmojiManager.getDisplayCount();
        emotionListView = findViewById(R.id.emotionList);
        emotionListView.setLayoutManager(new GridLayoutManager(context, numColumns));
        RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
        // Key 1 matches the single view type that getItemViewType returns, so up to 64 spare cells
        // of that type are kept.
        recycledViewPool.setMaxRecycledViews(1, 64);
        emotionListView.setRecycledViewPool(recycledViewPool);
        emotionListView.setAdapter(new EmojiAdapter());

        View bt = findViewById(R.id.delButton);
        bt.setTag(KEY_DEL);
        bt.setOnClickListener(onItemClickListener);
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    public interface OnSelectedListener {
        void onSelected(String key);
    }

    private class EmojiAdapter extends RecyclerView.Adapter<EmojiViewHolder> {

        @NonNull
        @Override
        public EmojiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView view = new AppCompatImageView(context);
            return new EmojiViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull EmojiViewHolder holder, int position) {
            // The same position indexes both the drawable and the text, so the tag sent on click
            // matches the image shown.
            holder.imageView.setImageDrawable(EmojiManager.getDisplayDrawable(context, position));
            holder.imageView.setTag(EmojiManager.getDisplayText(position));
        }

        @Override
        public int getItemCount() {
            return disPlayCount;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }
    }

    private class EmojiViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        EmojiViewHolder(@NonNull View itemView) {
            super(itemView);
            // Setup here does not depend on position, so it is done once per holder rather than on
            // each bind.
            itemView.setFocusable(true);
            itemView.setClickable(true);
            itemView.setBackgroundResource(R.drawable.emotion_picker_view_item_background);
            itemView.setLayoutParams(itemParams);
            itemView.setPadding(itemPadding,itemPadding,itemPadding,itemPadding);
            itemView.setOnClickListener(onItemClickListener);
            imageView = (ImageView) itemView;
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

}
