package com.pelvonor.chat.common.im.model;

import com.pelvonor.chat.common.im.IInterface.LKMessageStatus;
import com.pelvonor.chat.model.Coin_log;
import com.pelvonor.chat.model.GiftList;
import com.pelvonor.chat.model.Photo;
import com.pelvonor.chat.model.Video;

/**
 * One private chat message as the chat screen holds it. The stored form is
 * {@link com.pelvonor.chat.db.models.Message}; msg_type is one of the LKMessageType codes and
 * decides which of the content fields are used.
 */
public class LKMessage {

    private String server_msg_id;   //消息id
    private String chat_text_id;    //服务器聊天记录id
    private String nickname;        //对方昵称
    private String avatar;          //对方头像
    private int msg_type;           //消息类型 LKMessageType
    private LKMessageStatus state = LKMessageStatus.SendSucc; //发送状态
    private long timestamp;         //毫秒时间
    private long from_uid;          //发送者
    private long to_uid;            //接收者
    private long msg_uid;           //会话对方的id
    private int push;               //是否推送

    private String msg_content;     //文本内容
    private String custom_content;  //自定义消息内容(json)
    private Coin_log coin_log;      //本条消息的金币/积分变化
    private GiftList.GiftItem gift_log; //礼物
    private Photo photo;            //图片/私密照片
    private Video video;            //私密视频
    private String voice_path;      //语音文件
    private long voice_duration;    //语音时长
    private String gif_file_name;   //特权表情
    private int av_chat_type;       //音视频通话类型 0语音 1视频

    public LKMessage() {
    }

    public String getServer_msg_id() {
        return server_msg_id;
    }

    public void setServer_msg_id(String server_msg_id) {
        this.server_msg_id = server_msg_id;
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

    public int getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(int msg_type) {
        this.msg_type = msg_type;
    }

    public LKMessageStatus getState() {
        return state;
    }

    public void setState(LKMessageStatus state) {
        this.state = state;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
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

    public long getMsg_uid() {
        return msg_uid;
    }

    public void setMsg_uid(long msg_uid) {
        this.msg_uid = msg_uid;
    }

    public int getPush() {
        return push;
    }

    public void setPush(int push) {
        this.push = push;
    }

    public String getMsg_content() {
        return msg_content;
    }

    public void setMsg_content(String msg_content) {
        this.msg_content = msg_content;
    }

    public String getCustom_content() {
        return custom_content;
    }

    public void setCustom_content(String custom_content) {
        this.custom_content = custom_content;
    }

    public Coin_log getCoin_log() {
        return coin_log;
    }

    public void setCoin_log(Coin_log coin_log) {
        this.coin_log = coin_log;
    }

    public GiftList.GiftItem getGift_log() {
        return gift_log;
    }

    public void setGift_log(GiftList.GiftItem gift_log) {
        this.gift_log = gift_log;
    }

    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public String getVoice_path() {
        return voice_path;
    }

    public void setVoice_path(String voice_path) {
        this.voice_path = voice_path;
    }

    public long getVoice_duration() {
        return voice_duration;
    }

    public void setVoice_duration(long voice_duration) {
        this.voice_duration = voice_duration;
    }

    public String getGif_file_name() {
        return gif_file_name;
    }

    public void setGif_file_name(String gif_file_name) {
        this.gif_file_name = gif_file_name;
    }

    public int getAv_chat_type() {
        return av_chat_type;
    }

    public void setAv_chat_type(int av_chat_type) {
        this.av_chat_type = av_chat_type;
    }
}
