/*
 * Keeps the app's persistent settings in one private SharedPreferences file: login identity, guest
 * identity, server domains, feature switches, one-time UI markers, counters and per-user or
 * per-item flags. Call init once with a Context before any getInstance call, or getInstance
 * throws. The single instance's constructor fills static fields with the preferences and one
 * Editor. Every setter puts through that shared Editor and commits synchronously, and every getter
 * reads the preferences directly with its own default. Some keys join a constant prefix to an
 * index, key or uid, so one constant covers many stored entries.
 */
package com.pelvonor.chat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * 剥离了具体需求的一个通用的SharedPreferencesHelper类 操作SharedPreferences都是用此类
 */
public class PreferenceManager {

    /**
     * The only instance. Only init assigns it and nothing resets it, so a later init with another
     * Context has no effect.
     */
    private static PreferenceManager mPreferenceManager;
    /**
     * Static and assigned only by the constructor. Every getter reads it, so it stays null until
     * init has run.
     */
    private static SharedPreferences mSharedPreferences;
    /**
     * One Editor shared by all setters. Each setter chains put with commit, so the value is on
     * disk before the setter returns. The boolean that commit returns is discarded everywhere.
     */
    private static SharedPreferences.Editor editor;

    /**
     * Name of the backing file. clear() and every key below act only inside this file.
     */
    private static final String PREFERENCE_NAME = "saveInfo";

    /**
     * The stored key is the string value, not the constant's name, including trailing underscores.
     * Changing any key value here leaves data saved under the old value unreachable.
     */
    private static final String SHARED_KEY_USER_ID_ = "SHARED_KEY_USER_ID_";
    private static final String SHARED_KEY_USER_TOKEN = "SHARED_KEY_USER_TOKEN";
    private static final String SHARED_KEY_USER_TLS_SIGN = "SHARED_KEY_USER_TLS_SIGN";
    private static final String SHARED_KEY_USER_GENDER = "SHARED_KEY_USER_GENDER";
    private static final String SHARED_KEY_USER_MARKER_LEVEL = "SHARED_KEY_USER_MARKER_LEVEL";
    private static final String SHARED_KEY_USER_NICKNAME = "SHARED_KEY_USER_NICKNAME";
    private static final String SHARED_KEY_USER_AVATAR = "SHARED_KEY_USER_AVATAR";


    /**
     * Read with a default of true, so a fresh install or a cleared store reports online until
     * setOnline(false) is called.
     */
    private static final String _ONLINE_ = "_ONLINE_";
    private static final String _FIRST_INSTALL_ = "_FIRST_INSTALL_";

    /**
     * Only setFileDomain and getFileDomain touch this entry. It reads as an empty string when
     * absent.
     */
    private static final String _FILE_DOMAIN_ = "_FILE_DOMAIN_";//文件域名
    private static final String _DOMAIN_ = "_DOMAIN_";//域名

    /**
     * Used as a prefix: setMsgTopNotifyVisibility appends index then position to it.
     */
    private static final String _MSG_TOP_NOTIFY_VISIBILITY = "_MSG_TOP_NOTIFY_VISIBILITY";
    /**
     * Used as a prefix with an index appended, giving one stored id per index.
     */
    private static final String _MSG_TOP_NOTIFY = "_MSG_TOP_NOTIFY";

    /**
     * Used as a prefix with a caller-supplied key appended, giving one visibility string per key.
     */
    private static final String _P2P_TIP_ = "_P2P_TIP_";
    /**
     * Used as a prefix with the same kind of caller key as the P2P tip entry, giving one stored id
     * per key.
     */
    private static final String _P2P_TIP_ID_ = "_P2P_TIP_ID_";

    private static final String _ANONYMOUS_SEND_ = "_ANONYMOUS_SEND_";

    private static final String _PHOTO_PROMPT_PAY_ = "_PHOTO_PROMPT_PAY_";
    private static final String _VIDEO_PROMPT_PAY_ = "_VIDEO_PROMPT_PAY_";
    /**
     * The key value says "button" while the constant name says "BOTTOM". The value is what is
     * stored, so keep it unchanged.
     */
    private static final String _IS_CLICKED_ROOM_SHARE_BOTTOM_ = "_is_clicked_room_share_button_";

    private static final String _FAKE_AVCHAT_REQUIRE_ = "_fake_avchat_require_";//音视频

    /**
     * Read with a default of 1, not 0, when nothing has been stored yet.
     */
    private static final String _ROOM_BEAUTY_STYLE_ = "_room_beauty_style_";//房间美颜 样式
    /**
     * Holds a string set written and read with putStringSet and getStringSet.
     */
    private static final String _ROOM_BEAUTY_SET_ = "_room_beauty_set_";//房间美颜 设置

    /**
     * Read with a default of -1, so a stored 0 can be told apart from never having been set.
     */
    private static final String _RECHARGE_PRE_SELECTED_ = "_recharge_pre_selected_";

    private static final String _BAG_NEW_TIP_ = "_bag_new_tip_";//背包礼物 NEW 标识

    private static final String _ROOM_GIFT_FILE_ = "_ROOM_GIFT_FILE_";//礼物文件版本
    /**
     * Read with a default of 10 when absent. The unit is not shown by this code.
     */
    private static final String _DATING_NEXT_TIME_ = "_dating_next_time_";//约会倒计时时长
    private static final String _DATING_TIME_DISPLAY_ = "_dating_time_display_";//约会倒计时显示

    private static final String _FIRST_MENU_ = "_first_menu_";//tab栏显示第一项

    private static final String _SHOW_DATING_PRICE_ = "_show_dating_price_";//是否显示1v1陪伴

    private static final String _SHOW_GIRL_INCOME_ = "_show_girl_income_";//邀请女主播

    private static final String _BURIED_POINT_UUID_ = "_buried_point_uuid_";//埋点uuid

    /**
     * Unlike most keys, the value has no surrounding underscores. It is stored as a boolean even
     * though its setter takes an int.
     */
    private static final String _NEED_LOCATE_PERMIT_ = "need_locate_permit";//定位授权

    private static final String _ROOM_ENTER_COVER_ = "_room_enter_cover_";

    /**
     * Combined with a uid so launch counts are kept per user.
     */
    private static final String _LAUNCHER_COUNT_ = "_launcher_count_";
    private static final String _FIRST_LAUNCHER_TIME_ = "_first_launcher_time_";

    private static final String _SHOW_CAPTCHA_PHONE_ = "_SHOW_CAPTCHA_PHONE_";
    private static final String _SHOW_CAPTCHA_QQ_ = "_SHOW_CAPTCHA_QQ_";
    private static final String _SHOW_CAPTCHA_WX_ = "_SHOW_CAPTCHA_WX_";

    /**
     * Holds a string set. Its getter returns the stored set without copying it.
     */
    private static final String _WHITE_DOMAIN_ = "_WHITE_DOMAIN_";

    private static final String _INDEX_DATING_ = "_INDEX_DATING_";

    private static final String _CHAT_LIST_MESSAGE_ERROR_ = "_chat_list_message_error_";//聊天消息错误

    private static final String _SPLASH_AD_ = "_SPLASH_AD_";

    private static final String _NOTICE_UNREAD_COUNT_ = "_notice_unread_count_";//通知未读消息数

    private static final String _STAFF_UID_ = "_STAFF_UID_";

    private static final String _IS_SHOWED_MAKE_MONEY_GUIDE = "_is_showed_make_money_guide_";

    private static final String _END_TALK_CDN_ = "_end_talk_cdn_";//挂电话广告

    /**
     * The constant spells "VOIDE". setSettingVoideNotice and getSettingVoiceNotice still share
     * this one key.
     */
    private static final String _SETTING_VOIDE_NOTICE = "_SETTING_VOIDE_NOTICE";//语音通知
    private static final String _SETTING_VIBRATION_NOTICE = "_SETTING_VIBRATION_NOTICE";//震动通知

    private static final String _COMMENT_PERMISSION_ = "_comment_permission";//评论权限

    private static final String _SLOT_MACHINE_SOUND_ = "_slot_machine_sound_";//老虎机音效

    private static final String _CHAT_PUSH_NOTICE_ = "_chat_push_notice_";//私信推送

    private static final String _ZEGO_DATA_DOMAIN_ = "_zego_data_domain_";//即构流量

    private static final String _ZEGO_DATA_ENABLE_ = "_zego_data_enable_";

    private static final String _ZEGO_DATA_ENABLE_PREFIX_ = "_zego_data_enable_prefix_";

    private static final String _LATITUDE_ = "_latitude_";//纬度

    private static final String _LONGITUDE_ = "_longitude_";//经度

    private static final String _FANS_CLUB_PICK_ = "_fans_club_pick_";

    private static final String _CITY_ = "_city_";//城市

    private static final String _INFO_SAFE_ = "_info_safe_";//个人信息安全

    private static final String _LIAN_SONG_TI_SHI_YU_ = "_lian_song_ti_shi_yu_";//连送提示语

    private static final String _SHOW_NEW_GIFT_ = "_show_new_gift_";//最新的礼物

    /**
     * Guest identity uses its own keys, so saving guest values never overwrites the
     * SHARED_KEY_USER_* entries.
     */
    private static final String _IS_GUEST_ = "_is_guest_";
    private static final String _GUEST_TLS_UID_ = "_guest_tls_uid_";
    private static final String _GUEST_TLS_SIGN_ = "_guest_tls_sign_";
    
    /**
     * Private, so only init can build the instance. The Context is used only to open the file in
     * MODE_PRIVATE and is not kept. MODE_PRIVATE is a static constant reached through the
     * instance.
     */
    private PreferenceManager(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, context.MODE_PRIVATE);
        editor = mSharedPreferences.edit();
    }

    /**
     * Synchronized, so concurrent first calls create one instance. Only the first caller's Context
     * is used.
     */
    public static synchronized void init(Context context) {
        if (null == mPreferenceManager) {
            mPreferenceManager = new PreferenceManager(context);
        }
    }

    /**
     * Throws a RuntimeException until init has been called. After that it always returns the same
     * object.
     */
    public static synchronized PreferenceManager getInstance() {
        if (null == mPreferenceManager) {
            throw new RuntimeException("please init first!");
        }
        return mPreferenceManager;
    }

    /**
     * Removes every key in the file: user identity, guest identity, domains and all flags.
     * Afterwards each getter returns its default, for example getOnline and getFirstInstall both
     * return true.
     */
    public void clear() {
        editor.clear().commit();
    }

    public void setUserId(int userId) {
        // A missing user id reads back as 0, so a stored 0 and an absent id look the same to
        // callers.
        editor.putInt(SHARED_KEY_USER_ID_, userId).commit();
    }

    public int getUserId() {
        return mSharedPreferences.getInt(SHARED_KEY_USER_ID_, 0);
    }

    /**
     * By the SharedPreferences contract, putString with null removes the key, so getUserToken then
     * returns the empty string default.
     */
    public void setUserToken(String token) {
        editor.putString(SHARED_KEY_USER_TOKEN, token).commit();
    }

    public String getUserToken() {
        return mSharedPreferences.getString(SHARED_KEY_USER_TOKEN, "");
    }

    public void setUserTlsSign(String tlsSign) {
        editor.putString(SHARED_KEY_USER_TLS_SIGN, tlsSign).commit();
    }

    public String getUserTlsSign() {
        return mSharedPreferences.getString(SHARED_KEY_USER_TLS_SIGN, "");
    }

    public void setUserGender(int gender) {
        editor.putInt(SHARED_KEY_USER_GENDER, gender).commit();
    }

    public int getUserGender() {
        return mSharedPreferences.getInt(SHARED_KEY_USER_GENDER, 0);
    }

    public void setUserMarkerLevel(int markerLevel) {
        editor.putInt(SHARED_KEY_USER_MARKER_LEVEL, markerLevel).commit();
    }

    public int getUserMarkerLevel() {
        return mSharedPreferences.getInt(SHARED_KEY_USER_MARKER_LEVEL, 0);
    }

    public void setUserNickName(String nickName) {
        editor.putString(SHARED_KEY_USER_NICKNAME, nickName).commit();
    }

    public String getUserNickName() {
        return mSharedPreferences.getString(SHARED_KEY_USER_NICKNAME, "");
    }

    public void setUserAvatar(String avatar) {
        editor.putString(SHARED_KEY_USER_AVATAR, avatar).commit();
    }

    public String getUserAvatar() {
        return mSharedPreferences.getString(SHARED_KEY_USER_AVATAR, "");
    }

    public void setOnline(boolean isOnline) {
        editor.putBoolean(_ONLINE_, isOnline).commit();
    }

    public boolean getOnline() {
        return mSharedPreferences.getBoolean(_ONLINE_, true);
    }

    public void setFirstInstall(boolean isFirstInstall) {
        editor.putBoolean(_FIRST_INSTALL_, isFirstInstall).commit();
    }

    public boolean getFirstInstall() {
        // The default is true, so the value reads as first install until a caller explicitly
        // stores false.
        return mSharedPreferences.getBoolean(_FIRST_INSTALL_, true);
    }

    public void setMsgTopNotifyVisibility(int index, int position, boolean visibility) {
        // The key is built by string concatenation. For example, index 1 and position 23 give
        // "_MSG_TOP_NOTIFY_VISIBILITY123". Reads must pass the same pair to find the entry.
        editor.putBoolean(_MSG_TOP_NOTIFY_VISIBILITY + index + position, visibility).commit();
    }

    public boolean getMsgTopNotifyVisibility(int index, int position) {
        // An entry that was never written reads as true, meaning visible.
        return mSharedPreferences.getBoolean(_MSG_TOP_NOTIFY_VISIBILITY + index + position, true);
    }

    public void setMsgTopNotifyId(int index, int id) {
        editor.putInt(_MSG_TOP_NOTIFY + index, id).commit();
    }

    /**
     * With index 2, the key is "_MSG_TOP_NOTIFY2". It returns 0 when nothing has been stored for
     * that index.
     */
    public int getMsgTopNotifyId(int index) {
        return mSharedPreferences.getInt(_MSG_TOP_NOTIFY + index, 0);
    }

    public void setSettingVoideNotice(boolean voideNotice) {
        editor.putBoolean(_SETTING_VOIDE_NOTICE, voideNotice).commit();
    }

    /**
     * Reads the key written by setSettingVoideNotice. The default is false.
     */
    public boolean getSettingVoiceNotice() {
        return mSharedPreferences.getBoolean(_SETTING_VOIDE_NOTICE, false);
    }

    public void setSettingVibrationNotice(boolean vibrationNotice) {
        editor.putBoolean(_SETTING_VIBRATION_NOTICE, vibrationNotice).commit();
    }

    public boolean getSettingVibrationNotice() {
        return mSharedPreferences.getBoolean(_SETTING_VIBRATION_NOTICE, false);
    }

    public void setAnonymous(boolean anonymous) {
        editor.putBoolean(_ANONYMOUS_SEND_, anonymous).commit();
    }

    public boolean getAnonymous() {
        // Defaults to true, so anonymous sending is on until it is stored as false.
        return mSharedPreferences.getBoolean(_ANONYMOUS_SEND_, true);
    }

    public void setPhotoPromptPay(boolean photoPromptPay) {
        editor.putBoolean(_PHOTO_PROMPT_PAY_, photoPromptPay).commit();
    }

    public boolean getPhotoPromptPay() {
        return mSharedPreferences.getBoolean(_PHOTO_PROMPT_PAY_, false);
    }

    public void setVideoPromptPay(boolean videoPromptPay) {
        editor.putBoolean(_VIDEO_PROMPT_PAY_, videoPromptPay).commit();
    }

    public boolean getVideoPromptPay() {
        return mSharedPreferences.getBoolean(_VIDEO_PROMPT_PAY_, false);
    }

    public void setP2PTip(String key, String visibility) {
        // Stores the visibility as free text. A null key is still concatenated and becomes the
        // suffix "null".
        editor.putString(_P2P_TIP_ + key, visibility).commit();
    }

    public String getP2PTip(String key) {
        // Returns the literal "VISIBLE" for any key that has no stored value.
        return mSharedPreferences.getString(_P2P_TIP_ + key, "VISIBLE");
    }

    public void setP2PTipId(String key, int id) {
        editor.putInt(_P2P_TIP_ID_ + key, id).commit();
    }

    public int getP2PTipId(String key) {
        return mSharedPreferences.getInt(_P2P_TIP_ID_ + key, 0);
    }

    public void setNeedQueryAvchatInfo(boolean isRequire) {
        editor.putBoolean(_FAKE_AVCHAT_REQUIRE_, isRequire).commit();
    }

    public boolean getNeedQueryAvchatInfo() {
        // Defaults to true until a caller stores false.
        return mSharedPreferences.getBoolean(_FAKE_AVCHAT_REQUIRE_, true);
    }

    public void setRoomBeautyStyle(int beautyStyle) {
        editor.putInt(_ROOM_BEAUTY_STYLE_, beautyStyle).commit();
    }

    public int getRoomBeautyStyle() {
        return mSharedPreferences.getInt(_ROOM_BEAUTY_STYLE_, 1);
    }

    public void setRoomBeautySet(Set<String> beautySet) {
        // Per the SharedPreferences contract, passing null removes the entry. The getter then
        // yields an empty set.
        editor.putStringSet(_ROOM_BEAUTY_SET_, beautySet).commit();
    }

    public Set<String> getRoomBeautySet() {
        // Empty default, used when the key has never been written.
        Set<String> setBeautySet = new HashSet<>();
        // Copies the stored set into a new HashSet, so callers may modify the result without
        // touching the set that SharedPreferences holds.
        return new HashSet<>(mSharedPreferences.getStringSet(_ROOM_BEAUTY_SET_, setBeautySet));
    }

    public void setRechargePreSelected(int preSelected) {
        editor.putInt(_RECHARGE_PRE_SELECTED_, preSelected).commit();
    }

    public int getRechargePreSelect(){
        return mSharedPreferences.getInt(_RECHARGE_PRE_SELECTED_, -1);
    }

    public void setBagNewTip(String args) {
        editor.putString(_BAG_NEW_TIP_, args).commit();
    }

    public String getBagNewTip() {
        return mSharedPreferences.getString(_BAG_NEW_TIP_, "");
    }

    public void setGiftFileInfo(String fileInfo) {
        editor.putString(_ROOM_GIFT_FILE_, fileInfo).commit();
    }

    public String getGiftFileInfo() {
        return mSharedPreferences.getString(_ROOM_GIFT_FILE_, "");
    }

    public void setDatingNextTime(int datingNextTime) {
        editor.putInt(_DATING_NEXT_TIME_, datingNextTime).commit();
    }

    public int getDatingNextTime() {
        // Falls back to 10 when the key is absent.
        return mSharedPreferences.getInt(_DATING_NEXT_TIME_, 10);
    }

    public void  setDatingTimeDisplay(int datingTimeDisplay) {
        editor.putInt(_DATING_TIME_DISPLAY_, datingTimeDisplay).commit();
    }

    public int getDatingTimeDisplay() {
        // Falls back to 1 when the key is absent.
        return mSharedPreferences.getInt(_DATING_TIME_DISPLAY_, 1);
    }

    public void setFirstMenu(String menu) {
        editor.putString(_FIRST_MENU_, menu).commit();
    }

    public String getFirstMenu() {
        // Stored as a String. The default is the text "0", not an int.
        return mSharedPreferences.getString(_FIRST_MENU_, "0");
    }

    public void setShowDatingPrice(String show) {
        editor.putString(_SHOW_DATING_PRICE_,show).commit();
    }

    public String getShowDatingPrice(){
        return mSharedPreferences.getString(_SHOW_DATING_PRICE_,"0");
    }

    public void setShowGirlIncome(String show){
        editor.putString(_SHOW_GIRL_INCOME_,show).commit();
    }

    public String getShowGirlIncome(){
        return mSharedPreferences.getString(_SHOW_GIRL_INCOME_,"0");
    }

    public void setBuriedPointUuid(String buriedPointUuid) {
        editor.putString(_BURIED_POINT_UUID_, buriedPointUuid).commit();
    }

    public String getBuriedPointUuid() {
        return mSharedPreferences.getString(_BURIED_POINT_UUID_, "");
    }

    public void setNeedLocatePermit(int needLocatePermit) {
        // Converts the int to a boolean. Only 1 stores true; 0, 2 and -1 all store false.
        editor.putBoolean(_NEED_LOCATE_PERMIT_, needLocatePermit == 1).commit();
    }

    public boolean getNeedLocatePermit() {
        // Reads true when nothing is stored, so until setNeedLocatePermit runs this reports true.
        return mSharedPreferences.getBoolean(_NEED_LOCATE_PERMIT_, true);
    }

    public void setRoomEnterCover(String url) {
        editor.putString(_ROOM_ENTER_COVER_, url).commit();
    }

    public String getRoomEnterCover() {
        return mSharedPreferences.getString(_ROOM_ENTER_COVER_, "");
    }

    public void setLauncherCount(String uid, int count) {
        // With uid "42", the key is "_launcher_count_42", one counter per uid. A null uid becomes
        // the suffix "null".
        editor.putInt(_LAUNCHER_COUNT_ + uid, count).commit();
    }

    public int getLauncherCount(String uid) {
        // Returns 0 for a uid never counted. Callers incrementing the count read it, add one and
        // store it again.
        return mSharedPreferences.getInt(_LAUNCHER_COUNT_ + uid, 0);
    }

    public void setFirstLauncherTime(String uid, long time) {
        // Stored as a long under the prefix plus uid. Reads 0 when unset.
        editor.putLong(_FIRST_LAUNCHER_TIME_ + uid, time).commit();
    }

    public long getFirstLauncherTime(String uid) {
        return mSharedPreferences.getLong(_FIRST_LAUNCHER_TIME_ + uid, 0);
    }

    public void setShowCaptchaPhone(String phone){
        editor.putString(_SHOW_CAPTCHA_PHONE_, phone).commit();
    }

    public String getShowCaptchaPhone(){
        // Each of the three captcha switches defaults to the text "1" when nothing is stored.
        return mSharedPreferences.getString(_SHOW_CAPTCHA_PHONE_, "1");
    }

    public void setShowCaptchaQq(String qq){
        editor.putString(_SHOW_CAPTCHA_QQ_, qq).commit();
    }

    public String getShowCaptchaQq(){
        return mSharedPreferences.getString(_SHOW_CAPTCHA_QQ_, "1");
    }

    public void setShowCaptchaWx(String wx){
        editor.putString(_SHOW_CAPTCHA_WX_, wx).commit();
    }

    public String getShowCaptchaWx(){
        return mSharedPreferences.getString(_SHOW_CAPTCHA_WX_, "1");
    }

    public void setFileDomain(String domain) {
        editor.putString(_FILE_DOMAIN_, domain).commit();
    }

    public String getFileDomain() {
        return mSharedPreferences.getString(_FILE_DOMAIN_, "");
    }

    public void setDomain(String domain) {
        editor.putString(_DOMAIN_, domain).commit();
    }

    public String getDomain() {
        return mSharedPreferences.getString(_DOMAIN_, "");
    }

    public void setWhiteDomain(Set<String> domains) {
        editor.putStringSet(_WHITE_DOMAIN_, domains).commit();
    }

    public Set<String> getWhiteDomain() {
        // Unlike getRoomBeautySet, this returns the set from the preferences without copying it.
        // SharedPreferences does not permit modifying a set obtained from getStringSet.
        return mSharedPreferences.getStringSet(_WHITE_DOMAIN_, new HashSet<String>());
    }

    public void setIndexDating(String domain) {
        editor.putString(_INDEX_DATING_, domain).commit();
    }

    public String getIndexDating() {
        return mSharedPreferences.getString(_INDEX_DATING_, "");
    }

    public void setChatListMessageError(int uid, boolean isError) {
        // An int uid is appended to the prefix. For example, uid 7 gives
        // "_chat_list_message_error_7".
        editor.putBoolean(_CHAT_LIST_MESSAGE_ERROR_ + uid, isError).commit();
    }

    public boolean getChatListMessageError(int uid) {
        // A uid never marked reads as false.
        return mSharedPreferences.getBoolean(_CHAT_LIST_MESSAGE_ERROR_ + uid, false);
    }

    public void setSplashAd(String url) {
        editor.putString(_SPLASH_AD_, url).commit();
    }

    public String getSplashAd() {
        return mSharedPreferences.getString(_SPLASH_AD_, "");
    }

    public void setNoticeUnreadCount(int count) {
        editor.putInt(_NOTICE_UNREAD_COUNT_, count).commit();
    }

    public int getNoticeUnreadCount() {
        return mSharedPreferences.getInt(_NOTICE_UNREAD_COUNT_, 0);
    }

    public void setStaffUid(String uid) {
        editor.putString(_STAFF_UID_, uid).commit();
    }

    public String getStaffUid() {
        return mSharedPreferences.getString(_STAFF_UID_, "");
    }

    public void setEndTalkCdn(String cdn) {
        editor.putString(_END_TALK_CDN_, cdn).commit();
    }

    public String getEndTalkCdn() {
        // Defaults to the text "0", not an empty string.
        return mSharedPreferences.getString(_END_TALK_CDN_, "0");
    }

    public void setCommentPermission(int permission){
        editor.putInt(_COMMENT_PERMISSION_, permission).commit();
    }

    public int getCommentPermission(){
        return mSharedPreferences.getInt(_COMMENT_PERMISSION_, 0);
    }

    public void setSlotMachineSound(int sound) {
        editor.putInt(_SLOT_MACHINE_SOUND_, sound).commit();
    }

    public int getSlotMachineSound() {
        // Defaults to 1 when the key is absent.
        return mSharedPreferences.getInt(_SLOT_MACHINE_SOUND_, 1);
    }

    public void setChatPushNotice(int isPushNotice) {
        editor.putInt(_CHAT_PUSH_NOTICE_, isPushNotice).commit();
    }

    public int getChatPushNotice() {
        // Stored as an int rather than a boolean. Defaults to 1.
        return mSharedPreferences.getInt(_CHAT_PUSH_NOTICE_, 1);
    }

    public void setZegoDataDomain(String domains) {
        editor.putString(_ZEGO_DATA_DOMAIN_, domains).commit();
    }

    public String getZegoDataDomain() {
        return mSharedPreferences.getString(_ZEGO_DATA_DOMAIN_, "");
    }

    public void setZegoDataEnable(String enable) {
        editor.putString(_ZEGO_DATA_ENABLE_, enable).commit();
    }

    public String getZegoDataEnable() {
        // Returns an empty string when unset, like the other two Zego-named entries.
        return mSharedPreferences.getString(_ZEGO_DATA_ENABLE_, "");
    }

    public void setZegoDataEnablePrefix(String enablePrefix) {
        editor.putString(_ZEGO_DATA_ENABLE_PREFIX_, enablePrefix).commit();
    }

    public String getZegoDataEnablePrefix() {
        return mSharedPreferences.getString(_ZEGO_DATA_ENABLE_PREFIX_, "");
    }

    public void setLatitude(String latitude) {
        editor.putString(_LATITUDE_, latitude).commit();
    }

    public String getLatitude() {
        // Latitude and longitude are stored as text, each defaulting to "0". Callers must parse
        // them.
        return mSharedPreferences.getString(_LATITUDE_, "0");
    }

    public void setLongitude(String longitude) {
        editor.putString(_LONGITUDE_, longitude).commit();
    }

    public String getLongitude() {
        return mSharedPreferences.getString(_LONGITUDE_, "0");
    }

    public void setFansClubPick(String fansClubPick) {
        editor.putString(_FANS_CLUB_PICK_, fansClubPick).commit();
    }

    public String getFansClubPick() {
        return mSharedPreferences.getString(_FANS_CLUB_PICK_, "");
    }

    public void setCity(String city) {
        editor.putString(_CITY_, city).commit();
    }

    public String getCity() {
        return mSharedPreferences.getString(_CITY_, "");
    }

    public void setShowInfoSafe(boolean isShowInfoSafe) {
        editor.putBoolean(_INFO_SAFE_, isShowInfoSafe).commit();
    }

    public boolean getShowInfoSafe() {
        return mSharedPreferences.getBoolean(_INFO_SAFE_, false);
    }

    public void setIsShowedMakeMoneyGuide(boolean isShowedMakeMoneyGuide) {
        editor.putBoolean(_IS_SHOWED_MAKE_MONEY_GUIDE, isShowedMakeMoneyGuide).commit();
    }

    public boolean getIsShowedMakeMoneyGuide() {
        return mSharedPreferences.getBoolean(_IS_SHOWED_MAKE_MONEY_GUIDE, false);
    }

    public boolean getLianSongTiShiYu(){
        // Defaults to true, unlike most boolean flags here.
        return  mSharedPreferences.getBoolean(_LIAN_SONG_TI_SHI_YU_,true);
    }

    public void setLianSongTiShiYu(boolean isLianSongTiShiYu){
        editor.putBoolean(_LIAN_SONG_TI_SHI_YU_,isLianSongTiShiYu).commit();
    }

    public int getShowNewGift(){
        // Returns 0 when no value has been stored.
        return mSharedPreferences.getInt(_SHOW_NEW_GIFT_,0);
    }

    public void setShowNewGift(int newGift){
        // Reaches the same static Editor through the class name. It behaves the same as the other
        // setters.
        PreferenceManager.editor.putInt(_SHOW_NEW_GIFT_,newGift).commit();
    }

    public boolean isGuest() {
        // A fresh or cleared store reports false, a non-guest session.
        return mSharedPreferences.getBoolean(_IS_GUEST_, false);
    }

    public void setGuest(boolean isGuest) {
        editor.putBoolean(_IS_GUEST_, isGuest).commit();
    }

    public int getGuestTlsUid(){
        // Returns 0 when no guest uid has been stored.
        return mSharedPreferences.getInt(_GUEST_TLS_UID_,0);
    }
    public void setGuestTlsUid(int uid){
        editor.putInt(_GUEST_TLS_UID_,uid).commit();
    }

    public String getGuestTlsSign(){
        // Returns an empty string when no guest sign has been stored.
        return mSharedPreferences.getString(_GUEST_TLS_SIGN_,"");
    }

    public void setGuestTlsSign(String tlsSign){
        editor.putString(_GUEST_TLS_SIGN_,tlsSign).commit();
    }

    public boolean isClickedRoomShareButton(){
        // Reads the key whose value ends in "button". Returns false until the setter stores true.
        return mSharedPreferences.getBoolean(_IS_CLICKED_ROOM_SHARE_BOTTOM_, false);
    }

    public void setClickedRoomShareButton(boolean clicked){
        editor.putBoolean(_IS_CLICKED_ROOM_SHARE_BOTTOM_, clicked).commit();
    }
}
