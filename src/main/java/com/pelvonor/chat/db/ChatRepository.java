package com.pelvonor.chat.db;

import com.pelvonor.chat.common.im.model.LKMessage;
import com.pelvonor.chat.common.im.presenter.LKChatPresenter;
import com.pelvonor.chat.db.interfaces.IOnDbSaveListener;
import com.pelvonor.chat.db.models.LKChatMessage;
import com.pelvonor.chat.db.models.Message;
import com.pelvonor.chat.db.models.SearchHistory;
import com.pelvonor.chat.model.Coin_log;
import com.pelvonor.chat.model.GiftList;
import com.pelvonor.chat.model.Photo;
import com.pelvonor.chat.model.Video;
import com.pelvonor.common.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * 聊天数据库
 * Reads and writes the chat tables of the signed-in account's Realm database (opened by
 * RealmManager.init): Message holds the messages, one row per server_msg_id, and LKChatMessage
 * holds the conversation list, one row per uid of the other user. A message belongs to the
 * conversation whose uid equals its msg_uid.
 * <p>
 * Every call opens the default Realm and closes it again, so the objects returned are unmanaged
 * copies: changing them changes nothing stored. Writes report to their IOnDbSaveListener after the
 * transaction has been committed or cancelled.
 */
public class ChatRepository {

    private static final String TAG = "ChatRepository";

    private static volatile ChatRepository instance;

    /**
     * Read by the conversation screen: true lets it show the stored conversations at once, false
     * makes it show its loading view first. Cleared on logout.
     */
    private volatile boolean loadingData = false;

    private ChatRepository() {
    }

    public static ChatRepository getInstance() {
        if (instance == null) {
            synchronized (ChatRepository.class) {
                if (instance == null) {
                    instance = new ChatRepository();
                }
            }
        }
        return instance;
    }

    public boolean isLoadingData() {
        return loadingData;
    }

    public void setLoadingData(boolean loadingData) {
        this.loadingData = loadingData;
    }

    // ---------------------------------------------------------------- 消息表 Message

    /**
     * 存储一条消息. A message with the server_msg_id of a stored one replaces it.
     */
    public void insertMessages(final LKMessage lkMessage) {
        if (lkMessage == null) {
            return;
        }
        write(realm -> realm.insertOrUpdate(toDbMessage(lkMessage)), null, "insertMessages");
    }

    /**
     * 存储多条消息, all in one transaction: either all are stored or none.
     */
    public void insertMessageList(final List<LKMessage> messageList, IOnDbSaveListener listener) {
        write(realm -> {
            if (messageList != null) {
                for (LKMessage lkMessage : messageList) {
                    if (lkMessage != null) {
                        realm.insertOrUpdate(toDbMessage(lkMessage));
                    }
                }
            }
        }, listener, "insertMessageList");
    }

    /**
     * The newest count messages of the conversation with uid, oldest first.
     */
    public List<Message> getMesageList(long uid, int count) {
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmResults<Message> results = realm.where(Message.class)
                    .equalTo("msg_uid", uid)
                    .equalTo("is_delete", false)
                    .sort("timestamp", Sort.DESCENDING)
                    .limit(count)
                    .findAll();
            return oldestFirst(realm.copyFromRealm(results));
        } finally {
            realm.close();
        }
    }

    /**
     * The count messages of the conversation with uid that come right before timestamp (older
     * history when paging up), oldest first.
     */
    public List<Message> getMesageList(long uid, long timestamp, int count) {
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmResults<Message> results = realm.where(Message.class)
                    .equalTo("msg_uid", uid)
                    .equalTo("is_delete", false)
                    .lessThan("timestamp", timestamp)
                    .sort("timestamp", Sort.DESCENDING)
                    .limit(count)
                    .findAll();
            return oldestFirst(realm.copyFromRealm(results));
        } finally {
            realm.close();
        }
    }

    /**
     * The newest message of the conversation with uid that has a server chat_text_id, the cursor
     * for fetching newer messages from the server; null when there is none. Messages still being
     * sent or failed locally have no chat_text_id and are passed over.
     */
    public Message getLastMesage(long uid) {
        Realm realm = Realm.getDefaultInstance();
        try {
            Message message = realm.where(Message.class)
                    .equalTo("msg_uid", uid)
                    .isNotEmpty("chat_text_id")
                    .sort("timestamp", Sort.DESCENDING)
                    .findFirst();
            return message == null ? null : realm.copyFromRealm(message);
        } finally {
            realm.close();
        }
    }

    /**
     * 删除与uid的所有聊天消息.
     */
    public void delMessage(final long uid, IOnDbSaveListener listener) {
        write(realm -> realm.where(Message.class).equalTo("msg_uid", uid).findAll().deleteAllFromRealm(),
                listener, "delMessage");
    }

    /**
     * 删除所有聊天消息.
     */
    public void delAllMessage(IOnDbSaveListener listener) {
        write(realm -> realm.where(Message.class).findAll().deleteAllFromRealm(), listener, "delAllMessage");
    }

    // ---------------------------------------------------------------- 会话表 LKChatMessage

    /**
     * All conversations as stored.
     */
    public List<LKChatMessage> getChatMesageList() {
        Realm realm = Realm.getDefaultInstance();
        try {
            return realm.copyFromRealm(realm.where(LKChatMessage.class).findAll());
        } finally {
            realm.close();
        }
    }

    /**
     * 按顺序取出会话列表: pinned conversations (higher sort) first, then the most recently
     * updated; at most limit of them.
     */
    public List<com.pelvonor.chat.common.im.model.LKChatMessage> getChatMesageListByOrder(int limit) {
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmResults<LKChatMessage> results = realm.where(LKChatMessage.class)
                    .sort(new String[]{"sort", "updated_at"}, new Sort[]{Sort.DESCENDING, Sort.DESCENDING})
                    .limit(limit)
                    .findAll();
            return toChatList(results);
        } finally {
            realm.close();
        }
    }

    /**
     * 按时间顺序取出后续的会话: the conversations updated before updated_at, most recent first;
     * at most limit of them.
     */
    public List<com.pelvonor.chat.common.im.model.LKChatMessage> getChatListByTimeOrder(long updated_at, int limit) {
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmResults<LKChatMessage> results = realm.where(LKChatMessage.class)
                    .lessThan("updated_at", updated_at)
                    .sort("updated_at", Sort.DESCENDING)
                    .limit(limit)
                    .findAll();
            return toChatList(results);
        } finally {
            realm.close();
        }
    }

    /**
     * The conversations with unread messages.
     */
    public List<LKChatMessage> getChatMesageListByUnread() {
        Realm realm = Realm.getDefaultInstance();
        try {
            return realm.copyFromRealm(realm.where(LKChatMessage.class)
                    .greaterThan("unreads", 0)
                    .findAll());
        } finally {
            realm.close();
        }
    }

    /**
     * The conversations with unread messages, leaving out the system messages conversation
     * (chat_type "system").
     */
    public List<LKChatMessage> getListByUnreadNoSystem() {
        Realm realm = Realm.getDefaultInstance();
        try {
            return realm.copyFromRealm(realm.where(LKChatMessage.class)
                    .greaterThan("unreads", 0)
                    .notEqualTo("chat_type", "system")
                    .findAll());
        } finally {
            realm.close();
        }
    }

    /**
     * Whether the conversation with uid has unread messages.
     */
    public boolean queryChatMessageHasUnread(long uid) {
        Realm realm = Realm.getDefaultInstance();
        try {
            return realm.where(LKChatMessage.class)
                    .equalTo("uid", uid)
                    .greaterThan("unreads", 0)
                    .count() > 0;
        } finally {
            realm.close();
        }
    }

    /**
     * The last message text stored for the conversation with uid, "" when there is none.
     */
    public String getChatMessageLastMessage(long uid) {
        Realm realm = Realm.getDefaultInstance();
        try {
            LKChatMessage chatMessage = realm.where(LKChatMessage.class).equalTo("uid", uid).findFirst();
            if (chatMessage == null || chatMessage.getLast_msg() == null) {
                return "";
            }
            return chatMessage.getLast_msg();
        } finally {
            realm.close();
        }
    }

    /**
     * Stores the conversation row of lkChatMessage's uid with its values, adding the row when
     * there is none. unreads of 0 or more becomes the unread count; a negative value (-1) keeps
     * the count lkChatMessage holds. A null last_msg keeps the stored last message and draft, and
     * is_friend and is_connection, which the list row does not carry, stay as stored.
     */
    public void updateChatMessageById(final com.pelvonor.chat.common.im.model.LKChatMessage lkChatMessage,
                                      final int unreads, IOnDbSaveListener listener) {
        if (lkChatMessage == null) {
            if (listener != null) {
                listener.savFail();
            }
            return;
        }
        write(realm -> {
            LKChatMessage row = realm.where(LKChatMessage.class).equalTo("uid", lkChatMessage.getUid()).findFirst();
            if (row == null) {
                LKChatMessage newRow = new LKChatMessage();
                newRow.setUid(lkChatMessage.getUid());
                row = realm.copyToRealmOrUpdate(newRow);
            }
            row.setNickname(lkChatMessage.getNickname());
            row.setAvatar(lkChatMessage.getAvatar());
            if (lkChatMessage.getLast_msg() != null) {
                row.setLast_msg(lkChatMessage.getLast_msg().getContent());
                row.setDraft(lkChatMessage.getLast_msg().getDraft());
            }
            row.setLast_time(lkChatMessage.getLast_time());
            row.setUnreads(unreads >= 0 ? unreads : lkChatMessage.getUnreads());
            row.setSort(lkChatMessage.getSort());
            row.setCan_sort(lkChatMessage.isCan_sort());
            row.setChat_type(lkChatMessage.getChat_type());
            row.setUpdated_at(lkChatMessage.getUpdated_at());
            row.setChat_text_id(lkChatMessage.getChat_text_id());
            row.setTo_uid(lkChatMessage.getTo_uid());
        }, listener, "updateChatMessageById");
    }

    /**
     * 删除与uid的会话 (the conversation row only; delMessage removes its messages).
     */
    public void delChatMessageById(final long uid, IOnDbSaveListener listener) {
        write(realm -> {
            LKChatMessage row = realm.where(LKChatMessage.class).equalTo("uid", uid).findFirst();
            if (row != null) {
                row.deleteFromRealm();
            }
        }, listener, "delChatMessageById");
    }

    /**
     * 删除所有会话.
     */
    public void delAllChatMessage(IOnDbSaveListener listener) {
        write(realm -> realm.where(LKChatMessage.class).findAll().deleteAllFromRealm(), listener, "delAllChatMessage");
    }

    // ---------------------------------------------------------------- 搜索历史 SearchHistory

    /**
     * 清空搜索历史.
     */
    public void delAllSearchHistory() {
        write(realm -> realm.where(SearchHistory.class).findAll().deleteAllFromRealm(), null, "delAllSearchHistory");
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Runs the writes in one transaction of the default Realm and reports the outcome: saveSuccess
     * after the commit, savFail when the writes failed and were cancelled.
     */
    private void write(Realm.Transaction transaction, IOnDbSaveListener listener, String what) {
        boolean saved = false;
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(transaction);
            saved = true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.e(TAG, what + " failed: " + e.getMessage());
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        if (listener != null) {
            if (saved) {
                listener.saveSuccess();
            } else {
                listener.savFail();
            }
        }
    }

    private static List<Message> oldestFirst(List<Message> newestFirst) {
        List<Message> list = new ArrayList<>(newestFirst);
        Collections.reverse(list);
        return list;
    }

    private static List<com.pelvonor.chat.common.im.model.LKChatMessage> toChatList(List<LKChatMessage> rows) {
        List<com.pelvonor.chat.common.im.model.LKChatMessage> list = new ArrayList<>();
        for (LKChatMessage row : rows) {
            list.add(toChatItem(row));
        }
        return list;
    }

    /**
     * A conversation row as the conversation list shows it: last_msg and draft go into the
     * LastMsgBean.
     */
    private static com.pelvonor.chat.common.im.model.LKChatMessage toChatItem(LKChatMessage row) {
        com.pelvonor.chat.common.im.model.LKChatMessage item = new com.pelvonor.chat.common.im.model.LKChatMessage();
        item.setUid(row.getUid());
        item.setNickname(row.getNickname());
        item.setAvatar(row.getAvatar());
        com.pelvonor.chat.common.im.model.LKChatMessage.LastMsgBean lastMsg =
                new com.pelvonor.chat.common.im.model.LKChatMessage.LastMsgBean();
        lastMsg.setContent(row.getLast_msg());
        lastMsg.setDraft(row.getDraft());
        item.setLast_msg(lastMsg);
        item.setLast_time(row.getLast_time());
        item.setUnreads(row.getUnreads());
        item.setSort(row.getSort());
        item.setCan_sort(row.isCan_sort());
        item.setChat_type(row.getChat_type());
        item.setUpdated_at(row.getUpdated_at());
        item.setChat_text_id(row.getChat_text_id());
        item.setTo_uid(row.getTo_uid());
        return item;
    }

    /**
     * A chat message in its stored form. The coin log, gift, photo and video are flattened into
     * the columns of Message; the send state becomes its stored code (LKChatPresenter).
     */
    private static Message toDbMessage(LKMessage lkMessage) {
        Message message = new Message();
        message.setServer_msg_id(lkMessage.getServer_msg_id());
        message.setChat_text_id(lkMessage.getChat_text_id());
        message.setNickname(lkMessage.getNickname());
        message.setAvatar(lkMessage.getAvatar());
        message.setMsg_type(lkMessage.getMsg_type());
        message.setState(LKChatPresenter.getMessageState(lkMessage.getState()));
        message.setTimestamp(lkMessage.getTimestamp());
        message.setFrom_uid(lkMessage.getFrom_uid());
        message.setTo_uid(lkMessage.getTo_uid());
        message.setMsg_uid(lkMessage.getMsg_uid());
        message.setMsg_content(lkMessage.getMsg_content());
        message.setCustom_content(lkMessage.getCustom_content());
        message.setVoice_path(lkMessage.getVoice_path());
        message.setVoice_Duration(lkMessage.getVoice_duration());
        message.setGif_file_name(lkMessage.getGif_file_name());
        message.setAv_chat_type(lkMessage.getAv_chat_type());

        Coin_log coinLog = lkMessage.getCoin_log();
        if (coinLog != null) {
            message.setCoin(coinLog.getCoins());
            message.setMoney(coinLog.getMoney());
        }
        GiftList.GiftItem gift = lkMessage.getGift_log();
        if (gift != null) {
            message.setGift_file_name(gift.getFilename());
            message.setGift_name(gift.getName());
            message.setGift_number(gift.getNumber());
        }
        Photo photo = lkMessage.getPhoto();
        if (photo != null) {
            message.setPhoto_id(photo.getId());
            message.setPhoto_uid(photo.getUid());
            message.setPhoto_file_name(photo.getFilename());
            message.setPhoto_cover(photo.getCover());
        }
        Video video = lkMessage.getVideo();
        if (video != null) {
            message.setVideo_id(video.getId());
            message.setVideo_uid(video.getUid());
            message.setVideo_length(video.getLength());
            message.setVideo_cover_filename(video.getCover_filename());
            message.setVideo_cover(video.getCover());
            message.setVideo_filename(video.getFilename());
        }
        return message;
    }
}
