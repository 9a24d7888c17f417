package com.pelvonor.chat.modules.speeddating.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Answer of the start-dating request: the stream to publish, whether the mic is on, and the
 * topics of the dating server to subscribe to.
 */
public class StartDating implements Serializable {

    private String stream_id;
    /**
     * "1" when the mic is on.
     */
    private String mic;
    private ArrayList<String> dating_server_topic;

    public String getStream_id() {
        return stream_id;
    }

    public void setStream_id(String stream_id) {
        this.stream_id = stream_id;
    }

    public String getMic() {
        return mic;
    }

    public void setMic(String mic) {
        this.mic = mic;
    }

    public ArrayList<String> getDating_server_topic() {
        return dating_server_topic;
    }

    public void setDating_server_topic(ArrayList<String> dating_server_topic) {
        this.dating_server_topic = dating_server_topic;
    }
}
