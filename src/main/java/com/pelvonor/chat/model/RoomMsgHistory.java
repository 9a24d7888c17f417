/*
 * Wraps one public chat room history message: a type string plus a nested Data payload that holds
 * the text, timestamps, club info and a User profile. Almost every sender getter reads through
 * data.getUser(), so a message whose data or user is null throws NullPointerException on those
 * calls. getSpannableString compares the sender uid with the logged-in user id to pick which text
 * to render. The club setters on Data copy each value into the enclosing message as well, so both
 * the payload and the CommonChatEntity superclass hold the same club name and level.
 */
package com.pelvonor.chat.model;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.CommonChatEntity;

import java.io.Serializable;
import java.util.List;

/**
 * 公聊区历史消息
 */
public class RoomMsgHistory extends CommonChatEntity implements Serializable{

    /**
     * Only stored and returned here; no method in this class reads it to change behaviour.
     */
    private String type;
    private Data data;

    /**
     * Defaults to VIDEO for every new message until setUi_type replaces it; a null argument is
     * stored as given.
     */
    private UIType ui_type = UIType.VIDEO;

    public UIType getUi_type() {
        return ui_type;
    }

    public void setUi_type(UIType ui_type) {
        this.ui_type = ui_type;
    }

    public void setData(Data data){
        this.data = data;
    }

    public Data getData(){
        return this.data;
    }

    public void setType(String type){
        this.type = type;
    }

    /**
     * Like the other sender getters below, this has no fallback: it assumes data and its user were
     * both populated, for example by the setters or by a parser.
     */
    public String getSenderName() {
        return data.getUser().getNickname();
    }

    public String getContent() {
        return data.getContent();
    }

    public String getType() {
        return type;
    }

    public long getUid() {
        return data.getUser().getUid();
    }

    /**
     * 贵族
     * @return
     */
    @Override
    public int getWealth_level() {
        // Overrides the CommonChatEntity value, so the level always comes from the nested user
        // rather than from anything stored in the superclass.
        return data.getUser().getWealth_level();
    }

    /**
     * 主播等级
     * @return
     */
    public int getLive_level() {
        return data.getUser().getLive_level();
    }

    /**
     * 性别
     * @return
     */
    public int getGender() {
        return data.getUser().getGender();
    }

    /**
     * 爵位，VIP
     * @return
     */
    public Vip_data getVip_data() {
        return data.getUser().getVip_data();
    }

    /**
     * 守护等级
     * @return
     */
    public Ward_data getWard_data(){
        return data.getUser().getWard_data();
    }

    /**
     * 头像
     * @return
     */
    public String getAvatar(){
        return data.getUser().getAvatar();
    }

    /**
     * CP标识
     * @return
     */
    public CoupleInfo getCouple_info() {
        return data.getUser().getCouple_info();
    }

    /**
     * 红娘标识
     * @return
     */
    public int getMatchmaker_level(){
        return data.getUser().getMatchmaker_level();
    }

    /**
     * 女神标识
     * @return
     */
    public List<String> getRole(){
        return data.getUser().getRole();
    }

    /**
     * Passes straight to CommonChatEntity; Data.setClub_name and Data.setClub_level call these two
     * methods so the club fields reach the superclass.
     */
    public void setClub_name(String club_name){
        super.setClub_name(club_name);
    }

    public void setClub_level(int club_level){
        super.setClub_level(club_level);
    }

    /**
     * 守护标识
     * @return
     */
    public GuardInfo getGuard_info(){
        return data.getUser().getGuard_info();
    }

    /**
     * 小天使标识
     * @return
     */
    public int getIs_angel(){
        return data.getUser().getIs_angel();
    }
    //----------------------------------------------------------------------------------------------

    /**
     * 详见CommonChatEntity
     * @param context
     * @return
     */
    @Override
    public SpannableStringBuilder getSpannableString(Context context) {

        // The current user's id is read fresh from the PreferenceManager singleton on each call,
        // so a change of login affects later renders of the same message.
        long myId = PreferenceManager.getInstance().getUserId();

        String content = "";

        // Raw text is shown only for the viewer's own messages. For example, with myId 42, a
        // message from uid 42 whose raw_content is non-null renders raw_content, while the same
        // message from uid 7 renders content even when raw_content is set. Only null is checked,
        // so an empty raw_content still wins over content.
        if (getUid() == myId) {//如果是自己发的才显示原文
            if (getData().getRaw_content() != null) {
                content = getData().getRaw_content();
            } else {
                content = getContent();
            }
        } else {
            content = getContent();
        }

        // The text is wrapped without any spans; the builder is returned so callers can append or
        // style further parts.
        SpannableString spannableString = new SpannableString(content);

        return new SpannableStringBuilder(spannableString);
    }

    /**
     * Declared as a non-static inner class, so each Data is tied to an enclosing RoomMsgHistory,
     * which its club setters reach through RoomMsgHistory.this.
     */
    class Data implements Serializable{
        long created_at;
        String content;
        User user;

        public String getRaw_content() {
            return raw_content;
        }

        public void setRaw_content(String raw_content) {
            this.raw_content = raw_content;
        }

        /**
         * Read only by getSpannableString, and only when the sender is the current user.
         */
        String raw_content;

        public String getContent(){
            return this.content;
        }

        public long getCreated_at(){
            return this.created_at;
        }

        public User getUser(){
            return this.user;
        }

        public void setContent(String content){
            this.content = content;
        }

        public void setCreated_at(long created_at){
            this.created_at = created_at;
        }

        public void setUser(User user){
            this.user = user;
        }

        private String club_name;
        private int club_level;

        public String getClub_name() {
            return club_name;
        }

        public void setClub_name(String club_name) {
            this.club_name = club_name;
            // The mirror happens only through this setter; code that assigns club_name directly
            // leaves the outer entity's club name unchanged.
            RoomMsgHistory.this.setClub_name(club_name);
        }

        public int getClub_level() {
            return club_level;
        }

        public void setClub_level(int club_level) {
            this.club_level = club_level;
            // Same mirroring as setClub_name: the level is kept in this payload and pushed into
            // the enclosing message's superclass field.
            RoomMsgHistory.this.setClub_level(club_level);
        }

        /**
         * Sender profile for the message; squad_name has accessors here but no getter on the outer
         * class exposes it, so callers must go through getData().getUser().
         */
        class User implements Serializable{
            int wealth_level;
            String nickname;
            long uid;
            int gender;
            int live_level;
            Ward_data ward_data;
            private CoupleInfo couple_info;
            private String avatar;
            Vip_data vip_data;
            private int matchmaker_level;
            List<String> role;
            private String squad_name;
            private GuardInfo guard_info;

            private int is_angel;

            public GuardInfo getGuard_info() {
                return guard_info;
            }

            public void setGuard_info(GuardInfo guard_info) {
                this.guard_info = guard_info;
            }

            public CoupleInfo getCouple_info() {
                return couple_info;
            }

            public void setCouple_info(CoupleInfo couple_info) {
                this.couple_info = couple_info;
            }

            public int getLive_level(){
                return this.live_level;
            }

            public String getNickname(){
                return this.nickname;
            }

            public long getUid(){
                return this.uid;
            }

            public int getWealth_level(){
                return this.wealth_level;
            }

            public void setLive_level(int live_level){
                this.live_level = live_level;
            }

            public void setNickname(String nickname){
                this.nickname = nickname;
            }

            public void setUid(long uid){
                this.uid = uid;
            }

            public void setWealth_level(int wealth_level){
                this.wealth_level = wealth_level;
            }

            public int getGender() {
                return gender;
            }

            public void setGender(int gender) {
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

            public String getAvatar() {
                return avatar;
            }

            public void setAvatar(String avatar) {
                this.avatar = avatar;
            }

            public int getMatchmaker_level() {
                return matchmaker_level;
            }

            public void setMatchmaker_level(int matchmaker_level) {
                this.matchmaker_level = matchmaker_level;
            }

            public int getIs_angel() {
                return is_angel;
            }

            public void setIs_angel(int is_angel) {
                this.is_angel = is_angel;
            }
        }
    }

    /**
     * The room id is never taken from the payload; every history message reports an empty string.
     */
    @Override
    public String getRoom_id() {
        return "";
    }

}
