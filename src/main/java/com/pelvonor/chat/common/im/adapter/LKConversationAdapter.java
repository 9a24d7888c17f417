package com.pelvonor.chat.common.im.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.im.model.LKChatMessage;
import com.pelvonor.chat.common.im.other.LkMessageUtil;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.customview.CenterImageSpan;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.utils.OtherUtils;
import com.tencent.qcloud.timchat.utils.TimeUtil;

import java.util.List;

/**
 * Conversation list rows. Each row is styled by chat_type: "system", "-1" and "-3" are fixed
 * accounts, and any other value is a user.
 */
public class LKConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<LKChatMessage> mLkChatMessageList;
    private int resourceId;
    private Context mContext;
    private OnItemClickListener onItemClickListener;

    /**
     * The list is kept by reference. Later changes to it must be followed by notify calls, since
     * getItemCount and binding read it directly.
     */
    public LKConversationAdapter(Context context, int resource, List<LKChatMessage> lkChatMessages) {
        this.resourceId = resource;
        mContext = context;
        mLkChatMessageList = lkChatMessages;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With a null parent, the layout's root attributes are not turned into layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(resourceId, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        LKChatMessage lkChatMessage = mLkChatMessageList.get(pos);
        // Any exception while binding is printed and dropped. The row then stays partly bound and
        // can show a recycled row's data.
        try {
            ((ViewHolder) holder).itemView.setTag(pos);
            ((ViewHolder) holder).root.setBackgroundResource(lkChatMessage.getSort() > 0 && lkChatMessage.isCan_sort() ? R.drawable.conversation_item_top_click_bg : R.drawable.conversation_item_normal_click_bg);
            // Branches set different subsets of the views. Because holders are recycled, anything
            // a branch leaves unset keeps the previous row's value. "-2" sets nothing here.
            switch (lkChatMessage.getChat_type()) {
                case "system":
                    ((ViewHolder) holder).tvName.setText("系统消息");
                    ((ViewHolder) holder).avatar.setImageResource(R.drawable.system_message);
                    ((ViewHolder) holder).avatar.setOnClickListener(null);
                    break;
                case "-1":
                    // Caps the name 120dp short of the screen width. The cap is skipped when the
                    // result is not positive.
                    int maxWidth = ScreenUtil.screenWidth - ScreenUtil.dip2px(120);
                    if (maxWidth > 0) {
                        ((ViewHolder) holder).tvName.setMaxWidth(maxWidth);
                    }
                    ((ViewHolder) holder).tvName.setTextColor(mContext.getResources().getColor(R.color.system_account_name_color));
                    // The four characters of "logo" exist only to carry the icon span.
                    String name = "客服" + "logo";
                    SpannableString spannableString = new SpannableString(name);
                    Drawable drawable = mContext.getResources().getDrawable(R.drawable.xiaoxi_guanfang_icon);
                    int wh = OtherUtils.dpToPx(15);
                    drawable.setBounds(0, 0, wh, wh);
                    CenterImageSpan imageSpan = new CenterImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
                    // The span covers from index 2, the length of "客服", to the end, so exactly
                    // "logo" is drawn as the 15dp icon.
                    spannableString.setSpan(imageSpan, 2, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((ViewHolder) holder).tvName.setText(spannableString);
                    ((ViewHolder) holder).avatar.setImageResource(R.drawable.customer_avatar);
                    ((ViewHolder) holder).lastMessage.setVisibility(View.GONE);
                    ((ViewHolder) holder).avatar.setOnClickListener(null);
                    break;
                case "-2":
                    break;
                case "-3":
                    int maxWidth_blinddate = ScreenUtil.screenWidth - ScreenUtil.dip2px(120);
                    if (maxWidth_blinddate > 0) {
                        ((ViewHolder) holder).tvName.setMaxWidth(maxWidth_blinddate);
                    }
                    ((ViewHolder) holder).tvName.setTextColor(mContext.getResources().getColor(R.color.system_account_name_color));
                    String systemName_blinddate = "喜欢我的人" + "logo";
                    SpannableString systemSpannableString_blinddate = new SpannableString(systemName_blinddate);
                    Drawable systemDrawable_blinddate = mContext.getResources().getDrawable(R.drawable.xiaoxi_guanfang_icon);
                    int systemWh_blinddate = OtherUtils.dpToPx(15);
                    systemDrawable_blinddate.setBounds(0, 0, systemWh_blinddate, systemWh_blinddate);
                    CenterImageSpan systemImageSpan_blinddate = new CenterImageSpan(systemDrawable_blinddate, DynamicDrawableSpan.ALIGN_BASELINE);
                    // Index 5 is the length of "喜欢我的人", so the icon again replaces just "logo".
                    systemSpannableString_blinddate.setSpan(systemImageSpan_blinddate, 5, systemSpannableString_blinddate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((ViewHolder) holder).tvName.setText(systemSpannableString_blinddate);
                    ((ViewHolder) holder).avatar.setImageResource(R.drawable.customer_avatar);
                    ((ViewHolder) holder).lastMessage.setVisibility(View.GONE);
                    ((ViewHolder) holder).avatar.setOnClickListener(null);
                    break;
                default:
                    ((ViewHolder) holder).lastMessage.setVisibility(View.VISIBLE);
                    ((ViewHolder) holder).tvName.setTextColor(mContext.getResources().getColor(R.color.black3));
                    ((ViewHolder) holder).tvName.setText(lkChatMessage.getNickname());
                    ((ViewHolder) holder).avatar.setImageURI(OtherUtils.getFileUrl(lkChatMessage.getAvatar()));
                    ((ViewHolder) holder).avatar.setOnClickListener(view -> {
                        Intent intent = new Intent(mContext, HomepageActivity.class);
                        // The uid is narrowed from long to int for the extra.
                        intent.putExtra("uid", (int) lkChatMessage.getUid());
                        mContext.startActivity(intent);
                    });
                    break;
            }
            // A non-empty draft is shown in place of the last message content. A null last_msg
            // throws and lands in the catch below.
            if (lkChatMessage.getLast_msg().getDraft() != null && !lkChatMessage.getLast_msg().getDraft().isEmpty()) {
                ((ViewHolder) holder).lastMessage.setText(LkMessageUtil.getDraft(lkChatMessage.getLast_msg().getDraft()));
            } else {
                ((ViewHolder) holder).lastMessage.setText(lkChatMessage.getLast_msg().getContent());
            }
            // A last_time of 0 hides the timestamp.
            if (lkChatMessage.getLast_time() != 0) {
                ((ViewHolder) holder).time.setVisibility(View.VISIBLE);
                ((ViewHolder) holder).time.setText(TimeUtil.getTimeStrMill(lkChatMessage.getLast_time()));
            } else {
                ((ViewHolder) holder).time.setVisibility(View.GONE);
            }

            long unreadNum = lkChatMessage.getUnreads();
            // Badge rules: 0 or less is hidden but keeps its space. 1 to 9 uses point1. 10 to 99
            // uses point2 with the digits. Over 99 uses point2 with the time_more string.
            if (unreadNum <= 0) {
                ((ViewHolder) holder).unread.setVisibility(View.INVISIBLE);
            } else {
                ((ViewHolder) holder).unread.setVisibility(View.VISIBLE);
                String num = String.valueOf(unreadNum);
                if (unreadNum < 10) {
                    ((ViewHolder) holder).unread.setBackgroundResource(R.drawable.point1);
                } else {
                    ((ViewHolder) holder).unread.setBackgroundResource(R.drawable.point2);
                    if (unreadNum > 99) {
                        num = mContext.getResources().getString(R.string.time_more);
                    }
                }
                ((ViewHolder) holder).unread.setText(num);
            }

            // The lambdas capture pos at bind time, so a reordered list must be rebound before
            // taps report the right row. With no listener set, a recycled view keeps its earlier
            // listeners.
            if (onItemClickListener != null) {
                //为ItemView设置监听器
                ((ViewHolder) holder).itemView.setOnClickListener(v -> onItemClickListener.onItemClick(pos));
                ((ViewHolder) holder).itemView.setOnLongClickListener(v -> {
                    onItemClickListener.onItemLongClick(pos);
                    return true;
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mLkChatMessageList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * This field hides RecyclerView.ViewHolder.itemView. The constructor points both at the
         * same view.
         */
        private View itemView;
        private RelativeLayout root;
        private TextView tvName;
        private SimpleDraweeView avatar;
        private TextView lastMessage, time;
        private TextView unread;

        public ViewHolder(View view) {
            super(view);
            itemView = view;
            root = itemView.findViewById(R.id.root);
            tvName = itemView.findViewById(R.id.name);
            avatar = itemView.findViewById(R.id.avatar);
            lastMessage = itemView.findViewById(R.id.last_message);
            time = itemView.findViewById(R.id.message_time);
            unread = itemView.findViewById(R.id.unread_num);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }
}
