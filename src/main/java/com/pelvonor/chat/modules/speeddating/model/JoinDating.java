/*
 * Holds a user's profile, room, stream and dating settings as plain properties with getters and
 * setters, plus a nested VIP record. Both the outer class and VipDataBean implement Serializable,
 * so they can go through Java serialization, for example as Android Bundle or Intent extras.
 * Nothing validates or derives values; each getter returns exactly what the matching setter last
 * stored, or the field default.
 */
package com.pelvonor.chat.modules.speeddating.model;

import com.pelvonor.chat.model.Tag;

import java.io.Serializable;
import java.util.ArrayList;

public class JoinDating implements Serializable {

    private String id;
    private String nickname;
    private String avatar;
    private String city;
    private String sign;
    /**
     * The int fields default to 0 until set, so 0 cannot be told apart from a missing value.
     */
    private int home_id;
    private int age;
    private String live_level;
    private String dating_ann;
    private String home_play_url;
    private String room_background;
    private String room_enter_cover;
    private String dating_cover;
    private String room_server;
    private int video_chat_price;
    /**
     * Stays null until set, so callers must check it before reading level, end_at or name.
     */
    private VipDataBean vip_data;
    private HomeUserListBean home_user_list;
    private String status;
    private int dating_next_time;
    private String dating_play_url;
    private String room_chat_server;
    private int dating_loading_time;
    /**
     * Defaults to the string "0" instead of null, so getMic returns "0" until a setter replaces
     * it. setMic(null) still stores null.
     */
    private String mic = "0";
    private int is_fav;
    /**
     * The list reference is stored and returned as is. A caller that changes the returned list
     * changes this object's data too.
     */
    private ArrayList<String> dating_server_topic;
    private ArrayList<Tag> tag_list;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public int getHome_id() {
        return home_id;
    }

    public void setHome_id(int home_id) {
        this.home_id = home_id;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getLive_level() {
        return live_level;
    }

    public void setLive_level(String live_level) {
        this.live_level = live_level;
    }

    public String getDating_ann() {
        return dating_ann;
    }

    public void setDating_ann(String dating_ann) {
        this.dating_ann = dating_ann;
    }

    public String getHome_play_url() {
        return home_play_url;
    }

    public void setHome_play_url(String home_play_url) {
        this.home_play_url = home_play_url;
    }

    public String getRoom_background() {
        return room_background;
    }

    public void setRoom_background(String room_background) {
        this.room_background = room_background;
    }

    public String getRoom_enter_cover() {
        return room_enter_cover;
    }

    public void setRoom_enter_cover(String room_enter_cover) {
        this.room_enter_cover = room_enter_cover;
    }

    public String getDating_cover() {
        return dating_cover;
    }

    public void setDating_cover(String dating_cover) {
        this.dating_cover = dating_cover;
    }

    public String getRoom_server() {
        return room_server;
    }

    public void setRoom_server(String room_server) {
        this.room_server = room_server;
    }

    public int getVideo_chat_price() {
        return video_chat_price;
    }

    public void setVideo_chat_price(int video_chat_price) {
        this.video_chat_price = video_chat_price;
    }

    public VipDataBean getVip_data() {
        return vip_data;
    }

    public void setVip_data(VipDataBean vip_data) {
        this.vip_data = vip_data;
    }

    public HomeUserListBean getHome_user_list() {
        return home_user_list;
    }

    public void setHome_user_list(HomeUserListBean home_user_list) {
        this.home_user_list = home_user_list;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getDating_next_time() {
        return dating_next_time;
    }

    public void setDating_next_time(int dating_next_time) {
        this.dating_next_time = dating_next_time;
    }

    public String getDating_play_url() {
        return dating_play_url;
    }

    public void setDating_play_url(String dating_play_url) {
        this.dating_play_url = dating_play_url;
    }

    public String getRoom_chat_server() {
        return room_chat_server;
    }

    public void setRoom_chat_server(String room_chat_server) {
        this.room_chat_server = room_chat_server;
    }

    /**
     * Returns the stored list itself, which may be null if it was never set.
     */
    public ArrayList<String> getDating_server_topic() {
        return dating_server_topic;
    }

    public void setDating_server_topic(ArrayList<String> dating_server_topic) {
        this.dating_server_topic = dating_server_topic;
    }

    public int getDating_loading_time() {
        return dating_loading_time;
    }

    public void setDating_loading_time(int dating_loading_time) {
        this.dating_loading_time = dating_loading_time;
    }

    public String getMic() {
        return mic;
    }

    public void setMic(String mic) {
        this.mic = mic;
    }

    public int getIs_fav() {
        return is_fav;
    }

    public void setIs_fav(int is_fav) {
        this.is_fav = is_fav;
    }

    /**
     * Like dating_server_topic, this is the stored reference, and it may be null.
     */
    public ArrayList<Tag> getTag_list() {
        return tag_list;
    }

    public void setTag_list(ArrayList<Tag> tag_list) {
        this.tag_list = tag_list;
    }



    /**
     * Nested as a static class, so it can be created and serialized without an outer JoinDating
     * instance; its three fields are strings that stay null until set.
     */
    public static class VipDataBean implements Serializable {

        private String level;
        private String end_at;
        private String name;

        public String getLevel() {
            return level;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public String getEnd_at() {
            return end_at;
        }

        public void setEnd_at(String end_at) {
            this.end_at = end_at;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
