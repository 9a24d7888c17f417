package com.pelvonor.chat.modules.chatroom.module;

import com.pelvonor.chat.model.CoupleInfo;
import com.pelvonor.chat.model.Vip_data;

import java.io.Serializable;
import java.util.List;

/**
 * A page of a room's online members (room user list, also pushed over MQTT), parsed with
 * fastjson: data holds the members and count the number of users online. Serializable, since the
 * list is handed on in a Bundle.
 */
public class ChatRoomMemberList implements Serializable {

    private List<ChatRoomMember> data;
    private int count;

    public List<ChatRoomMember> getData() {
        return data;
    }

    public void setData(List<ChatRoomMember> data) {
        this.data = data;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * A member in the room: user id, nickname, avatar, couple partner (null without one) and VIP
     * data.
     */
    public static class ChatRoomMember implements Serializable {

        private long id;
        private String nickname;
        private String avatar;
        private CoupleInfo couple_info;
        private Vip_data vip_data;

        public long getId() {
            return id;
        }

        public void setId(long id) {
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

        public CoupleInfo getCouple_info() {
            return couple_info;
        }

        public void setCouple_info(CoupleInfo couple_info) {
            this.couple_info = couple_info;
        }

        public Vip_data getVip_data() {
            return vip_data;
        }

        public void setVip_data(Vip_data vip_data) {
            this.vip_data = vip_data;
        }
    }
}
