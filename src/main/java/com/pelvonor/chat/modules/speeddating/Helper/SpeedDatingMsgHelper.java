package com.pelvonor.chat.modules.speeddating.Helper;

import android.os.Handler;
import android.os.Looper;

import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;
import com.torvalia.qingshu.mqtt.MqttConnector;

import java.util.Observable;

import kotlin.jvm.functions.Function3;

/**
 * Hands the MQTT messages of speed dating to the dating screens: every
 * {@link MsgTypeEnum#END_DATING} message (the woman's dating has ended) that the MQTT connection
 * receives goes, as its raw JSON text, to each registered observer in
 * {@code update(o, String message)}. The screens register with addObserver while they show and
 * leave with deleteObserver.
 * <p>
 * Observers are called on the main thread. The messages are only watched, not consumed, so other
 * receivers of the same type still get them.
 */
public class SpeedDatingMsgHelper extends Observable {

    private static volatile SpeedDatingMsgHelper instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Function3<String, String, String, Boolean> receiver = (type, topic, message) -> {
        onNewMessage(message);
        return false;
    };

    private SpeedDatingMsgHelper() {
        MqttConnector.Companion.getInstance().registerMsgReceiver(receiver, MsgTypeEnum.END_DATING.getKey());
    }

    public static SpeedDatingMsgHelper getInstance() {
        if (instance == null) {
            synchronized (SpeedDatingMsgHelper.class) {
                if (instance == null) {
                    instance = new SpeedDatingMsgHelper();
                }
            }
        }
        return instance;
    }

    private void onNewMessage(final String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            publish(message);
        } else {
            mainHandler.post(() -> publish(message));
        }
    }

    private void publish(String message) {
        setChanged();
        notifyObservers(message);
    }
}
