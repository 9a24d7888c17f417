/*
 * Realm table of single chat messages, keyed by a server message id. One class carries the fields
 * for text, voice, video, photo, gift and gif content, alongside the sender, receiver, time, send
 * state and read and delete flags. Nothing here enforces which of those fields a given row fills.
 * The accessors only copy values in and out, and the voice duration is reachable through two
 * accessor pairs over one field. Indexes on chat_text_id, timestamp and from_uid serve lookups by
 * those values.
 */
package com.pelvonor.chat.db.models;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

/**
 * 数据库表
 * 消息表
 */

public class Message extends RealmObject{

    /**
     * The String primary key keeps server_msg_id unique across the table. An update-style insert
     * with an id already stored overwrites that message's row rather than adding a duplicate.
     */
    @PrimaryKey
    private String server_msg_id;

    /**
     * Indexed, and it shares its name and type with LKChatMessage.chat_text_id, so filtering
     * messages by a value taken from a chat row uses the index.
     */
    @Index
    private String chat_text_id;

    /**
     * coin and money are longs, so amounts beyond the int range fit without overflow.
     */
    private long coin;
    private long money;
    private String msg_content;
    private int msg_type;
    private long msg_uid;
    private String nickname;
    private String avatar;
    /**
     * A plain boolean stored in the row, false on a newly built object.
     */
    private boolean is_delete;//是否被删除
    /**
     * timestamp and from_uid (below) are indexed for filtering and ordering, while to_uid is not.
     */
    @Index
    private long timestamp;
    /**
     * An int that defaults to 0 on new objects; this class gives its values no meaning.
     */
    private int state;      //state--发送状态

    @Index
    private long from_uid;
    private long to_uid;//聊天对象id
    /**
     * Defaults to false, so a message counts as unread until setRead(true) is called.
     */
    private boolean read;  //是否已读
    /**
     * Read and written by both getVoice_Duration/setVoice_Duration and
     * getVoid_duration/setVoid_duration. A value stored through one pair is returned by the other,
     * for example setVoice_Duration(12) makes getVoid_duration() return 12.
     */
    private long void_duration;

    private String voice_path;//声音文件保存路径
    private String custom_content;//自定义消息内容

    /**
     * The video, photo and gift id fields are ints while from_uid and to_uid are longs, so a uid
     * above Integer.MAX_VALUE cannot be stored in video_uid or photo_uid.
     */
    private int video_id;
    private int video_uid;
    private int video_length;

    private String video_cover_filename;
    private String video_cover;
    private String video_filename;

    private int photo_id;
    private int photo_uid;
    private String photo_file_name;
    private String photo_cover;

    private String gift_file_name;
    private String gift_name;
    private int gift_number;
    private long gift_touid_coins;


    private int gif_id;
    private String gif_file_name;

    /**
     * Both are ints defaulting to 0; their codes are not defined in this class.
     */
    private int av_chat_type;
    private int data_type;

    /**
     * Realm needs this public no-argument constructor to build managed instances. Every field
     * starts at its Java default: 0, false or null.
     */
    public Message() {
    }

    public void setData_type(int datatype) {
        this.data_type = datatype;
    }

    public int getData_type() {
        return data_type;
    }

    public int getGif_id() {
        return gif_id;
    }

    public void setGif_id(int id) {
        gif_id = id;
    }

    public String getGif_file_name() {
        return gif_file_name;
    }

    public void setGif_file_name(String name) {
        this.gif_file_name = name;
    }

    public int getAv_chat_type() {
        return av_chat_type;
    }

    public void setAv_chat_type(int type) {
        this.av_chat_type = type;
    }

    /**
     * Writes the same void_duration field as setVoid_duration, so either name can be used on a
     * message.
     */
    public long getVoice_Duration() {
        return void_duration;
    }

    public void setVoice_Duration(long void_duration) {
        this.void_duration = void_duration;
    }

    public long getVoid_duration() {
        return void_duration;
    }

    public void setVoid_duration(long void_duration) {
        this.void_duration = void_duration;
    }

    public String getVoice_path() {
        return voice_path;
    }

    public void setVoice_path(String voice_path) {
        this.voice_path = voice_path;
    }

    public int getVideo_id() {
        return video_id;
    }

    public void setVideo_id(int video_id) {
        this.video_id = video_id;
    }

    public int getVideo_uid() {
        return video_uid;
    }

    public void setVideo_uid(int video_uid) {
        this.video_uid = video_uid;
    }

    public int getVideo_length() {
        return video_length;
    }

    public void setVideo_length(int video_length) {
        this.video_length = video_length;
    }

    public String getVideo_cover_filename() {
        return video_cover_filename;
    }

    public void setVideo_cover_filename(String video_cover_filename) {
        this.video_cover_filename = video_cover_filename;
    }

    public String getVideo_cover() {
        return video_cover;
    }

    public void setVideo_cover(String video_cover) {
        this.video_cover = video_cover;
    }

    public String getVideo_filename() {
        return video_filename;
    }

    public void setVideo_filename(String video_filename) {
        this.video_filename = video_filename;
    }

    public int getPhoto_id() {
        return photo_id;
    }

    public void setPhoto_id(int photo_id) {
        this.photo_id = photo_id;
    }

    public int getPhoto_uid() {
        return photo_uid;
    }

    public void setPhoto_uid(int photo_uid) {
        this.photo_uid = photo_uid;
    }

    public String getPhoto_file_name() {
        return photo_file_name;
    }

    public void setPhoto_file_name(String photo_file_name) {
        this.photo_file_name = photo_file_name;
    }

    public String getPhoto_cover() {
        return photo_cover;
    }

    public void setPhoto_cover(String photo_cover) {
        this.photo_cover = photo_cover;
    }

    public String getGift_file_name() {
        return gift_file_name;
    }

    public void setGift_file_name(String gift_file_name) {
        this.gift_file_name = gift_file_name;
    }

    public String getGift_name() {
        return gift_name;
    }

    public void setGift_name(String gift_name) {
        this.gift_name = gift_name;
    }

    public int getGift_number() {
        return gift_number;
    }

    public void setGift_number(int gift_number) {
        this.gift_number = gift_number;
    }

    public long getGift_touid_coins() {
        return gift_touid_coins;
    }

    public void setGift_touid_coins(long gift_touid_coins) {
        this.gift_touid_coins = gift_touid_coins;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getServer_msg_id() {
        return server_msg_id;
    }

    public void setServer_msg_id(String server_msg_id) {
        this.server_msg_id = server_msg_id;
    }

    public long getFrom_uid() {
        return from_uid;
    }

    public void setFrom_uid(long from_uid) {
        this.from_uid = from_uid;
    }

    public long getTo_uid() {
        return to_uid;
    }

    public void setTo_uid(long to_uid) {
        this.to_uid = to_uid;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getCoin() {
        return coin;
    }

    public void setCoin(long coin) {
        this.coin = coin;
    }

    public long getMoney() {
        return money;
    }

    public void setMoney(long money) {
        this.money = money;
    }

    public int getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(int msg_type) {
        this.msg_type = msg_type;
    }

    public String getMsg_content() {
        return msg_content;
    }

    public void setMsg_content(String msg_content) {
        this.msg_content = msg_content;
    }

    public String getChat_text_id() {
        return chat_text_id;
    }

    public void setChat_text_id(String chat_text_id) {
        this.chat_text_id = chat_text_id;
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

    public String getCustom_content() {
        return custom_content;
    }

    public void setCustom_content(String custom_content) {
        this.custom_content = custom_content;
    }

    public long getMsg_uid() {
        return msg_uid;
    }

    public void setMsg_uid(long msg_uid) {
        this.msg_uid = msg_uid;
    }

    /**
     * Returns the stored deletion flag; the row itself stays in the table whatever this holds.
     */
    public boolean isIs_delete() {
        return is_delete;
    }

    public void setIs_delete(boolean is_delete) {
        this.is_delete = is_delete;
    }
}
