/*
 * Holds one user record as a flat data bag: each field has a plain getter and setter, and the only
 * logic is identity. Identity rests on uid alone. equals and hashCode both read only that field,
 * so two records with the same uid count as the same user in sets, maps and list lookups, even
 * when every other field differs. Several fields are lists of User, so one record can carry whole
 * nested user records. A few fields start as empty lists or a new Auth, the rest start as null or
 * zero, and no setter validates, copies or normalizes what it is given.
 */
package com.pelvonor.chat.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Serializable with no declared serialVersionUID, so the runtime derives the version id from the
 * class's structure. Adding or removing a field or method changes that id, and a stream written
 * before the change then fails to read back with InvalidClassException. Serializing succeeds only
 * if each non-null object reachable from the fields, including nested User entries and list
 * elements, is itself serializable; otherwise NotSerializableException is thrown.
 */
public class User implements Serializable {
    /**
     * Plain int with no range check. Until setIs_answer runs it reads 0, which callers cannot tell
     * apart from an explicit setIs_answer(0).
     */
    private int is_answer;

    public int getIs_answer() {
        return is_answer;
    }

    public void setIs_answer(int is_answer) {
        this.is_answer = is_answer;
    }

    /**
     * Sole basis of identity: equals and hashCode read nothing else. It defaults to 0, so any two
     * User objects whose uid was never set compare equal to each other.
     */
    private int uid;
    /**
     * Kept as a plain String and, not being transient, written out whenever a User is serialized;
     * null until setToken is called.
     */
    private String token;
    private String tls_sign;
    private String nickname;
    private int gender;
    private String avatar;
    private int age;
    private String sign;
    private String introduction;
    /**
     * coins and money are long, so they hold values up to 9223372036854775807 without overflow.
     * task_total_money and today_blind_date_money further down are int and wrap past 2147483647.
     */
    private long coins;
    private long money;
    private String in_room;
    private String in_room_text;
    /**
     * Nested objects such as vip_data and ward_data have no initializer, so they stay null until
     * set. Callers must null-check before reading their members.
     */
    private Vip_data vip_data;
    private Ward_data ward_data;
    /**
     * The count is a String stored independently of ward_list. Nothing here keeps it equal to
     * ward_list.size(), so the two can disagree, and it must be parsed before any arithmetic.
     */
    private String ward_count;
    /**
     * Unlike photo_list, video_list and the other lists with an initializer, ward_list and
     * to_ward_list start as null. A fresh User therefore returns null from getWard_list() rather
     * than an empty list.
     */
    private ArrayList<User> ward_list;
    private String to_ward_count;
    private ArrayList<User> to_ward_list;
    private Today_stat today_stat;
    private ArrayList<Vip_level_data> vip_level_data;
    private String view_at_text;
    private int wealth_level;
    private int wealth_next_level_progress;
    private long wealth_next_level_need_coins;
    /**
     * Starts as an empty ArrayList, so callers can iterate a fresh User without a null check; this
     * holds only until a setter stores null in its place.
     */
    private ArrayList<Photo> photo_list = new ArrayList<>();
    private ArrayList<Video> video_list = new ArrayList<>();
    private String domain;
    private String file_domain;
    private int birthday;
    private int birthday_type;
    private int is_auth;
    private int is_fav;
    private ArrayList<Tag> tag_list = new ArrayList<>();
    private Contact_gift phone_gift;
    private String detail_height;
    private String detail_love;
    private String detail_mate;
    private String detail_mate_require;
    private String detail_phone;
    private String detail_sex;
    private String detail_weight;
    private String province;
    private String city;
    private String distance_text;
    private ArrayList<Dynamic> dynamic_list = new ArrayList<>();
    /**
     * job_list has no initializer and starts null, while job holds a separate single String;
     * neither is derived from the other.
     */
    private ArrayList<Job> job_list;
    private String job;
    private String phone;
    /**
     * The only nested object created up front, so a fresh User already has a non-null Auth;
     * setAuth(null) undoes that.
     */
    private Auth auth = new Auth();
    private User_setting user_setting;
    private int live_level;
    private String staff_uid;
    private int live_next_level_progress;
    private long live_next_level_need_money;
    private String room_notice;
    private String room_notice_content;
    private String room_cover;
    private String room_background;
    private String room_enter_cover;
    /**
     * These lists of User nest whole user records inside this one. Because equals matches by uid,
     * contains, indexOf and remove on these lists find an entry by uid alone.
     */
    private ArrayList<User> live_list = new ArrayList<>();
    private ArrayList<User> live_list_history = new ArrayList<>();
    private ArrayList<User> near = new ArrayList<>();
    private int online_count;
    private int state;
    private int is_black;
    private RoomAnnounce ann;
    private long rmb;
    private WithdrawInfo withdraw_info;
    private int relation_score;
    private Msg_top_ann msg_top_ann;
    private String last_online_at_text;
    private int dynamic_count;
    /**
     * fav_count, follow_count, apprentice_count and disciple_count are Strings, while friend_count
     * and dynamic_count are int. Code that sums or compares these counts must parse the String
     * ones first, and a non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    private String fav_count;
    private String follow_count;
    private int friend_count;
    private String apprentice_count;
    private String disciple_count;
    private ArrayList<User> fav_list = new ArrayList<>();
    private ArrayList<User> follow_list = new ArrayList<>();
    private ArrayList<User> friend_list = new ArrayList<>();
    private String background;
    private String chat_background;
    private PayConfig pay_config;
    /**
     * These three explicit zeros match the default Java gives an int field anyway, so removing the
     * initializers would not change a fresh User.
     */
    private int can_lock = 0;
    private int can_stop_live = 0;
    private int is_new = 0;
    private String remark_name;
    private int add_friend_coin;
    private int is_edit_friend;
    private int is_edit_info;
    private DisplayConfig display_config;
    /**
     * No initializer, so this is null on a fresh User, unlike the empty lists above.
     */
    private ArrayList<String> last_pay_list;
    private int dating_time_display;
    private String button_click;
    private String button_text;
    private String prize_text;
    private long score;
    private SysConfig sys_config;
    private int is_show;
    private int in_room_private;
    private int is_online;
    private TenHourStatus ten_hour_status;
    private int is_angel;
    /**
     * Typed as the nested class InviterDataBean inside InviteDataBean. Moving that inner class
     * changes this declaration along with the matching getter and setter.
     */
    private InviteDataBean.InviterDataBean inviter_data;
    private GuardInfo guard_info;
    private int task_total_money;
    private int today_blind_date_money;
    private IncomeStat income_stat;
    private int dynamic_topic_count;
    private String invite_code;
    private ShowCaptcha show_captcha;
    /**
     * A Set, so duplicate strings collapse to one entry. With no initializer it stays null until
     * setWhite_domain runs.
     */
    private Set<String> white_domain;
    private ZegoData zego_data;
    private String new_notice_count;
    private String exp;
    private String income;
    /**
     * Declared as the List interface, unlike the ArrayList fields above, so any List
     * implementation can be stored. That includes immutable ones, which throw
     * UnsupportedOperationException when a caller tries to add.
     */
    private List<LevelModel> wealth_level_list;
    private List<LevelModel> live_level_list;
    private List<PayTypeListBean> pay_type_list;
    private SplashAd splash_ad;
    private String is_police;
    private String auth_rest_times;
    private String banks_picture;
    private PetData pet_data;
    private List<String> role;
    private String squad_name;
    private String live_audio_suffix;
    private String club_pick;
    private int is_friend;
    private int is_vip;
    private int is_auth_phone;
    private int is_auth_video;
    private String month_income;
    private String education;
    private String housing;
    private String blood;
    private String cohabitation;
    private ConditionFriend condition_friend;
    private String marriage;
    private CoupleInfo couple_info;
    private int is_couple;
    private int matchmaker_level;
    private String live_play_prefix;
    private String live_play_suffix;
    private int shut_up_state;
    private String check_matchmaker_status;
    private String service_matchmarker_uid;
    private int is_send_picture;
    private int can_kick;
    private int room_show_check_in;

    /**
     * Matches any object that is a User, including subclass instances, and compares only uid; a
     * null argument fails the instanceof test and returns false. For example, two Users with uid
     * 42 but different nicknames are equal, so a HashSet keeps only the first one added.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof User && uid == ((User) obj).getUid();
    }

    @Override
    public int hashCode() {
        return uid;
    }

    public String getInvite_code() {
        return invite_code;
    }

    public void setInvite_code(String invite_code) {
        this.invite_code = invite_code;
    }

    public int getDynamic_topic_count() {
        return dynamic_topic_count;
    }

    public void setDynamic_topic_count(int dynamic_topic_count) {
        this.dynamic_topic_count = dynamic_topic_count;
    }

    public IncomeStat getIncome_stat() {
        return income_stat;
    }

    public void setIncome_stat(IncomeStat income_stat) {
        this.income_stat = income_stat;
    }

    public int getToday_blind_date_money() {
        return today_blind_date_money;
    }

    public void setToday_blind_date_money(int today_blind_date_money) {
        this.today_blind_date_money = today_blind_date_money;
    }

    public int getTask_total_money() {
        return task_total_money;
    }

    public void setTask_total_money(int task_total_money) {
        this.task_total_money = task_total_money;
    }

    public GuardInfo getGuard_info() {
        return guard_info;
    }

    public void setGuard_info(GuardInfo guard_info) {
        this.guard_info = guard_info;
    }

    public int getIs_angel() {
        return is_angel;
    }

    public void setIs_angel(int is_angel) {
        this.is_angel = is_angel;
    }

    public InviteDataBean.InviterDataBean getInviter_data() {
        return inviter_data;
    }

    public void setInviter_data(InviteDataBean.InviterDataBean inviter_data) {
        this.inviter_data = inviter_data;
    }

    public int getIn_room_private() {
        return in_room_private;
    }

    public void setIn_room_private(int in_room_private) {
        this.in_room_private = in_room_private;
    }

    public int getIs_online() {
        return is_online;
    }

    public void setIs_online(int is_online) {
        this.is_online = is_online;
    }

    public TenHourStatus getTen_hour_status() {
        return ten_hour_status;
    }

    public void setTen_hour_status(TenHourStatus ten_hour_status) {
        this.ten_hour_status = ten_hour_status;
    }

    public int getIs_edit_friend() {
        return is_edit_friend;
    }

    public void setIs_edit_friend(int is_edit_friend) {
        this.is_edit_friend = is_edit_friend;
    }

    public int getIs_edit_info() {
        return is_edit_info;
    }

    public void setIs_edit_info(int is_edit_info) {
        this.is_edit_info = is_edit_info;
    }

    public int getAdd_friend_coin() {
        return add_friend_coin;
    }

    public void setAdd_friend_coin(int add_friend_coin) {
        this.add_friend_coin = add_friend_coin;
    }

    /**
     * Declared here among the methods rather than with the other fields. Placement does not affect
     * behaviour, and it starts null like the other uninitialized lists.
     */
    private ArrayList<VipBuyData> vip_buy_data;

    public ArrayList<VipBuyData> getVip_buy_data() {
        return vip_buy_data;
    }

    public void setVip_buy_data(ArrayList<VipBuyData> vip_buy_data) {
        this.vip_buy_data = vip_buy_data;
    }

    public int getUid() {
        return uid;
    }

    /**
     * Changes identity as well as data. After setUid(7), a User equals other Users with uid 7 and
     * no longer equals those with its former uid.
     */
    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTls_sign() {
        return tls_sign;
    }

    public void setTls_sign(String tls_sign) {
        this.tls_sign = tls_sign;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public long getCoins() {
        return coins;
    }

    /**
     * Stores the value as given; negative amounts are accepted since nothing checks the range.
     */
    public void setCoins(long coins) {
        this.coins = coins;
    }

    public long getMoney() {
        return money;
    }

    public void setMoney(long money) {
        this.money = money;
    }

    public String getIn_room() {
        return in_room;
    }

    public void setIn_room(String in_room) {
        this.in_room = in_room;
    }

    public String getIn_room_text() {
        return in_room_text;
    }

    public void setIn_room_text(String in_room_text) {
        this.in_room_text = in_room_text;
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

    public String getWard_count() {
        return ward_count;
    }

    public void setWard_count(String ward_count) {
        this.ward_count = ward_count;
    }

    /**
     * Returns null on a fresh User because ward_list has no initializer, so iterate only after a
     * null check.
     */
    public ArrayList<User> getWard_list() {
        return ward_list;
    }

    public void setWard_list(ArrayList<User> ward_list) {
        this.ward_list = ward_list;
    }

    public String getTo_ward_count() {
        return to_ward_count;
    }

    public void setTo_ward_count(String to_ward_count) {
        this.to_ward_count = to_ward_count;
    }

    public ArrayList<User> getTo_ward_list() {
        return to_ward_list;
    }

    public void setTo_ward_list(ArrayList<User> to_ward_list) {
        this.to_ward_list = to_ward_list;
    }

    public Today_stat getToday_stat() {
        return today_stat;
    }

    public void setToday_stat(Today_stat today_stat) {
        this.today_stat = today_stat;
    }

    public ArrayList<Vip_level_data> getVip_level_data() {
        return vip_level_data;
    }

    public void setVip_level_data(ArrayList<Vip_level_data> vip_level_data) {
        this.vip_level_data = vip_level_data;
    }

    public String getView_at_text() {
        return view_at_text;
    }

    public void setView_at_text(String view_at_text) {
        this.view_at_text = view_at_text;
    }

    public int getWealth_level() {
        return wealth_level;
    }

    public void setWealth_level(int wealth_level) {
        this.wealth_level = wealth_level;
    }

    public int getWealth_next_level_progress() {
        return wealth_next_level_progress;
    }

    /**
     * Stored without clamping, so a value such as 150 or -5 is kept as given; any bound on
     * progress must be enforced by callers.
     */
    public void setWealth_next_level_progress(int wealth_next_level_progress) {
        this.wealth_next_level_progress = wealth_next_level_progress;
    }

    public long getWealth_next_level_need_coins() {
        return wealth_next_level_need_coins;
    }

    public void setWealth_next_level_need_coins(long wealth_next_level_need_coins) {
        this.wealth_next_level_need_coins = wealth_next_level_need_coins;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing through the result changes
     * this User's list.
     */
    public ArrayList<Photo> getPhoto_list() {
        return photo_list;
    }

    /**
     * Stores the given reference as is. Passing null replaces the empty default, after which
     * getPhoto_list() returns null, and later changes to the passed list show through this object.
     */
    public void setPhoto_list(ArrayList<Photo> photo_list) {
        this.photo_list = photo_list;
    }

    public ArrayList<Video> getVideo_list() {
        return video_list;
    }

    public void setVideo_list(ArrayList<Video> video_list) {
        this.video_list = video_list;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getFile_domain() {
        return file_domain;
    }

    public void setFile_domain(String file_domain) {
        this.file_domain = file_domain;
    }

    public int getBirthday() {
        return birthday;
    }

    /**
     * Stored as a raw int next to the separate birthday_type int. Nothing here converts between
     * them or checks either one.
     */
    public void setBirthday(int birthday) {
        this.birthday = birthday;
    }

    public int getBirthday_type() {
        return birthday_type;
    }

    public void setBirthday_type(int birthday_type) {
        this.birthday_type = birthday_type;
    }

    public void setIs_auth(int is_auth) {
        this.is_auth = is_auth;
    }

    public int getIs_auth() {
        return is_auth;
    }

    public void setIs_fav(int is_fav) {
        this.is_fav = is_fav;
    }

    public int getIs_fav() {
        return is_fav;
    }

    public ArrayList<Tag> getTag_list() {
        return tag_list;
    }

    /**
     * Keeps the caller's list rather than a copy, with the same aliasing as setPhoto_list.
     */
    public void setTag_list(ArrayList<Tag> tag_list) {
        this.tag_list = tag_list;
    }

    public Contact_gift getPhone_gift() {
        return phone_gift;
    }

    public void setPhone_gift(Contact_gift phone_gift) {
        this.phone_gift = phone_gift;
    }

    public String getDetail_height() {
        return detail_height;
    }

    public void setDetail_height(String detail_height) {
        this.detail_height = detail_height;
    }

    public String getDetail_love() {
        return detail_love;
    }

    public void setDetail_love(String detail_love) {
        this.detail_love = detail_love;
    }

    public String getDetail_mate() {
        return detail_mate;
    }

    public void setDetail_mate(String detail_mate) {
        this.detail_mate = detail_mate;
    }

    public String getDetail_mate_require() {
        return detail_mate_require;
    }

    public void setDetail_mate_require(String detail_mate_require) {
        this.detail_mate_require = detail_mate_require;
    }

    public String getDetail_phone() {
        return detail_phone;
    }

    public void setDetail_phone(String detail_phone) {
        this.detail_phone = detail_phone;
    }

    public String getDetail_sex() {
        return detail_sex;
    }

    public void setDetail_sex(String detail_sex) {
        this.detail_sex = detail_sex;
    }

    public String getDetail_weight() {
        return detail_weight;
    }

    public void setDetail_weight(String detail_weight) {
        this.detail_weight = detail_weight;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getProvince() {
        return province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    public String getDistance_text() {
        return distance_text;
    }

    public void setDistance_text(String distance_text) {
        this.distance_text = distance_text;
    }

    public void setDynamic_list(ArrayList<Dynamic> dynamic_list) {
        this.dynamic_list = dynamic_list;
    }

    public ArrayList<Dynamic> getDynamic_list() {
        return dynamic_list;
    }

    public ArrayList<Job> getJob_list() {
        return job_list;
    }

    public void setJob_list(ArrayList<Job> job_list) {
        this.job_list = job_list;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Non-null on a fresh User because of the field initializer, but null after setAuth(null).
     */
    public Auth getAuth() {
        return auth;
    }

    public void setAuth(Auth auth) {
        this.auth = auth;
    }

    public User_setting getUser_setting() {
        return user_setting;
    }

    public void setUser_setting(User_setting user_setting) {
        this.user_setting = user_setting;
    }

    public int getLive_level() {
        return live_level;
    }

    public void setLive_level(int live_level) {
        this.live_level = live_level;
    }

    public String getStaff_uid() {
        return staff_uid;
    }

    public void setStaff_uid(String staff_uid) {
        this.staff_uid = staff_uid;
    }

    public int getLive_next_level_progress() {
        return live_next_level_progress;
    }

    public void setLive_next_level_progress(int live_next_level_progress) {
        this.live_next_level_progress = live_next_level_progress;
    }

    public long getLive_next_level_need_money() {
        return live_next_level_need_money;
    }

    /**
     * A long, so large amounts fit without the wraparound an int would have past 2147483647.
     */
    public void setLive_next_level_need_money(long live_next_level_need_money) {
        this.live_next_level_need_money = live_next_level_need_money;
    }

    public String getRoom_notice() {
        return room_notice;
    }

    public void setRoom_notice(String room_notice) {
        this.room_notice = room_notice;
    }

    public String getRoom_notice_content() {
        return room_notice_content;
    }

    public void setRoom_notice_content(String room_notice_content) {
        this.room_notice_content = room_notice_content;
    }

    public String getRoom_cover() {
        return room_cover;
    }

    public void setRoom_cover(String room_cover) {
        this.room_cover = room_cover;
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

    /**
     * Returns the live list, so sorting or filtering it in place reorders this User's stored
     * entries too.
     */
    public ArrayList<User> getLive_list() {
        return live_list;
    }

    public void setLive_list(ArrayList<User> live_list) {
        this.live_list = live_list;
    }

    public ArrayList<User> getLive_list_history() {
        return live_list_history;
    }

    public void setLive_list_history(ArrayList<User> live_list_history) {
        this.live_list_history = live_list_history;
    }

    public ArrayList<User> getNear() {
        return near;
    }

    public void setNear(ArrayList<User> near) {
        this.near = near;
    }

    public int getOnline_count() {
        return online_count;
    }

    public void setOnline_count(int online_count) {
        this.online_count = online_count;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getIs_black() {
        return is_black;
    }

    public void setIs_black(int is_black) {
        this.is_black = is_black;
    }

    public RoomAnnounce getAnn() {
        return ann;
    }

    public void setAnn(RoomAnnounce ann) {
        this.ann = ann;
    }

    public long getRmb() {
        return rmb;
    }

    public void setRmb(long rmb) {
        this.rmb = rmb;
    }

    public WithdrawInfo getWithdraw_info() {
        return withdraw_info;
    }

    public void setWithdraw_info(WithdrawInfo withdraw_info) {
        this.withdraw_info = withdraw_info;
    }

    public int getRelation_score() {
        return relation_score;
    }

    public void setRelation_score(int relation_score) {
        this.relation_score = relation_score;
    }

    public Msg_top_ann getMsg_top_ann() {
        return msg_top_ann;
    }

    public void setMsg_top_ann(Msg_top_ann msg_top_ann) {
        this.msg_top_ann = msg_top_ann;
    }

    public String getLast_online_at_text() {
        return last_online_at_text;
    }

    public void setLast_online_at_text(String last_online_at_text) {
        this.last_online_at_text = last_online_at_text;
    }

    public int getDynamic_count() {
        return dynamic_count;
    }

    public void setDynamic_count(int dynamic_count) {
        this.dynamic_count = dynamic_count;
    }

    /**
     * Returns the count as a String, possibly null; comparing it with getFriend_count() requires
     * parsing it first.
     */
    public String getFav_count() {
        return fav_count;
    }

    public void setFav_count(String fav_count) {
        this.fav_count = fav_count;
    }

    public String getFollow_count() {
        return follow_count;
    }

    public void setFollow_count(String follow_count) {
        this.follow_count = follow_count;
    }

    public int getFriend_count() {
        return friend_count;
    }

    public void setFriend_count(int friend_count) {
        this.friend_count = friend_count;
    }

    public String getApprentice_count() {
        return apprentice_count;
    }

    public void setApprentice_count(String apprentice_count) {
        this.apprentice_count = apprentice_count;
    }

    public String getDisciple_count() {
        return disciple_count;
    }

    public void setDisciple_count(String disciple_count) {
        this.disciple_count = disciple_count;
    }

    /**
     * Entries are User records whose own lists may be populated. Serializing this User therefore
     * also serializes every nested record reachable through them.
     */
    public ArrayList<User> getFav_list() {
        return fav_list;
    }

    public void setFav_list(ArrayList<User> fav_list) {
        this.fav_list = fav_list;
    }

    public ArrayList<User> getFollow_list() {
        return follow_list;
    }

    public void setFollow_list(ArrayList<User> follow_list) {
        this.follow_list = follow_list;
    }

    public ArrayList<User> getFriend_list() {
        return friend_list;
    }

    public void setFriend_list(ArrayList<User> friend_list) {
        this.friend_list = friend_list;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getChat_background() {
        return chat_background;
    }

    public void setChat_background(String chat_background) {
        this.chat_background = chat_background;
    }

    public PayConfig getPay_config() {
        return pay_config;
    }

    public void setPay_config(PayConfig pay_config) {
        this.pay_config = pay_config;
    }

    /**
     * Returns 0 on a fresh User, from the explicit initializer, until setCan_lock stores another
     * value.
     */
    public int getCan_lock() {
        return can_lock;
    }

    public void setCan_lock(int can_lock) {
        this.can_lock = can_lock;
    }

    public int getCan_stop_live() {
        return can_stop_live;
    }

    public void setCan_stop_live(int can_stop_live) {
        this.can_stop_live = can_stop_live;
    }

    public int getIs_new() {
        return is_new;
    }

    public void setIs_new(int is_new) {
        this.is_new = is_new;
    }

    public String getRemark_name() {
        return remark_name;
    }

    public void setRemark_name(String remark_name) {
        this.remark_name = remark_name;
    }

    public DisplayConfig getDisplay_config() {
        return display_config;
    }

    public void setDisplay_config(DisplayConfig display_config) {
        this.display_config = display_config;
    }

    /**
     * May return null on a fresh User, since last_pay_list has no initializer.
     */
    public ArrayList<String> getLast_pay_list() {
        return last_pay_list;
    }

    public void setLast_pay_list(ArrayList<String> last_pay_list) {
        this.last_pay_list = last_pay_list;
    }

    public int getDating_time_display() {
        return dating_time_display;
    }

    public void setDating_time_display(int dating_time_display) {
        this.dating_time_display = dating_time_display;
    }

    public SysConfig getSys_config() {
        return sys_config;
    }

    public void setSys_config(SysConfig sys_config) {
        this.sys_config = sys_config;
    }

    public int getIs_show() {
        return is_show;
    }

    public void setIs_show(int is_show) {
        this.is_show = is_show;
    }

    public String getButton_click() {
        return button_click;
    }

    public void setButton_click(String button_click) {
        this.button_click = button_click;
    }

    public String getButton_text() {
        return button_text;
    }

    public void setButton_text(String button_text) {
        this.button_text = button_text;
    }

    public String getPrize_text() {
        return prize_text;
    }

    public void setPrize_text(String prize_text) {
        this.prize_text = prize_text;
    }

    public long getScore() {
        return score;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public ShowCaptcha getShow_captcha() {
        return show_captcha;
    }

    public void setShow_captcha(ShowCaptcha show_captcha) {
        this.show_captcha = show_captcha;
    }

    /**
     * Returns the stored Set itself, or null before setWhite_domain has run.
     */
    public Set<String> getWhite_domain() {
        return white_domain;
    }

    /**
     * Keeps the caller's Set, so later changes the caller makes to it are visible through
     * getWhite_domain().
     */
    public void setWhite_domain(Set<String> white_domain) {
        this.white_domain = white_domain;
    }

    public ZegoData getZego_data() {
        return zego_data;
    }

    public void setZego_data(ZegoData zego_data) {
        this.zego_data = zego_data;
    }

    public String getNew_notice_count() {
        return new_notice_count;
    }

    public void setNew_notice_count(String new_notice_count) {
        this.new_notice_count = new_notice_count;
    }

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public String getIncome() {
        return income;
    }

    public void setIncome(String income) {
        this.income = income;
    }

    /**
     * Returns whatever List was stored, which may be immutable; adding to it then throws
     * UnsupportedOperationException.
     */
    public List<LevelModel> getWealth_level_list() {
        return wealth_level_list;
    }

    public void setWealth_level_list(List<LevelModel> wealth_level_list) {
        this.wealth_level_list = wealth_level_list;
    }

    public List<LevelModel> getLive_level_list() {
        return live_level_list;
    }

    public void setLive_level_list(List<LevelModel> live_level_list) {
        this.live_level_list = live_level_list;
    }

    public List<PayTypeListBean> getPay_type_list() {
        return pay_type_list;
    }

    public void setPay_type_list(List<PayTypeListBean> pay_type_list) {
        this.pay_type_list = pay_type_list;
    }


    public SplashAd getSplash_ad() {
        return splash_ad;
    }

    public void setSplash_ad(SplashAd splash_ad) {
        this.splash_ad = splash_ad;
    }

    public String getIs_police() {
        return is_police;
    }

    public void setIs_police(String is_police) {
        this.is_police = is_police;
    }

    public String getAuth_rest_times() {
        return auth_rest_times;
    }

    public void setAuth_rest_times(String auth_rest_times) {
        this.auth_rest_times = auth_rest_times;
    }

    public String getBanks_picture() {
        return banks_picture;
    }

    public void setBanks_picture(String banks_picture) {
        this.banks_picture = banks_picture;
    }

    public PetData getPet_data() {
        return pet_data;
    }

    public void setPet_data(PetData pet_data) {
        this.pet_data = pet_data;
    }

    /**
     * Null until setRole runs. Being a List, it keeps duplicates and order exactly as stored.
     */
    public List<String> getRole() {
        return role;
    }

    public void setRole(List<String> role) {
        this.role = role;
    }

    public String getSquad_name() {
        return squad_name;
    }

    public void setSquad_name(String squad_name) {
        this.squad_name = squad_name;
    }

    public String getLive_audio_suffix() {
        return live_audio_suffix;
    }

    public void setLive_audio_suffix(String live_audio_suffix) {
        this.live_audio_suffix = live_audio_suffix;
    }

    public String getClub_pick() {
        return club_pick;
    }

    public void setClub_pick(String club_pick) {
        this.club_pick = club_pick;
    }

    public int getIs_friend() {
        return is_friend;
    }

    public void setIs_friend(int is_friend) {
        this.is_friend = is_friend;
    }

    /**
     * An int held separately from vip_data and vip_level_data; nothing here keeps these in step.
     */
    public int getIs_vip() {
        return is_vip;
    }

    public void setIs_vip(int is_vip) {
        this.is_vip = is_vip;
    }

    public int getIs_auth_phone() {
        return is_auth_phone;
    }

    public void setIs_auth_phone(int is_auth_phone) {
        this.is_auth_phone = is_auth_phone;
    }

    public int getIs_auth_video() {
        return is_auth_video;
    }

    public void setIs_auth_video(int is_auth_video) {
        this.is_auth_video = is_auth_video;
    }

    public String getMonth_income() {
        return month_income;
    }

    public void setMonth_income(String month_income) {
        this.month_income = month_income;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getHousing() {
        return housing;
    }

    public void setHousing(String housing) {
        this.housing = housing;
    }

    public String getBlood() {
        return blood;
    }

    public void setBlood(String blood) {
        this.blood = blood;
    }

    public String getCohabitation() {
        return cohabitation;
    }

    public void setCohabitation(String cohabitation) {
        this.cohabitation = cohabitation;
    }

    public ConditionFriend getCondition_friend() {
        return condition_friend;
    }

    public void setCondition_friend(ConditionFriend condition_friend) {
        this.condition_friend = condition_friend;
    }

    public String getMarriage() {
        return marriage;
    }

    public void setMarriage(String marriage) {
        this.marriage = marriage;
    }

    public CoupleInfo getCouple_info() {
        return couple_info;
    }

    public void setCouple_info(CoupleInfo couple_info) {
        this.couple_info = couple_info;
    }

    /**
     * Stored independently of couple_info, so a nonzero value does not guarantee getCouple_info()
     * is non-null.
     */
    public int getIs_couple() {
        return is_couple;
    }

    public void setIs_couple(int is_couple) {
        this.is_couple = is_couple;
    }

    public int getMatchmaker_level() {
        return matchmaker_level;
    }

    public void setMatchmaker_level(int matchmaker_level) {
        this.matchmaker_level = matchmaker_level;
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

    public int getShut_up_state() {
        return shut_up_state;
    }

    public void setShut_up_state(int shut_up_state) {
        this.shut_up_state = shut_up_state;
    }

    public String getCheck_matchmaker_status() {
        return check_matchmaker_status;
    }

    public void setCheck_matchmaker_status(String check_matchmaker_status) {
        this.check_matchmaker_status = check_matchmaker_status;
    }

    /**
     * Held as a String, unlike the int uid, so comparing it with getUid() requires converting one
     * side first.
     */
    public String getService_matchmarker_uid() {
        return service_matchmarker_uid;
    }

    public void setService_matchmarker_uid(String service_matchmarker_uid) {
        this.service_matchmarker_uid = service_matchmarker_uid;
    }

    public int getIs_send_picture() {
        return is_send_picture;
    }

    public void setIs_send_picture(int is_send_picture) {
        this.is_send_picture = is_send_picture;
    }

    public int getCan_kick() {
        return can_kick;
    }

    public void setCan_kick(int can_kick) {
        this.can_kick = can_kick;
    }

    public int getRoom_show_check_in() {
        return room_show_check_in;
    }

    /**
     * Stores any int as given. Like the other int fields, an unset value reads 0.
     */
    public void setRoom_show_check_in(int room_show_check_in) {
        this.room_show_check_in = room_show_check_in;
    }
}
