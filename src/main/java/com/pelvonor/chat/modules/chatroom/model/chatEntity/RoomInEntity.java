/*
 * Builds a room-entry notice from a JSON payload. The constructor copies the entrant's profile
 * from "user" and chooses the entry text from the wealth level. It also reads the entry-show flag,
 * the pet effect and the angel badge flag. When a "limo" object is present, it builds a
 * RoomDriveCar that carries copies of the profile values already read. Room-wide like and view
 * counts are read from the top level even without a user. getSpannableString may replace the entry
 * text before rendering.
 */
package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.R;
import com.pelvonor.chat.model.CoupleInfo;
import com.pelvonor.chat.model.GuardInfo;
import com.pelvonor.chat.model.PetData;
import com.pelvonor.chat.model.RoomDriveCar;
import com.pelvonor.chat.model.Vip_data;
import com.pelvonor.chat.model.Ward_data;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

//  进入房间实体类
public class RoomInEntity extends CommonChatEntity {

    //    房间显示&动画
    private int room_show_in = 0;
    /**
     * Null unless the payload has "user.limo". It is built only after the avatar, wealth level,
     * vip and ward data, and effect_pic are set.
     */
    private RoomDriveCar mRoomDriveCar;
    private String effect_pic;//宠物效果动画地址
    /**
     * Set only when "user" contains show_angel_rank_badge. Otherwise it is 0.
     */
    private int show_angel_rank_badge;//是否显示天使icon


    public RoomInEntity(UIType ui_type, String room_id, String responseMsg) {
        this.ui_type = ui_type;
        this.room_id = room_id;
        setType(MsgTypeEnum.ROOM_IN.getKey());
        try {
            JSONObject userJSONObject = JSONObject.parseObject(responseMsg);
            // Everything up to the limo block needs "user". The like_count and view_count reads
            // after it do not.
            if (userJSONObject.getJSONObject("user") != null) {
                JSONObject userObj = userJSONObject.getJSONObject("user");
                if (userObj.containsKey("couple_info")) {
                    setCouple_info(JSONObject.parseObject(userObj.getString("couple_info"), CoupleInfo.class));
                }
                if (userObj.containsKey("guard_info")) {
                    setGuard_info(JSONObject.parseObject(userObj.getString("guard_info"), GuardInfo.class));
                }
                if (userObj.containsKey("matchmaker_level")) {
                    setMatchmaker_level(userObj.getIntValue("matchmaker_level"));
                }
                if (userObj.containsKey("is_angel")) {
                    setIs_angel(userObj.getIntValue("is_angel"));
                }
                if (userObj.containsKey("show_angel_rank_badge")) {
                    setShow_angel_rank_badge(userObj.getIntValue("show_angel_rank_badge"));
                }
                String nickName = userJSONObject.getJSONObject("user").getString("nickname");
                long userId = userJSONObject.getJSONObject("user").getLongValue("id");
                if (userJSONObject.getJSONObject("user").get("avatar") != null) {
                    setAvatar(userJSONObject.getJSONObject("user").getString("avatar"));
                }
                if (userJSONObject.getJSONObject("user").get("wealth_level") != null) {
                    setWealth_level(userJSONObject.getJSONObject("user").getInteger("wealth_level"));
                }
                if (userJSONObject.getJSONObject("user").get("live_level") != null) {
                    setLive_level(userJSONObject.getJSONObject("user").getInteger("live_level"));
                }
                if (userJSONObject.getJSONObject("user").get("gender") != null) {
                    setGender(userJSONObject.getJSONObject("user").getIntValue("gender"));
                }
                if (userJSONObject.getJSONObject("user").get("room_show_in") != null) {
                    // room_show_in keeps its initial 0 when the key is absent.
                    room_show_in = userJSONObject.getJSONObject("user").getIntValue("room_show_in");
                }
                // This must follow the wealth_level read above. Example: a wealth level of 12 or
                // more gives "闪亮登场!", and 11 gives "进入了房间!".
                if (getWealth_level() >= 12) {
                    setContent("闪亮登场!");
                } else {
                    setContent("进入了房间!");
                }
                setUid(userId);
                setSenderName(nickName);
                if (userJSONObject.getJSONObject("user").get("vip_data") != null) {
                    setVip_data(JSONObject.parseObject(userJSONObject.getJSONObject("user").getString("vip_data"), Vip_data.class));
                }
                if (userJSONObject.getJSONObject("user").get("ward_data") != null) {
                    setWard_data(JSONObject.parseObject(userJSONObject.getJSONObject("user").getString("ward_data"), Ward_data.class));
                }
                if (userJSONObject.getJSONObject("user").get("role") != null) {
                    setRole(JSON.parseArray(userJSONObject.getJSONObject("user").getString("role"), String.class));
                }
                // club_name and club_level come from the top level, not from "user". A missing
                // club_level becomes 0.
                setClub_name(userJSONObject.getString("club_name"));
                setClub_level(userJSONObject.getIntValue("club_level"));

                // Only effect_pic is kept from the pet data. It must be read before the limo block
                // copies it.
                if (userJSONObject.getJSONObject("user").get("pet_data") != null) {
                    PetData petData = JSONObject.parseObject(userJSONObject.getJSONObject("user").getString("pet_data"), PetData.class);
                    effect_pic = petData.getEffect_pic();
                }

                if (userJSONObject.getJSONObject("user").get("limo") != null) {
                    mRoomDriveCar = JSONObject.parseObject(userJSONObject.getJSONObject("user").getString("limo"), RoomDriveCar.class);
                    // Values are copied onto the car one by one. Later calls to this entity's
                    // setters do not update the car, which keeps the values present at this point.
                    mRoomDriveCar.setNickname(nickName);
                    mRoomDriveCar.setWealth_level(getWealth_level());
                    mRoomDriveCar.setAvatar(getAvatar());
                    mRoomDriveCar.setVip_data(getVip_data());
                    mRoomDriveCar.setWard_data(getWard_data());
                    mRoomDriveCar.setEffect_pic(effect_pic);
                }

            }

            // Read even when "user" is absent, provided parsing got this far.
            if (userJSONObject.getString("like_count") != null) {
                setLike_Count(userJSONObject.getString("like_count"));
            }
            if (userJSONObject.getString("view_count") != null) {
                setView_count(userJSONObject.getString("view_count"));
            }

        } catch (Exception e) {
            // A failure leaves the fields set so far in place. A failure inside the user block
            // also skips the like and view counts.
            e.printStackTrace();
        }

    }


    @Override
    public SpannableStringBuilder getSpannableString(Context context) {
        // When the entrant's uid equals getRoomId(), the entry text is replaced with "开启了房间！". The
        // change stays on the entity, so later getContent() calls return it too.
        if (getUid() == getRoomId()) {
            setContent("开启了房间！");
        }
        SpannableString spannableString = new SpannableString(getContent());
        return new SpannableStringBuilder(spannableString);
    }


    public int getRoom_show_in() {
        return room_show_in;
    }

    public RoomDriveCar getmRoomDriveCar() {
        return mRoomDriveCar;
    }

    public String getEffect_pic() {
        return effect_pic;
    }


    public int getShow_angel_rank_badge() {
        return show_angel_rank_badge;
    }

    public void setShow_angel_rank_badge(int show_angel_rank_badge) {
        this.show_angel_rank_badge = show_angel_rank_badge;
    }

    @Override
    public int getTextColor() {
        return R.color.room_msg_text_nickname_new;
    }
}
