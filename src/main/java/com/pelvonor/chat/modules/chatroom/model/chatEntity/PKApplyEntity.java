package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

/**
 * Pk邀请: an anchor (from_user) invites another anchor (to_user) to a PK. The message's "data"
 * object (or the message itself when it has none) carries from_user, to_user, ignore ("1" when the
 * invited anchor may ignore it) and timeout (seconds the invitation stays open).
 */
public class PKApplyEntity extends CommonChatEntity {

    private PKUser from_user;
    private PKUser to_user;
    private String ignore;
    private int timeout;

    public PKApplyEntity(UIType uiType, String roomId, String message) {
        this.ui_type = uiType;
        this.room_id = roomId;
        setType(MsgTypeEnum.PK_APPLY.getKey());
        try {
            JSONObject body = PKUser.bodyOf(message);
            from_user = PKUser.of(body, "from_user");
            to_user = PKUser.of(body, "to_user");
            ignore = body.getString("ignore");
            timeout = body.getIntValue("timeout");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PKUser getFrom_user() {
        return from_user;
    }

    public PKUser getTo_user() {
        return to_user;
    }

    public String getIgnore() {
        return ignore;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * An anchor taking part in a PK. Never null from the entities: a missing user is an empty one.
     */
    public static class PKUser {
        private String id;
        private String nickname;
        private String avatar;

        public PKUser() {
        }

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

        /**
         * The user under key in body, or an empty user.
         */
        static PKUser of(JSONObject body, String key) {
            PKUser user = body.getObject(key, PKUser.class);
            return user == null ? new PKUser() : user;
        }

        /**
         * The "data" object of a PK message, or the message itself when it has none.
         */
        static JSONObject bodyOf(String message) {
            JSONObject root = JSONObject.parseObject(message);
            JSONObject data = root.getJSONObject("data");
            return data != null ? data : root;
        }
    }
}
