/*
 * Shows gift quantity choices as a list of radio buttons. The chosen index is not kept here. It is
 * read from and written to the host activity when that is a ChatActivity or AVChatActivity, and
 * any other context reads as index 0. A tap stores the position and rebinds every row so only that
 * row stays checked. getGiftNumber turns the stored index into the quantity itself.
 */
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
import com.pelvonor.chat.modules.avchat.activity.AVChatActivity;
import com.tencent.qcloud.timchat.ui.ChatActivity;

import java.util.List;

public class AvchatGiftNumberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Integer> mNumberList;
    private Context mContext;
    private Typeface typeface;

    public AvchatGiftNumberAdapter(Context context, List<Integer> numberList) {
        mNumberList = numberList;
        mContext = context;
        // The font is loaded once per adapter and applied to each new row's text paint.
        typeface = Typeface.createFromAsset(context.getAssets(), "DINCondensedBold.woff.ttf");
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.avchat_gift_number_item, null));
        holder.git_number_text.getPaint().setTypeface(typeface);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Only 100000 and 1000000 use string resources; every other quantity is shown as plain
        // digits.
        if (mNumberList.get(position) == 100000) {
            ((ViewHolder) holder).git_number_text.setText(mContext.getResources().getString(R.string.room_gift_number_10w));
        } else if (mNumberList.get(position) == 1000000) {
            ((ViewHolder) holder).git_number_text.setText(mContext.getResources().getString(R.string.room_gift_number_100w));
        } else {
            ((ViewHolder) holder).git_number_text.setText(String.valueOf(mNumberList.get(position)));
        }
        // Stays 0 when the context is neither activity type.
        int giftNumber = 0;
        if (mContext instanceof ChatActivity) {
            giftNumber = ((ChatActivity) mContext).getmGitNumber();
        }
        if (mContext instanceof AVChatActivity) {
            giftNumber = ((AVChatActivity) mContext).getmGitNumber();
        }

        if (position == giftNumber) {
            ((ViewHolder) holder).git_number_text.setChecked(true);
        } else {
            ((ViewHolder) holder).git_number_text.setChecked(false);
        }
        // If the stored index is past the end of the list, the first row is also shown as checked.
        if (position == 0 && giftNumber >= mNumberList.size()) {
            ((ViewHolder) holder).git_number_text.setChecked(true);
        }
        ((ViewHolder) holder).git_number_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext instanceof ChatActivity) {
                    ((ChatActivity) mContext).setmGitNumber(position);
                }
                if (mContext instanceof AVChatActivity) {
                    ((AVChatActivity) mContext).setmGitNumber(position);
                }
                // Every row is rebound so the previously checked row is unchecked.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mNumberList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private RadioButton git_number_text;

        public ViewHolder(View itemView) {
            super(itemView);
            git_number_text = itemView.findViewById(R.id.git_number_text);

        }
    }

    /**
     * Replaces the contents of the existing list in place and ignores null on either side; it does
     * not refresh the rows itself.
     */
    public void setData(List<Integer> mNumberList) {
        if (mNumberList != null && this.mNumberList != null) {
            this.mNumberList.clear();
            this.mNumberList.addAll(mNumberList);
        }
    }

    /**
     * E.g. list 1, 10, 66: index 2 returns 66, index 5 (out of range) returns 1, and an empty list
     * returns 0.
     */
    public int getGiftNumber() {
        int giftNumber = 0;
        if (mContext instanceof ChatActivity) {
            giftNumber = ((ChatActivity) mContext).getmGitNumber();
        }
        if (mContext instanceof AVChatActivity) {
            giftNumber = ((AVChatActivity) mContext).getmGitNumber();
        }
        if (mNumberList.size() == 0) {
            return 0;
        } else {
            if (giftNumber >= mNumberList.size()) {
                return 1;
            } else {
                return mNumberList.get(giftNumber);
            }
        }
    }
}
