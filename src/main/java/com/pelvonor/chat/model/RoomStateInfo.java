/*
 * Holds the state of one chat room as plain fields with a getter and setter each, plus three
 * static nested holders (RoomRank, RankUser, VoiceTask) for ranking lists and the voice task. No
 * method reads another field or calls another method. Each setter just stores its argument, except
 * setMale_uid and setFemale_uid, which turn the string "0" into null. Nothing is checked or
 * derived, so a field that is never set keeps its Java default: 0 for numbers, false for is_fav,
 * and null for strings, lists and nested objects. The outer class and all three nested types
 * implement Serializable, so one instance and what it points to can be written with Java object
 * serialization.
 */
package com.pelvonor.chat.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Java serialization writes every non-static, non-transient field below. Each non-null object
 * field (User, PKInfo, Wish, the lists and the nested holders) must therefore be serializable as
 * well, or writing throws NotSerializableException. Renaming a field also changes the serialized
 * form.
 */
public class RoomStateInfo implements Serializable{

    /**
     * The numeric id is a long, while male_uid, female_uid and RankUser.uid are strings, so
     * comparing an id with one of them needs a conversion first.
     */
    private long id;
    /**
     * Held as a long here but as a String in Room_User_Info.in_room, so the same kind of flag has
     * a different type in the two classes and can't be copied across without converting.
     */
    private long in_room;//是否在房间
    private String avatar;
    private String nickname;

    private int live_level;
    private String gender;
    /**
     * A separate reference from matchmaker_user further down. Both are User objects, both start as
     * null, and no method copies one into the other.
     */
    private User user;
    private int is_private;

    /**
     * An int with no range check; setStart_talk_coin stores zero or negative values as given.
     */
    private int start_talk_coin;

    public String getCap_figure_state() {
        return cap_figure_state;
    }

    public void setCap_figure_state(String cap_figure_state) {
        this.cap_figure_state = cap_figure_state;
    }

    private String cap_figure_state;
    private String mouse_img;
    private long dating_loading_time; //月老流程倒计时
    private int gc_id;
    private int fast_gift_id;
    private String fast_gift_icon;
    /**
     * When set through setMale_uid this can't hold "0", because that value is stored as null.
     * Readers must therefore test for null, not for "0". female_uid below follows the same rule
     * through setFemale_uid.
     */
    private String male_uid;
    private String female_uid;

    /**
     * room_stream_id, stream_id, male_stream_id and female_stream_id are independent strings.
     * Setting one never updates another.
     */
    private String male_stream_id;
    private String female_stream_id;

    private int male_card;
    private int female_card;
    private String room_speaker;
    private int room_talk_state;
    private String room_chat_type;
    private long income;
    /**
     * A plain int. setBall_percent stores any value, including negative ones or ones above 100, so
     * a reader that treats it as a percentage must clamp it itself.
     */
    private int ball_percent;
    private int ball_type;
    private String ball_dragon_img;
    private String ball_wave_img;
    private String room_speaker_end_in;
    private String room_road;
    /**
     * Only names as strings. The typed ranking data with users lives separately in rank_list, and
     * no method keeps the two in step.
     */
    private List<String> rank_config;
    private int room_show_in;
    private String room_show_check_in;//房间是否显示签到
    private String room_lock;//房间密码

    /**
     * The display flags here use mixed types: show_pk, show_tag, show_room_exp and show_room_rank
     * are strings, while show_income, show_wish, show_club and show_voice_ticket are ints. A check
     * must match the type of the field it reads.
     */
    private String show_pk;
    private PKInfo pk_info;

    private List<String> room_chat_topic;

    private String room_stream_id;
    private String live_play_url;
    private String live_push_url;
    private String stream_id;
    private String live_flv_url;
    private String live_play_type;

    private int show_income;//房间是否显示月收益
    private int show_wish;
    private String room_chat_server;
    /**
     * Counts are kept as strings, so numeric use needs parsing, and the reader must handle a null
     * or non-numeric value itself.
     */
    private String view_count;
    private String like_count;
    private int queue;
    private String room_enter_cover;//房间封面
    private String room_cover;//房间封面
    private String room_type;
    private String room_background;//房间背景
    private String room_title;//房间标题
    private String room_notice;//房间公告
    private RoomAnnounce room_ann;//房间公告
    private String room_notice_content;//房间公告内容
    /**
     * Typed as ArrayList, not List, so setRoom_msg_history and setRoom_icon_list accept only
     * ArrayList instances or null.
     */
    private ArrayList<RoomMsgHistory> room_msg_history;
    private ArrayList<RoomIcon> room_icon_list;
    private List<String> tag;//房间标签
    private String chat_switch;
    private String show_tag;//房间是否显示标签
    private boolean is_fav;//房间是否收藏
    private Vip_data vip_data;//房间用户vip信息
    private Ward_data ward_data;//房间用户ward信息
    private CoupleInfo couple_info;//情侣信息

    private RoomDriveCar limo;

    private Wish wish;

    private String talk_video;
    private String room_rank;
    private String room_exp_text;
    private String show_room_exp;
    private String show_room_rank;
    private int show_voice_ticket;
    private VoiceTask voice_task;

    private int show_angel_rank_badge;
    private int is_friend;
    private int is_join_group;//0 不在群 1已经在群里
    /**
     * The prefix and suffix parts are stored apart from live_play_url and live_push_url. No method
     * here joins them, so a URL built from them is assembled by whoever reads these fields.
     */
    private String live_play_prefix;
    private String live_play_suffix;
    private String live_push_prefix;
    private String live_push_suffix;
    private String live_audio_suffix;
    private String room_server;
    private String fans_club_name;
    private int fans_club_count;
    private int show_club;
    private int fans_club_isJoin; //1 加入   0 未加入
    private String room_task;//房间任务

    public int getFans_club_isJoin() {
        return fans_club_isJoin;
    }

    public void setFans_club_isJoin(int fans_club_isJoin) {
        this.fans_club_isJoin = fans_club_isJoin;
    }

    public int getShow_club() {
        return show_club;
    }

    public void setShow_club(int show_club) {
        this.show_club = show_club;
    }

    public int getFans_club_count() {
        return fans_club_count;
    }

    public void setFans_club_count(int fans_club_count) {
        this.fans_club_count = fans_club_count;
    }

    public String getFans_club_name() {
        return fans_club_name;
    }

    public void setFans_club_name(String fans_club_name) {
        this.fans_club_name = fans_club_name;
    }

    public String getBall_wave_img() {
        return ball_wave_img;
    }

    public void setBall_wave_img(String ball_wave_img) {
        this.ball_wave_img = ball_wave_img;
    }

    public String getBall_dragon_img() {
        return ball_dragon_img;
    }

    public void setBall_dragon_img(String ball_dragon_img) {
        this.ball_dragon_img = ball_dragon_img;
    }

    public int getBall_type() {
        return ball_type;
    }

    public void setBall_type(int ball_type) {
        this.ball_type = ball_type;
    }

    public int getBall_percent() {
        return ball_percent;
    }

    public void setBall_percent(int ball_percent) {
        // Stores the value unchanged. For example, setBall_percent(150) leaves getBall_percent()
        // returning 150.
        this.ball_percent = ball_percent;
    }

    public Wish getWish() {
        return wish;
    }

    public void setWish(Wish wish) {
        this.wish = wish;
    }

    public int getShow_wish() {
        return show_wish;
    }

    public void setShow_wish(int show_wish) {
        this.show_wish = show_wish;
    }

    public long getIncome() {
        return income;
    }

    public void setIncome(long income) {
        this.income = income;
    }

    public String getRoom_chat_type() {
        return room_chat_type;
    }

    public void setRoom_chat_type(String room_chat_type) {
        this.room_chat_type = room_chat_type;
    }

    public CoupleInfo getCouple_info() {
        return couple_info;
    }

    public void setCouple_info(CoupleInfo couple_info) {
        this.couple_info = couple_info;
    }

    public int getShow_voice_ticket() {
        return show_voice_ticket;
    }

    public void setShow_voice_ticket(int show_voice_ticket) {
        this.show_voice_ticket = show_voice_ticket;
    }

    public VoiceTask getVoice_task() {
        return voice_task;
    }

    public void setVoice_task(VoiceTask voice_task) {
        this.voice_task = voice_task;
    }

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

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getLive_level() {
        return live_level;
    }

    public void setLive_level(int live_level) {
        this.live_level = live_level;
    }

    public long getIn_room() {
        return in_room;
    }

    public void setIn_room(long in_room) {
        this.in_room = in_room;
    }

    /**
     * Returns the flag directly. The accessor is named is_fav() here but isIs_fav() in
     * Room_User_Info, so the two classes read the same kind of flag through differently named
     * methods.
     */
    public boolean is_fav() {
        return is_fav;
    }

    public void setIs_fav(boolean is_fav) {
        this.is_fav = is_fav;
    }

    public long getDating_loading_time() {
        return dating_loading_time;
    }

    public void setDating_loading_time(long dating_loading_time) {
        this.dating_loading_time = dating_loading_time;
    }

    public String getFast_gift_icon() {
        return fast_gift_icon;
    }

    public void setFast_gift_icon(String fast_gift_icon) {
        this.fast_gift_icon = fast_gift_icon;
    }

    public int getFast_gift_id() {
        return fast_gift_id;
    }

    public void setFast_gift_id(int fast_gift_id) {
        this.fast_gift_id = fast_gift_id;
    }

    /**
     * The matching getter, getLive_play_url, sits further down. Both read and write the same
     * live_play_url field, and the distance between them has no effect.
     */
    public void setLive_play_url(String live_play_url) {
        this.live_play_url = live_play_url;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Vip_data getVip_data() {
        return vip_data;
    }

    public void setVip_data(Vip_data vip_data) {
        this.vip_data = vip_data;
    }

    public Ward_data getWard_data() {
        return ward_data;
    }

    public void setWard_data(Ward_data ward_data) {
        this.ward_data = ward_data;
    }

    public String getRoom_cover() {
        return room_cover;
    }

    public void setRoom_cover(String room_cover) {
        this.room_cover = room_cover;
    }

    public String getRoom_enter_cover() {
        return room_enter_cover;
    }

    public void setRoom_enter_cover(String room_enter_cover) {
        this.room_enter_cover = room_enter_cover;
    }

    public String getRoom_background() {
        return room_background;
    }

    public void setRoom_background(String room_background) {
        this.room_background = room_background;
    }

    public RoomAnnounce getRoom_ann() {
        return room_ann;
    }

    public void setRoom_ann(RoomAnnounce room_ann) {
        this.room_ann = room_ann;
    }

    public String getRoom_notice_content() {
        return room_notice_content;
    }

    public void setRoom_notice_content(String room_notice_content) {
        this.room_notice_content = room_notice_content;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing entries through the result
     * changes this object's history. It is null until a list has been set.
     */
    public ArrayList<RoomMsgHistory> getRoom_msg_history() {
        return room_msg_history;
    }

    /**
     * Keeps the caller's list itself, so later changes the caller makes to that list show up
     * through the getter. Passing null clears the field.
     */
    public void setRoom_msg_history(ArrayList<RoomMsgHistory> room_msg_history) {
        this.room_msg_history = room_msg_history;
    }

    public ArrayList<RoomIcon> getRoom_icon_list() {
        return room_icon_list;
    }

    public void setRoom_icon_list(ArrayList<RoomIcon> room_icon_list) {
        this.room_icon_list = room_icon_list;
    }

    public String getRoom_road() {
        return room_road;
    }

    public void setRoom_road(String room_road) {
        this.room_road = room_road;
    }

    public int getRoom_show_in() {
        return room_show_in;
    }

    public void setRoom_show_in(int room_show_in) {
        this.room_show_in = room_show_in;
    }

    public String getRoom_speaker() {
        return room_speaker;
    }

    public void setRoom_speaker(String room_speaker) {
        this.room_speaker = room_speaker;
    }

    public String getRoom_speaker_end_in() {
        return room_speaker_end_in;
    }

    public void setRoom_speaker_end_in(String room_speaker_end_in) {
        this.room_speaker_end_in = room_speaker_end_in;
    }

    public int getRoom_talk_state() {
        return room_talk_state;
    }

    public void setRoom_talk_state(int room_talk_state) {
        this.room_talk_state = room_talk_state;
    }

    public String getRoom_chat_server() {
        return room_chat_server;
    }

    public void setRoom_chat_server(String room_chat_server) {
        this.room_chat_server = room_chat_server;
    }

    public int getShow_income() {
        return show_income;
    }

    public void setShow_income(int show_income) {
        this.show_income = show_income;
    }

    public String getRoom_type() {
        return room_type;
    }

    public void setRoom_type(String room_type) {
        this.room_type = room_type;
    }

    public String getRoom_title() {
        return room_title;
    }

    public void setRoom_title(String room_title) {
        this.room_title = room_title;
    }

    /**
     * Like the other list getters, this hands back the stored reference, so edits made through it
     * change this object's state directly.
     */
    public List<String> getRoom_chat_topic() {
        return room_chat_topic;
    }

    public void setRoom_chat_topic(List<String> room_chat_topic) {
        this.room_chat_topic = room_chat_topic;
    }

    public String getRoom_notice() {
        return room_notice;
    }

    public void setRoom_notice(String room_notice) {
        this.room_notice = room_notice;
    }

    public String getLive_flv_url() {
        return live_flv_url;
    }

    public void setLive_flv_url(String live_flv_url) {
        this.live_flv_url = live_flv_url;
    }

    public String getLive_play_url() {
        return live_play_url;
    }

    public String getLive_push_url() {
        return live_push_url;
    }

    public void setLive_push_url(String live_push_url) {
        this.live_push_url = live_push_url;
    }

    public String getStream_id() {
        return stream_id;
    }

    public void setStream_id(String stream_id) {
        this.stream_id = stream_id;
    }

    public String getRoom_stream_id() {
        return room_stream_id;
    }

    public void setRoom_stream_id(String room_stream_id) {
        this.room_stream_id = room_stream_id;
    }

    public int getQueue() {
        return queue;
    }

    public void setQueue(int queue) {
        this.queue = queue;
    }

    public String getRoom_lock() {
        return room_lock;
    }

    public void setRoom_lock(String room_lock) {
        this.room_lock = room_lock;
    }

    public String getLike_count() {
        return like_count;
    }

    public void setLike_count(String like_count) {
        this.like_count = like_count;
    }

    public String getView_count() {
        return view_count;
    }

    public void setView_count(String view_count) {
        this.view_count = view_count;
    }

    public String getTalk_video() {
        return talk_video;
    }

    public void setTalk_video(String talk_video) {
        this.talk_video = talk_video;
    }

    public RoomDriveCar getLimo() {
        return limo;
    }

    public void setLimo(RoomDriveCar limo) {
        this.limo = limo;
    }

    public String getRoom_show_check_in() {
        return room_show_check_in;
    }

    public void setRoom_show_check_in(String room_show_check_in) {
        this.room_show_check_in = room_show_check_in;
    }

    public List<String> getTag() {
        return tag;
    }

    public void setTag(List<String> tag) {
        this.tag = tag;
    }

    public String getShow_tag() {
        return show_tag;
    }

    public void setShow_tag(String show_tag) {
        this.show_tag = show_tag;
    }

    public String getChat_switch() {
        return chat_switch;
    }

    public void setChat_switch(String chat_switch) {
        this.chat_switch = chat_switch;
    }

    public String getShow_pk() {
        return show_pk;
    }

    public void setShow_pk(String show_pk) {
        this.show_pk = show_pk;
    }

    public PKInfo getPk_info() {
        return pk_info;
    }

    public void setPk_info(PKInfo pk_info) {
        this.pk_info = pk_info;
    }

    /**
     * Null until setRank_config is called. An empty list and null are different states, so callers
     * that iterate must check for null first.
     */
    public List<String> getRank_config() {
        return rank_config;
    }

    public void setRank_config(List<String> rank_config) {
        this.rank_config = rank_config;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getIs_friend() {
        return is_friend;
    }

    public void setIs_friend(int is_friend) {
        this.is_friend = is_friend;
    }

    public int getGc_id() {
        return gc_id;
    }

    public void setGc_id(int gc_id) {
        this.gc_id = gc_id;
    }

    public int getBlind_date_progress() {
        return blind_date_progress;
    }

    public void setBlind_date_progress(int blind_date_progress) {
        this.blind_date_progress = blind_date_progress;
    }

    /**
     * Declared after its accessors. Java allows that, and the position of a field has no effect on
     * how it is read, written or serialized.
     */
    private int blind_date_progress;

    public int getMale_card() {
        return male_card;
    }

    public void setMale_card(int male_card) {
        this.male_card = male_card;
    }

    public int getFemale_card() {
        return female_card;
    }

    public void setFemale_card(int female_card) {
        this.female_card = female_card;
    }

    public int getIs_private() {
        return is_private;
    }

    public void setIs_private(int is_private) {
        this.is_private = is_private;
    }

    public String getMale_stream_id() {
        return male_stream_id;
    }

    public void setMale_stream_id(String male_stream_id) {
        this.male_stream_id = male_stream_id;
    }

    public String getFemale_stream_id() {
        return female_stream_id;
    }

    public void setFemale_stream_id(String female_stream_id) {
        this.female_stream_id = female_stream_id;
    }

    public String getMale_uid() {
        return male_uid;
    }

    /**
     * "0".equals(...) is used so that a null argument doesn't throw. Example: setMale_uid("0")
     * stores null and getMale_uid() returns null; setMale_uid("12") stores "12"; setMale_uid(null)
     * fails the test and also stores null. Both branches end with one assignment; the early return
     * only stops the second assignment from overwriting the null.
     */
    public void setMale_uid(String male_uid) {
        if ("0".equals(male_uid)) {
            this.male_uid = null;
            return;
        }
        this.male_uid = male_uid;
    }

    public String getFemale_uid() {
        return female_uid;
    }

    /**
     * Same mapping as setMale_uid: "0" becomes null, and any other value, null included, is stored
     * as given.
     */
    public void setFemale_uid(String female_uid) {
        if ("0".equals(female_uid)) {
            this.female_uid = null;
            return;
        }
        this.female_uid = female_uid;
    }

    public int getStart_talk_coin() {
        return start_talk_coin;
    }

    public void setStart_talk_coin(int start_talk_coin) {
        this.start_talk_coin = start_talk_coin;
    }

    public int getIs_join_group() {
        return is_join_group;
    }

    public void setIs_join_group(int is_join_group) {
        this.is_join_group = is_join_group;
    }

    public String getRoom_task() {
        return room_task;
    }

    public void setRoom_task(String room_task) {
        this.room_task = room_task;
    }

    public String getRoom_server() {
        return room_server;
    }

    public void setRoom_server(String room_server) {
        this.room_server = room_server;
    }

    /**
     * A single string with no parsing here. Any structure inside it is interpreted by the code
     * that reads it.
     */
    private String female_seat_data;

    public String getLive_push_prefix() {
        return live_push_prefix;
    }

    public void setLive_push_prefix(String live_push_prefix) {
        this.live_push_prefix = live_push_prefix;
    }

    public String getLive_push_suffix() {
        return live_push_suffix;
    }

    public void setLive_push_suffix(String live_push_suffix) {
        this.live_push_suffix = live_push_suffix;
    }

    public String getLive_play_prefix() {
        return live_play_prefix;
    }

    public void setLive_play_prefix(String live_play_prefix) {
        this.live_play_prefix = live_play_prefix;
    }

    public String getLive_play_suffix() {
        return live_play_suffix;
    }

    public void setLive_play_suffix(String live_play_suffix) {
        this.live_play_suffix = live_play_suffix;
    }

    public String getFemale_seat_data() {
        return female_seat_data;
    }

    public void setFemale_seat_data(String female_seat_data) {
        this.female_seat_data = female_seat_data;
    }

    private User matchmaker_user;//月老在线用户

    public User getMatchmaker_user() {
        return matchmaker_user;
    }

    public void setMatchmaker_user(User matchmaker_user) {
        this.matchmaker_user = matchmaker_user;
    }

    public String getLive_audio_suffix() {
        return live_audio_suffix;
    }

    public void setLive_audio_suffix(String live_audio_suffix) {
        this.live_audio_suffix = live_audio_suffix;
    }

    public String getVoice_mode() {
        return voice_mode;
    }

    public void setVoice_mode(String voice_mode) {
        this.voice_mode = voice_mode;
    }

    private String voice_mode;// 是否是声音模式
    private String angel_rank; // 贡献榜数据

    public String getAngel_rank() {
        return angel_rank;
    }

    public void setAngel_rank(String angel_rank) {
        this.angel_rank = angel_rank;
    }

    public int getShow_angel_rank_badge() {
        return show_angel_rank_badge;
    }

    public void setShow_angel_rank_badge(int show_angel_rank_badge) {
        this.show_angel_rank_badge = show_angel_rank_badge;
    }

    public String getLive_play_type() {
        return live_play_type;
    }

    public void setLive_play_type(String live_play_type) {
        this.live_play_type = live_play_type;
    }

    public String getCandy_asset() {
        return candy_asset;
    }

    public void setCandy_asset(String candy_asset) {
        this.candy_asset = candy_asset;
    }

    public int getCandy_ttl() {
        return candy_ttl;
    }

    public void setCandy_ttl(int candy_ttl) {
        this.candy_ttl = candy_ttl;
    }

    public String getCandy_img() {
        return candy_img;
    }

    public void setCandy_img(String candy_img) {
        this.candy_img = candy_img;
    }

    public String getMouse_img() {
        return mouse_img;
    }

    public void setMouse_img(String mouse_img) {
        this.mouse_img = mouse_img;
    }

    private String candy_asset;//糖果地址
    private int candy_ttl; //糖果秒数
    private String candy_img; //糖果icon

    /**
     * Null until setRank_list is called. Each RoomRank pairs a name with its own RankUser list,
     * and either part may still be null inside an entry.
     */
    private List<RoomRank> rank_list; //榜单对象

    public List<RoomRank> getRank_list() {
        return rank_list;
    }

    /**
     * Stores the caller's list reference, so the caller and this object share one list afterwards.
     */
    public void setRank_list(List<RoomRank> rank_list) {
        this.rank_list = rank_list;
    }


    /**
     * A static nested class, so instances hold no reference to a RoomStateInfo and can be built on
     * their own. Like the outer class, it implements Serializable.
     */
    public static class RoomRank implements Serializable{
        private String name;//榜单名称
        /**
         * Null until setList is called. getList returns this same reference, so an entry added
         * through it appears in the rank directly.
         */
        private List<RankUser> list;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<RankUser> getList() {
            return list;
        }

        public void setList(List<RankUser> list) {
            this.list = list;
        }
    }

    /**
     * Static nested holder for one entry of a RoomRank list. Like RoomRank, it implements
     * Serializable.
     */
    public static class RankUser implements Serializable{
        /**
         * The uid is a string here, unlike the long id of the outer class.
         */
        private String uid; //用户id
        private String nickname;//用户名称
        private String avatar;//用户头像地址

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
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
    }

    /**
     * Static nested holder read through voice_task. It implements Serializable.
     */
    public static class VoiceTask implements Serializable {
        private String icon;
        /**
         * An int flag read through getShow. It starts at 0, so an instance built without calling
         * setShow reports 0.
         */
        private int show;

        public int getShow() {
            return this.show;
        }

        public void setShow(int show) {
            this.show = show;
        }

        public String getIcon() {
            return this.icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }
    }

}
