/*
 * Error callback for the chat-server request: it prints the error, clears MqttReceiver's
 * in-progress flag and queues a retry after 5000 ms.
 */
package com.pelvonor.chat.thridparty.LMQ;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class ChatServerErrorListener implements Response.ErrorListener {

    final MqttReceiver receiver;

    ChatServerErrorListener(MqttReceiver mqttReceiver) {
        receiver = mqttReceiver;
    }

    @Override
    public void onErrorResponse(VolleyError e) {
        e.printStackTrace();
        receiver.isGetChatServer = false;
        receiver.reTry(5000);
    }
}
