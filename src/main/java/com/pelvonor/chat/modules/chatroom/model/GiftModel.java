/*
 * Holds the data of one gift or prize event shown in a chat room, as plain fields with a getter
 * and setter each and no logic of its own. AwardChatEntity fills one instance from a prize JSON
 * message: it turns the text values draw_effect and all_draw_effect into the DRAW_EFFECT codes
 * below and stores them in type and all_draw_effect. Primitive fields start at zero and reference
 * fields at null until a setter runs, so readers should treat zero and null as "not sent".
 * Instances can be written with Java object serialization as long as their nested values allow it.
 */
package com.pelvonor.chat.modules.chatroom.model;

import com.pelvonor.chat.model.Group;
import com.pelvonor.chat.model.Vip_data;
import com.pelvonor.chat.model.Ward_data;

import java.io.Serializable;
import java.util.List;

public class GiftModel implements Serializable {

    /**
     * Display codes for a prize. For the room effect, AwardChatEntity maps
     * "long_time_award_banner" to 2, "full_screen" to 3, and any other non-null text to 1.
     */
    public final static int DRAW_EFFECT_AWARD_BANNER = 1;
    public final static int DRAW_EFFECT_LONG_TIME_AWARD_BANNER = 2;
    public final static int DRAW_EFFECT_FULL_SCREEN = 3;
    /**
     * AwardChatEntity produces codes 4 and 5 only for the server-wide effect in all_draw_effect,
     * never for the room effect in type.
     */
    public final static int DRAW_EFFECT_SMALL_FULL_SCREEN = 4;
    public final static int DRAW_EFFECT_SMALL_FULL_SCREEN_NO_AUDIO = 5;
    private String effect_pic;
    private String effect_audio;
    private long effect_length;
    private String like_count;//点赞数
    private String show_room_exp;//显示的房间内魅力变化值
    private String room_exp_text;//魅力值晋升文字
    private String show_room_rank;//显示的魅力等级
    private String room_rank;//魅力等级
    private int number;
    private long id;
    private String from_nickname;
    private long from_uid;
    private String to_nickname;
    private long to_uid;
    private long created_at;
    private int gift_id;
    private String gift_img;
    private String gift_name;
    private String from_avatar;
    private int combo;
    private long room_money;
    /**
     * Kept as a long and rendered through OtherUtils.format3Num when AwardChatEntity builds its
     * chat line.
     */
    private long win_coin;//中奖金额
    /**
     * AwardChatEntity writes only user_wealth_level, so wealth_level below stays zero for prize
     * messages.
     */
    private int user_wealth_level;//用户等级
    private int wealth_level;//用户等级
    private int seq;
    private int user_gender;//性别
    private int user_live_level;//直播等级
    /**
     * Parsed by AwardChatEntity from a nested JSON string, so it may be null when the message
     * carried no VIP data.
     */
    private Vip_data user_vip_data;
    private Ward_data user_ward_data;
    private int level_level;//等级
    private int video_effect;//播放视频礼物特效
    private String msg_text;
    private String msg_show;
    private String pack;
    /**
     * When filled by AwardChatEntity this is one of the codes 1 to 3. It defaults to 1 when
     * draw_effect is absent.
     */
    private int type;
    private String effect;
    /**
     * AwardChatEntity also copies this value, as text, into the entity's in_room.
     */
    private long roomid;//礼物所在的直播间

    /**
     * Stays 0, which matches no DRAW_EFFECT code, when the message has no all_draw_effect;
     * otherwise it holds 1 to 5.
     */
    private int all_draw_effect;//全服中奖展示效果
    /**
     * The setter keeps the caller's list itself, so later changes to that list show through
     * getGroup.
     */
    private List<Group> group;
    private String combo_new;
    private String is_group;

    /**
     * Set only for pinball draws. It is read with getIntValue, so a missing ball_percent becomes
     * 0.
     */
    private int ball_percent;
    /**
     * AwardChatEntity stores -1 when the ball_type key is absent. Test for -1, not 0, to tell a
     * normal prize from a pinball draw, because a present key with a null value reads as 0.
     */
    private int ball_type;//弹球开奖，如果有此字段则是弹球开奖
    /**
     * In the pinball branch this is read from the same user_nickname key as from_nickname, so for
     * those messages the two fields hold the same text.
     */
    private String user_nickname;
    /**
     * Coin amount as text for pinball draws, kept alongside the numeric win_coin.
     */
    private String coin;
    /**
     * The two image references are filled only in the pinball branch and stay null for other
     * prizes.
     */
    private String ball_dragon_img;
    private String ball_wave_img;
    private int luxury;
    public String getShow_room_exp() {
        return show_room_exp;
    }

    public void setShow_room_exp(String show_room_exp) {
        this.show_room_exp = show_room_exp;
    }

    public String getShow_room_rank() {
        return show_room_rank;
    }

    public void setShow_room_rank(String show_room_rank) {
        this.show_room_rank = show_room_rank;
    }

    public String getRoom_rank() {
        return room_rank;
    }

    public void setRoom_rank(String room_rank) {
        this.room_rank = room_rank;
    }

    public String getRoom_exp_text() {
        return room_exp_text;
    }

    public void setRoom_exp_text(String room_exp_text) {
        this.room_exp_text = room_exp_text;
    }

    public String getEffect_pic() {
        return effect_pic;
    }

    public void setEffect_pic(String effect_pic) {
        this.effect_pic = effect_pic;
    }

    public String getEffect_audio() {
        return effect_audio;
    }

    public void setEffect_audio(String effect_audio) {
        this.effect_audio = effect_audio;
    }

    public long getEffect_length() {
        return effect_length;
    }

    public void setEffect_length(long effect_length) {
        this.effect_length = effect_length;
    }

    /**
     * The accessors are spelled Like_Count with a capital C, unlike the field, and callers must
     * use that exact spelling.
     */
    public String getLike_Count() {
        return like_count;
    }

    public void setLike_Count(String like_count){
        this.like_count = like_count;
    }

    /**
     * Returns the room display code described by the DRAW_EFFECT constants.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCombo() {
        return combo;
    }

    public void setCombo(int combo) {
        this.combo = combo;
    }

    public String getFrom_nickname() {
        return from_nickname;
    }

    public void setFrom_nickname(String from_nickname) {
        this.from_nickname = from_nickname;
    }

    public long getFrom_uid() {
        return from_uid;
    }

    public void setFrom_uid(long from_uid) {
        this.from_uid = from_uid;
    }

    public int getGift_id() {
        return gift_id;
    }

    public void setGift_id(int gift_id) {
        this.gift_id = gift_id;
    }

    public String getGift_img() {
        return gift_img;
    }

    public void setGift_img(String gift_img) {
        this.gift_img = gift_img;
    }

    public String getGift_name() {
        return gift_name;
    }

    public void setGift_name(String gift_name) {
        this.gift_name = gift_name;
    }

    public long getRoom_money() {
        return room_money;
    }

    public void setRoom_money(long room_money) {
        this.room_money = room_money;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getTo_nickname() {
        return to_nickname;
    }

    public void setTo_nickname(String to_nickname) {
        this.to_nickname = to_nickname;
    }

    public long getTo_uid() {
        return to_uid;
    }

    public void setTo_uid(long to_uid) {
        this.to_uid = to_uid;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getWealth_level() {
        return wealth_level;
    }

    public void setWealth_level(int wealth_level) {
        this.wealth_level = wealth_level;
    }

    public String getFrom_avatar() {
        return from_avatar;
    }

    public void setFrom_avatar(String from_avatar) {
        this.from_avatar = from_avatar;
    }

    public long getWin_coin() {
        return win_coin;
    }

    public void setWin_coin(long win_coin) {
        this.win_coin = win_coin;
    }

    public int getUser_live_level() {
        return user_live_level;
    }

    public void setUser_live_level(int user_live_level) {
        this.user_live_level = user_live_level;
    }

    public int getUser_gender() {
        return user_gender;
    }

    public void setUser_gender(int user_gender) {
        this.user_gender = user_gender;
    }

    public int getUser_wealth_level() {
        return user_wealth_level;
    }

    public void setUser_wealth_level(int user_wealth_level) {
        this.user_wealth_level = user_wealth_level;
    }

    public int getLevel_level() {
        return level_level;
    }

    public void setLevel_level(int level_level) {
        this.level_level = level_level;
    }

    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public String getEffect() {
        return effect;
    }

    public void setEffect(String effect) {
        this.effect = effect;
    }

    public Vip_data getUser_vip_data() {
        return user_vip_data;
    }

    public void setUser_vip_data(Vip_data user_vip_data) {
        this.user_vip_data = user_vip_data;
    }

    public Ward_data getUser_ward_data() {
        return user_ward_data;
    }

    public void setUser_ward_data(Ward_data user_ward_data) {
        this.user_ward_data = user_ward_data;
    }

    public String getMsg_show() {
        return msg_show;
    }

    public void setMsg_show(String msg_show) {
        this.msg_show = msg_show;
    }

    public String getPack() {
        return pack;
    }

    public void setPack(String pack) {
        this.pack = pack;
    }

    public int getLuxury() {
        return luxury;
    }

    public void setLuxury(int luxury) {
        this.luxury = luxury;
    }

    public int getVideo_effect() {
        return video_effect;
    }

    public void setVideo_effect(int video_effect) {
        this.video_effect = video_effect;
    }

    public long getRoomid() {
        return roomid;
    }

    public void setRoomid(long roomid) {
        this.roomid = roomid;
    }

    /**
     * A result of 0 means no server-wide effect was sent.
     */
    public int getAll_draw_effect() {
        return all_draw_effect;
    }

    public void setAll_draw_effect(int all_draw_effect) {
        this.all_draw_effect = all_draw_effect;
    }

    public List<Group> getGroup() {
        return group;
    }

    public void setGroup(List<Group> group) {
        this.group = group;
    }

    public String getCombo_new() {
        return combo_new;
    }

    public void setCombo_new(String combo_new) {
        this.combo_new = combo_new;
    }

    public String getIs_group() {
        return is_group;
    }

    public void setIs_group(String is_group) {
        this.is_group = is_group;
    }

    public int getBall_percent() {
        return ball_percent;
    }

    public void setBall_percent(int ball_percent) {
        this.ball_percent = ball_percent;
    }

    /**
     * -1 marks a normal prize; any other value marks a pinball draw, as set by AwardChatEntity.
     */
    public int getBall_type() {
        return ball_type;
    }

    public void setBall_type(int ball_type) {
        this.ball_type = ball_type;
    }

    public String getMsg_text() {
        return msg_text;
    }

    public void setMsg_text(String msg_text) {
        this.msg_text = msg_text;
    }

    public String getUser_nickname() {
        return user_nickname;
    }

    public void setUser_nickname(String user_nickname) {
        this.user_nickname = user_nickname;
    }

    public String getCoin() {
        return coin;
    }

    public void setCoin(String coin) {
        this.coin = coin;
    }

    public String getBall_dragon_img() {
        return ball_dragon_img;
    }

    public void setBall_dragon_img(String ball_dragon_img) {
        this.ball_dragon_img = ball_dragon_img;
    }

    public String getBall_wave_img() {
        return ball_wave_img;
    }

    public void setBall_wave_img(String ball_wave_img) {
        this.ball_wave_img = ball_wave_img;
    }

}
