package com.pelvonor.chat.common.im.model;

/**
 * One row of the chat list, identified by the other user's uid.
 */
public class LKChatMessage {

    private long uid;
    private String nickname;
    private String avatar;
    private LastMsgBean last_msg;
    private long last_time;
    private int unreads;
    private int sort;
    private boolean can_sort;
    private String chat_type;
    private String chat_list_id;
    private long updated_at;
    private boolean isSendScuess; //是否已发送成功
    private String chat_text_id; //文本消息id
    /**
     * Unlike uid, this is kept as a String.
     */
    private String to_uid;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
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

    public LastMsgBean getLast_msg() {
        return last_msg;
    }

    public void setLast_msg(LastMsgBean last_msg) {
        this.last_msg = last_msg;
    }

    public long getLast_time() {
        return last_time;
    }

    public void setLast_time(long last_time) {
        this.last_time = last_time;
    }

    public int getUnreads() {
        return unreads;
    }

    public void setUnreads(int unreads) {
        this.unreads = unreads;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public boolean isCan_sort() {
        return can_sort;
    }

    public void setCan_sort(boolean can_sort) {
        this.can_sort = can_sort;
    }

    public String getChat_type() {
        return chat_type;
    }

    public void setChat_type(String chat_type) {
        this.chat_type = chat_type;
    }

    public String getChat_list_id() {
        return chat_list_id;
    }

    public void setChat_list_id(String chat_list_id) {
        this.chat_list_id = chat_list_id;
    }

    public long getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(long updated_at) {
        this.updated_at = updated_at;
    }

    public boolean isSendScuess() {
        return isSendScuess;
    }

    public void setSendScuess(boolean sendScuess) {
        isSendScuess = sendScuess;
    }

    public String getChat_text_id() {
        return chat_text_id;
    }

    public void setChat_text_id(String chat_text_id) {
        this.chat_text_id = chat_text_id;
    }

    public String getTo_uid() {
        return to_uid;
    }

    public void setTo_uid(String to_uid) {
        this.to_uid = to_uid;
    }

    /**
     * Equality looks only at uid, so list lookups such as contains or remove match an entry for
     * the same user even when nickname, last_msg, unreads or the other fields differ.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof LKChatMessage){
            return this.getUid() == ((LKChatMessage) o).getUid();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (int) (uid ^ (uid >>> 32));
    }

    /**
     * Preview of the conversation's latest message for the list row. draft is held apart from
     * content, so setting one leaves the other unchanged.
     */
    public static class LastMsgBean {
        /**
         * content :
         * data_type :
         */

        private String content;
        private String data_type;
        private String draft;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getData_type() {
            return data_type;
        }

        public void setData_type(String data_type) {
            this.data_type = data_type;
        }

        public String getDraft() {
            return draft;
        }

        public void setDraft(String draft) {
            this.draft = draft;
        }

    }
}
