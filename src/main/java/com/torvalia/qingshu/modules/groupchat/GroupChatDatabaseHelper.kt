package com.torvalia.qingshu.modules.groupchat

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import com.torvalia.qingshu.modules.groupchat.model.GroupChatMessage
import com.torvalia.qingshu.mqtt.MqttConnector
import com.pelvonor.chat.MyApplication
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum
import com.pelvonor.chat.utils.JSONUtil
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * The group chat messages kept on the device, one database per signed-in user: each group's
 * messages (newest first, in pages of 50), the time of its last synced message and its unread
 * count. The messages' own JSON is stored as it is, beside the columns that are searched or change
 * (row id, msg_id, gc_id, created_at, send status).
 */
class GroupChatDatabaseHelper private constructor(context: Context, uid: String) :
    SQLiteOpenHelper(context, "group_chat_$uid.db", null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE_MESSAGE (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "msg_id INTEGER NOT NULL DEFAULT 0, " +
                "gc_id INTEGER NOT NULL, " +
                "created_at INTEGER NOT NULL DEFAULT 0, " +
                "send_status INTEGER NOT NULL DEFAULT 0, " +
                "data TEXT NOT NULL)"
        )
        db.execSQL("CREATE INDEX idx_message_gc_id ON $TABLE_MESSAGE (gc_id, created_at)")
        db.execSQL("CREATE INDEX idx_message_msg_id ON $TABLE_MESSAGE (msg_id)")
        db.execSQL(
            "CREATE TABLE $TABLE_GROUP (" +
                "gc_id INTEGER PRIMARY KEY, " +
                "last_msg_time INTEGER NOT NULL DEFAULT 0, " +
                "unread_count INTEGER NOT NULL DEFAULT 0)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Stores a message and returns its row id. A message the server has numbered (msgId != 0)
     * is stored once: storing it again returns the row it already has.
     */
    @Synchronized
    fun insertMsg(message: GroupChatMessage): Long {
        val db = writableDatabase
        if (message.msgId != 0) {
            db.query(TABLE_MESSAGE, arrayOf("_id"), "msg_id = ?", arrayOf(message.msgId.toString()), null, null, null, "1").use {
                if (it.moveToFirst()) {
                    return it.getLong(0)
                }
            }
        }
        val values = ContentValues()
        values.put("msg_id", message.msgId)
        values.put("gc_id", message.groupId)
        values.put("created_at", message.createTime)
        values.put("send_status", message.sendStatus)
        values.put("data", JSONUtil.toJSON(message))
        return db.insert(TABLE_MESSAGE, null, values)
    }

    /**
     * After a send: the row gets the server's msgId and the send status (0 sent, 2 failed).
     */
    fun updateMsgIdSendStatusAsync(id: Long, msgId: Int, sendStatus: Int) {
        executor.execute {
            val values = ContentValues()
            values.put("msg_id", msgId)
            values.put("send_status", sendStatus)
            writableDatabase.update(TABLE_MESSAGE, values, "_id = ?", arrayOf(id.toString()))
        }
    }

    /**
     * Reads page pageIndex (from 1) of the group's messages, newest first, 50 a page, off the main
     * thread, and hands it to callback on the main thread.
     */
    fun queryMsgAsync(groupId: Int, pageIndex: Int, callback: (List<GroupChatMessage>) -> Unit) {
        executor.execute {
            val result = ArrayList<GroupChatMessage>()
            val offset = (maxOf(pageIndex, 1) - 1) * PAGE_SIZE
            readableDatabase.query(
                TABLE_MESSAGE, arrayOf("_id", "msg_id", "send_status", "data"),
                "gc_id = ?", arrayOf(groupId.toString()), null, null,
                "created_at DESC, _id DESC", "$offset,$PAGE_SIZE"
            ).use {
                while (it.moveToNext()) {
                    val json = JSONObject(it.getString(3))
                    json.put("_id", it.getInt(0))
                    json.put("msg_id", it.getInt(1))
                    json.put("sendStatus", it.getInt(2))
                    result.add(JSONUtil.fromJSON(json, GroupChatMessage::class.java))
                }
            }
            mainHandler.post { callback(result) }
        }
    }

    fun deleteMsg(msgId: Int) {
        writableDatabase.delete(TABLE_MESSAGE, "msg_id = ?", arrayOf(msgId.toString()))
    }

    fun deleteMsgFromPrimaryKey(id: Int) {
        writableDatabase.delete(TABLE_MESSAGE, "_id = ?", arrayOf(id.toString()))
    }

    /**
     * Forgets the group: its messages, its last message time and its unread count.
     */
    fun cleanMsg(groupId: Int) {
        val db = writableDatabase
        db.delete(TABLE_MESSAGE, "gc_id = ?", arrayOf(groupId.toString()))
        db.delete(TABLE_GROUP, "gc_id = ?", arrayOf(groupId.toString()))
    }

    /**
     * The created_at (seconds) of the group's last synced message, 0 when there is none.
     */
    fun getLastMsgTime(groupId: Int): Long {
        readableDatabase.query(TABLE_GROUP, arrayOf("last_msg_time"), "gc_id = ?", arrayOf(groupId.toString()), null, null, null).use {
            return if (it.moveToFirst()) it.getLong(0) else 0L
        }
    }

    fun setLastMsgTime(groupId: Int, time: Long) {
        updateGroup(groupId, "last_msg_time", time)
    }

    fun cleanUnReadCount(groupId: Int) {
        updateGroup(groupId, "unread_count", 0L)
    }

    private fun increaseUnReadCount(groupId: Int) {
        ensureGroup(groupId)
        writableDatabase.execSQL("UPDATE $TABLE_GROUP SET unread_count = unread_count + 1 WHERE gc_id = ?", arrayOf<Any>(groupId))
    }

    private fun updateGroup(groupId: Int, column: String, value: Long) {
        ensureGroup(groupId)
        val values = ContentValues()
        values.put(column, value)
        writableDatabase.update(TABLE_GROUP, values, "gc_id = ?", arrayOf(groupId.toString()))
    }

    private fun ensureGroup(groupId: Int) {
        val values = ContentValues()
        values.put("gc_id", groupId)
        writableDatabase.insertWithOnConflict(TABLE_GROUP, null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    companion object {
        private const val DATABASE_VERSION = 1
        private const val TABLE_MESSAGE = "group_chat_message"
        private const val TABLE_GROUP = "group_chat_group"
        private const val PAGE_SIZE = 50

        private val instances = HashMap<String, GroupChatDatabaseHelper>()
        private val executor = Executors.newSingleThreadExecutor()
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * The database of the user uid, opened once.
         */
        @JvmStatic
        fun getInstance(context: Context, uid: String): GroupChatDatabaseHelper {
            synchronized(instances) {
                return instances.getOrPut(uid) { GroupChatDatabaseHelper(context.applicationContext ?: context, uid) }
            }
        }

        /**
         * Stores the group messages that arrive over MQTT in the signed-in user's database, as the
         * sync does: other users' messages and own messages of type 0. Each stored message moves the
         * group's last message time on, and other users' messages count as unread. The messages go
         * on to the other receivers (an open group chat shows them). Registering again changes
         * nothing.
         */
        @JvmStatic
        fun registerMqttReceiver() {
            MqttConnector.getInstance().registerMsgReceiver(groupChatReceiver, MsgTypeEnum.GROUP_CHAT.key)
        }

        private val groupChatReceiver: (String, String, String) -> Boolean = { _, _, msg ->
            val data = try {
                JSONObject(msg).optJSONObject("data")
            } catch (e: Exception) {
                null
            }
            if (data != null) {
                val message = JSONUtil.fromJSON(data, GroupChatMessage::class.java)
                val myUserId = PreferenceManager.getInstance().userId
                if (message.userId != myUserId || message.msgType == 0) {
                    val helper = getInstance(MyApplication.applicationContext, myUserId.toString())
                    executor.execute {
                        helper.insertMsg(message)
                        helper.setLastMsgTime(message.groupId, message.createTime)
                        if (message.userId != myUserId) {
                            helper.increaseUnReadCount(message.groupId)
                        }
                    }
                }
            }
            false
        }
    }
}
