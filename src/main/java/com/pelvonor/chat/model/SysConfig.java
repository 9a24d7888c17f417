/*
 * Holds app-wide settings behind plain getter and setter pairs. Display switches and texts are
 * kept as Strings, while need_locate_permit and the three trtc ids are kept as ints. Setters store
 * whatever they are given with no check, so a field reads null (Strings) or 0 (ints) until its
 * setter runs. toString reports part of this state for logging.
 */
package com.pelvonor.chat.model;

public class SysConfig {

    /**
     * The show_* switches are Strings, not booleans, so a caller must compare their text rather
     * than test them directly.
     */
    private String first_menu;  //初始导航栏
    private String show_live_girl_level;  //直播女嘉宾是否显示魅力等级
    private String show_dating_girl_level;  //约会女嘉宾是否显示魅力等级
    private String show_chat_price; //信息文本聊价格是否显示
    private String show_dating_price; //约会价格是否显示
    private String show_girl_income; //女嘉宾收入是否显示
    /**
     * Unlike the show_* switches this flag is an int, so an unset value reads 0.
     */
    private int need_locate_permit; //是否需要获取地理位置权限
    private String copy_text;//复制内容
    private String end_talk_cdn;//通话已结束语音
    /**
     * These three ids are ints whose setters do no range check; a value never set reads 0.
     */
    private int trtc_sdk_id;
    private int trtc_id;
    private int trtc_biz_id;
    private String qq_id;
    private String wx_id;
    private String oss_buckt;

    public String getFirst_menu() {
        return first_menu;
    }

    public void setFirst_menu(String first_menu) {
        this.first_menu = first_menu;
    }

    public String getShow_live_girl_level() {
        return show_live_girl_level;
    }

    public void setShow_live_girl_level(String show_live_girl_level) {
        this.show_live_girl_level = show_live_girl_level;
    }

    public String getShow_dating_girl_level() {
        return show_dating_girl_level;
    }

    public void setShow_dating_girl_level(String show_dating_girl_level) {
        this.show_dating_girl_level = show_dating_girl_level;
    }

    public String getShow_chat_price() {
        return show_chat_price;
    }

    public void setShow_chat_price(String show_chat_price) {
        this.show_chat_price = show_chat_price;
    }

    public String getShow_dating_price() {
        return show_dating_price;
    }

    public void setShow_dating_price(String show_dating_price) {
        this.show_dating_price = show_dating_price;
    }

    public String getShow_girl_income() {
        return show_girl_income;
    }

    public void setShow_girl_income(String show_girl_income) {
        this.show_girl_income = show_girl_income;
    }

    public int getNeed_locate_permit() {
        return need_locate_permit;
    }

    public void setNeed_locate_permit(int need_locate_permit) {
        this.need_locate_permit = need_locate_permit;
    }

    public String getCopy_text() {
        return copy_text;
    }

    public void setCopy_text(String copy_text) {
        this.copy_text = copy_text;
    }

    public String getEnd_talk_cdn() {
        return end_talk_cdn;
    }

    public void setEnd_talk_cdn(String end_talk_cdn) {
        this.end_talk_cdn = end_talk_cdn;
    }

    public int getTrtc_sdk_id() {
        return trtc_sdk_id;
    }

    public void setTrtc_sdk_id(int trtc_sdk_id) {
        this.trtc_sdk_id = trtc_sdk_id;
    }

    public int getTrtc_id() {
        return trtc_id;
    }

    public void setTrtc_id(int trtc_id) {
        this.trtc_id = trtc_id;
    }

    public int getTrtc_biz_id() {
        return trtc_biz_id;
    }

    public void setTrtc_biz_id(int trtc_biz_id) {
        this.trtc_biz_id = trtc_biz_id;
    }

    public String getQq_id() {
        return qq_id;
    }

    public void setQq_id(String qq_id) {
        this.qq_id = qq_id;
    }

    public String getWx_id() {
        return wx_id;
    }

    public void setWx_id(String wx_id) {
        this.wx_id = wx_id;
    }

    public String getOss_buckt() {
        return oss_buckt;
    }

    public void setOss_buckt(String oss_buckt) {
        this.oss_buckt = oss_buckt;
    }

    @Override
    public String toString() {
        // Covers only the eight fields from first_menu through copy_text, with each String in
        // single quotes and need_locate_permit bare. A null String prints as the word null between
        // the quotes, for example first_menu='null'. The trtc ids, qq_id, wx_id and oss_buckt do
        // not appear.
        return "SysConfig{" +
                "first_menu='" + first_menu + '\'' +
                ", show_live_girl_level='" + show_live_girl_level + '\'' +
                ", show_dating_girl_level='" + show_dating_girl_level + '\'' +
                ", show_chat_price='" + show_chat_price + '\'' +
                ", show_dating_price='" + show_dating_price + '\'' +
                ", show_girl_income='" + show_girl_income + '\'' +
                ", need_locate_permit=" + need_locate_permit +
                ", copy_text='" + copy_text + '\'' +
                '}';
    }
}
