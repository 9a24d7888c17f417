/*
 * Routes room and private-chat MQTT messages onto the main thread and on to the room helpers, chat
 * stores and notification events. Payloads come either from this class's own Paho client, built in
 * mqttConnect with mqttCallback, or from MqttConnector's listener registered in the constructor.
 * Both paths post to MqttHandler, which sends topics containing "room" to handleCustomMsg and
 * those containing "user" to handleChatMsg. topicFilters is the set of topics to hold, and
 * subscribe and unSubscribe hand work to MqttConnector whenever mqttAndroidClient is null. Failed
 * connects and subscribes call reTry, which keeps one delayed MESSAGE_WHAT_RETRY message pending.
 */
package com.pelvonor.chat.thridparty.LMQ;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.torvalia.qingshu.http.Apis;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.modules.groupchat.GroupChatDatabaseHelper;
import com.torvalia.qingshu.mqtt.MqttConnector;
import com.torvalia.qingshu.widgets.RoomFloatingWindow;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.im.model.LKCustomArtificialMessage;
import com.pelvonor.chat.common.im.model.LKCustomFAQMessage;
import com.pelvonor.chat.common.im.model.LKCustomGifFaceMessage;
import com.pelvonor.chat.common.im.model.LKCustomGiftMessage;
import com.pelvonor.chat.common.im.model.LKCustomMessage;
import com.pelvonor.chat.common.im.model.LKCustomNoticeMessage;
import com.pelvonor.chat.common.im.model.LKCustomPrivatePhotoMessage;
import com.pelvonor.chat.common.im.model.LKCustomPrivateVideoMessage;
import com.pelvonor.chat.common.im.model.LKCustomStaffPhotoMessage;
import com.pelvonor.chat.common.im.model.LKCustomSystemMessage;
import com.pelvonor.chat.common.im.model.LKCustomTextMessage;
import com.pelvonor.chat.common.im.model.LKCustomTipMessage;
import com.pelvonor.chat.common.im.model.LKNoticeMessage;
import com.pelvonor.chat.common.im.model.LKVoiceMessage;
import com.pelvonor.chat.common.im.observer.LKChatMessageEvent;
import com.pelvonor.chat.common.im.observer.LKMessageEvent;
import com.pelvonor.chat.common.im.observer.LKNoticeMessageEvent;
import com.pelvonor.chat.common.im.other.LKMessageSave;
import com.pelvonor.chat.model.ChatServerData;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.model.MsgListItem;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.CommonChatEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomEndTalkEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomOperaEntity;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;
import com.pelvonor.chat.modules.room.Helper.MsgHelper;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.modules.room.model.Msg;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.common.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MqttReceiver {

    private static final String TAG = MqttReceiver.class.getSimpleName();
    /**
     * What codes for MqttHandler: ROOM_MSG carries "topic" and "data" in its bundle, USER_MSG
     * carries only "data", and reTry posts RETRY with a delay.
     */
    private static final int MESSAGE_WHAT_RETRY = 100;
    private static final int MESSAGE_WHAT_ROOM_MSG = 101;
    private static final int MESSAGE_WHAT_USER_MSG = 102;
    /**
     * Built in mqttConnect and reused by every startConnect attempt, including reconnects after
     * connectionLost.
     */
    private MqttConnectOptions connOpts;
    /**
     * Null until mqttConnect runs. While it is null, subscribe and unSubscribe delegate to
     * MqttConnector and startConnect only queues a retry. reset and close do not set it back to
     * null.
     */
    private MqttAndroidClient mqttAndroidClient;
    //想要订阅的topFilters
    private ArrayList<String> needTopicFilters = new ArrayList<String>();
    //已经订阅的topicFilters
    private HashSet<String> topicFilters = new HashSet<String>();

    /**
     * Bound to the main looper, so the payload handlers run on the main thread whichever thread
     * delivered the MQTT message, and retry messages queue there too.
     */
    private MqttHandler handler = new MqttHandler(Looper.getMainLooper());
    /**
     * Recent msg_id windows for isRepeatMsg. Room and private messages each have their own list,
     * so an id seen on one channel does not suppress the other. Each list is capped at 100
     * entries.
     */
    private LinkedList<String> mTempRoomHasMsgIdList = new LinkedList<>();
    private LinkedList<String> mTempUserHasMsgIdList = new LinkedList<>();

    /**
     * Keyed by topic. An entry is removed when its topic is unsubscribed, and the whole map is
     * cleared in mqttConnect, reset and close.
     */
    private HashMap<String, String> topicAtMsList = new HashMap<>();

    /**
     * Installed on each new client in mqttConnect, so it only sees traffic on this class's own
     * connection, not on MqttConnector's.
     */
    private MqttCallback mqttCallback = new MqttCallback() {
        @Override
        public void connectionLost(Throwable cause) {
            // Automatic reconnect is off in connOpts, so this is where the client reconnects.
            // isStartConnect is cleared first because a flag left true from an earlier attempt
            // would make startConnect return without connecting.
            Log.w(TAG, "connectionLost: begin");
            showLogMsg("mqtt connectionLost");
            isStartConnect = false;
            startConnect();
            Log.w(TAG, "connectionLost: end");
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            try {
                // The payload bytes are decoded as UTF-8; that same text is used for the duplicate
                // and visibility checks and then handed to the handler.
                String data = new String(message.getPayload(), "UTF-8");
                Log.v("TAG", "messageArrived: [ " + topic + " ] -- " + data);
                topicAtMsListPut(topic, data);
                System.out.println("topic" + topic);
                // Routing is by substring, and "room" is tested first, so a topic containing both
                // words takes the room path. isRepeatMsg runs before isValidMsg, so a room
                // message's msg_id is recorded even when visibility then rejects it, and a later
                // copy is dropped as a repeat.
                if (topic.contains("room")) { //房间消息
                    if (!isRepeatMsg(mTempRoomHasMsgIdList, data) && isValidMsg(data)) {
                        Message msg = new Message();
                        msg.what = MESSAGE_WHAT_ROOM_MSG;
                        Bundle bundle = new Bundle();
                        bundle.putString("topic", topic);
                        bundle.putString("data", data);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                } else if (topic.contains("user") && !isRepeatMsg(mTempUserHasMsgIdList, data)) { //私聊消息
                    Message msg = Message.obtain();
                    msg.what = MESSAGE_WHAT_USER_MSG;
                    Bundle bundle = new Bundle();
                    bundle.putString("data", data);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                // Any failure here is printed and only this message is dropped. One example is
                // isRepeatMsg's cast when the payload's top-level value is not a JSON object.
                e.printStackTrace();
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            Log.d(TAG, "deliveryComplete: " + token.getMessageId());
        }
    };

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class. JVM class
     * initialisation makes that happen once across threads, so the constructor's listener
     * registration also runs once.
     */
    private static class SingletonHolder {
        private static final MqttReceiver INSTANCE = new MqttReceiver();
    }

    public static MqttReceiver getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private MqttReceiver() {
        // Messages from MqttConnector's connection use the same handler codes as mqttCallback but
        // skip isRepeatMsg, so duplicate msg_ids are not filtered on this path. Room messages
        // still have to pass isValidMsg.
        MqttConnector.Companion.getInstance().addMessageArrivedListener((s, data) -> {
            if (s.contains("room")) { //房间消息
                if (isValidMsg(data)) {
                    Message msg = new Message();
                    msg.what = MESSAGE_WHAT_ROOM_MSG;
                    Bundle bundle = new Bundle();
                    bundle.putString("topic", s);
                    bundle.putString("data",  data);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            } else if (s.contains("user")) { //私聊消息
                Message msg = Message.obtain();
                msg.what = MESSAGE_WHAT_USER_MSG;
                Bundle bundle = new Bundle();
                bundle.putString("data", data);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }

            return null;
        });

    }

    /**
     * Runs on the main looper, and each payload handler is wrapped so a failure in one message is
     * swallowed instead of crashing the main thread. Missing bundle keys read as empty strings,
     * which fail JSON parsing inside the handlers, so the message is dropped there.
     */
    class MqttHandler extends Handler {
        MqttHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_WHAT_RETRY:
                    break;
                case MESSAGE_WHAT_ROOM_MSG:
                    Bundle bundle = msg.getData();
                    String topic = bundle.getString("topic", "");
                    String data = bundle.getString("data", "");
                    try {
                        handleCustomMsg(topic, data);
                    } catch (Exception e) {
                    }
                    break;
                case MESSAGE_WHAT_USER_MSG:
                    String chatData = msg.getData().getString("data", "");
                    try {
                        handleChatMsg(chatData);
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    }

    /**
     * Default delay of 1000 ms, used for connect and subscribe failures; the chat-server error
     * paths pass 5000 ms instead.
     */
    final void reTry() {
        reTry(1000);
    }

    /**
     * Removing pending retries first keeps at most one queued, and each call restarts the delay.
     * For example, three failures 200 ms apart with a delay of 1000 leave one message, due 1000 ms
     * after the third.
     */
    final void reTry(int delay) {
        handler.removeMessages(MESSAGE_WHAT_RETRY);
        handler.sendEmptyMessageDelayed(MESSAGE_WHAT_RETRY, delay);
    }

    /**
     * Replaces the client with one for the broker given in data. reset runs first, so the old
     * connection is closed while topicFilters survives, and topics held before the switch are
     * subscribed again on the new connection. Nothing connects in this method: the connection
     * starts only when the group-chat list request completes and subscribe finds the new client
     * disconnected.
     */
    final void mqttConnect(ChatServerData data) {
        reset();
        // 设置mqtt broker地址
        String broker = "tcp://" + data.getServer();
        // The client id comes from the server data and goes into the MqttAndroidClient constructor
        // below.
        String client_id = data.getClient_id();

        connOpts = new MqttConnectOptions();
        connOpts.setUserName(data.getUsername());
        connOpts.setServerURIs(new String[]{broker});
        connOpts.setPassword(data.getPassword().toCharArray());
        // With a clean session the broker keeps no subscriptions between connections, which is why
        // every successful connect calls subscribe() for the whole topicFilters set. Keep-alive is
        // 20 s and the connect timeout is 8 s.
        connOpts.setCleanSession(true);
        connOpts.setKeepAliveInterval(20);
        connOpts.setConnectionTimeout(8);
        // Reconnection is left to connectionLost and startConnect rather than to the library.
        connOpts.setAutomaticReconnect(false);
        // MemoryPersistence keeps in-flight message state in memory only, so none of it survives
        // the process.
        mqttAndroidClient = new MqttAndroidClient(MyApplication.applicationContext, broker, client_id, new MemoryPersistence());
        Log.d(TAG, "mqttConnect to broker=" + broker + " client_id=" + client_id);
        mqttAndroidClient.setCallback(mqttCallback);

        topicAtMsList.clear();

        // needTopicFilters is rebuilt from the server's topic list plus the group-chat ids.
        // unSubscribe never removes a topic listed here, so these stay subscribed for as long as
        // this connection lasts.
        needTopicFilters.clear();
        needTopicFilters.addAll(data.getTopic());
        // The group-chat id list is fetched asynchronously. subscribe runs in the callback whether
        // or not the request succeeded, so on a failed or unparsable response only the server
        // topics are subscribed.
        RequestUtil.Companion.getInstance().get(Apis.INSTANCE.getApiUserInfo("group_chat_id_list")).start((response, error) -> {
            if (error == Request.ErrorCode.NO_ERROR) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                } catch (Exception ignore) {

                }
                if (jsonObject != null) {
                    JSONArray array = jsonObject.optJSONArray("group_chat_id_list");
                    if (array != null) {
                        List<String> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            // Each id is added as its string form and used as a topic filter
                            // unchanged.
                            list.add(array.optString(i));
                        }
                        needTopicFilters.addAll(list);
                    }
                }
            }
            // Passes the live needTopicFilters list. With the new client not yet connected, this
            // merges the topics into topicFilters and calls startConnect.
            subscribe(needTopicFilters);

            // Runs inside the list callback after the topics are handed to subscribe, so it runs
            // once per mqttConnect.
            GroupChatDatabaseHelper.Companion.registerMqttReceiver();
            return null;
        });
    }

    /**
     * 判断消息是否对当前登录用户可见
     */
    private boolean isValidMsg(String msg) {
        //true 有效 false 无效
        boolean validOnError = true;
        // validOnError decides the result if parsing or a later step throws. It stays true until
        // hide==1 is seen, so an unparsable payload is shown, but a failure while checking
        // show_uid hides the message. Example for user 42: hide=1 with show_uid ["42"] gives true,
        // and with ["7"] or an empty set gives false. hide=0 with hide_uid ["42"] gives false, and
        // with hide_uid absent gives true.
        ValidMsgBean validMsgBean = null;
        try {
            validMsgBean = JSON.parseObject(msg, ValidMsgBean.class);
            if (validMsgBean != null) {
                if (validMsgBean.getHide() == 1) {  //hide=1表示只允许show_uid的用户接收，其它用户不接收
                    validOnError = false;
                    HashSet<String> show_uid = validMsgBean.getShow_uid();
                    if (show_uid != null && !show_uid.isEmpty()) {
                        // The user id is compared in its decimal string form, so an entry must
                        // match it exactly: "42" matches user 42, "042" does not.
                        if (show_uid.contains(String.valueOf(PreferenceManager.getInstance().getUserId()))) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {   //hide!=1 时，hide_uid中的用户不接收，其它用户接收
                    HashSet<String> hide_uid = validMsgBean.getHide_uid();
                    if (hide_uid != null && hide_uid.isEmpty()) { // hide_uid没有数据
                        return true;
                    } else if (hide_uid != null && !hide_uid.isEmpty()) {   // hide_uid有数据
                        if (hide_uid.contains(String.valueOf(PreferenceManager.getInstance().getUserId()))) {
                            return false;
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return validOnError;
        }
        return true;
    }

    /**
     * Returns true only when msg_id is non-empty and already in ids. Otherwise the id is appended,
     * and the oldest is dropped once there are more than 100, so the 101st distinct id evicts the
     * first. Messages without msg_id, typing messages, and messages missing "type" (getString
     * throws, caught below) are never repeats and record nothing.
     */
    private boolean isRepeatMsg(LinkedList<String> ids, String msg) {
        JSONTokener jsonTokener = new JSONTokener(msg);
        try {
            JSONObject res = (JSONObject) jsonTokener.nextValue();
            if (res.has("msg_id")) {
                //typing消息不做判重
                if ("typing".equals(res.getString("type"))) {
                    return false;
                }
                String msgId = res.getString("msg_id");
                if (!TextUtils.isEmpty(msgId)) {
                    if (ids.contains(msgId)) {
                        return true;
                    } else {
                        ids.offer(msgId);
                        // contains is a linear scan, kept short by this 100-entry cap.
                        if (ids.size() > 100) {
                            ids.poll();
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Adds the topics to topicFilters, then does one of three things. With no own client, it
     * delegates just these topics to MqttConnector. If connected, it resubscribes the whole set.
     * Otherwise it starts a connection whose success subscribes the whole set. Null or empty input
     * changes nothing.
     */
    public void subscribe(ArrayList<String> stringArrayList) {
        if (stringArrayList == null) {
            return;
        }

        Log.d(TAG, "subscribe: " + stringArrayList.toString());
        if (stringArrayList.isEmpty()) {
            return;
        }

        for (String stringArray : stringArrayList) {
            if (!topicFilters.contains(stringArray)) {
                topicFilters.add(stringArray);
            }
        }

        if (mqttAndroidClient == null) {
            // mqttConnect has no caller: MqttConnector's connection carries the topics and hands their messages on to this class.
            MqttConnector.Companion.getInstance().subscribe(stringArrayList.toArray(new String[0]));
            return;
        }

        // Connected: the whole set is resubscribed, not just the new topics, because subscribe()
        // unsubscribes and resubscribes all of topicFilters.
        if (mqttAndroidClient.isConnected()) {
            subscribe();
        } else {
            Log.d(TAG, "subscribe mqttAndroidClient.isConnected() = false");
            startConnect();
        }
    }

    /**
     * Set while a connect call is outstanding, so overlapping callers such as subscribe and
     * connectionLost do not start a second attempt. Success, failure, a thrown exception and
     * connectionLost all clear it.
     */
    private boolean isStartConnect = false;

    /**
     * With no client there is nothing to connect, so only a retry message is queued. connect is
     * asynchronous: this method returns at once, and the listener later subscribes the full topic
     * set or queues a retry.
     */
    private void startConnect() {
        if (mqttAndroidClient == null) {
            reTry();
            return;
        }
        try {
            // 连接到mqtt broker
            Log.d(TAG, "startConnect start");
            if (isStartConnect) {
                Log.d(TAG, "startConnect 已经正在StartConnect中 return");
                return;
            }
            isStartConnect = true;

            mqttAndroidClient.connect(connOpts, MyApplication.applicationContext, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.i(TAG, "startConnect success");
                    isStartConnect = false;
                    subscribe();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable e) {
                    Log.w(TAG, "startConnect fail");
                    if (e != null) {
                        e.printStackTrace();
                    }
                    isStartConnect = false;
                    reTry();
                }
            });
            Log.d(TAG, "startConnect connecting...");
        } catch (Exception e) {
            Log.e(TAG, "startConnect: Exception" + e.toString());
            e.printStackTrace();
            isStartConnect = false;
            reTry();
        }
    }

    //设置默认的QoS为0
    private void subscribe() {
        try {
            if (topicFilters.isEmpty()) {
                return;
            }
            final int[] qos = new int[topicFilters.size()];
            for (int i = 0; i < topicFilters.size(); i++) {
                qos[i] = 0;
            }
            // The array is a snapshot, so topics added or removed while the unsubscribe is in
            // flight do not change this round. HashSet order is unspecified, but every qos is 0,
            // so how topics pair with qos entries does not matter.
            final String[] strings = topicFilters.toArray(new String[topicFilters.size()]);
            Log.d(TAG, "subscribe: " + topicFilters.toString());

            if (mqttAndroidClient == null) {
                reTry();
                return;
            }

            //订阅之前先unsubscribe
            mqttAndroidClient.unsubscribe(strings, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.i(TAG, "subscribe before unsubscribe: onSuccess");
                    // The subscribe happens only after the broker confirms the unsubscribe, so
                    // topics already held are dropped and added again rather than doubled. If the
                    // unsubscribe fails, nothing is subscribed in this round and a retry is
                    // queued.
                    subscribe(strings, qos);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.w(TAG, "subscribe before unsubscribe: onFailure: " + asyncActionToken + " exception: " + (exception != null ? exception.toString() : "null"));
                    reTry();
                }
            });
            Log.d(TAG, "subscribe before unsubscribe: " + Arrays.toString(strings));
        } catch (Exception e) {
            Log.e(TAG, "subscribe: " + e.toString());
            e.printStackTrace();
        }
    }


    /**
     * Re-adds the topics to topicFilters (when called from subscribe() they are already there) and
     * subscribes only if still connected. qos must have one entry per topic. If the connection was
     * lost in between, startConnect runs, and its success calls subscribe() for the full set
     * again.
     */
    private void subscribe(final String[] strings, int[] qos) {
        try {
            topicFilters.addAll(Arrays.asList(strings));

            if (mqttAndroidClient == null) {
                reTry();
                return;
            }

            if (mqttAndroidClient.isConnected()) {
                mqttAndroidClient.subscribe(strings, qos, null, new IMqttActionListener() {

                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.i(TAG, "subscribe onSuccess");

                        StringBuilder sb = new StringBuilder();
                        sb.append("subscribe succ topics:");
                        for (String topic : strings) {
                            sb.append("\n[ ");
                            sb.append(topic);
                            sb.append(" ]");
                        }
                        showLogMsg(sb.toString());
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.w(TAG, "subscribe onFailure: " + asyncActionToken + " exception: " + (exception != null ? exception.toString() : "null"));

                        StringBuilder sb = new StringBuilder();
                        sb.append("subscribe fail topics:");
                        for (String topic : strings) {
                            sb.append("\n[ ");
                            sb.append(topic);
                            sb.append(" ]");
                        }
                        showLogMsg(sb.toString());
                        // A failed subscribe queues a retry; nothing is retried after success.
                        reTry();
                    }
                });
                Log.d(TAG, "subscribe: subscribing...");
            } else {
                Log.d(TAG, "subscribe mqttAndroidClient.isConnected() = false");
                startConnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "subscribe: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Topics still in needTopicFilters are skipped, so server-assigned and group topics survive a
     * room switch. For example, removing [a, g] while g is in needTopicFilters removes only a. The
     * remaining topics leave topicFilters and topicAtMsList before the broker call, so a later
     * resubscribe of the full set does not bring them back.
     */
    public void unSubscribe(ArrayList<String> stringArrayList) {
        if (stringArrayList == null) {
            return;
        }
        try {
            ArrayList<String> array = new ArrayList<>();
            for (String a : stringArrayList) {
                if (!needTopicFilters.contains(a)) {
                    array.add(a);
                }
            }

            Log.d(TAG, "unSubscribe: " + array.toString());
            if (array.isEmpty()) {
                return;
            }

            for (String s : array) {
                topicAtMsList.remove(s);
            }

            if (topicFilters != null && !topicFilters.isEmpty()) {
                // topicFilters is rebuilt from a filtered copy instead of having entries removed
                // while iterating over it.
                ArrayList<String> temp = new ArrayList<>();
                for (String tf : topicFilters) {
                    if (!array.contains(tf)) {
                        temp.add(tf);
                    }
                }
                topicFilters.clear();
                topicFilters.addAll(temp);
            }

            String[] strings = array.toArray(new String[array.size()]);

            // Without an own client, the removal goes to MqttConnector's connection instead.
            if (mqttAndroidClient == null) {
                MqttConnector.Companion.getInstance().unSubscribe(strings);
                return;
            }
            // No listener is passed, so the outcome of this broker call is not observed here.
            mqttAndroidClient.unsubscribe(strings);

            Log.d(TAG, "unSubscribe: end");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the set into the ArrayList type that unSubscribe(list) takes. Only topics outside
     * needTopicFilters get removed, which is why reset and close clear needTopicFilters before
     * calling this.
     */
    public void unSubscribe() {
        ArrayList<String> arrayList = new ArrayList<>(topicFilters);
        unSubscribe(arrayList);
    }

    /**
     * Tears down the current client while keeping the topic set. topicFilters is saved, then
     * needTopicFilters is cleared so unSubscribe() removes every topic from the broker. The client
     * is then closed, disconnected and released, and topicFilters is restored for the next client
     * to subscribe. Any exception skips the remaining steps, including the restore.
     */
    private void reset() {
        try {
            if (mqttAndroidClient != null) {
                HashSet<String> temp = new HashSet<>(topicFilters);
                topicAtMsList.clear();
                needTopicFilters.clear();
                unSubscribe();
                mqttAndroidClient.close();
                mqttAndroidClient.disconnect();
                mqttAndroidClient.unregisterResources();
                topicFilters.clear();
                topicFilters.addAll(temp);
            }
            Log.d(TAG, "reset");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same teardown as reset, but topicFilters is not restored, so unSubscribe() leaves it empty.
     * mqttAndroidClient still refers to the closed client afterwards.
     */
    public void close() {
        try {
            if (mqttAndroidClient != null) {
                topicAtMsList.clear();
                needTopicFilters.clear();
                unSubscribe();
                mqttAndroidClient.close();
                mqttAndroidClient.disconnect();
                mqttAndroidClient.unregisterResources();
            }
            Log.d(TAG, "close");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a room payload and dispatches on its type in two passes. The first chain covers types
     * handled from the whole JSON text, and it does not return. So a first-chain type that also
     * carries data continues to the second chain and, unless its key matches a type there, reaches
     * handleRoomCustomMsg too. Any failure ends in the catch and drops the message.
     */
    private void handleCustomMsg(String topic, String str) {
        try {
            JSONTokener jsonTokener = new JSONTokener(str);
            JSONObject res = (JSONObject) jsonTokener.nextValue();
            // get throws for an absent key, so a payload without type reaches the catch. A
            // non-string type, such as a number, returns quietly.
            if (res.get("type") == null || !(res.get("type") instanceof String)) {
                return;
            }
            String type = res.getString("type");
            String roomId = "";
            if (res.has("room_id")) {
                roomId = res.getString("room_id");
            }

            if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_RANK_TOP.getKey())) { // 房间周星榜
                handleRoomRankTop(res.toString());
            } else if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_GROUP_GIFT_MSG.getKey())) { // 房间连击送礼物
                handleRoomGiftGroupMsg(type, roomId, res.toString());
            } else if (type.equalsIgnoreCase(MsgTypeEnum.PK_APPLY.getKey())) {
                handlePKMsg(type, roomId, res.toString());
            } else if (type.equalsIgnoreCase(MsgTypeEnum.PK_REFUSE.getKey())) {
                handlePKMsg(type, roomId, res.toString());
            } else if (type.equalsIgnoreCase(MsgTypeEnum.PK_QUIT.getKey())) {
                handlePKMsg(type, roomId, res.toString());
            } else if (type.equalsIgnoreCase(MsgTypeEnum.PK_PUNISH.getKey())) {
                handlePKMsg(type, roomId, res.toString());
            } else if (type.equalsIgnoreCase(MsgTypeEnum.PK_INFO.getKey())) {
                handlePKInfoMsg(type, roomId, res.toString());
            } else if (type.equalsIgnoreCase(MsgTypeEnum.TASK_STATUS.getKey())) {
                handleTaskStatusMsg(type, roomId, res.toString());
            }

            String data = null;
            if (res.has("data")) {
                // Android's getString coerces, so an object or array under data arrives as its
                // JSON text.
                data = res.getString("data");
            }
            // Payloads without data stop here, after the first chain has already run.
            if (data == null) {
                return;
            }

            if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_USERLIST.getKey())) { // 房间用户列表
                // The user-list helper gets the whole payload text plus count; a missing count
                // throws and drops the message.
                handleRoomUserList(res.getInt("count"), str);
            } else if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_MIC_LIST.getKey())) { //房间上下麦列表
                handleRoomMicList(data);
            } else if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_PRAISE.getKey())) { //房间点赞
                handleRoomPraise(res);
            } else if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_INVITE_MIC.getKey())) { //房间邀请上麦
                // Both uid and seat must be present in data, or the getters throw and the message
                // is dropped.
                handleRoomInviteMic(res.getJSONObject("data").getLong("uid"), res.getJSONObject("data").getInt("seat"));
            } else if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_MIC_AGREE.getKey()) || type.equalsIgnoreCase(MsgTypeEnum.AUTO_START_TALK.getKey())) { //房间发言同意
                // seat defaults to 0 when data has none.
                handleRoomMicAgree(type, res.getJSONObject("data").getLong("uid"), res.getJSONObject("data").has("seat") ? res.getJSONObject("data").getInt("seat") : 0);
            } else if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_OPEN_QUEUE.getKey())) { //打开排麦
                handleRoomOpenQueue(topic);
            } else if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_CLOSE_QUEUE.getKey())) { //关闭排麦
                handleRoomCloseQueue(topic);
            } else if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_INFO.getKey())) { //房间房间信息更新
                handleRoomInfo(data);
            } else if (type.equalsIgnoreCase(MsgTypeEnum.WISH_CHANGED.getKey())) {
                handleWishChangedMsg(roomId, data);
            } else if (type.equalsIgnoreCase(MsgTypeEnum.WISH_PROGRESS_CHANGED.getKey())) {
                handleWishProgressChangedMsg(roomId, data);
            } else if (type.equalsIgnoreCase(MsgTypeEnum.FANS_CLUB.getKey())) {
                handleFansClubMessage(roomId, data);
            } else {
                // Every other type, including gift, motion, kick, live start and end, alert and
                // forced mic-off, goes to handleRoomCustomMsg with the data text.
                handleRoomCustomMsg(type, roomId, data);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches a private-chat payload by type. Only type text is stored: data.data_type picks
     * the message class, the message is saved through LKMessageSave, and both the chat-message and
     * the general message events fire. An unknown data_type, or an unknown type, is ignored. The
     * other types only notify, broadcast or clean up.
     */
    private void handleChatMsg(String str) {
        Log.d(getClass().getName(), str);
        try {
            JSONTokener jsonTokener = new JSONTokener(str);
            JSONObject res = (JSONObject) jsonTokener.nextValue();
            if (res.get("type") == null || !(res.get("type") instanceof String)) {
                return;
            }

            String type = res.getString("type");
            if (type.equalsIgnoreCase("text")) {
                try {
                    JSONObject data = res.getJSONObject("data");
                    if (data.getString("data_type").equalsIgnoreCase("text")) {
                        LKCustomTextMessage message = new LKCustomTextMessage(res);
                        //存储聊天记录
                        LKMessageSave lkMessageSave = new LKMessageSave(message.getMessage());
                        LKChatMessageEvent.getInstance().onNewMessage(lkMessageSave.getLKChatMessage());
                        //通知
                        LKMessageEvent.getInstance().onNewMessage(message.getMessage());
                    } else if (data.getString("data_type").equalsIgnoreCase("auto_help")) {
                        LKCustomFAQMessage message = new LKCustomFAQMessage(JSONUtil.fromJSON(res, MsgListItem.class));
                        //存储聊天记录
                        LKMessageSave lkMessageSave = new LKMessageSave(message.getMessage());
                        LKChatMessageEvent.getInstance().onNewMessage(lkMessageSave.getLKChatMessage());
                        //通知
                        LKMessageEvent.getInstance().onNewMessage(message.getMessage());
                    } else if (data.getString("data_type").equalsIgnoreCase("audio")) {
                        LKVoiceMessage message = new LKVoiceMessage(res);
                        //存储聊天记录
                        LKMessageSave lkMessageSave = new LKMessageSave(message.getMessage());
                        LKChatMessageEvent.getInstance().onNewMessage(lkMessageSave.getLKChatMessage());
                        //通知
                        LKMessageEvent.getInstance().onNewMessage(message.getMessage());
                    } else if (data.getString("data_type").equalsIgnoreCase("gif_face")) {
                        LKCustomGifFaceMessage message = new LKCustomGifFaceMessage(res);
                        //存储聊天记录
                        LKMessageSave lkMessageSave = new LKMessageSave(message.getMessage());
                        LKChatMessageEvent.getInstance().onNewMessage(lkMessageSave.getLKChatMessage());
                        //通知
                        LKMessageEvent.getInstance().onNewMessage(message.getMessage());
                    } else if (data.getString("data_type").equalsIgnoreCase("gift")) {
                        LKCustomGiftMessage message = new LKCustomGiftMessage(res);
                        //存储聊天记录
                        LKMessageSave lkMessageSave = new LKMessageSave(message.getMessage());
                        LKChatMessageEvent.getInstance().onNewMessage(lkMessageSave.getLKChatMessage());
                        //通知
                        LKMessageEvent.getInstance().onNewMessage(message.getMessage());
                    } else if (data.getString("data_type").equalsIgnoreCase("picture")) {
                        LKCustomStaffPhotoMessage message = new LKCustomStaffPhotoMessage(res);
                        //存储聊天记录
                        LKMessageSave lkMessageSave = new LKMessageSave(message.getMessage());
                        LKChatMessageEvent.getInstance().onNewMessage(lkMessageSave.getLKChatMessage());
                        //通知
                        LKMessageEvent.getInstance().onNewMessage(message.getMessage());
                    } else if (data.getString("data_type").equalsIgnoreCase("private_photo")) {
                        LKCustomPrivatePhotoMessage message = new LKCustomPrivatePhotoMessage(res);
                        //存储聊天记录
                        LKMessageSave lkMessageSave = new LKMessageSave(message.getMessage());
                        LKChatMessageEvent.getInstance().onNewMessage(lkMessageSave.getLKChatMessage());
                        //通知
                        LKMessageEvent.getInstance().onNewMessage(message.getMessage());
                    } else if (data.getString("data_type").equalsIgnoreCase("private_video")) {
                        LKCustomPrivateVideoMessage message = new LKCustomPrivateVideoMessage(res);
                        //存储聊天记录
                        LKMessageSave lkMessageSave = new LKMessageSave(message.getMessage());
                        LKChatMessageEvent.getInstance().onNewMessage(lkMessageSave.getLKChatMessage());
                        //通知
                        LKMessageEvent.getInstance().onNewMessage(message.getMessage());
                    } else if (data.getString("data_type").equalsIgnoreCase("custom")) {
                        LKCustomSystemMessage message = new LKCustomSystemMessage(res);
                        //存储聊天记录
                        LKMessageSave lkMessageSave = new LKMessageSave(message.getMessage());
                        LKChatMessageEvent.getInstance().onNewMessage(lkMessageSave.getLKChatMessage());
                        //通知
                        LKMessageEvent.getInstance().onNewMessage(message.getMessage());
                    } else if (data.getString("data_type").equalsIgnoreCase("service")) {
                        LKCustomArtificialMessage message = new LKCustomArtificialMessage(res);
                        //存储聊天记录
                        LKMessageSave lkMessageSave = new LKMessageSave(message.getMessage());
                        LKChatMessageEvent.getInstance().onNewMessage(lkMessageSave.getLKChatMessage());
                        //通知
                        LKMessageEvent.getInstance().onNewMessage(message.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "handleChatMsg Exception error");
                }
            } else if (type.equalsIgnoreCase("typing")) {
                LKCustomMessage message = new LKCustomMessage(res);
                //通知
                LKMessageEvent.getInstance().onNewMessage(message.getMessage());
            } else if (type.equalsIgnoreCase("photo_pay")) {
                LKCustomNoticeMessage message = new LKCustomNoticeMessage(res);
                //通知
                LKMessageEvent.getInstance().onNewMessage(message.getMessage());
            } else if (type.equalsIgnoreCase("video_pay")) {
                LKCustomNoticeMessage message = new LKCustomNoticeMessage(res);
                //通知
                LKMessageEvent.getInstance().onNewMessage(message.getMessage());
            } else if (type.equalsIgnoreCase("user_relation")) {
                LKCustomNoticeMessage message = new LKCustomNoticeMessage(res);
                //通知
                LKMessageEvent.getInstance().onNewMessage(message.getMessage());
            } else if (type.equalsIgnoreCase("tip")) {
                LKCustomTipMessage message = new LKCustomTipMessage(res);
                //通知
                LKMessageEvent.getInstance().onNewMessage(message.getMessage());
            } else if (type.equalsIgnoreCase("like") || type.equalsIgnoreCase("comment") || type.equalsIgnoreCase("message")) {
                // These notices are mapped straight from the raw text with fastjson rather than
                // from the parsed object.
                LKNoticeMessage message = JSON.parseObject(str, LKNoticeMessage.class);
                //通知
                LKNoticeMessageEvent.getInstance().onNewMessage(message);
            } else if (type.equalsIgnoreCase("first_pay")) {
                // Sent with the application context's global sendBroadcast, unlike the room-closed
                // event, which uses LocalBroadcastManager.
                Intent firstPayIntent = new Intent("first_pay");
                MyApplication.getInstance().sendBroadcast(firstPayIntent);
            } else if (type.equalsIgnoreCase("first_pay_prized")) {
                Intent firstPayIntent = new Intent("first_pay_prized");
                MyApplication.getInstance().sendBroadcast(firstPayIntent);
            } else if (type.equalsIgnoreCase("group_kick")) {
                // Clears the group's stored messages for the current user and drops its topic on
                // MqttConnector's connection. A non-numeric gc_id throws in Integer.valueOf, and
                // the outer catch ends processing before the unsubscribe.
                JSONObject data = res.getJSONObject("data");
                String gc_id = data.getString("gc_id");
                GroupChatDatabaseHelper mUserData = GroupChatDatabaseHelper.Companion.getInstance(MyApplication.applicationContext, String.valueOf(PreferenceManager.getInstance().getUserId()));
                mUserData.cleanMsg(Integer.valueOf(gc_id));
                MqttConnector.Companion.getInstance().unSubscribe("qingshu/group_chat/" + gc_id);
            } else if (type.equalsIgnoreCase(MsgTypeEnum.FAVORITE.getKey())) {  //收藏通知
                try {
                    // The private payload carries no room id, so the id of the room currently open
                    // is used.
                    String data = res.getString("data");
                    String room_id = RoomController.getInstance().getRoomManager().getRoomId();
                    handleRoomCustomMsg(type, room_id, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the other room wrappers below, it drops the message when getMsgHelper returns null.
     */
    private void handleRoomUserList(int num, String data) {
        if (getMsgHelper() != null) {
            getMsgHelper().refreshUserList(num, data);
        }
    }

    private void handleRoomMicList(String data) {
        if (getMsgHelper() != null) {
            getMsgHelper().refreshMicList(data);
        }
    }

    private void handleRoomPraise(JSONObject res) {
        try {
            JSONObject data = res.getJSONObject("data");
            // A praise without a count counts as one.
            int count = 1;
            if (data.has("count")) {
                count = data.getInt("count");
            }
            if (getMsgHelper() != null) {
                getMsgHelper().refreshThumbUp(count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleRoomInviteMic(long uid, int seat) {
        // Invitations aimed at other users are ignored.
        if (uid == PreferenceManager.getInstance().getUserId()) {
            if (getMsgHelper() != null) {
                getMsgHelper().beInvitedMic(seat);
            }
        }
    }

    /**
     * Runs for the current user only. It asks the server to put the user on a seat in the open
     * room. When that succeeds, AUTO_START_TALK joins the mic through doUpMic, and any other type
     * takes the given seat. The helper is checked again in the callback because it may have gone
     * while the request was out. A failed request changes nothing.
     */
    private void handleRoomMicAgree(String type, long uid, int seat) {
        if (uid == PreferenceManager.getInstance().getUserId()) {
            try {
                if (getMsgHelper() != null) {
                    RequestUtil.Companion.getInstance().post("user/apply-on-seat")
                            .addParam("room_id", RoomController.getInstance().getRoomManager().getRoomId())
                            .addParam("type", "on_seat")
                            .start((response, error) -> {
                                if (error == Request.ErrorCode.NO_ERROR) {
                                    if (MsgTypeEnum.AUTO_START_TALK.getKey().equalsIgnoreCase(type)) { //连麦上麦
                                        RoomController.getInstance().getBaseRoomHelper().doUpMic(uid);
                                    } else if (getMsgHelper() != null) {  //用户自己主动申请麦位时，同意上麦
                                        getMsgHelper().upUserMic(seat);
                                    }
                                }
                                return null;
                            });
                }
            } catch (Exception e) {
            }
        }
    }

    private void handleRoomOpenQueue(String topic) {
        if (getMsgHelper() != null) {
            getMsgHelper().openQueue(topic);
        }
    }

    private void handleRoomCloseQueue(String topic) {
        if (getMsgHelper() != null) {
            getMsgHelper().closeQueue(topic);
        }
    }

    private void handleRoomInfo(String data) {
        if (getMsgHelper() != null) {
            getMsgHelper().updateRoomInfo(data);
        }
    }

    /**
     * Rank-top and the other first-chain handlers receive the whole message JSON, not its data
     * field.
     */
    private void handleRoomRankTop(String data) {
        if (getMsgHelper() != null) {
            getMsgHelper().updateRoomRankTop(data);
        }
    }

    private void handleRoomGiftGroupMsg(String type, String roomId, String data) {
        if (getMsgHelper() != null) {
            getMsgHelper().refreshMessage(type, roomId, data);
        }
    }

    /**
     * PK apply, refuse, quit and punish all share this path and are told apart by type.
     */
    private void handlePKMsg(String type, String roomId, String data) {
        if (getMsgHelper() != null) {
            getMsgHelper().handlePKMsg(type, roomId, data);
        }
    }

    private void handlePKInfoMsg(String type, String roomId, String data) {
        if (getMsgHelper() != null) {
            getMsgHelper().handlePKInfoMsg(type, roomId, data);
        }
    }

    private void handleTaskStatusMsg(String type, String roomId, String data) {
        if (getMsgHelper() != null) {
            getMsgHelper().handleTaskStatusMsg(type, roomId, data);
        }
    }

    private void handleWishChangedMsg(String roomId, String data) {
        if (getMsgHelper() != null) {
            getMsgHelper().handleWishChangedMsg(roomId, data);
        }
    }

    private void handleWishProgressChangedMsg(String roomId, String data) {
        if (getMsgHelper() != null) {
            getMsgHelper().handleWishProgressChangedMsg(roomId, data);
        }
    }

    private void handleFansClubMessage(String roomId, String data) {
        if (getMsgHelper() != null) {
            getMsgHelper().handleFansClubMessage(roomId, data);
        }
    }

    /**
     * Handles types that need more than display. Gift messages are split into one display call per
     * element, and live end closes the room everywhere. Only while the room is in floating mode do
     * kicks, live start and end, alerts and forced mic-off act on room state. Any other type, and
     * any remaining type when not floating, is shown through refreshMessage.
     */
    private void handleRoomCustomMsg(String type, String roomId, String data) {
        if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_GIFT_AWARD.getKey())) {// 礼物中奖信息
            try {
                // data is parsed as a JSON array and each element is sent separately:
                // "[{...},{...}]" gives two refreshMessage calls. A parse failure drops the whole
                // message.
                com.alibaba.fastjson.JSONArray jsonArray = com.alibaba.fastjson.JSONArray.parseArray(data);
                for (int i = 0; i < jsonArray.size(); i++) {
                    if (getMsgHelper() != null) {
                        getMsgHelper().refreshMessage(type, roomId, jsonArray.get(i).toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_GIFT_MSG.getKey())) { // 送礼物消息，可能是个数组
            try {
                com.alibaba.fastjson.JSONArray jsonArray = com.alibaba.fastjson.JSONArray.parseArray(data);
                for (int i = 0; i < jsonArray.size(); i++) {
                    if (getMsgHelper() != null) {
                        getMsgHelper().refreshMessage(type, roomId, jsonArray.get(i).toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_MOTION.getKey())) { // 手势消息
            if (getMsgHelper() != null) {
                getMsgHelper().refreshMotion(type, roomId, data);
            }
        } else if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_END_LIVE.getKey())) { // 直播间促使关闭
            RoomManager roomManager = RoomController.getInstance().getRoomManager();
            if (roomManager != null) {
                int room_id = 0;
                try {
                    // The broadcast room id falls back to 0 when the current room id is not
                    // numeric.
                    room_id = Integer.parseInt(roomManager.getRoomId());
                } catch (Exception e) {
                }

                // Ends the live session, logs out of the room screen, marks the room closed with
                // no floating window, hides any floating window and broadcasts the closed room id
                // locally.
                RoomController.getInstance().getBaseRoomHelper().endLive(true);
                RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().logout(); // 关闭房间界面
                RoomController.getInstance().setClose(true);
                RoomController.getInstance().setNeedFloat(false);
                RoomFloatingWindow.INSTANCE.hideFloatingWindow();
                LocalBroadcastManager
                        .getInstance(MyApplication.getInstance())
                        .sendBroadcast(new Intent("com.yixin.qingshu.action.roomClosed").putExtra("roomId", room_id));
            }
        } else if (RoomController.getInstance() != null && RoomController.getInstance().isNeedFloat()) { // 直播/房间切换
            if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_KICK.getKey())) {
                RoomOperaEntity roomOperaEntity = new RoomOperaEntity(CommonChatEntity.UIType.AUDIO, type, roomId, data);
                // Only a kick aimed at the current user logs out and removes the floating window.
                if (roomOperaEntity.getUid() == PreferenceManager.getInstance().getUserId()) {
                    RoomController.getInstance().logoutBeforeRoom();
                    RoomController.getInstance().setClose(true);
                    RoomController.getInstance().setNeedFloat(false);
                    RoomFloatingWindow.INSTANCE.hideFloatingWindow();
                }
            } else if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_START_LIVE.getKey())) {  // 主持人发起直播
                RoomManager roomManager = RoomController.getInstance().getRoomManager();
                // Only members whose role is not "anchor" switch over here.
                if (roomManager != null && !"anchor".equals(roomManager.getRoomRole())) {
                    try {
                        Msg msg = new Msg();
                        Msg.DataBean dataBean = JSON.parseObject(data, Msg.DataBean.class);
                        msg.setData(dataBean);
                        RoomController.getInstance().getBaseRoomHelper().beEndedVideo();
                        roomManager.setRoomType("live");
                        RoomStateInfo roomStateInfo = roomManager.getRoomStateInfo();
                        roomStateInfo.setRoom_type(msg.getData().getUser().getRoom_type());
                        roomStateInfo.setId(Long.valueOf(msg.getData().getUser().getId()));
                        roomStateInfo.setNickname(msg.getData().getUser().getNickname());
                        // reSubscribe must run before setRoom_chat_topic because it needs the old
                        // topic list to work out what to drop. Old topics that are also in
                        // needTopicFilters stay subscribed.
                        reSubscribe(roomStateInfo.getRoom_chat_topic(), msg.getData().getUser().getRoom_chat_topic());
                        roomStateInfo.setRoom_chat_topic(msg.getData().getUser().getRoom_chat_topic());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_END_LIVE.getKey())) { // 主持人结束直播
                RoomManager roomManager = RoomController.getInstance().getRoomManager();
                if (roomManager != null && !"anchor".equals(roomManager.getRoomRole())) {
                    try {
                        RoomController.getInstance().getBaseRoomHelper().endLive(true);
                        RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().logout();
                        Msg msg = new Msg();
                        Msg.DataBean dataBean = JSON.parseObject(data, Msg.DataBean.class);
                        msg.setData(dataBean);

                        roomManager.setRoomType("voice");
                        RoomStateInfo roomStateInfo = roomManager.getRoomStateInfo();
                        roomStateInfo.setRoom_type(msg.getData().getUser().getRoom_type());
                        roomStateInfo.setId(Long.valueOf(msg.getData().getUser().getId()));
                        roomStateInfo.setNickname(msg.getData().getUser().getNickname());
                        // Same topic move as for live start: old room topics out, new ones in,
                        // before the new list is stored.
                        reSubscribe(roomStateInfo.getRoom_chat_topic(), msg.getData().getUser().getRoom_chat_topic());
                        roomStateInfo.setRoom_chat_topic(msg.getData().getUser().getRoom_chat_topic());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_ALERT.getKey())) {  //房主提示弹窗
                RoomManager roomManager = RoomController.getInstance().getRoomManager();
                // The alert is shown only when the current user's id, as a string, equals the room
                // id, compared ignoring case.
                if (roomManager != null && String.valueOf(PreferenceManager.getInstance().getUserId()).equalsIgnoreCase(roomManager.getRoomId())) {
                    try {
                        com.alibaba.fastjson.JSONObject json = JSON.parseObject(data);

                        if (json != null) {
                            com.alibaba.fastjson.JSONObject msgJson = json.getJSONObject("msg");
                            if (msgJson != null) {
                                String content = msgJson.getString("content");
                                showAlert(content);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_MIC_FORCE_OFF.getKey())) {// 主持人强制下麦
                if (RoomController.getInstance().getRoomManager() != null) {
                    RoomEndTalkEntity roomEndTalkEntity = new RoomEndTalkEntity(CommonChatEntity.UIType.VIDEO, roomId, data);
                    // Only the targeted user is taken off the mic, and only when there is a
                    // non-blank message for them.
                    if (roomEndTalkEntity.getTo_id() == PreferenceManager.getInstance().getUserId()) {
                        String to_user_msg = roomEndTalkEntity.getTo_user_msg();
                        String title = roomEndTalkEntity.getTitle();
                        if (to_user_msg != null && !to_user_msg.trim().isEmpty()) {
                            RoomController.getInstance().getBaseRoomHelper().beOffMic(to_user_msg, title);
                        }
                    }
                }
            } else {
                // Other types in floating mode are displayed like normal room messages.
                if (getMsgHelper() != null) {
                    getMsgHelper().refreshMessage(type, roomId, data);
                }
            }
        } else { // 房间消息，要显示到界面上
            if (getMsgHelper() != null) {
                getMsgHelper().refreshMessage(type, roomId, data);
            }
        }
    }

    /**
     * Returns null whenever RoomController has no base room helper. Every room handler checks for
     * that and drops the message.
     */
    private MsgHelper getMsgHelper() {
        if (RoomController.getInstance().getBaseRoomHelper() != null) {
            return RoomController.getInstance().getBaseRoomHelper().getMsgHelper();
        }
        return null;
    }

    /**
     * Moves subscriptions from the old topic list to the new one by difference. For example, old
     * [a, b] and new [b, c] unsubscribe [a] and subscribe [c], leaving b alone. A null side means
     * subscribing or unsubscribing the other list whole. In those one-sided cases the list is cast
     * to ArrayList, and any other List type throws ClassCastException, which is caught and leaves
     * subscriptions unchanged.
     */
    private void reSubscribe(List<String> oldTopics, List<String> newTopics) {
        try {
            if (oldTopics == null) {
                if (newTopics != null) {
                    MqttReceiver.getInstance().subscribe((ArrayList<String>) newTopics);
                }
            } else if (newTopics == null) {
                MqttReceiver.getInstance().unSubscribe((ArrayList<String>) oldTopics);
            } else {
                ArrayList<String> unScribeList = new ArrayList<>();
                for (String old : oldTopics) {
                    if (!newTopics.contains(old)) {
                        unScribeList.add(old);
                    }
                }
                MqttReceiver.getInstance().unSubscribe(unScribeList);
                ArrayList<String> scribeList = new ArrayList<>();
                for (String newone : newTopics) {
                    if (!oldTopics.contains(newone)) {
                        scribeList.add(newone);
                    }
                }
                MqttReceiver.getInstance().subscribe(scribeList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void topicAtMsListPut(String topic, String msg) {
    }

    /**
     * Shows content in a full-screen focusable popup over the top activity, dismissed by tapping
     * the background or OK. Nothing is shown when there is no top activity or it is finishing.
     */
    private void showAlert(String content) {
        try {
            final Activity activity = MyApplication.getInstance().getTopActivityStance();
            if (activity != null) {
                View view = LayoutInflater.from(activity).inflate(R.layout.room_alert_pop_layout, null);
                final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                popupWindow.setFocusable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                TextView textViewContent = view.findViewById(R.id.tv_content);
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Dismissal is guarded, so a tap after the popup is gone or while the
                            // activity is finishing does nothing.
                            if (popupWindow.isShowing() && !activity.isFinishing()) {
                                popupWindow.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                };
                view.findViewById(R.id.root).setOnClickListener(onClickListener);
                view.findViewById(R.id.tv_ok).setOnClickListener(onClickListener);
                textViewContent.setText(content);
                if (!activity.isFinishing()) {
                    popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cleared by ChatServerResponseListener and ChatServerErrorListener whenever a chat-server
     * lookup answers or fails.
     */
    boolean isGetChatServer = false;

    public void getChatServer() {

    }

    public void showLogMsg(String msg) {

    }

    /**
     * Counts consecutive non-ok chat-server statuses. ChatServerResponseListener resets it on
     * success and stops queuing retries once it passes 10.
     */
    int reTryCount = 0;


    public void topicAtMs(String topic) {
    }
}
