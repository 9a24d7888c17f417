/*
 * Holds one user's profile as seen from inside a room, together with a set of can_* boolean flags
 * and several int state fields, each with a getter and setter that only read or store the field.
 * Unlike RoomStateInfo, it does not implement Serializable. Any field never set keeps its Java
 * default: 0, false or null.
 */
package com.pelvonor.chat.model;

public class Room_User_Info {

    private String avatar;
    private String nickname;
    private String remark_name;
    /**
     * gender is an int here but a String in RoomStateInfo, so the two values can't be compared or
     * copied across directly.
     */
    private int gender;
    private int age;
    private int wealth_level;
    private int live_level;
    private String province;
    private String city;

    private Vip_data vip_data;
    private String sign;
    private boolean can_kick;
    private int is_admin;
    private int room_in_talk;
    /**
     * Read through isIs_fav(), while RoomStateInfo reads its own is_fav through is_fav(). The flag
     * starts as false.
     */
    private boolean is_fav;

    private boolean can_shut_up;
    /**
     * An int kept apart from the boolean can_shut_up. No method ties them together, so each one
     * must be set on its own.
     */
    private int shut_up_state;
    private boolean can_invite_talk;//是否可以邀请上麦
    /**
     * Held as a string, so the states must be compared as text ("0", "1", "2"), not as numbers. A
     * null value matches none of them.
     */
    private String can_send_invite;//0 未邀请 1 已经邀请 2 上麦拒绝
    private boolean can_close_seat;//封麦
    private boolean can_mute_seat;//禁麦
    private boolean can_stop_voice;//禁言
    private VoiceSign voice_sign;
    private int state;
    /**
     * A String here while RoomStateInfo.in_room is a long, so a flag taken from one class has to
     * be converted before it is stored in the other.
     */
    private String in_room;//麦上是否在房间

    /**
     * An int flag stored apart from club_name. A club name can therefore be present while has_club
     * is 0, or the reverse.
     */
    private int has_club;
    private String club_name;

    public String getIn_room() {
        return in_room;
    }

    public void setIn_room(String in_room) {
        this.in_room = in_room;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Vip_data getVip_data() {
        return vip_data;
    }

    public void setVip_data(Vip_data vip_data) {
        this.vip_data = vip_data;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getRemark_name() {
        return remark_name;
    }

    public void setRemark_name(String remark_name) {
        this.remark_name = remark_name;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getWealth_level() {
        return wealth_level;
    }

    public void setWealth_level(int wealth_level) {
        this.wealth_level = wealth_level;
    }

    public int getLive_level() {
        return live_level;
    }

    public void setLive_level(int live_level) {
        this.live_level = live_level;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public boolean isCan_kick() {
        return can_kick;
    }

    public void setCan_kick(boolean can_kick) {
        this.can_kick = can_kick;
    }

    public int getIs_admin() {
        return is_admin;
    }

    public void setIs_admin(int is_admin) {
        this.is_admin = is_admin;
    }

    public int getRoom_in_talk() {
        return room_in_talk;
    }

    public void setRoom_in_talk(int room_in_talk) {
        this.room_in_talk = room_in_talk;
    }

    public boolean isIs_fav() {
        return is_fav;
    }

    public void setIs_fav(boolean is_fav) {
        this.is_fav = is_fav;
    }

    public boolean isCan_shut_up() {
        return can_shut_up;
    }

    public void setCan_shut_up(boolean can_shut_up) {
        this.can_shut_up = can_shut_up;
    }

    public int getShut_up_state() {
        return shut_up_state;
    }

    public void setShut_up_state(int shut_up_state) {
        this.shut_up_state = shut_up_state;
    }

    public String getCan_send_invite() {
        return can_send_invite;
    }

    public void setCan_send_invite(String can_send_invite) {
        this.can_send_invite = can_send_invite;
    }

    public boolean isCan_invite_talk() {
        return can_invite_talk;
    }

    public void setCan_invite_talk(boolean can_invite_talk) {
        this.can_invite_talk = can_invite_talk;
    }

    public boolean isCan_close_seat() {
        return can_close_seat;
    }

    public void setCan_close_seat(boolean can_close_seat) {
        this.can_close_seat = can_close_seat;
    }

    public boolean isCan_mute_seat() {
        return can_mute_seat;
    }

    public void setCan_mute_seat(boolean can_mute_seat) {
        this.can_mute_seat = can_mute_seat;
    }

    public boolean isCan_stop_voice() {
        return can_stop_voice;
    }

    public void setCan_stop_voice(boolean can_stop_voice) {
        this.can_stop_voice = can_stop_voice;
    }

    public VoiceSign getVoice_sign() {
        return voice_sign;
    }

    public void setVoice_sign(VoiceSign voice_sign) {
        this.voice_sign = voice_sign;
    }

    public int getHas_club() {
        return has_club;
    }

    public void setHas_club(int has_club) {
        this.has_club = has_club;
    }

    public String getClub_name() {
        return club_name;
    }

    public void setClub_name(String club_name) {
        this.club_name = club_name;
    }
}
