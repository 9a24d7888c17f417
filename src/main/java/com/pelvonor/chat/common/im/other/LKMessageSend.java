package com.pelvonor.chat.common.im.other;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.common.im.IInterface.LKCallBack;
import com.pelvonor.chat.common.im.model.LKChatMessage;
import com.pelvonor.chat.common.im.model.LKConversation;
import com.pelvonor.chat.db.ChatRepository;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.common.log.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Brings the stored conversation list in line with the server's: {@link #updateChatMessage}
 * fetches the list (user/info chat_list), stores every row, then marks the conversation data as
 * loaded (ChatRepository.setLoadingData(true)) and sends the local broadcast
 * {@link BaseActivity#ACTION_LOAD_FINISH}, on which the conversation list shows the stored rows.
 * <p>
 * What the server does not know stays as stored: a conversation's draft, and the pinning of a
 * conversation the user may pin (can_sort).
 */
public class LKMessageSend {

    private static final String TAG = "LKMessageSend";

    private static volatile LKMessageSend instance;

    /** True while a fetch is under way, so a second call does not start another. */
    private boolean updating;

    private LKMessageSend() {
    }

    public static LKMessageSend getInstance() {
        if (instance == null) {
            synchronized (LKMessageSend.class) {
                if (instance == null) {
                    instance = new LKMessageSend();
                }
            }
        }
        return instance;
    }

    /**
     * Fetches the server's conversation list and stores it; context shows the server's errors.
     * The load-finished broadcast is sent after a failure too, so the list stops waiting and
     * shows what is stored.
     */
    public void updateChatMessage(Context context) {
        if (updating) {
            return;
        }
        updating = true;
        LkMessageUtil.sendLKMessage(context, ApiUtils.getApiUserInfo("chat_list"), new LKCallBack<JSONObject>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "updateChatMessage onError " + errorCode + " " + errorMessage);
                finish();
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    LKConversation conversation = JSON.parseObject(result.toString(), LKConversation.class);
                    if (conversation != null && conversation.getChat_list() != null) {
                        store(conversation.getChat_list().getList());
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    Log.e(TAG, "updateChatMessage: bad chat_list " + e);
                }
                ChatRepository.getInstance().setLoadingData(true);
                finish();
            }
        });
    }

    private void finish() {
        updating = false;
        LocalBroadcastManager.getInstance(MyApplication.applicationContext)
                .sendBroadcast(new Intent(BaseActivity.ACTION_LOAD_FINISH));
    }

    private static void store(List<LKChatMessage> rows) {
        if (rows == null) {
            return;
        }
        Map<Long, com.pelvonor.chat.db.models.LKChatMessage> storedByUid = new HashMap<>();
        for (com.pelvonor.chat.db.models.LKChatMessage stored : ChatRepository.getInstance().getChatMesageList()) {
            storedByUid.put(stored.getUid(), stored);
        }
        for (LKChatMessage row : rows) {
            if (row == null) {
                continue;
            }
            row.setLast_time(toMillis(row.getLast_time()));
            row.setUpdated_at(toMillis(row.getUpdated_at()));
            if (row.getUpdated_at() == 0) {
                row.setUpdated_at(row.getLast_time());
            }
            if (row.getChat_type() == null) {
                row.setChat_type("");
            }
            com.pelvonor.chat.db.models.LKChatMessage stored = storedByUid.get(row.getUid());
            if (stored != null) {
                // Without a last_msg the stored last message and draft are kept as they are.
                if (row.getLast_msg() != null) {
                    row.getLast_msg().setDraft(stored.getDraft());
                }
                if (row.isCan_sort() && stored.isCan_sort()) {
                    row.setSort(stored.getSort());
                }
            }
            ChatRepository.getInstance().updateChatMessageById(row, row.getUnreads(), null);
        }
    }

    /**
     * The list times are stored in milliseconds; a value small enough to be seconds is turned
     * into milliseconds.
     */
    private static long toMillis(long time) {
        return time > 0 && time < 100000000000L ? time * 1000L : time;
    }
}
