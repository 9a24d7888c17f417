/*
 * Holds the sender and display data shared by ordinary room chat messages and renders them as one
 * styled line of text. The three-argument constructor parses a JSON string, passed as uId, into
 * the fields: sender details come from its "user" object, while fan club data and like and view
 * counts come from the top level. getSpannableString then builds "name: message" with emoji faces
 * recognised and colours the name by gender or guard status; for guard users it also makes the
 * name bold with a shadow. The protected helpers decide which badges apply and size badge
 * drawables into image spans, and being protected they are open to subclasses.
 */
package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvalia.qingshu.util.ResUtil;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.emoji.MoonUtil;
import com.pelvonor.chat.config.preference.ImageRes;
import com.pelvonor.chat.customview.CenterImageSpan;
import com.pelvonor.chat.customview.textview.ImageTextSpan;
import com.pelvonor.chat.customview.textview.ShadowColorSpan;
import com.pelvonor.chat.model.CoupleInfo;
import com.pelvonor.chat.model.GuardInfo;
import com.pelvonor.chat.model.Vip_data;
import com.pelvonor.chat.model.Ward_data;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 一般式聊天消息对象
 */
public class CommonChatEntity implements ChatEntity {
    /**
     * Protected so subclasses can set it directly; in this class only setRoom_id writes it.
     */
    protected String room_id;//房间id
    private String type;
    private String content;
    private String title;
    private String grpSendName;
    private String avatar;
    /**
     * Compared with 2 in getNameColor: 2 selects the woman name colour, and every other value,
     * including the default 0, selects the man colour.
     */
    private int gender = 0;
    private long uid;
    private int wealth_level;
    private int live_level;//主播等级
    private Vip_data vip_data;
    private Ward_data ward_data;//守护数据
    private long updated_at;
    private String in_room;
    /**
     * Never reassigned, so it is never null here; setRole refills this same list instead of
     * replacing it.
     */
    private List<String> role = new ArrayList<>();
    private String club_name;
    private int club_level;
    private CoupleInfo couple_info;//情侣信息，没有为空
    private GuardInfo guard_info;
    private int is_angel;
    private int matchmaker_level;//情缘使者等级，没有为0
    private String like_count;
    private String view_count;


    /**
     * Stays VIDEO when the no-argument constructor is used; the three-argument constructor
     * overwrites it with its argument.
     */
    protected UIType ui_type = UIType.VIDEO;

    public static enum UIType {
        VIDEO, AUDIO
    }

    /**
     * Leaves every field at its default; the factory's fallback path uses it and then sets name,
     * avatar and content by hand.
     */
    public CommonChatEntity() {

    }


    /**
     * uId is parsed as a JSON object, not used as a numeric id. type is set before the try, so it
     * survives any parse failure. Exceptions are printed and swallowed, which leaves fields parsed
     * before the failure set and the rest at their defaults; for example, a uId that is not JSON
     * leaves only ui_type and type set.
     */
    public CommonChatEntity(UIType ui_type, String type, String uId) {
        this.ui_type = ui_type;
        setType(type);
        try {

            JSONObject d = JSONObject.parseObject(uId);
            if (d.getJSONObject("user") != null) {
                JSONObject user = d.getJSONObject("user");
                // couple_info and guard_info are read as strings and parsed again into their model
                // classes, and only when the key is present.
                if(user.containsKey("couple_info")){
                    setCouple_info(JSONObject.parseObject(user.getString("couple_info"),CoupleInfo.class));
                }
                if(user.containsKey("guard_info")){
                    setGuard_info(JSONObject.parseObject(user.getString("guard_info"),GuardInfo.class));
                }
                if(user.containsKey("matchmaker_level")){
                    setMatchmaker_level(user.getIntValue("matchmaker_level"));
                }
                if(user.containsKey("is_angel")){
                    setIs_angel(user.getIntValue("is_angel"));
                }

                String from_user = d.getJSONObject("user").getString("nickname");
                // A missing "id" gives uid 0, and the later fields are still read.
                long from_uid = d.getJSONObject("user").getLongValue("id");
                // avatar, wealth_level, live_level and gender are overwritten only when the key
                // holds a non-null value. For the levels, this check also keeps a null Integer
                // from being unboxed into the int setter.
                if (d.getJSONObject("user").get("avatar") != null)
                    setAvatar(d.getJSONObject("user").getString("avatar"));
                if (d.getJSONObject("user").get("wealth_level") != null)
                    setWealth_level(d.getJSONObject("user").getInteger("wealth_level"));
                if (d.getJSONObject("user").get("live_level") != null)
                    setLive_level(d.getJSONObject("user").getInteger("live_level"));
                if (d.getJSONObject("user").get("gender") != null)
                    setGender(d.getJSONObject("user").getIntValue("gender"));
                setUid(from_uid);
                setSenderName(from_user);
                if (d.getJSONObject("user").get("vip_data") != null)
                    setVip_data(JSONObject.parseObject(d.getJSONObject("user").getString("vip_data"), Vip_data.class));
                if (d.getJSONObject("user").get("ward_data") != null)
                    setWard_data(JSONObject.parseObject(d.getJSONObject("user").getString("ward_data"), Ward_data.class));
                if (d.getJSONObject("user").get("role") != null) {
                    // role arrives as a JSON array of strings and is copied into the existing list
                    // through setRole.
                    setRole(JSON.parseArray(d.getJSONObject("user").getString("role"), String.class));
                }
                // Club name and level come from the top-level object, not from user, yet are read
                // only when user is present. A missing club_level gives 0, which hides the fan
                // club badge.
                setClub_name(d.getString("club_name"));
                setClub_level(d.getIntValue("club_level"));
            }

            // The counts are read whether or not user exists, and are kept as strings.
            if (d.getString("like_count") != null)
                setLike_Count(d.getString("like_count"));
            if (d.getString("view_count") != null)
                setView_count(d.getString("view_count"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getLike_Count() {
        return like_count;
    }

    public void setLike_Count(String like_count) {
        this.like_count = like_count;
    }

    public String getView_count() {
        return view_count;
    }

    public void setView_count(String view_count) {
        this.view_count = view_count;
    }

    public String getSenderName() {
        return grpSendName;
    }

    public void setSenderName(String grpSendName) {
        this.grpSendName = grpSendName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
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

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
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

    public long getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(long updated_at) {
        this.updated_at = updated_at;
    }

    public String getIn_room() {
        return in_room;
    }

    public void setIn_room(String in_room) {
        this.in_room = in_room;
    }

    public String getRoom_id() {
        return room_id;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    public List<String> getRole() {
        return role;
    }

    /**
     * Clears the list and copies the given items into it, so later changes to the argument do not
     * reach this entity. A null argument throws from addAll after the list has already been
     * cleared.
     */
    public void setRole(List<String> role) {
        this.role.clear();
        this.role.addAll(role);
    }

    public CoupleInfo getCouple_info() {
        return couple_info;
    }

    public void setCouple_info(CoupleInfo couple_info) {
        this.couple_info = couple_info;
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

    /**
     * The text is the left padding, the sender name, ": " and then the content, and the name
     * styling covers the padding through the colon. Example: name "Ann" with padding " " gives
     * sName " Ann: " of length 6, so the name spans run over indexes 0 to 6 and the message starts
     * at index 6.
     */
    @Override
    public SpannableStringBuilder getSpannableString(Context context) {
        boolean isShowVipLevel = isShowVipLevel();
        boolean isShowMatchmakerLevel = isShowMatchmaker();
        boolean isShowAngelLevel = isShowAngel();
        boolean isShowWardLevel = isShowWardLevel();
        boolean isShowGender = isShowGender();
        boolean isShowFansClub = isShowFansClub();

        String senderNameLeftField = getSenderNameLeftEmpty();

        String sName = senderNameLeftField + getSenderName() + ": ";

        String msg = getContent();
        StringBuilder sb_role = new StringBuilder();
        if (!getRole().isEmpty()) {
            for (String role : getRole()) {
                sb_role.append(role);
            }
        }
        String s = sName + msg;

        // Emoji codes anywhere in the combined string become image spans first; the name spans are
        // then added to the same SpannableString.
        SpannableString spanStr = MoonUtil.identifyFaceExpression(MyApplication.applicationContext, s, 1, 0.35f);

        int start = 0;
        int end = start + sName.length();
        // getNameColor returns a colour resource id, which is resolved here to the actual colour
        // value.
        spanStr.setSpan(new ForegroundColorSpan(context.getResources().getColor(getNameColor())), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Ward users get a bold name in addition to the white colour chosen by getNameColor.
        if (isShowWardLevel) {  // 字体加粗
            spanStr.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }


        ShadowColorSpan nameShadowColorSpan = getNameShadowColorSpan(context);
        if (nameShadowColorSpan != null) {
            spanStr.setSpan(nameShadowColorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return new SpannableStringBuilder(spanStr);

    }

    /**
     * Scales the role badge to role_height while keeping its aspect ratio, and shifts it 2dp to
     * the right. Example: a 40x20 image with role_height 10 gives scale 0.5, so the computed width
     * is 20 and the bounds run from 2dp to 20 plus 2dp.
     */
    protected CenterImageSpan getRoleImgSpan(Context context, String role) {
        Drawable drawable = context.getResources().getDrawable(ImageRes.getRoleDrawable(role));
        int cutHeight;
        if (drawable != null) {
            int drawableHeight = drawable.getIntrinsicHeight();
            float scale = (role_height * 1.0f) / drawableHeight;
            cutHeight = (int) (drawable.getIntrinsicWidth() * scale);
            drawable.setBounds(OtherUtils.dpToPx(2), 0, cutHeight + OtherUtils.dpToPx(2), role_height);
        }
        return new CenterImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    protected CenterImageSpan getGenderImgSpan(Context context) {
        Drawable drawable = getGenderDrawable(context.getResources().getDrawable(R.drawable.user_home_zhuye_woman_icon));
        return new CenterImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    /**
     * Uses the same aspect-preserving scaling as getRoleImgSpan but to scale_height; a null
     * drawable is returned unchanged.
     */
    protected Drawable getLevelDrawable(Drawable levelDrawable) {
        int cutWidth;//缩放后的宽度
        int cutHeight;//缩放后的高度
        if (levelDrawable != null) {
            int drawableHeight = levelDrawable.getIntrinsicHeight();
            float scale = (scale_height * 1.0f) / drawableHeight;
            cutHeight = scale_height;
            cutWidth = (int) (levelDrawable.getIntrinsicWidth() * scale);
            levelDrawable.setBounds(OtherUtils.dpToPx(2), 0, cutWidth + OtherUtils.dpToPx(2), cutHeight);
        }
        return levelDrawable;
    }

    /**
     * The VIP badge applies only when vip_data and its level both exist and the level is not the
     * string "0".
     */
    protected boolean isShowVipLevel() {
        if (getVip_data() == null) {
            return false;
        } else if (getVip_data().getLevel() == null) {
            return false;
        }
        return !"0".equalsIgnoreCase(getVip_data().getLevel());
    }

    protected boolean isShowMatchmaker() {
        return getMatchmaker_level() != 0;
    }

    protected boolean isShowAngel() {
        return getIs_angel() != 0;
    }

    /**
     * Drawn at the fixed angel_width by matchmaker_height bounds instead of the image's own size.
     */
    protected CenterImageSpan getAngelImgSpan(Context context) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.icon_zbj_yfts);
        drawable.setBounds(OtherUtils.dpToPx(2), 0, angel_width + OtherUtils.dpToPx(2), matchmaker_height);
        return new CenterImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);


    }

    /**
     * The matchmaker level selects the image resource through ResUtil, and the badge is drawn at
     * the fixed matchmaker size.
     */
    protected CenterImageSpan getMatchmakerImgSpan(Context context) {
        Drawable drawable = ContextCompat.getDrawable(context, ResUtil.INSTANCE.getMatchmakerLevelResId(getMatchmaker_level()));
        drawable.setBounds(OtherUtils.dpToPx(2), 0, matchmaker_width + OtherUtils.dpToPx(2), matchmaker_height);
        return new CenterImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    protected CenterImageSpan getVipLevelImgSpan(Context context) {
        Drawable vipLevelDrawable = getVipLevelDrawable(context.getResources().getDrawable(R.drawable.icon_xq_vip));
        return new CenterImageSpan(vipLevelDrawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    private Drawable getVipLevelDrawable(Drawable vipDrawable) {
        if (vipDrawable != null) {
            vipDrawable.setBounds(OtherUtils.dpToPx(2), 0, vip_height + OtherUtils.dpToPx(2), vip_width);
        }
        return vipDrawable;
    }

    protected Drawable getGenderDrawable(Drawable genderDrawable) {
        if (genderDrawable != null) {
            genderDrawable.setBounds(OtherUtils.dpToPx(2), 0, gender_height + OtherUtils.dpToPx(2), gender_width);
        }
        return genderDrawable;
    }

    /**
     * Uses the same rule as the VIP check, applied to ward_data; this flag also drives the white,
     * bold and shadowed name.
     */
    protected boolean isShowWardLevel() {
        if (getWard_data() == null) {
            return false;
        } else if (getWard_data().getLevel() == null) {
            return false;
        }
        return !"0".equalsIgnoreCase(getWard_data().getLevel());
    }

    protected CenterImageSpan getWardLevelImgSpan(Context context) {
        // Call only when isShowWardLevel is true, since getWard_data() is dereferenced here
        // without a null check.
        Drawable drawable = getWardLevelDrawable(context.getResources().getDrawable(ImageRes.getWardLevel(getWard_data().getLevel())));
        return new CenterImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    protected Drawable getWardLevelDrawable(Drawable wardDrawable) {
        if (wardDrawable != null) {
            wardDrawable.setBounds(OtherUtils.dpToPx(2), 0, ward_width + OtherUtils.dpToPx(2), ward_height);
        }
        return wardDrawable;
    }


    /**
     * Returns 0 when no room manager is active; otherwise returns the current manager's room id as
     * a long.
     */
    protected long getRoomId() {
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager != null) {
            return Long.valueOf(roomManager.getRoomId());
        }
        return 0;
    }

    @Override
    public int getNameColor() {
        // Guard users always get white; otherwise gender 2 selects the woman colour and any other
        // value the man colour.
        if (isShowWardLevel()) {
            return R.color.white;
        }
        return getGender() == 2 ? R.color.room_msg_name_color_gender_woman : R.color.room_msg_name_color_gender_man;
    }

    @Override
    public ShadowColorSpan getNameShadowColorSpan(Context context) {
        //守护用户的名字显示守护等级对应颜色的阴影
        if (isShowWardLevel()) {
            ShadowColorSpan shadowColorSpan = new ShadowColorSpan();
            // The shadow colour is looked up from the ward level, and the shadow has no offset, so
            // it surrounds the name evenly.
            shadowColorSpan.setShadowLayer(10, 0, 0, context.getResources().getColor(ImageRes.getWardMsgNameShadowColor(getWard_data().getLevel())));//数字是模糊程度
            return shadowColorSpan;
        }
        return null;
    }

    @Override
    public int getTextColor() {
        return R.color.white;
    }

    /**
     * Always false in this class; a subclass can override it to turn on a gender badge.
     */
    protected boolean isShowGender() {
        return false;
    }

    /**
     * The fan club badge applies for any non-zero club level.
     */
    protected boolean isShowFansClub() {
        return getClub_level() != 0;
    }


    /**
     * The club level selects the background image, which is given fixed bounds shifted 2dp right,
     * and the club name is drawn over it in white.
     */
    protected ImageTextSpan getFansClubImgSpan(Context context) {
        Drawable drawable = context.getResources().getDrawable(ImageRes.getFransGroupLevel(getClub_level()));
        if (drawable != null) {
            drawable.setBounds(OtherUtils.dpToPx(2), 0, fans_club_width + OtherUtils.dpToPx(2), fans_club_height);
        }
        ImageTextSpan imageTextSpan = new ImageTextSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
        imageTextSpan.setText(getClub_name(), fabsClubSize, Color.WHITE, OtherUtils.dpToPx(16));
        return imageTextSpan;
    }

    public String getClub_name() {
        return club_name;
    }

    public void setClub_name(String club_name) {
        this.club_name = club_name;
    }

    public int getClub_level() {
        return club_level;
    }

    public void setClub_level(int club_level) {
        this.club_level = club_level;
    }

    public int getMatchmaker_level() {
        return matchmaker_level;
    }

    public void setMatchmaker_level(int matchmaker_level) {
        this.matchmaker_level = matchmaker_level;
    }


    /**
     * The padding placed before the sender name; a subclass can override it, and its length moves
     * where the name spans end.
     */
    public String getSenderNameLeftEmpty() {
        return " ";
    }
}
