package server;

import com.alibaba.fastjson.JSONObject;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The MQTT broker the app connects to (the served Moquette, in-process, on a loopback port), and
 * the server's own Paho client that publishes the app's typed messages to it:
 * {"type":..., "data":..., "msg_id":..., "created_at_ms":...}. A user's messages go to the topic
 * {@link #userTopic(int)}, which chat_server_data hands to the app.
 */
public class Broker {

    public final int port;
    private final Server server = new Server();
    private MqttClient publisher;
    /** topic -> created_at_ms of the last message published there. */
    final Map<String, Long> lastPublishedAt = new ConcurrentHashMap<>();
    /** client id -> the topics it subscribes, while it is connected. */
    private final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();

    Broker(int port) throws IOException {
        this.port = port;
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(port));
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("netty.epoll", "false");
        properties.setProperty("telemetry_enabled", "false");
        server.startServer(new MemoryConfig(properties));
        server.addInterceptHandler(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "subscriptions";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage message) {
                subscriptions.computeIfAbsent(message.getClientID(), id -> ConcurrentHashMap.newKeySet()).add(message.getTopicFilter());
                ApiServer.log("mqtt " + message.getClientID() + " subscribes " + message.getTopicFilter());
            }

            @Override
            public void onUnsubscribe(InterceptUnsubscribeMessage message) {
                subscriptions.getOrDefault(message.getClientID(), ConcurrentHashMap.newKeySet()).remove(message.getTopicFilter());
            }

            @Override
            public void onDisconnect(InterceptDisconnectMessage message) {
                subscriptions.remove(message.getClientID());
            }

            @Override
            public void onConnectionLost(InterceptConnectionLostMessage message) {
                subscriptions.remove(message.getClientID());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
                ApiServer.log("mqtt session error: " + error);
            }
        });
    }

    /** Whether a connected client subscribes the topic. */
    public boolean isSubscribed(String topic) {
        return subscriptions.values().stream().anyMatch(topics -> topics.contains(topic));
    }

    /** The topic every signed-in app subscribes for broadcasts to all (a room's speaker message, ROOM_SPEAKER). */
    public static final String BROADCAST_TOPIC = "room/extra-broadcast";

    public static String userTopic(int uid) {
        return "user/" + uid;
    }

    /** Publishes one message of the given type; returns it. */
    public synchronized JSONObject publish(String topic, String type, Object data) {
        return publish(topic, type, data, new JSONObject());
    }

    /** Publishes one message of the given type with more top-level fields (a chat message's uid, to_uid...); returns it. */
    public JSONObject publish(String topic, String type, Object data, JSONObject fields) {
        return publish(topic, type, data, fields, false);
    }

    /**
     * Publishes one message of the given type that the broker keeps for the topic (retained): an app
     * that subscribes the topic later is handed the last one kept as it subscribes; returns it.
     */
    public JSONObject publishRetained(String topic, String type, Object data) {
        return publish(topic, type, data, new JSONObject(), true);
    }

    private synchronized JSONObject publish(String topic, String type, Object data, JSONObject fields, boolean retained) {
        long now = fields.containsKey("created_at_ms") ? fields.getLongValue("created_at_ms") : System.currentTimeMillis();
        JSONObject message = new JSONObject();
        message.putAll(fields);
        message.put("type", type);
        message.put("data", data);
        message.put("msg_id", Store.randomToken());
        message.put("created_at_ms", now);
        try {
            if (publisher == null || !publisher.isConnected()) {
                publisher = new MqttClient("tcp://127.0.0.1:" + port, "api-server-" + Store.randomDigits(6), new MemoryPersistence());
                publisher.connect();
            }
            // the broker keeps no message sent at QoS 0: a retained one goes at QoS 1
            publisher.publish(topic, message.toJSONString().getBytes(StandardCharsets.UTF_8), retained ? 1 : 0, retained);
            lastPublishedAt.put(topic, now);
            ApiServer.log("mqtt " + topic + " <- " + type);
        } catch (Exception e) {
            ApiServer.log("mqtt publish to " + topic + " failed: " + e);
        }
        return message;
    }

    void stop() {
        try {
            if (publisher != null) {
                publisher.disconnect();
                publisher.close();
            }
        } catch (Exception ignore) {
            // the broker goes down next anyway
        }
        server.stopServer();
    }
}
