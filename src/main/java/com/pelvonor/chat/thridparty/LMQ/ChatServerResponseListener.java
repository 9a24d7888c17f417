/*
 * Handles the chat-server lookup response. A successful one resets the receiver's retry count and
 * connects MqttReceiver to the returned broker. A failed status or a parse error queues a retry
 * instead.
 */
package com.pelvonor.chat.thridparty.LMQ;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.pelvonor.chat.model.ChatServerData;
import com.pelvonor.common.log.Log;

import org.json.JSONObject;

class ChatServerResponseListener implements Response.Listener<JSONObject> {

    final MqttReceiver receiver;

    ChatServerResponseListener(MqttReceiver mqttReceiver) {
        receiver = mqttReceiver;
    }

    @Override
    public void onResponse(JSONObject response) {
        Log.d("MqttReceiver", response.toString());
        try {
            // A response with no status counts as success, the same as "ok"; any other status goes
            // to the retry branch.
            if (!response.has("status") || response.getString("status").equals("ok")) {
                ChatServerData chatServerData = JSON.parseObject(response.getString("chat_server_data"), ChatServerData.class);

                receiver.showLogMsg("getChatServer : " + chatServerData.toString());
                receiver.isGetChatServer = false;
                receiver.reTryCount = 0;
                receiver.mqttConnect(chatServerData);
            } else {
                receiver.isGetChatServer = false;
                receiver.reTryCount++;
                // After 11 failed statuses in a row, no retry is queued; a success resets the
                // count to 0.
                if (receiver.reTryCount <= 10) {
                    receiver.reTry();
                }
            }
        } catch (Exception e) {
            // A missing or unparsable chat_server_data ends here and retries after 5000 ms instead
            // of the default 1000 ms.
            e.printStackTrace();
            receiver.isGetChatServer = false;
            receiver.reTry(5000);
        }
    }
}
