/*
 * Binds top-level comments on a post to list rows, each showing the author's avatar, nickname,
 * gender and age, time and emoji-formatted text. When a comment has replies, a nested list with
 * its own DynamicCommentChildAdapter is built inside the row. Taps go to different places: the
 * avatar opens HomepageActivity, the content goes to the item and long-click listeners, and the
 * nested replies go to replyOperation. The comment list only changes through addAll and clear, and
 * each change redraws every row.
 */
package com.pelvonor.chat.modules.dynamic.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvalia.qingshu.widgets.GenderView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.emoji.MoonUtil;
import com.pelvonor.chat.model.Comment;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class DynamicCommentAdapter extends RecyclerView.Adapter {

    /**
     * Rows in display order. The row position passed to every listener indexes this list.
     */
    private ArrayList<Comment> data = new ArrayList<>();
    private Context context;
    private OnItemClickListener mItemClickListener;
    private OnLongClickListener mLongClickListener;
    /**
     * Receives the comment's row position and the reply's index in that comment's child list. It
     * may be null, so every call checks it first.
     */
    private replyOperation replyCallback;

    public DynamicCommentAdapter(Context context) {
        this.context = context;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    public void setLongClickListener(OnLongClickListener longClickListener) {
        this.mLongClickListener = longClickListener;
    }

    public void setReplyCallback(replyOperation replyCallback) {
        this.replyCallback = replyCallback;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.dynamic_comment_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final Comment comment = data.get(position);
        final ViewHolder vh = (ViewHolder) holder;
        vh.avatar.setImageURI(OtherUtils.getFileUrl(comment.getCreated_by_user().getAvatar()));
        vh.nickname.setText(comment.getCreated_by_user().getNickname());
        vh.genderView.setGenderAngAge(comment.getCreated_by_user().getGender(), comment.getCreated_by_user().getAge());
        // Opens the author's homepage, passing the author's uid under the "uid" extra.
        vh.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HomepageActivity.class);
                intent.putExtra("uid", comment.getCreated_by_user().getUid());
                context.startActivity(intent);
            }
        });
        vh.time.setText(comment.getCreated_at_text());
        SpannableString spannableString = MoonUtil.makeSpannableStringTags(context, comment.getContent(), 0.4f, 0, true);
        vh.content.setText(spannableString);

        // A null or empty child list hides the nested list. Setting GONE also resets a recycled
        // row that earlier showed replies.
        if (comment.getChild_list() != null && !comment.getChild_list().isEmpty()) {
            vh.replyView.setVisibility(View.VISIBLE);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            vh.replyView.setLayoutManager(layoutManager);
            // A fresh layout manager and child adapter are made on every bind. The child gets the
            // comment author's uid so it can print replies addressed to that author without a "回复
            // target" part.
            DynamicCommentChildAdapter adapter = new DynamicCommentChildAdapter(context, comment.getCreated_by_user().getUid());
            vh.replyView.setAdapter(adapter);
            adapter.clear();
            adapter.addAll(comment.getChild_list());
            // Tapping a reply you wrote deletes it, and tapping anyone else's starts a reply. For
            // example, if the signed-in user taps their own reply at index 2 under row 0, the
            // result is delete(0, 2).
            adapter.setItemClickListener(pos -> {
                if (comment.getChild_list().get(pos).getCreated_by_user().getUid() == PreferenceManager.getInstance().getUserId()) {
                    if (replyCallback != null) replyCallback.delete(position, pos);
                } else {
                    if (replyCallback != null) replyCallback.reply(position, pos);
                }
            });
            // A long press only acts on the user's own replies, offering delete. The lambda's true
            // is ignored by the child adapter, which returns true to the view itself.
            adapter.setLongClickListener(pos -> {
                if (comment.getChild_list().get(pos).getCreated_by_user().getUid() == PreferenceManager.getInstance().getUserId()) {
                    if (replyCallback != null) replyCallback.delete(position, pos);
                }
                return true;
            });
        } else {
            vh.replyView.setVisibility(View.GONE);
        }

        // Forwards the row position captured when this row was bound.
        vh.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(position);
                }
            }
        });

        // Returning true consumes the long press, so a click does not also fire. The listener's
        // own boolean result is not used.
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
     * Appends to the end of the list. An empty input leaves the list unchanged, so no redraw is
     * requested.
     */
    public void addAll(List<Comment> list) {
        int old = data.size();
        boolean changed = data.addAll(list);
        if (changed) {
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up the row's views once per holder, so binds only set values.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView avatar;
        private TextView nickname;
        private GenderView genderView;
        private TextView content;
        private TextView time;
        private RecyclerView replyView;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.comment_content_avatar);
            nickname = itemView.findViewById(R.id.comment_nickname);
            genderView = itemView.findViewById(R.id.comment_genderView);
            content = itemView.findViewById(R.id.comment_content);
            time = itemView.findViewById(R.id.comment_content_time);
            replyView = itemView.findViewById(R.id.comment_reply);
            replyView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    // Adds 8dp above every reply except the first, spacing replies apart without a
                    // gap at the top.
                    if (parent.getChildAdapterPosition(view) > 0)
                        outRect.top = OtherUtils.dpToPx(8);
                }
            });
            // Starts hidden, and onBindViewHolder shows it only for comments that have replies.
            replyView.setVisibility(View.GONE);

        }
    }

    /**
     * Requests a full redraw even when the list was already empty.
     */
    public void clear() {
        if (data != null) {
            data.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * The child argument is an index into the comment's child list, not a reply id.
     */
    public interface replyOperation {
        void reply(int position, int child);

        void delete(int position, int child);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * The returned boolean is not read by this adapter.
     */
    public interface OnLongClickListener {
        boolean onLongClick(int position);
    }
}
