package com.pelvonor.chat.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.pelvonor.chat.db.models.LKChatMessage;
import com.pelvonor.chat.db.models.Message;
import com.pelvonor.common.db.RealmManager;
import com.pelvonor.common.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.realm.Realm;

/**
 * 从旧的SQLite数据库迁移聊天记录
 * Moves the chat data of the SQLite database that came before Realm into the Realm database opened
 * by RealmManager.init. The old file sits beside the Realm file under the same name with ".db"
 * instead of ".realm" (chat_42.realm -> chat_42.db); its tables are named after the model classes,
 * Message and LKChatMessage, with one column per model field. Columns the old file lacks keep the
 * field's default.
 * <p>
 * Rows already in Realm are newer than the old file and are kept. Once everything is stored the
 * old file is deleted, so each account migrates once. Call RealmManager.init before migrateDB.
 */
public class MigrateDBFromSqlite {

    private static final String TAG = "MigrateDBFromSqlite";

    private static final String TABLE_MESSAGE = "Message";
    private static final String TABLE_CHAT_MESSAGE = "LKChatMessage";

    /** Told when migrateDB has finished, on the main thread when a migration ran. */
    public interface MigrateListener {
        void onFinished();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean migrateDB = false;
    private volatile MigrateListener migrateListener;

    public MigrateDBFromSqlite() {
    }

    public void setMigrateListener(MigrateListener migrateListener) {
        this.migrateListener = migrateListener;
    }

    /** True while a migration is running. */
    public boolean isMigrateDB() {
        return migrateDB;
    }

    /**
     * Migrates the old database of the current account on a background thread, if there is one;
     * the listener is told at the end either way (at once when there is nothing to migrate). A
     * call while a migration runs only waits for that one.
     */
    public void migrateDB() {
        if (migrateDB) {
            return;
        }
        final File sqliteFile = getSqliteFile();
        if (sqliteFile == null || !sqliteFile.isFile()) {
            notifyFinished();
            return;
        }
        migrateDB = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    migrate(sqliteFile);
                } finally {
                    migrateDB = false;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyFinished();
                        }
                    });
                }
            }
        }, TAG).start();
    }

    private void notifyFinished() {
        MigrateListener listener = migrateListener;
        if (listener != null) {
            listener.onFinished();
        }
    }

    /** The old database file of the account RealmManager opened last, or null when unknown. */
    private File getSqliteFile() {
        String name = RealmManager.getDatabaseName();
        String dir = RealmManager.getDatabaseDir();
        if (name == null || dir == null || dir.isEmpty()) {
            return null;
        }
        String baseName = name.endsWith(".realm") ? name.substring(0, name.length() - ".realm".length()) : name;
        return new File(dir, baseName + ".db");
    }

    private void migrate(File sqliteFile) {
        final List<Message> messages;
        final List<LKChatMessage> chatMessages;
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(sqliteFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            messages = readMessages(db);
            chatMessages = readChatMessages(db);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.e(TAG, "read " + sqliteFile + " failed: " + e.getMessage());
            return;
        } finally {
            if (db != null) {
                db.close();
            }
        }

        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    Set<String> messageIds = new HashSet<>();
                    for (Message stored : realm.where(Message.class).findAll()) {
                        messageIds.add(stored.getServer_msg_id());
                    }
                    for (Message message : messages) {
                        if (messageIds.add(message.getServer_msg_id())) {
                            realm.insertOrUpdate(message);
                        }
                    }
                    Set<Long> chatUids = new HashSet<>();
                    for (LKChatMessage stored : realm.where(LKChatMessage.class).findAll()) {
                        chatUids.add(stored.getUid());
                    }
                    for (LKChatMessage chatMessage : chatMessages) {
                        if (chatUids.add(chatMessage.getUid())) {
                            realm.insertOrUpdate(chatMessage);
                        }
                    }
                }
            });
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.e(TAG, "store migrated data failed: " + e.getMessage());
            return;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        Log.d(TAG, "migrated " + messages.size() + " messages and " + chatMessages.size() + " conversations");
        if (!SQLiteDatabase.deleteDatabase(sqliteFile)) {
            Log.e(TAG, "delete " + sqliteFile + " failed");
        }
    }

    private static List<Message> readMessages(SQLiteDatabase db) {
        List<Message> list = new ArrayList<>();
        if (!hasTable(db, TABLE_MESSAGE)) {
            return list;
        }
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_MESSAGE, null);
        try {
            while (c.moveToNext()) {
                String serverMsgId = getString(c, "server_msg_id");
                if (serverMsgId == null) {
                    continue;
                }
                Message message = new Message();
                message.setServer_msg_id(serverMsgId);
                message.setChat_text_id(getString(c, "chat_text_id"));
                message.setCoin(getLong(c, "coin"));
                message.setMoney(getLong(c, "money"));
                message.setMsg_content(getString(c, "msg_content"));
                message.setMsg_type(getInt(c, "msg_type"));
                message.setMsg_uid(getLong(c, "msg_uid"));
                message.setNickname(getString(c, "nickname"));
                message.setAvatar(getString(c, "avatar"));
                message.setIs_delete(getBoolean(c, "is_delete"));
                message.setTimestamp(getLong(c, "timestamp"));
                message.setState(getInt(c, "state"));
                message.setFrom_uid(getLong(c, "from_uid"));
                message.setTo_uid(getLong(c, "to_uid"));
                message.setRead(getBoolean(c, "read"));
                message.setVoid_duration(getLong(c, "void_duration"));
                message.setVoice_path(getString(c, "voice_path"));
                message.setCustom_content(getString(c, "custom_content"));
                message.setVideo_id(getInt(c, "video_id"));
                message.setVideo_uid(getInt(c, "video_uid"));
                message.setVideo_length(getInt(c, "video_length"));
                message.setVideo_cover_filename(getString(c, "video_cover_filename"));
                message.setVideo_cover(getString(c, "video_cover"));
                message.setVideo_filename(getString(c, "video_filename"));
                message.setPhoto_id(getInt(c, "photo_id"));
                message.setPhoto_uid(getInt(c, "photo_uid"));
                message.setPhoto_file_name(getString(c, "photo_file_name"));
                message.setPhoto_cover(getString(c, "photo_cover"));
                message.setGift_file_name(getString(c, "gift_file_name"));
                message.setGift_name(getString(c, "gift_name"));
                message.setGift_number(getInt(c, "gift_number"));
                message.setGift_touid_coins(getLong(c, "gift_touid_coins"));
                message.setGif_id(getInt(c, "gif_id"));
                message.setGif_file_name(getString(c, "gif_file_name"));
                message.setAv_chat_type(getInt(c, "av_chat_type"));
                message.setData_type(getInt(c, "data_type"));
                list.add(message);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private static List<LKChatMessage> readChatMessages(SQLiteDatabase db) {
        List<LKChatMessage> list = new ArrayList<>();
        if (!hasTable(db, TABLE_CHAT_MESSAGE)) {
            return list;
        }
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_CHAT_MESSAGE, null);
        try {
            while (c.moveToNext()) {
                LKChatMessage chatMessage = new LKChatMessage();
                chatMessage.setUid(getLong(c, "uid"));
                chatMessage.setNickname(getString(c, "nickname"));
                chatMessage.setAvatar(getString(c, "avatar"));
                chatMessage.setLast_msg(getString(c, "last_msg"));
                chatMessage.setLast_time(getLong(c, "last_time"));
                chatMessage.setUnreads(getInt(c, "unreads"));
                chatMessage.setSort(getInt(c, "sort"));
                chatMessage.setCan_sort(getBoolean(c, "can_sort"));
                chatMessage.setChat_type(getString(c, "chat_type"));
                chatMessage.setUpdated_at(getLong(c, "updated_at"));
                chatMessage.setDraft(getString(c, "draft"));
                chatMessage.setTo_uid(getString(c, "to_uid"));
                chatMessage.setChat_text_id(getString(c, "chat_text_id"));
                chatMessage.setIs_friend(getInt(c, "is_friend"));
                int isConnection = c.getColumnIndex("is_connection");
                chatMessage.setIs_connection(isConnection < 0 || c.isNull(isConnection) ? null : c.getInt(isConnection) != 0);
                list.add(chatMessage);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private static boolean hasTable(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    private static String getString(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? null : c.getString(index);
    }

    private static long getLong(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? 0 : c.getLong(index);
    }

    private static int getInt(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? 0 : c.getInt(index);
    }

    private static boolean getBoolean(Cursor c, String column) {
        return getInt(c, column) != 0;
    }
}
