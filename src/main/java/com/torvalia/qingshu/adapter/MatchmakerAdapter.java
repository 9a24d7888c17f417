/*
 * Shows MatchmakerConditionItem rows, each with an icon, a title, an intro and a status label
 * whose look and clicks come from the item's style, its isFinish value and its action. The adapter
 * owns an initially empty list exposed through its getList override. Its own click and long-click
 * hooks do nothing, so the only interaction is the status label listener set while binding in
 * MyViewHolder. Tapping an unfinished item opens KpiActivity, or for the "go_making" action goes
 * through RoomController or StartBlindDateUtil, which needs the context to be an Activity.
 */
package com.torvalia.qingshu.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.torvalia.qingshu.model.MatchmakerConditionItem;
import com.torvalia.qingshu.util.StartBlindDateUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.common.adapter.BaseRecyclerAdapter;
import com.pelvonor.chat.common.adapter.BaseRecyclerViewHolder;
import com.pelvonor.chat.modules.me.KpiActivity;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.widgets.AlertDialog;
import com.pelvonor.chat.utils.OtherUtils;
import com.yixin.qingshu.R;

import java.util.ArrayList;
import java.util.List;

public class MatchmakerAdapter extends BaseRecyclerAdapter<MatchmakerAdapter.MyViewHolder> {

    private Context mContext;
    private List<MatchmakerConditionItem> mlist;


    public MatchmakerAdapter(Context context) {
        this.mContext = context;
        this.mlist = new ArrayList<>();
    }

    @Override
    public List<MatchmakerConditionItem> getList() {
        return this.mlist;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the base class inflater helper with the parent, so the row layout is measured
        // against the RecyclerView.
        View view = inflater(mContext, parent, MyViewHolder.LAYOUT);
        // The holder keeps the context to load drawables, start activities and show dialogs.
        return new MyViewHolder(view, mContext);
    }


    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    public static class MyViewHolder extends BaseRecyclerViewHolder<MatchmakerConditionItem> {

        private Context context;

        public static final int LAYOUT = R.layout.item_hn_renzheng;

        private SimpleDraweeView itemImage;

        private TextView itemText1;

        private TextView itemText2;

        private TextView itemStatus;

        private ConstraintLayout itemLayout;

        private Drawable authDrawable;

        private Drawable authFailedDrawable;

        public MyViewHolder(View view, Context ctx) {
            super(view);
            context = ctx;
            itemImage = view.findViewById(R.id.item_image);
            itemText1 = view.findViewById(R.id.item_text1);
            itemText2 = view.findViewById(R.id.item_text2);
            itemStatus = view.findViewById(R.id.item_status);
            itemLayout = view.findViewById(R.id.item_layout);

            //设置认证状态
            authDrawable = ContextCompat.getDrawable(context, R.drawable.rz_cg);
            // Bounds come from the drawable's minimum size so it can be drawn as a compound
            // drawable at its natural size.
            authDrawable.setBounds(0, 0, authDrawable.getMinimumWidth(), authDrawable.getMinimumHeight());
            authFailedDrawable = ContextCompat.getDrawable(context, R.drawable.rz_error);
            // The failed drawable is sized with authDrawable's dimensions, so both icons occupy
            // the same box.
            authFailedDrawable.setBounds(0, 0, authDrawable.getMinimumWidth(), authDrawable.getMinimumHeight());
        }

        @Override
        public void onBindViewHolder(MatchmakerConditionItem data) {
            //itemStatus是否隐藏及设置背景
            if ("去相亲".equals(data.getStyle().getText())) {
                itemStatus.setVisibility(View.GONE);
            } else {
                itemStatus.setVisibility(View.VISIBLE);
                // Color.parseColor throws IllegalArgumentException if the style color string is
                // malformed.
                itemStatus.setTextColor(Color.parseColor(data.getStyle().getTextColor()));
                itemStatus.setText(data.getStyle().getText());
                // The comparison is exact and case-sensitive: any value other than "#ffffff" gets
                // the go_to_xq background with 18/10 px padding, and "#ffffff" clears the
                // background.
                if (!"#ffffff".equals(data.getStyle().getBackColor())) {
                    itemStatus.setBackgroundResource(R.drawable.go_to_xq);
                    itemStatus.setPadding(18, 10, 18, 10);
                } else {
                    itemStatus.setBackground(null);
                }
            }

            // Holders are recycled, so any left icon from an earlier bind is cleared first; only
            // finished items add it back.
            itemStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // A null or empty isFinish leaves the label non-clickable.
            if (TextUtils.isEmpty(data.isFinish())) {
                itemStatus.setClickable(false);
            } else {
                // "0" makes the label clickable and dispatches on the item's action; any other
                // non-empty value shows the rz_cg icon and disables clicks.
                if ("0".equals(data.isFinish())) {
                    itemStatus.setClickable(true);
                    itemStatus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // "go_exam" opens KpiActivity and "go_making" starts matchmaking; any
                            // other action does nothing on tap.
                            if ("go_exam".equals(data.getAction())) {
                                context.startActivity(new Intent(context, KpiActivity.class));
                            } else if ("go_making".equals(data.getAction())) {
                                // Inside a room, an anchor returns to the live room and a
                                // non-anchor gets a dialog; outside a room, a blind date starts,
                                // with the context cast to Activity.
                                if (RoomController.getInstance().isInRoom()) {
                                    if (RoomController.getInstance().isAnchor()) {
                                        RoomController.getInstance().startLiveRoom(context);
                                    } else {
                                        AlertDialog.Builder(context).setTitle("提示").setMessage("请先退出房间").setButtonText(R.string.iknow).build().show();
                                    }
                                } else {
                                    StartBlindDateUtil.INSTANCE.startBlindDate((Activity) context, 0);
                                }

                            }
                        }
                    });
                } else {
                    itemStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rz_cg, 0, 0, 0);
                    itemStatus.setClickable(false);
                }
            }

            // The icon name is turned into a full file URL before the SimpleDraweeView loads it.
            itemImage.setImageURI(OtherUtils.getFileUrl(data.getIcon()));
            itemText1.setText(data.getTitle());
            itemText2.setText(data.getIntro());
        }
    }
}
