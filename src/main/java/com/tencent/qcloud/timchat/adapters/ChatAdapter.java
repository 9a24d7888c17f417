package com.tencent.qcloud.timchat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.im.model.Message;
import com.pelvonor.chat.utils.OtherUtils;
import com.tencent.qcloud.timchat.utils.TimeUtil;

import java.util.List;

/**
 * The rows of a private chat, one per {@link Message}, oldest first. Each row (layout
 * item_message) has a time line when the message comes a while after the one before, the avatars,
 * and whatever the message kind draws into the row's {@link ViewHolder} in
 * {@link Message#showMessage(ViewHolder, Context)}: its bubble on its side, the send state, the
 * pay state, or a centred system line.
 */
public class ChatAdapter extends ArrayAdapter<Message> {

    /** A time line is shown above a message that comes this long after the one before it. */
    private static final long TIME_LINE_GAP_MS = 5 * 60 * 1000;

    public ChatAdapter(@NonNull Context context, @NonNull List<Message> messages) {
        super(context, R.layout.item_message, messages);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_message, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Message message = getItem(position);
        if (message == null) {
            return convertView;
        }
        long timestamp = message.getMessage().getTimestamp();
        Message previous = position > 0 ? getItem(position - 1) : null;
        if (previous == null || timestamp - previous.getMessage().getTimestamp() > TIME_LINE_GAP_MS) {
            viewHolder.time.setText(TimeUtil.getTimeStrMill(timestamp));
            viewHolder.time.setVisibility(View.VISIBLE);
        } else {
            viewHolder.time.setVisibility(View.GONE);
        }
        viewHolder.leftAvatar.setImageURI(OtherUtils.getFileUrl(message.getMessage().getAvatar()));
        viewHolder.rightAvatar.setImageURI(OtherUtils.getFileUrl(PreferenceManager.getInstance().getUserAvatar()));
        message.showMessage(viewHolder, getContext());
        return convertView;
    }

    /**
     * The views of a row that the message kinds fill.
     */
    public static class ViewHolder {
        /** The other user's side: avatar and bubble. */
        public View leftPanel;
        /** The own side: send state, bubble and avatar. */
        public View rightPanel;
        /** Bubble of a message of the other user. */
        public ViewGroup leftMessage;
        /** Bubble of an own message. */
        public ViewGroup rightMessage;
        /** Shown while an own message is being sent. */
        public View sending;
        /** Shown when an own message failed. */
        public View error;
        /** What the message cost or earned. */
        public TextView payStatus;
        /** A centred line in place of the bubbles. */
        public TextView systemMessage;
        public TextView time;
        public SimpleDraweeView leftAvatar;
        public SimpleDraweeView rightAvatar;

        public ViewHolder(View row) {
            time = row.findViewById(R.id.chat_message_time);
            systemMessage = row.findViewById(R.id.chat_message_system);
            leftPanel = row.findViewById(R.id.chat_message_left_panel);
            leftAvatar = row.findViewById(R.id.chat_message_left_avatar);
            leftMessage = row.findViewById(R.id.chat_message_left_bubble);
            rightPanel = row.findViewById(R.id.chat_message_right_panel);
            sending = row.findViewById(R.id.chat_message_sending);
            error = row.findViewById(R.id.chat_message_error);
            rightMessage = row.findViewById(R.id.chat_message_right_bubble);
            rightAvatar = row.findViewById(R.id.chat_message_right_avatar);
            payStatus = row.findViewById(R.id.chat_message_pay_status);
        }
    }
}
