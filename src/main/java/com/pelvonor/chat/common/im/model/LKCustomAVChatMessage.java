/*
 * Models a call record as a chat message. The building constructor makes a msg_type 3 LKMessage
 * from the call arguments and the "chat_text_id" and "created_at_ms" JSON values. It orients
 * sender and recipient around the local user id and stores the result. showMessage inflates the
 * call layout into the bubble and lets layoutByDirection pick the icon and text colour. The click
 * handler refuses to act while RoomController reports a floating or existing room.
 */
package com.pelvonor.chat.common.im.model;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.im.IInterface.LKMessageStatus;
import com.pelvonor.chat.db.ChatRepository;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.utils.ToastUtils;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音视频通话数据
 */
public class LKCustomAVChatMessage extends Message {
    private static final String TAG = "LKCustomAVChatMessage";

    /**
     * Copied from av_chat_type in layoutByDirection. 0 selects the audio icon and any other value
     * the video icon.
     */
    private int type = 0;

    /**
     * Both views are only assigned in showMessage, which sets them before it calls
     * layoutByDirection. If they are still null, that method's catch block absorbs the failure.
     */
    private ImageView typeImage;
    private TextView statusLabel;

    public LKCustomAVChatMessage(LKMessage msg) {
        message = msg;
    }

    /**
     * Direction follows isFromSelf. With other_uid 42 and own id 7, true gives from 7 and to 42,
     * and false gives from 42 and to 7. In both cases msg_uid ends up 42, the other party.
     * server_msg_id and chat_text_id both take "chat_text_id".
     */
    public LKCustomAVChatMessage(String content,int av_chat_type,int other_uid,String nickname,String avatar,boolean isFromSelf,JSONObject jsonObject) {

        try {

            message = new LKMessage();
            message.setServer_msg_id(jsonObject.getString("chat_text_id"));
            message.setChat_text_id(jsonObject.getString("chat_text_id"));
            message.setTimestamp(Long.parseLong(jsonObject.getString("created_at_ms")));
            message.setState(LKMessageStatus.SendSucc);
            message.setTo_uid(isFromSelf ? other_uid : PreferenceManager.getInstance().getUserId());
            message.setFrom_uid(isFromSelf ? PreferenceManager.getInstance().getUserId() : other_uid);
            // getTo_uid reads back the value set two lines up, which is other_uid when isFromSelf
            // is true.
            message.setMsg_uid(isFromSelf ? message.getTo_uid() : other_uid);
            message.setMsg_type(3);
            message.setAv_chat_type(av_chat_type);
            message.setMsg_content(content);
            message.setNickname(nickname);
            message.setAvatar(avatar);

            save();

        } catch (JSONException e) {
            // A missing "chat_text_id" or "created_at_ms" lands here, so nothing is saved.
            e.printStackTrace();
        }
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, final Context context) {
        clearView(viewHolder);

        // With a non-null root, View.inflate attaches the layout to the bubble and returns the
        // bubble. The lookups below therefore search the whole bubble.
        View contentView = View.inflate(context, R.layout.nim_message_item_avchat, getBubbleView(viewHolder));

        typeImage = contentView.findViewById(R.id.message_item_avchat_type_img);
        statusLabel = contentView.findViewById(R.id.message_item_avchat_state);

        // Must come after the two findViewById calls, because it reads typeImage and statusLabel.
        layoutByDirection(context);
        statusLabel.setText(message.getMsg_content());

        showStatus(viewHolder);

        getBubbleView(viewHolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While in a room or a floating room view, a tap only shows the out_room_ann
                // toast. Otherwise onItemClick runs only when SpeedDatingState is 0.
                if (RoomController.getInstance().isNeedFloat()
                        ||RoomController.getInstance().isExistZegoRoom()) {
                    ToastUtils.getInstance().showToast(context,context.getResources().getString(R.string.out_room_ann));
                    return;
                }
                if(MyApplication.SpeedDatingState == 0){
                    onItemClick(context);
                }
            }
        });
        showPayStatus(viewHolder);
        viewHolder.systemMessage.setVisibility(View.GONE);
    }

    /**
     * 点击处理
     *
     * @param context 上下文
     */
    private void onItemClick(Context context){
    }

    /**
     * Chooses among four drawables by call type and isSelf(), and sets white text for own messages
     * and black80 otherwise. Any exception is printed and swallowed, which leaves the views as
     * they were.
     */
    protected void layoutByDirection(Context context) {
        try {

            type = message.getAv_chat_type();

            if (type == 0) {
                typeImage.setImageResource(isSelf() ? R.drawable.avchat_right_type_audio : R.drawable.avchat_left_type_audio);
            } else {
                typeImage.setImageResource(isSelf() ? R.drawable.avchat_right_type_video : R.drawable.avchat_left_type_video);
            }

            statusLabel.setTextColor(context.getResources().getColor(isSelf() ? R.color.white : R.color.black80));
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void save() {
        ChatRepository.getInstance().insertMessages(message);
    }

    @Override
    public String getSummary() {
        return "";
    }

    @Override
    public void repeat(Context context) {

    }
}
