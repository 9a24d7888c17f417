/*
 * Shows the options of one question as tappable rows and records the user's picks. setData loads
 * the options and the question type and clears old picks. onBindViewHolder paints each row from
 * lastClickPosition (type "1") or from selectedPositions (other types). The row's click handler
 * toggles multi-choice state in place, then reports the row's answer id, option label and position
 * through the GetAnswer listener. For single choice, lastClickPosition changes only in
 * singleChoose, which rebinds every row.
 */
package com.pelvonor.chat.modules.me.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.torvalia.qingshu.model.Option;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.adapter.BaseRecyclerAdapter;
import com.pelvonor.chat.common.adapter.BaseRecyclerViewHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the answer options of one question. Type "1" is single choice, highlighted from
 * lastClickPosition; any other type is multi-choice, highlighted from the positions the adapter
 * keeps as selected.
 */
public class AnswerAdapter extends BaseRecyclerAdapter<AnswerAdapter.MyViewHolder> {
    private List<Option> mlist;
    private GetAnswer getAnswer;
    private View.OnClickListener onClickListener;
    private Context mContext;
    private String type;
    /**
     * -1 matches no row because adapter positions start at 0, so a fresh single-choice question
     * shows nothing highlighted.
     */
    private int lastClickPosition = -1;
    /**
     * Positions picked in multi-choice mode. They live in the adapter rather than the holder
     * because holders are recycled across rows, and setData clears them.
     */
    private final Set<Integer> selectedPositions = new HashSet<>();

    public static class MyViewHolder extends BaseRecyclerViewHolder<Option> {
        private ConstraintLayout answer_rl;
        private TextView answer_tv;
        private ImageView select_img;
        private Context context;
        private List<Integer> isCheck;
        private boolean isSelected;
        private GetAnswer getAnswer;
        private String type;

        public static final int LAYOUT = R.layout.item_kpi_answer;

        /**
         * type and getAnswer are copied when the holder is created, so a holder made before
         * setListener or setData keeps the older values. The bind and click code in the adapter
         * reads the adapter's own fields instead.
         */
        public MyViewHolder(View itemView, Context con, GetAnswer getAnswer, String type) {
            super(itemView);
            this.context = con;
            this.getAnswer = getAnswer;
            this.type = type;
            answer_rl = itemView.findViewById(R.id.answer_rl);
            answer_tv = itemView.findViewById(R.id.answer_tv);
            select_img = itemView.findViewById(R.id.select_img);
            isCheck = new ArrayList<>();
        }

        @Override
        public void onBindViewHolder(Option item) {
            // Joins the label and text with a colon and two spaces, e.g. option "A" with content
            // "Yes" shows "A:  Yes".
            answer_tv.setText(item.getOption() + ":  " + item.getContent());
        }
    }

    public AnswerAdapter(Context mContext) {
        this.mContext = mContext;
        mlist = new ArrayList<>();
    }

    /**
     * Sets the highlighted row for single-choice questions and rebinds all rows, so the previously
     * highlighted row is painted back to its default look.
     */
    public void singleChoose(int pos) {
        lastClickPosition = pos;
        notifyDataSetChanged();
    }

    public void setListener(GetAnswer getAnswer) {
        this.getAnswer = getAnswer;
    }

    public interface GetAnswer {
        /**
         * Called after every tap with the row's selected flag as the holder holds it after the
         * tap, plus that option's answer id, label and position.
         */
        void itemListener(boolean isSelect, String answerId, String option, int position);
    }

    @Override
    public List<Option> getList() {
        return mlist;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(inflater(mContext, parent, R.layout.item_kpi_answer), mContext, getAnswer, type);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        if ("1".equals(type)) {
            if (position == lastClickPosition) {
                holder.answer_tv.setTextColor(mContext.getResources().getColor(R.color.gray_3));
                holder.answer_rl.setBackgroundResource(R.drawable.border_r4_press);
                holder.select_img.setVisibility(View.VISIBLE);
            } else {
                holder.answer_rl.setBackgroundResource(R.drawable.border_r4_default);
                holder.answer_tv.setTextColor(mContext.getResources().getColor(R.color.gray_9));
                holder.select_img.setVisibility(View.GONE);
            }
        } else {
            // State is restored from the set rather than trusted from the holder, whose isSelected
            // may belong to a row it showed before being recycled.
            holder.isSelected = selectedPositions.contains(position);
            if (holder.isSelected) {
                holder.answer_tv.setTextColor(mContext.getResources().getColor(R.color.gray_3));
                holder.answer_rl.setBackgroundResource(R.drawable.border_r4_press);
                holder.select_img.setVisibility(View.VISIBLE);
            } else {
                holder.answer_rl.setBackgroundResource(R.drawable.border_r4_default);
                holder.answer_tv.setTextColor(mContext.getResources().getColor(R.color.gray_9));
                holder.select_img.setVisibility(View.GONE);
            }
        }

        holder.answer_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single choice: the tap repaints this row against lastClickPosition and then
                // refreshes everything. The tap itself leaves lastClickPosition unchanged.
                if ("1".equals(type)) {
                    if (position == lastClickPosition) {
                        holder.answer_tv.setTextColor(mContext.getResources().getColor(R.color.gray_3));
                        holder.answer_rl.setBackgroundResource(R.drawable.border_r4_press);
                        holder.select_img.setVisibility(View.VISIBLE);
                    } else {
                        holder.answer_rl.setBackgroundResource(R.drawable.border_r4_default);
                        holder.answer_tv.setTextColor(mContext.getResources().getColor(R.color.gray_9));
                        holder.select_img.setVisibility(View.GONE);
                    }
                    notifyDataSetChanged();
                } else {
                    // Multi-choice toggle: the holder flag and selectedPositions are updated
                    // together, so a later rebind shows the same state.
                    if (holder.isSelected) {
                        holder.answer_tv.setTextColor(mContext.getResources().getColor(R.color.gray_9));
                        holder.answer_rl.setBackgroundResource(R.drawable.border_r4_default);
                        holder.select_img.setVisibility(View.GONE);
                        holder.isSelected = false;
                        selectedPositions.remove(position);
                    } else {
                        holder.answer_rl.setBackgroundResource(R.drawable.border_r4_press);
                        holder.answer_tv.setTextColor(mContext.getResources().getColor(R.color.gray_3));
                        holder.select_img.setVisibility(View.VISIBLE);
                        holder.isSelected = true;
                        selectedPositions.add(position);
                    }
                }
                // getAnswer must have been set through setListener before the first tap. position
                // is the value captured at bind time and indexes mlist directly.
                getAnswer.itemListener(holder.isSelected, mlist.get(position).getAnswerId(), mlist.get(position).getOption(), position);
            }
        });
    }

    public void setData(List<Option> data, String type) {
        // Picks are cleared first so that positions chosen for the previous question do not show
        // up on the new list's rows.
        selectedPositions.clear();
        setData(data);
        this.type = type;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }
}
