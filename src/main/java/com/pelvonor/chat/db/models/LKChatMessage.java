/*
 * Realm model for one row of a chat list. Each row is keyed by a numeric uid and holds the peer's
 * display data, the last message preview and its time, an unread count, a draft and sorting
 * fields. The getters and setters only copy values in and out, with no checks or derived values.
 */
package com.pelvonor.chat.db.models;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

public class LKChatMessage extends RealmObject{

    /**
     * As the primary key, uid is unique per row. Saving another object with the same uid through
     * Realm's update-style inserts replaces the stored row instead of adding a second one.
     */
    @PrimaryKey
    private long uid;
    private String nickname;
    private String avatar;
    private String last_msg;
    private long last_time;

    private int unreads;
    /**
     * Both sort and updated_at are indexed, so queries that filter or order on either use the
     * index; last_time is not indexed.
     */
    @Index
    private int sort;
    private boolean can_sort;
    private String chat_type;
    @Index
    private long updated_at;  // 更新草稿或者新消息时间

    private String draft;  //草稿


    /**
     * Held as a String while uid is a long, so matching the two needs a conversion.
     */
    private String to_uid;
    private String chat_text_id;

    private  int is_friend;
    /**
     * A boxed Boolean, so unlike the int is_friend it stays null when never set.
     */
    private Boolean is_connection;

    /**
     * Realm needs a public no-argument constructor to create and proxy instances. Fields start at
     * Java defaults: 0, false or null.
     */
    public LKChatMessage() {
    }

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

    public String getLast_msg() {
        return last_msg;
    }

    public void setLast_msg(String last_msg) {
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

    public long getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(long updated_at) {
        this.updated_at = updated_at;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public void setIs_friend(int is_friend) {
        this.is_friend = is_friend;
    }

    public void setIs_connection(Boolean is_connection) {
        this.is_connection = is_connection;
    }

    public int getIs_friend() {
        return is_friend;
    }

    public Boolean getIs_connection() {
        return is_connection;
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
}
