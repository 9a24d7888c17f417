package com.pelvonor.chat.common.im.model;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.im.IInterface.LKMessageStatus;
import com.pelvonor.chat.common.im.IInterface.LKMessageType;
import com.pelvonor.chat.db.ChatRepository;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * 语音消息 (msg_type 15). voice_path is the file's key on the file server (temp/chat/audio/...)
 * or a local file; the duration is in seconds. A tap on the bubble plays it; only one voice
 * message plays at a time.
 */
public class LKVoiceMessage extends Message {

    private static final String TAG = "LKVoiceMessage";

    /**
     * The player of the voice message that is playing, shared by all voice messages.
     */
    private static MediaPlayer player;
    private static String playingPath;

    public LKVoiceMessage(LKMessage msg) {
        message = msg;
    }

    /**
     * Own voice message, not yet sent and not stored. The arguments are those of
     * LKChatPresenter.sendMessage: the message's local id, the receiver, the length and the
     * network state the send started with (the presenter only gets here when it is not 0; it is
     * not kept). The file's key on the file server is taken from the send answer (see
     * {@link #setLKVoiceMessageSuccess(JSONObject)}).
     *
     * @param text_id  local id of the message, its stored key until the server's chat_text_id is
     *                 known; a new id when empty
     * @param to_uid   the receiver
     * @param duration length in seconds
     * @param state    network state
     */
    public LKVoiceMessage(String text_id, String to_uid, long duration, int state) {
        message = new LKMessage();
        message.setMsg_type(LKMessageType.audio);
        long toUid = 0;
        try {
            toUid = Long.parseLong(to_uid);
        } catch (NumberFormatException e) {
            Log.e(TAG, "bad to_uid " + to_uid);
        }
        message.setFrom_uid(PreferenceManager.getInstance().getUserId());
        message.setTo_uid(toUid);
        message.setMsg_uid(toUid);
        message.setVoice_duration(duration);
        message.setTimestamp(System.currentTimeMillis());
        message.setServer_msg_id(text_id == null || text_id.isEmpty() ? java.util.UUID.randomUUID().toString() : text_id);
    }

    /**
     * Voice message received from the server (data_type audio, data.url and data.duration);
     * stored at once. A missing key leaves it unsaved.
     */
    public LKVoiceMessage(JSONObject jsonObject) {
        message = new LKMessage();
        message.setMsg_type(LKMessageType.audio);
        try {
            readServerMessage(jsonObject);
            JSONObject data = jsonObject.getJSONObject("data");
            message.setVoice_path(data.getString("url"));
            message.setVoice_duration(data.optLong("duration"));
            save();
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            Log.e(TAG, " LKVoiceMessage JSONException error");
        }
    }

    /**
     * Marks the message as failed; the caller stores it.
     */
    public void setLKVoiceMessageFail() {
        message.setState(LKMessageStatus.SendFail);
    }

    /**
     * Marks the message as sent, taking the server's chat_text_id, created_at_ms and the current
     * user's coin log from the send answer when it has them; the caller stores it.
     */
    public void setLKVoiceMessageSuccess(JSONObject result) {
        message.setState(LKMessageStatus.SendSucc);
        if (result == null) {
            return;
        }
        JSONObject data = result.optJSONObject("data") != null ? result.optJSONObject("data") : result;
        String chatTextId = data.optString("chat_text_id", null);
        if (chatTextId != null && !chatTextId.isEmpty()) {
            message.setChat_text_id(chatTextId);
        }
        long createdAtMs = data.optLong("created_at_ms");
        if (createdAtMs > 0) {
            message.setTimestamp(createdAtMs);
        }
        // The sent content: {"type":"audio","url":...,"duration":...}, as an object or a string.
        JSONObject content = data.optJSONObject("content");
        if (content == null) {
            try {
                content = new JSONObject(data.optString("content"));
            } catch (JSONException ignored) {
            }
        }
        if (content != null && !content.optString("url").isEmpty()) {
            message.setVoice_path(content.optString("url"));
        }
        if (readCoinLog(data.optJSONObject("coin_log")) != null) {
            message.setCoin_log(readCoinLog(data.optJSONObject("coin_log")));
        }
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, final Context context) {
        clearView(viewHolder);
        TextView contentWidget = new TextView(MyApplication.applicationContext);
        contentWidget.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        contentWidget.setTextColor(MyApplication.applicationContext.getResources().getColor(isSelf() ? R.color.white : R.color.gray_3));
        // Longer messages get a wider bubble, up to 60 seconds.
        long duration = Math.max(0, message.getVoice_duration());
        contentWidget.setMinWidth(OtherUtils.dpToPx(40) + OtherUtils.dpToPx((int) Math.min(duration, 60)) * 2);
        contentWidget.setGravity(isSelf() ? Gravity.END : Gravity.START);
        contentWidget.setText(duration + "\"");
        getBubbleView(viewHolder).addView(contentWidget);
        getBubbleView(viewHolder).setOnClickListener(v -> play(context));
        showStatus(viewHolder);
        showPayStatus(viewHolder);
    }

    /**
     * Plays the message, or stops it when it is the one playing.
     */
    private void play(Context context) {
        String path = message.getVoice_path();
        if (path == null || path.isEmpty()) {
            return;
        }
        String source = new File(path).exists() ? path : OtherUtils.getFileUrl(path);
        boolean wasPlaying = player != null && source.equals(playingPath);
        stopPlay();
        if (wasPlaying) {
            return;
        }
        try {
            MediaPlayer mediaPlayer = player = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            mediaPlayer.setDataSource(source);
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.setOnCompletionListener(mp -> stopPlay());
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                stopPlay();
                return true;
            });
            player = mediaPlayer;
            playingPath = source;
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            stopPlay();
            ToastUtils.getInstance().showToast(context, "语音播放失败");
        }
    }

    private static void stopPlay() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
        playingPath = null;
    }

    @Override
    public void save() {
        ChatRepository.getInstance().insertMessages(message);
    }

    @Override
    public String getSummary() {
        return "[语音]";
    }

    @Override
    public void repeat(Context context) {

    }
}
