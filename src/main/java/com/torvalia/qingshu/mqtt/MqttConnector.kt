/*
 * Keeps one MQTT connection alive through the Paho Android client and routes incoming JSON
 * messages to app code. connect() checks login, network and foreground state, then tears down any
 * old client and fetches broker credentials and topics over HTTP. Only after that fetch does it
 * build a fresh client, connect it and subscribe. Reconnects are driven by the delayed Handler
 * message HANDLER_RECONNECT_WHAT, by lost-connection and subscribe-failure callbacks, and by
 * lastMsgAtMs, which a caller must invoke periodically with the current time. subscribedTopics
 * mirrors the current client and is cleared on disconnect, while externalTopics survives
 * reconnects and is replayed. init must run before lastMsgAtMs or connect, because both read
 * lateinit fields it sets.
 */
package com.torvalia.qingshu.mqtt

import android.app.Application
import android.content.Intent
import android.os.Handler
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.google.gson.annotations.SerializedName
import com.pelvonor.chat.UserHelper
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.thridparty.LMQ.MqttReceiver
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.common.log.Log
import java.nio.charset.Charset
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.android.service.MqttService
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.json.JSONTokener

class MqttConnector private constructor() {

    companion object {
        /**
         * Renames the property getter on the JVM so it does not clash with the explicit
         * getInstance() below, since both would otherwise compile to getInstance().
         */
        @get:JvmName("instanceProperty")
        val instance = MqttConnector()

        fun getInstance() = instance
        /**
         * Only message code used for delayed reconnects. Every scheduling site removes pending
         * messages first, so at most one retry is queued.
         */
        private const val HANDLER_RECONNECT_WHAT = 200
    }

    private lateinit var application: Application
    /**
     * Set once by init. subscribe, unSubscribe and disconnect return early while it is false.
     */
    private var isInit = false
    /**
     * Null while disconnected. A new instance is created on every connect attempt that gets server
     * data.
     */
    internal var mqttAndroidClient: MqttAndroidClient? = null
    /**
     * True from the start of a connect attempt until the HTTP response arrives, so overlapping
     * connect() calls are refused. It is cleared before the MQTT connect itself completes.
     */
    private var gettingChatServerData = false
    private lateinit var mqttConnectableChecker: MqttConnectableChecker
    private lateinit var mqttLogWriter: MqttLogWriter

    // 已订阅的话题
    internal val subscribedTopics = HashSet<String>()

    // 客户端主动订阅的话题
    internal val externalTopics = HashSet<String>()

    // 根据type分类的消息接收者列表
    private val typeOfMsgReceiverListMap = HashMap<String, HashSet<((type: String, topic: String, message: String) -> Boolean)>>()

    // 消息到达监听器
    private val messageArrivedListeners = ArrayList<((topic: String, message: String) -> Unit)>()

    // 连接mqtt的handler
    internal val connectHandler = Handler(Handler.Callback {
        // Ignores msg.what and reconnects for any message. Runnables posted from messageArrived
        // also run on this Handler's looper, which is the looper of the thread that constructs the
        // singleton.
        connect()
        true
    })

    // mqtt回调
    internal val mqttCallback = object : MqttCallback {
        override fun messageArrived(topic: String, message: MqttMessage) {
            // Messages on topics not tracked as subscribed are not dispatched.
            if (subscribedTopics.contains(topic)) {
                val msg = String(message.payload, Charset.forName("UTF-8"))
                // Runs before MsgChecker, so even messages it rejects still advance the timeout
                // clock used by lastMsgAtMs.
                updateLastMsgTime(msg)
                MsgChecker.isValidMsg(topic, msg) {
                    Log.d(MqttConnector::class.java.simpleName, "收到消息, [${topic}], ${msg}")
                    // Moves dispatch off the Paho callback thread onto the Handler's thread.
                    connectHandler.post {
                        distributeMsg(topic, msg)
                    }
                }
            } else {
                // This topic is not in subscribedTopics, so unSubscribe sends no broker request.
                // It only drops the topic from externalTopics so a reconnect will not restore it.
                unSubscribe(topic)
            }
        }

        override fun connectionLost(cause: Throwable?) {
            if (null != cause) {
                mqttLogWriter.writeLog("连接失败，原因：抛出异常1，正在尝试重新连接，异常如下", cause)
            } else {
                mqttLogWriter.writeLog("连接失败，原因未知1，正在尝试重新连接", null)
            }
            // Automatic reconnect is disabled in the connect options, so this call is the recovery
            // path after a drop.
            connect()
        }

        override fun deliveryComplete(token: IMqttDeliveryToken) {
        }
    }

    // 最后一条消息的接收时间
    internal var lastMsgTime = 0L
    private var isFirstConnect = true

    fun init(application: Application) {
        if (this.isInit) {
            return
        }
        this.isInit = true
        this.application = application
        // 初始化日志模块
        mqttLogWriter = MqttLogWriter(application)
        // Log contents are cleared once per process, because the isInit guard stops later init
        // calls.
        mqttLogWriter.clearLog()
        // 初始化可连接检查器
        mqttConnectableChecker = MqttConnectableChecker(application) { isLogin, isForeground ->
            if (!isLogin) {
                // The checker reports login and foreground state. Logout always disconnects; a
                // logged-in app in the background triggers nothing here.
                mqttLogWriter.writeLog("已断开连接，原因：用户登出", null)
                disconnect()
            } else {
                if (isForeground) {
                    // Only the first foreground report is delayed 2000 ms through the Handler.
                    // Later foreground reports connect immediately.
                    if (isFirstConnect) {
                        // 前台启动后，延迟2秒连接
                        isFirstConnect = false
                        connectHandler.removeMessages(HANDLER_RECONNECT_WHAT)
                        connectHandler.sendEmptyMessageDelayed(HANDLER_RECONNECT_WHAT, 2000)
                    } else {
                        connect()
                    }
                }
            }
        }
        // Built-in listener. It runs only when distributeMsg reaches the general listeners,
        // meaning no typed receiver consumed the message. Topics are matched by substring.
        instance.addMessageArrivedListener { topic, data ->
            if (topic.contains("user")) {
                val jsonTokener = JSONTokener(data)
                val jsonObject = jsonTokener.nextValue() as JSONObject
                if (jsonObject["type"] != null && jsonObject["type"] is String) {
                    val type = jsonObject.getString("type")
                    if (type.equals("login_expired", ignoreCase = true)) {
                        UserHelper.getInstance().handleLoginExpired()
                    }
                }
            } else if (topic.contains("room")) {
                val jsonTokener = JSONTokener(data)
                val jsonObject = jsonTokener.nextValue() as JSONObject
                if (jsonObject["type"] != null && jsonObject["type"] is String) {
                    val type = jsonObject.getString("type")
                    // chat_switch is handled only when a non-null "data" field is present.
                    if (type.equals("chat_switch", ignoreCase = true) && !jsonObject.isNull("data")) {
                        var status: String? = null
                        val dataObject = jsonObject.optJSONObject("data")
                        if (dataObject != null) {
                            status = dataObject.optString("status")
                        }
                        // status stays null when "data" is not an object, and optString gives an
                        // empty string when "status" is absent.
                        RoomController.getInstance().roomManager.roomStateInfo.chat_switch = status
                        if (RoomController.getInstance().isInRoom) {
                            // The message list is only refreshed while the user is in a room,
                            // though the stored state is always updated.
                            RoomController.getInstance().baseRoomHelper.voiceRoomPresenter.widgetsHelper.roomMessageList.messageListShow(status)
                        }
                    }
                }
            }
        }

        // 初始化MqttReceiver
        MqttReceiver.getInstance()
    }

    /**
     * 订阅话题
     *
     * @param topics 话题数组
     */
    fun subscribe(vararg topics: String) {
        // Before init the request is dropped completely, not even recorded for later replay.
        if (!this.isInit) {
            return
        }
        // Public subscriptions are always recorded as external, so they are replayed after every
        // reconnect.
        subscribe(true, *topics)
    }

    /**
     * 取消订阅
     *
     * @param topics 话题
     */
    fun unSubscribe(vararg topics: String) {
        if (!this.isInit) {
            return
        }
        // Removed even when disconnected, so a later reconnect does not resubscribe these topics.
        externalTopics.removeAll(topics.toList()) // 从externalTopics中移除这些话题
        if (mqttAndroidClient?.isConnected != true) {
            return
        }
        val newTopic = ArrayList<String>()
        topics.forEach {
            // Only topics this client actually subscribed are sent to the broker.
            if (subscribedTopics.contains(it)) { // 已订阅的topic才能取消订阅
                newTopic.add(it)
            }
        }
        if (newTopic.isEmpty()) {
            return
        }
        // Builds a comma list for log text. newTopic is non-empty here, so trimming the last
        // character is valid: ["a","b"] gives "a,b," and then "a,b".
        val sb = StringBuilder()
        newTopic.forEach {
            sb.append(it).append(",")
        }
        // Dropped locally before the broker answers. On failure the topics are only logged, not
        // re-added.
        subscribedTopics.removeAll(newTopic)
        mqttAndroidClient?.unsubscribe(newTopic.toTypedArray(), null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {
                mqttLogWriter.writeLog("话题[${sb.substring(0, sb.length - 1)}]取消订阅成功!", null)
            }

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                mqttLogWriter.writeLog("话题[${sb.substring(0, sb.length - 1)}]取消订阅失败，原因：抛出异常，异常如下", exception)
            }

        })
    }

    /**
     * 取消订阅所有room话题
     */
    fun unSubscribeAllRoomTopics() {
        // 取消订阅全部room相关话题，但不包含extra-broadcast
        val topics = ArrayList<String>()
        // Only externalTopics is scanned, so server-supplied room topics stay subscribed. Any
        // topic containing "extra-broadcast" is kept even if it contains "room".
        externalTopics.forEach {
            if (it.contains("room") && !it.contains("extra-broadcast")) {
                topics.add(it)
            }
        }
        unSubscribe(*topics.toTypedArray())
    }

    /**
     * 注册消息接收者
     *
     * @param receiver 消息接收者
     * @param types    监听的消息类型
     */
    fun registerMsgReceiver(receiver: (type: String, topic: String, message: String) -> Boolean, vararg types: String) {
        // The same receiver can be registered under several types. Each type keeps a HashSet, so
        // adding the same function object twice to one type stores it once.
        types.forEach {
            if (!typeOfMsgReceiverListMap.containsKey(it)) {
                typeOfMsgReceiverListMap[it] = HashSet()
            }
            typeOfMsgReceiverListMap[it]!!.add(receiver)
        }
    }

    /**
     * 注销消息接收者
     *
     * @param receiver 消息接收者
     */
    fun unRegisterMsgReceiver(receiver: (type: String, topic: String, message: String) -> Boolean) {
        // Matching is by equality, so callers must pass the same function object they registered.
        // Emptied type sets stay in the map.
        typeOfMsgReceiverListMap.forEach {
            val removingList = ArrayList<(type: String, topic: String, message: String) -> Boolean>()
            it.value.forEach { listener ->
                if (listener == receiver) {
                    removingList.add(listener)
                }
            }
            it.value.removeAll(removingList)
        }
    }

    /**
     * 添加消息送达监听器
     *
     * @param listener 消息到达监听器
     */
    fun addMessageArrivedListener(listener: ((topic: String, message: String) -> Unit)): Boolean {
        // The list allows duplicates. A listener added twice is invoked twice per message, and
        // remove drops only one occurrence.
        return this.messageArrivedListeners.add(listener)
    }

    /**
     * 移除消息送达监听器
     *
     * @param listener 消息到达监听器
     */
    fun removeMessageArrivedListener(listener: ((topic: String, message: String) -> Unit)): Boolean {
        return this.messageArrivedListeners.remove(listener)
    }

    /**
     * 检测连接是否超时
     */
    fun lastMsgAtMs(ms: Long) {
        // Skipped while logged out or offline, so no timeout reconnect fires then.
        if (!mqttConnectableChecker.isConnectable) {
            return
        }
        // 检测最后一条消息的时间，超过指定时间后重连服务器
        // 确定超时时间
        val timeOutTime = try {
            // The idle limit is 9000 ms inside a room and 30000 ms otherwise. Any exception from
            // the room check falls back to 30000 ms.
            if (RoomController.getInstance().isInRoom) {
                9 * 1000
            } else {
                30 * 1000
            }
        } catch (exception: Exception) {
            30 * 1000
        }
        // 对比最后一条消息的时间与当前时间
        if (lastMsgTime > 0 && ms - lastMsgTime >= timeOutTime) {
            // Moving the mark to now stops every later tick in the same window from reconnecting
            // again.
            lastMsgTime = ms
            mqttLogWriter.writeLog("连接超时，即将重新连接", null)
            connect()
        }

    }

    // 连接
    internal fun connect() {

        mqttLogWriter.writeLog("正在连接...", null)

        // Cancels any queued retry, since this attempt replaces it.
        connectHandler.removeMessages(HANDLER_RECONNECT_WHAT)

        // Not connectable: the reason is only logged and no retry is scheduled. The checker
        // callback in init restarts connecting later.
        if (!mqttConnectableChecker.isConnectable) {
            if (!mqttConnectableChecker.isLogin()) {
                mqttLogWriter.writeLog("拒绝连接，原因：用户已登出", null)
            } else if (!mqttConnectableChecker.hasNetwork()) {
                mqttLogWriter.writeLog("无法连接，原因：网络连接不可用", null)
            }
        } else if (!mqttConnectableChecker.isForeground) {
            // Logged in with network but in the background: retries every 2000 ms until
            // foreground.
            mqttLogWriter.writeLog("无法连接，原因：后台断线，Android O及以上版本系统无法在后台启动服务， 2秒后重试", null)
            connectHandler.removeMessages(HANDLER_RECONNECT_WHAT)
            connectHandler.sendEmptyMessageDelayed(HANDLER_RECONNECT_WHAT, 2000)
        } else if (gettingChatServerData) {
            // 正在连接中
            mqttLogWriter.writeLog("拒绝连接，原因：正在连接中", null)
        } else {
            // The flag is set before teardown. There is no client during the HTTP fetch, so
            // subscribe calls in that gap are only recorded.
            gettingChatServerData = true
            disconnect()
            getChatServerData { chatServerData ->
                var broker = "tcp://"
                broker += chatServerData.server
                Log.d("broker ::  ", broker)
                val mqttConnectOptions = MqttConnectOptions()
                mqttConnectOptions.userName = chatServerData.username
                // 配置服务器地址
                mqttConnectOptions.serverURIs = arrayOf(broker)
                // 配置密码
                mqttConnectOptions.password = chatServerData.password.toCharArray()
                // A clean session means the broker keeps no subscriptions, which is why onSuccess
                // resubscribes everything.
                mqttConnectOptions.isCleanSession = true // 不保存客户端状态
                // Keep-alive is 20 seconds and the connect timeout is 8 seconds.
                mqttConnectOptions.keepAliveInterval = 20
                mqttConnectOptions.connectionTimeout = 8
                // Reconnection is handled by this class through the Handler and direct connect()
                // calls.
                mqttConnectOptions.isAutomaticReconnect = false
                mqttAndroidClient = MqttAndroidClient(application, broker, chatServerData.clientId, MemoryPersistence())// 使用内存持久化
                mqttAndroidClient!!.setCallback(mqttCallback)//给client设置消息回调
                try {
                    mqttAndroidClient!!.connect(mqttConnectOptions, null, object : IMqttActionListener {
                        override fun onSuccess(asyncActionToken: IMqttToken) {
                            mqttLogWriter.writeLog("连接成功！", null)
                            // Login is re-checked because the user may have logged out while the
                            // connect was in flight.
                            if (mqttConnectableChecker.isLogin()) {
                                // Resets the idle mark so lastMsgAtMs waits for a first message on
                                // the new connection.
                                lastMsgTime = 0//给最后一条消息的接收时间赋初值0
                                // Server topics are not marked external. They are fetched again on
                                // each connect instead of being replayed.
                                subscribe(false, *chatServerData.topics.toTypedArray())// 订阅服务器返回的话题
                                subscribe(true, *externalTopics.toTypedArray())
                                // 重新订阅客户端主动订阅的话题
                            } else {
                                mqttLogWriter.writeLog("连接无效，已断开连接，原因：此连接是在用户登出后才连接成功的", null)
                                disconnect()
                            }
                        }

                        override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable?) {
                            // 连接失败，重连
                            if (null != exception) {
                                mqttLogWriter.writeLog("连接失败，原因：抛出异常2，正在尝试重新连接，异常如下", exception)
                            } else {
                                mqttLogWriter.writeLog("连接失败，原因未知2，正在尝试重新连接", null)
                            }
                            connectHandler.removeMessages(HANDLER_RECONNECT_WHAT)
                            // A failed broker connect retries after 5000 ms.
                            connectHandler.sendEmptyMessageDelayed(HANDLER_RECONNECT_WHAT, 5000)
                        }
                    })
                } catch (e: Exception) {
                    mqttLogWriter.writeLog("连接失败，原因：抛出异常3，正在尝试重新连接，异常如下", e)
                    // A synchronous throw retries at once. The in-progress flag was already
                    // cleared by the HTTP callback, so the new attempt is not refused.
                    connect()
                }
            }
        }
    }

    // 断开连接
    internal fun disconnect() {
        // Without init there is no Application to stop the service with.
        if (!this.isInit) {
            return
        }
        // Close, disconnect and resource unregistering each have their own try, so a failure in
        // one does not skip the others.
        try {
            mqttAndroidClient?.close()
        } catch (e: Exception) {
        }
        try {
            mqttAndroidClient?.disconnect()
        } catch (e: Exception) {
        }
        try {
            mqttAndroidClient?.unregisterResources()
        } catch (e: Exception) {
        }
        // Clearing subscribedTopics makes the next connection subscribe every topic again.
        // externalTopics is kept.
        mqttAndroidClient = null
        subscribedTopics.clear()
        application.stopService(Intent(application, MqttService::class.java))
    }

    /**
     * 订阅
     *
     * @param isExternal 是否外部订阅话题，如果是则记录入externalTopics中
     * @param topics     话题列表
     */
    private fun subscribe(isExternal: Boolean, vararg topics: String) {
        // Recorded before the connection check, so topics requested while offline are subscribed
        // on the next successful connect.
        if (isExternal) {
            externalTopics.addAll(topics)
        }
        if (mqttAndroidClient?.isConnected != true) {// 未连接时只记录不订阅
            return
        }
        val newTopic = ArrayList<String>()
        topics.forEach {
            // Topics already subscribed on this client are skipped, so repeated calls send
            // nothing.
            if (!subscribedTopics.contains(it)) {
                newTopic.add(it)
            }
        }
        if (newTopic.isEmpty()) {
            return
        }
        // Marked subscribed before the broker confirms. A failure triggers connect(), whose
        // disconnect clears the set anyway.
        subscribedTopics.addAll(newTopic)
        // 订阅
        val qosArray = IntArray(newTopic.size)
        qosArray.indices.forEach {
            // QoS 0 for every topic, meaning at-most-once delivery.
            qosArray[it] = 0//设置消息质量
        }
        val sb = StringBuilder()
        newTopic.forEach {
            sb.append(it).append(",")
        }
        mqttAndroidClient!!.subscribe(newTopic.toTypedArray(), qosArray, null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {
                mqttLogWriter.writeLog("话题[${sb.substring(0, sb.length - 1)}]订阅成功!", null)
            }

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                mqttLogWriter.writeLog("话题[${sb.substring(0, sb.length - 1)}]订阅失败，原因：抛出异常，正在尝试重新连接后再次订阅，异常如下", exception)
                // Any subscribe failure forces a full reconnect, which resubscribes all server and
                // external topics.
                connect()
            }
        })
    }

    /**
     * 获取连接mqtt服务所需信息
     */
    private fun getChatServerData(onDataGetCallback: ((chatServerData: ChatServerData) -> Unit)) {
        // Asks the user-info API for the chat_server_data and group_chat_id_list fields. The
        // callback clears the in-progress flag on every outcome.
        RequestUtil.getInstance().get(Apis.getApiUserInfo("chat_server_data", "group_chat_id_list")).start { result, errorCode ->
            gettingChatServerData = false
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                val jsonObject = JSONObject(result)
                val chatServerDataObject = jsonObject.optJSONObject("chat_server_data")
                // A response without chat_server_data is treated like a failed request: retry in
                // 5000 ms.
                if (chatServerDataObject != null) {
                    val chatServerData = JSONUtil.fromJSON(chatServerDataObject, ChatServerData::class.java)
                    // 追加群聊话题
                    val groupChatArray = jsonObject.optJSONArray("group_chat_id_list")
                    if (groupChatArray != null) {
                        var i = 0
                        val length = groupChatArray.length()
                        while (i < length) {
                            // Group chat ids are appended as topic names as they are. A missing
                            // element becomes an empty string.
                            chatServerData.topics.add(groupChatArray.optString(i, ""))
                            i++
                        }
                    }
                    // The connect callback only runs on a successful response that includes server
                    // data.
                    onDataGetCallback.invoke(chatServerData)
                } else {
                    mqttLogWriter.writeLog("连接失败，原因：获取连接信息错误，5秒后重试", null)
                    connectHandler.removeMessages(HANDLER_RECONNECT_WHAT)
                    connectHandler.sendEmptyMessageDelayed(HANDLER_RECONNECT_WHAT, 5000)// 5秒后重新连接
                }
            } else if (errorCode == Request.ErrorCode.CUSTOM_ERROR) {
                val jsonObject = JSONObject(result)
                val errCode = jsonObject.optString("err_code")
                // A token error stops retrying and hands off to login-expiry handling. Any other
                // custom error retries in 5000 ms.
                if ("uid_or_token_err" == errCode) {
                    mqttLogWriter.writeLog("拒绝连接，原因：用户已登出", null)
                    connectHandler.removeMessages(HANDLER_RECONNECT_WHAT)
                    UserHelper.getInstance().handleLoginExpired()
                } else {
                    mqttLogWriter.writeLog("连接失败，原因：获取连接信息错误，5秒后重试", null)
                    connectHandler.removeMessages(HANDLER_RECONNECT_WHAT)
                    connectHandler.sendEmptyMessageDelayed(HANDLER_RECONNECT_WHAT, 5000)
                }
            } else {
                mqttLogWriter.writeLog("连接失败，原因：获取连接信息错误，5秒后重试", null)
                connectHandler.removeMessages(HANDLER_RECONNECT_WHAT)
                connectHandler.sendEmptyMessageDelayed(HANDLER_RECONNECT_WHAT, 5000)
            }
        }
    }

    /**
     * 分发消息
     */
    internal fun distributeMsg(topic: String, msg: String): Boolean {
        // Messages without a "type" yield an empty string and reach neither typed receivers nor
        // general listeners.
        val type = JSONObject(msg).optString("type", "")
        if ("" != type) {
            // 根据type分发消息，被消费后不再继续分发
            val receiverList = typeOfMsgReceiverListMap[type]
            receiverList?.forEach {
                // The first receiver returning true consumes the message and the general listeners
                // are skipped. HashSet order is unspecified, so with several receivers for one
                // type the one that runs first is not fixed.
                if (it.invoke(type, topic, msg)) {
                    return true
                }
            }
            // 通知消息送达监听器
            messageArrivedListeners.forEach {
                it.invoke(topic, msg)
            }
        }
        // Also returns false when the general listeners ran, because only consumption by a typed
        // receiver returns true.
        return false
    }

    internal fun updateLastMsgTime(msg: String) {
        val jsonObject = JSONObject(msg)
        // The mark only moves forward. Older or missing timestamps (missing reads as 0) leave it
        // unchanged.
        val k = jsonObject.optLong("created_at_ms", 0)
        if (k > lastMsgTime) {
            lastMsgTime = jsonObject.optLong("created_at_ms")
        }
    }

    /**
     * Gson mapping of chat_server_data. The JSON key "topic" fills topics, a mutable list so group
     * chat topics can be appended after parsing.
     */
    data class ChatServerData(@SerializedName("name") val name: String,
                              @SerializedName("server") val server: String,
                              @SerializedName("client_id") val clientId: String,
                              @SerializedName("username") val username: String,
                              @SerializedName("password") val password: String,
                              @SerializedName("topic") val topics: ArrayList<String>)
}
