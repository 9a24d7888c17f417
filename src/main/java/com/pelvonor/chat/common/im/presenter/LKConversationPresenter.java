package com.pelvonor.chat.common.im.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.common.im.IInterface.LKCallBack;
import com.pelvonor.chat.common.im.model.LKChatMessage;
import com.pelvonor.chat.common.im.observer.LKChatMessageEvent;
import com.pelvonor.chat.common.im.other.LKMessageSend;
import com.pelvonor.chat.common.im.other.LkMessageUtil;
import com.pelvonor.chat.db.ChatRepository;
import com.pelvonor.chat.db.interfaces.IOnDbSaveListener;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;
import com.tencent.qcloud.timchat.ui.ConversationFragment;
import com.torvalia.qingshu.MainActivity;

import org.json.JSONObject;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Drives the conversation list ({@link ConversationFragment}): each conversation row changed by a
 * new message (LKChatMessageEvent) goes to the list and the unread badge, and so does a row's read
 * chat (its details as {uid, "unread", ""}); the conversation data is
 * fetched from the server once if it has not been loaded yet, and the list is told when it has
 * (the local broadcast BaseActivity.ACTION_LOAD_FINISH); pinning and deleting conversations.
 * <p>
 * {@link #stop()} must be called when the list's view goes, or the presenter keeps getting events.
 */
public class LKConversationPresenter implements Observer {

    private static final String TAG = "LKConversationPresenter";

    private final ConversationFragment view;

    private final BroadcastReceiver loadFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            view.loadFinish();
        }
    };

    public LKConversationPresenter(ConversationFragment view) {
        this.view = view;
        LKChatMessageEvent.getInstance().addObserver(this);
        LocalBroadcastManager.getInstance(MyApplication.applicationContext)
                .registerReceiver(loadFinishReceiver, new IntentFilter(BaseActivity.ACTION_LOAD_FINISH));
        if (!ChatRepository.getInstance().isLoadingData()) {
            LKMessageSend.getInstance().updateChatMessage(view.getActivity());
        }
    }

    /**
     * Stops listening for conversation changes and for the end of loading.
     */
    public void stop() {
        LKChatMessageEvent.getInstance().deleteObserver(this);
        LocalBroadcastManager.getInstance(MyApplication.applicationContext).unregisterReceiver(loadFinishReceiver);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof LKChatMessageEvent && arg instanceof LKChatMessage) {
            view.updateMessage((LKChatMessage) arg);
            showUnread();
        } else if (o instanceof LKChatMessageEvent && arg instanceof String[]) {
            view.updateMessageInfo((String[]) arg);
        }
    }

    /**
     * Pins (sort 1) or unpins (sort 0) the conversation with uid; the list is then read again in
     * its stored order, pinned conversations first.
     */
    public void setChatSort(final Context context, int sort, long uid, LKChatMessage lkChatMessage) {
        if (lkChatMessage == null || lkChatMessage.getUid() != uid) {
            return;
        }
        final int oldSort = lkChatMessage.getSort();
        lkChatMessage.setSort(sort);
        ChatRepository.getInstance().updateChatMessageById(lkChatMessage, -1, new IOnDbSaveListener() {
            @Override
            public void saveSuccess() {
                view.initView();
            }

            @Override
            public void savFail() {
                lkChatMessage.setSort(oldSort);
                if (context != null) {
                    ToastUtils.getInstance().showToast(context, context.getString(R.string.chat_status_error));
                }
            }
        });
    }

    /**
     * Deletes the conversation with uid: its history on the server, then the stored row and
     * messages.
     */
    public void removeMessage(final Context context, final long uid) {
        String url = ApiUtils.getApiChatDelAllText("&to_uid=" + uid);
        LkMessageUtil.sendLKMessage(context, url, new LKCallBack<JSONObject>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "removeMessage onError " + errorCode + " " + errorMessage);
                if (context != null && errorCode != LkMessageUtil.ERROR_SERVER) {
                    ToastUtils.getInstance().showToast(context, context.getString(R.string.no_network_tips));
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                view.removeMessage(uid);
            }
        });
    }

    /**
     * Deletes every conversation: the stored rows and messages at once, and the history with each
     * user on the server.
     */
    public void removeALLMessage(Context context) {
        List<com.pelvonor.chat.db.models.LKChatMessage> rows = ChatRepository.getInstance().getChatMesageList();
        for (com.pelvonor.chat.db.models.LKChatMessage row : rows) {
            if (!row.isCan_sort()) {
                // Rows the user cannot pin or delete (system rows and the like) are not user chats.
                continue;
            }
            final long uid = row.getUid();
            LkMessageUtil.sendLKMessage(ApiUtils.getApiChatDelAllText("&to_uid=" + uid), new LKCallBack<JSONObject>() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "removeALLMessage " + uid + " onError " + errorCode + " " + errorMessage);
                }

                @Override
                public void onSuccess(JSONObject result) {
                }
            });
        }
        view.removeALLMessage();
    }

    /**
     * Shows the sum of the stored unread counts on the main screen's message tab.
     */
    private void showUnread() {
        FragmentActivity activity = view.getActivity();
        if (!(activity instanceof MainActivity)) {
            return;
        }
        int amount = 0;
        List<com.pelvonor.chat.db.models.LKChatMessage> unread = ChatRepository.getInstance().getChatMesageListByUnread();
        if (unread != null) {
            for (com.pelvonor.chat.db.models.LKChatMessage row : unread) {
                amount += row.getUnreads();
            }
        }
        ((MainActivity) activity).setMsgUnread(amount);
    }
}
