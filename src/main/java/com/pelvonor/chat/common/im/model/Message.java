package com.pelvonor.chat.common.im.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.common.im.IInterface.LKMessageStatus;
import com.pelvonor.chat.model.Coin_log;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the private chat message kinds. A message wraps one {@link LKMessage} and knows how to
 * draw it into a row of the chat list (ChatAdapter), how to store it and how to sum it up for the
 * conversation list.
 * <p>
 * A row has a left panel for messages of the other user and a right panel for own messages, each
 * with a bubble the content is put into, plus the send state views, the pay state text and a
 * centred system line.
 */
public abstract class Message {

    protected LKMessage message;

    public LKMessage getMessage() {
        return message;
    }

    /**
     * Draws the message into the row.
     */
    public abstract void showMessage(ChatAdapter.ViewHolder viewHolder, Context context);

    /**
     * Stores the message.
     */
    public abstract void save();

    /**
     * Short text of the message for the conversation list.
     */
    public abstract String getSummary();

    /**
     * Sends the message again after a failure.
     */
    public abstract void repeat(Context context);

    /**
     * True when the current user sent the message.
     */
    public boolean isSelf() {
        return message.getFrom_uid() == PreferenceManager.getInstance().getUserId();
    }

    /**
     * Shows the panel of the message's side, hides the other one and returns the bubble the
     * content goes into.
     */
    public ViewGroup getBubbleView(ChatAdapter.ViewHolder viewHolder) {
        viewHolder.systemMessage.setVisibility(View.GONE);
        if (isSelf()) {
            viewHolder.leftPanel.setVisibility(View.GONE);
            viewHolder.rightPanel.setVisibility(View.VISIBLE);
            return viewHolder.rightMessage;
        } else {
            viewHolder.leftPanel.setVisibility(View.VISIBLE);
            viewHolder.rightPanel.setVisibility(View.GONE);
            return viewHolder.leftMessage;
        }
    }

    /**
     * Empties the bubble a recycled row may still hold and drops its click listener.
     */
    public void clearView(ChatAdapter.ViewHolder viewHolder) {
        ViewGroup bubble = getBubbleView(viewHolder);
        bubble.removeAllViews();
        bubble.setOnClickListener(null);
        bubble.setClickable(false);
    }

    /**
     * Shows the send state of an own message: a progress while sending, the error mark after a
     * failure, nothing once sent. Messages of the other user show neither.
     */
    public void showStatus(ChatAdapter.ViewHolder viewHolder) {
        LKMessageStatus state = message.getState();
        if (!isSelf() || state == null || state == LKMessageStatus.SendSucc) {
            viewHolder.sending.setVisibility(View.GONE);
            viewHolder.error.setVisibility(View.GONE);
        } else if (state == LKMessageStatus.Sending) {
            viewHolder.sending.setVisibility(View.VISIBLE);
            viewHolder.error.setVisibility(View.GONE);
        } else {
            viewHolder.sending.setVisibility(View.GONE);
            viewHolder.error.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows what the message cost or earned the current user (its coin log): the coins for an own
     * message, the points for a message of the other user. Hidden when there is nothing to show.
     */
    public void showPayStatus(ChatAdapter.ViewHolder viewHolder) {
        Coin_log coinLog = message.getCoin_log();
        String text = null;
        if (coinLog != null) {
            if (isSelf() && coinLog.getCoins() != 0) {
                text = "-" + Math.abs(coinLog.getCoins()) + "金币";
            } else if (!isSelf() && coinLog.getMoney() != 0) {
                text = "+" + Math.abs(coinLog.getMoney()) + "积分";
            }
        }
        if (text == null) {
            viewHolder.payStatus.setVisibility(View.GONE);
        } else {
            viewHolder.payStatus.setText(text);
            viewHolder.payStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the message as a centred system line instead of a bubble.
     */
    protected void showSystemMessage(ChatAdapter.ViewHolder viewHolder, CharSequence text) {
        viewHolder.leftPanel.setVisibility(View.GONE);
        viewHolder.rightPanel.setVisibility(View.GONE);
        viewHolder.systemMessage.setText(text);
        viewHolder.systemMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the common fields of a message received from the server (MQTT user topic):
     * msg_id, chat_text_id, nickname, avatar, uid (sender), to_uid, created_at_ms, and the coin log
     * of the current user from data.coin_log. msg_uid becomes the other party of the
     * conversation. The message counts as sent.
     *
     * @throws JSONException when one of the required keys is missing
     */
    protected void readServerMessage(JSONObject res) throws JSONException {
        message.setState(LKMessageStatus.SendSucc);
        message.setServer_msg_id(res.getString("msg_id"));
        message.setChat_text_id(res.getString("chat_text_id"));
        message.setNickname(res.optString("nickname"));
        message.setAvatar(res.optString("avatar"));
        long fromUid = Long.parseLong(res.getString("uid"));
        long toUid = Long.parseLong(res.getString("to_uid"));
        message.setFrom_uid(fromUid);
        message.setTo_uid(toUid);
        long myUid = PreferenceManager.getInstance().getUserId();
        message.setMsg_uid(fromUid == myUid ? toUid : fromUid);
        message.setTimestamp(Long.parseLong(res.getString("created_at_ms")));
        message.setPush(res.optInt("push"));
        JSONObject data = res.optJSONObject("data");
        if (data != null) {
            Coin_log coinLog = readCoinLog(data.optJSONObject("coin_log"));
            if (coinLog != null) {
                message.setCoin_log(coinLog);
            }
        }
    }

    /**
     * Fills what a notice from the server (typing, tip, pay and relation notices) carries, none of
     * it required: the parties (uid, to_uid, msg_uid as the other party), msg_id (a new id when
     * absent), nickname, avatar and created_at_ms (now when absent). The message counts as sent.
     */
    protected void readServerNotice(JSONObject res) {
        message.setState(LKMessageStatus.SendSucc);
        String msgId = res.optString("msg_id");
        message.setServer_msg_id(msgId.isEmpty() ? java.util.UUID.randomUUID().toString() : msgId);
        String chatTextId = res.optString("chat_text_id");
        if (!chatTextId.isEmpty()) {
            message.setChat_text_id(chatTextId);
        }
        message.setNickname(res.optString("nickname"));
        message.setAvatar(res.optString("avatar"));
        long fromUid = res.optLong("uid");
        long toUid = res.optLong("to_uid");
        message.setFrom_uid(fromUid);
        message.setTo_uid(toUid);
        long myUid = PreferenceManager.getInstance().getUserId();
        message.setMsg_uid(fromUid == myUid ? toUid : fromUid);
        long createdAtMs = res.optLong("created_at_ms");
        message.setTimestamp(createdAtMs > 0 ? createdAtMs : System.currentTimeMillis());
    }

    /**
     * The current user's entry of a coin_log object, which is keyed by uid; null when there is
     * none.
     */
    protected static Coin_log readCoinLog(JSONObject coinLogObj) {
        if (coinLogObj == null) {
            return null;
        }
        JSONObject logObj = coinLogObj.optJSONObject(String.valueOf(PreferenceManager.getInstance().getUserId()));
        if (logObj == null) {
            return null;
        }
        Coin_log coinLog = new Coin_log();
        coinLog.setCoins(logObj.optLong("coins"));
        coinLog.setMoney(logObj.optLong("money"));
        return coinLog;
    }
}
