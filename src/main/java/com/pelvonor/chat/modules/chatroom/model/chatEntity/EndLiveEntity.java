/*
 * Builds a chat-room notice for the end of a stream from a JSON payload. The constructor tags the
 * entry with the end-of-live message type, fills sender, content and uid from the "user" object,
 * and keeps the optional "live_list" array as LiveItem records. Rendering is plain text made of
 * sender name, colon and content, drawn in a fixed color resource. Any parse error is printed, and
 * the fields set before it keep their values.
 */
package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

import java.io.Serializable;
import java.util.ArrayList;

public class EndLiveEntity extends CommonChatEntity {
    /**
     * Null when the payload has no "live_list" array or parsing failed before reaching it;
     * otherwise a new ArrayList built from the parsed elements, which the setter can replace.
     */
    ArrayList<LiveItem> live_list;
    /**
     * Read from the "user" object, so it stays null when that object is absent.
     */
    private String room_type;

    public EndLiveEntity(UIType type, String roomId, String data) {
        this.ui_type = type;
        this.room_id = roomId;
        setType(MsgTypeEnum.ROOM_END_LIVE.getKey());
        try {
            JSONObject basicObj = JSONObject.parseObject(data);
            if (basicObj.getJSONObject("user") != null) {
                String nickname = basicObj.getJSONObject("user").getString("nickname");
                // A missing "id" gives uid 0; room_type, the notice text and live_list are still
                // read.
                long uid = basicObj.getJSONObject("user").getLongValue("id");
                room_type = basicObj.getJSONObject("user").getString("room_type");

                setUid(uid);
                // Sender name and content are fixed text joined with the nickname, so the entry
                // reads as a room notice; a missing nickname puts the literal text null into the
                // content through string concatenation.
                setSenderName("房间公告");
                setContent(nickname + "结束了直播");
            }

            if (basicObj.getJSONArray("live_list") != null)
                live_list = new ArrayList<>(JSON.parseArray(basicObj.getJSONArray("live_list").toJSONString(), LiveItem.class));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public SpannableStringBuilder getSpannableString(Context mContext) {
        String msg = getSenderName() + ": " + getContent();
        SpannableString spStr = new SpannableString(msg);
        return new SpannableStringBuilder(spStr);
    }

    @Override
    public int getTextColor() {
        return R.color.room_msg_gift_new;
    }

    public ArrayList<LiveItem> getLive_list() {
        return live_list;
    }

    public void setLive_list(ArrayList<LiveItem> live_list) {
        this.live_list = live_list;
    }

    public String getRoom_type() {
        return room_type;
    }

    /**
     * One stream entry from live_list, kept as a plain bean; it is Serializable, so a list of them
     * can go through Java serialization.
     */
    public static class LiveItem implements Serializable {
        int gender;
        int live_level;
        String nickname;
        int online_count;
        String room_cover;
        long uid;
        int wealth_level;

        public int getGender() {
            return gender;
        }

        public void setGender(int gender) {
            this.gender = gender;
        }

        public int getLive_level() {
            return live_level;
        }

        public void setLive_level(int live_level) {
            this.live_level = live_level;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public int getOnline_count() {
            return online_count;
        }

        public void setOnline_count(int online_count) {
            this.online_count = online_count;
        }

        public String getRoom_cover() {
            return room_cover;
        }

        public void setRoom_cover(String room_cover) {
            this.room_cover = room_cover;
        }

        public long getUid() {
            return uid;
        }

        public void setUid(long uid) {
            this.uid = uid;
        }

        public int getWealth_level() {
            return wealth_level;
        }

        public void setWealth_level(int wealth_level) {
            this.wealth_level = wealth_level;
        }
    }
}
