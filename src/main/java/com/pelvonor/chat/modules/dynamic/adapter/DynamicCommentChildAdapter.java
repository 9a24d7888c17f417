/*
 * Shows the replies under one comment, each as a single line of styled text. The adapter is built
 * with the uid of the comment's author. A reply with no target, or whose target is that author,
 * reads "nickname: content". Any other reply reads "nickname 回复 target: content", with both names
 * gray and bold. Taps and long presses pass on only the reply's index, and the owner decides what
 * they mean.
 */
package com.pelvonor.chat.modules.dynamic.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.common.emoji.MoonUtil;
import com.pelvonor.chat.model.Comment;

import java.util.ArrayList;
import java.util.List;

public class DynamicCommentChildAdapter extends RecyclerView.Adapter {

    private ArrayList<Comment> data = new ArrayList<>();
    private Context context;
    private OnItemClickListener mItemClickListener;
    private OnLongClickListener mLongClickListener;
    /**
     * The uid of the parent comment's author, compared with each reply's target to pick the short
     * form.
     */
    private int commentUserId;

    public DynamicCommentChildAdapter(Context context, int userId) {
        this.context = context;
        this.commentUserId = userId;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    public void setLongClickListener(OnLongClickListener longClickListener) {
        this.mLongClickListener = longClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.dynamic_comment_list_chlid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final Comment comment = data.get(position);
        // A null target also takes the short form, so getTo_user is never dereferenced here.
        if (comment.getTo_user() == null || comment.getTo_user().getUid() == commentUserId) {
            SpannableString spannableString = MoonUtil.makeSpannableStringTags(context, comment.getCreated_by_user().getNickname() + ": " + comment.getContent(), 0.4f, 0, true);
            // Offsets are counted on the raw text passed in. Length + 1 covers the nickname and
            // its colon; for example, "Amy" gives the range 0 to 4, which is "Amy:".
            spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.gray_3)), 0, comment.getCreated_by_user().getNickname().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, comment.getCreated_by_user().getNickname().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((ViewHolder) holder).content.setText(spannableString);
        } else {
            // For example, author "Amy" gives fromText "Amy 回复 ", seven characters long, so the
            // target's name starts at offset 7.
            String fromText = comment.getCreated_by_user().getNickname() + " 回复 ";
            SpannableString spannableString = MoonUtil.makeSpannableStringTags(context, fromText + comment.getTo_user().getNickname() + ": " + comment.getContent(), 0.4f, 0, true);
            // Here only the author's name is styled, without the following space, so the 回复 word
            // stays plain.
            spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.gray_3)), 0, comment.getCreated_by_user().getNickname().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, comment.getCreated_by_user().getNickname().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Styles the target's name and its colon; for example, target "Bo" gets the range 7 to
            // 10, which is "Bo:".
            spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.gray_3)), fromText.length(), fromText.length() + comment.getTo_user().getNickname().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), fromText.length(), fromText.length() + comment.getTo_user().getNickname().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Draws the target's name gray without the usual link underline. The span stops one
            // character earlier than the bold span, so it leaves out the colon.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(context.getResources().getColor(R.color.gray_3));
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {
                }
            };
            spannableString.setSpan(clickableSpan, fromText.length(), fromText.length() + comment.getTo_user().getNickname().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ((ViewHolder) holder).content.setText(spannableString);
        }

        ViewHolder vh = (ViewHolder) holder;
        // Forwards the index captured at bind time.
        vh.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(position);
                }
            }
        });

        // Always returns true, so a long press never also counts as a tap.
        vh.content.setOnLongClickListener(v -> {
            if (mLongClickListener != null) mLongClickListener.onLongClick(position);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Appends replies and redraws only if something was added.
     */
    public void addAll(List<Comment> list) {
        boolean changed = data.addAll(list);
        if (changed) {
            notifyDataSetChanged();
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView content;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.comment_content);
        }
    }

    /**
     * Always requests a redraw, even if there was nothing to clear.
     */
    public void clear() {
        if (data != null) {
            data.clear();
        }
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnLongClickListener {
        /**
         * The return value is not read here.
         */
        boolean onLongClick(int position);
    }
}
