package com.pelvonor.chat.model;

import java.util.List;

/**
 * Where and how to reach the MQTT broker ("chat_server_data"): server is host:port, topic the
 * topics to subscribe to.
 */
public class ChatServerData {

    private String server;
    private String client_id;
    private String username;
    private String password;
    private List<String> topic;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<String> getTopic() {
        return topic;
    }

    public void setTopic(List<String> topic) {
        this.topic = topic;
    }

    @Override
    public String toString() {
        return "ChatServerData{server=" + server + ", client_id=" + client_id + ", username=" + username
                + ", topic=" + topic + "}";
    }
}
