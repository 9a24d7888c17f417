/*
 * Parses gift events into chat entries backed by a GiftModel. One constructor handles a gift sent
 * to a single recipient and the other a gift sent to a group of mic seats. Each constructor copies
 * gift, sender and room fields into the model and stores role, club and badge data on the shared
 * base. When the sender is the signed-in user, it also writes the new wealth level, live level and
 * coin balance back to the UserHelper user. Most identity getters are overridden to read from the
 * model, and rendering joins recipients with commas and highlights them.
 */
package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.model.CoupleInfo;
import com.pelvonor.chat.model.Group;
import com.pelvonor.chat.model.GuardInfo;
import com.pelvonor.chat.model.Vip_data;
import com.pelvonor.chat.model.Ward_data;
import com.pelvonor.chat.modules.chatroom.model.GiftModel;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

public class GiftChatEntity extends CommonChatEntity {
    /**
     * Stays -1 unless the payload carries a coin figure. The single-gift constructor reads it from
     * coin_log's to_uid_has_coins, and the group constructor reads it from the user object's
     * coins.
     */
    private long to_uid_has_coins = -1;
    /**
     * Decides in rendering whether recipients come from the group list or from the single
     * to_nickname.
     */
    private boolean isAllMic;
    /**
     * Assigned only after all model fields have been copied, so an exception during parsing leaves
     * it null.
     */
    private GiftModel giftModel;

    /**
     * Single-recipient gift: gift_log supplies the gift and sender data, and coin_log supplies
     * room rank, income and balances. Any exception is printed, and the entity keeps what was set
     * before it.
     */
    public GiftChatEntity(UIType type, String roomId, String data) {
        this.ui_type = type;
        this.isAllMic = false;
        this.room_id = roomId;
        setType(MsgTypeEnum.ROOM_GIFT_MSG.getKey());
        try {
            JSONObject basicObj = JSONObject.parseObject(data);
            JSONObject giftObj = basicObj.getJSONObject("gift_log");

            // Badge fields are copied onto the base only when their keys exist; each nested object
            // is parsed from its JSON text.
            if (giftObj != null && giftObj.containsKey("couple_info"))
                setCouple_info(JSONObject.parseObject(giftObj.getString("couple_info"), CoupleInfo.class));
            if (giftObj != null && giftObj.containsKey("guard_info"))
                setGuard_info(JSONObject.parseObject(giftObj.getString("guard_info"), GuardInfo.class));
            if (giftObj != null && giftObj.containsKey("matchmaker_level"))
                setMatchmaker_level(giftObj.getIntValue("matchmaker_level"));
            if (giftObj != null && giftObj.containsKey("is_angel"))
                setIs_angel(giftObj.getIntValue("is_angel"));

            JSONObject coinObj = basicObj.getJSONObject("coin_log");

            GiftModel model = new GiftModel();
            model.setType(0);
            model.setRoomid(giftObj.getLong("roomid"));
            // combo marks a running combo, seq holds combo_number and number holds
            // combo_change_number; rendering picks seq when combo equals 1.
            model.setCombo(giftObj.getInteger("combo"));
            model.setSeq(giftObj.getInteger("combo_number"));
            model.setNumber(giftObj.getInteger("combo_change_number"));
            model.setGift_id(giftObj.getInteger("gift_id"));
            model.setGift_name(giftObj.getString("name"));
            model.setGift_img(giftObj.getString("filename"));
            model.setTo_uid(giftObj.getLong("to_uid"));
            model.setId(giftObj.getLong("id"));
            model.setFrom_uid(giftObj.getLong("created_by"));
            model.setFrom_nickname(giftObj.getString("user_nickname"));
            model.setTo_nickname(giftObj.getString("to_nickname"));
            model.setCreated_at(giftObj.getLong("created_at"));
            model.setLuxury(giftObj.getInteger("luxury"));
            model.setVideo_effect(giftObj.getInteger("video_effect"));
            model.setCombo_new(giftObj.getString("combo_new"));
            model.setIs_group(giftObj.getString("is_group"));
            model.setLike_Count(giftObj.getString("like_count"));
            model.setEffect_pic(giftObj.getString("effect_pic"));
            model.setEffect_audio(giftObj.getString("effect_audio"));
            model.setEffect_length(giftObj.getLong("effect_length"));
            model.setRoom_rank(coinObj.getString("room_rank"));
            model.setRoom_exp_text(coinObj.getString("room_exp_text"));

            // Income and the recipient's coin balance are optional; without them room money stays
            // unset and to_uid_has_coins stays -1.
            if (coinObj.get("to_uid_income") != null)
                model.setRoom_money(coinObj.getLong("to_uid_income"));
            if (coinObj.get("to_uid_has_coins") != null)
                to_uid_has_coins = coinObj.getLong("to_uid_has_coins");

            if (giftObj.get("effect") != null)
                model.setEffect(giftObj.getString("effect"));
            if (giftObj.get("user_gender") != null)
                model.setUser_gender(giftObj.getIntValue("user_gender"));
            if (giftObj.get("user_vip_data") != null)
                model.setUser_vip_data(JSONObject.parseObject(giftObj.getString("user_vip_data"), Vip_data.class));
            if (giftObj.get("user_ward_data") != null)
                model.setUser_ward_data(JSONObject.parseObject(giftObj.getString("user_ward_data"), Ward_data.class));
            // Roles are stored on the base entity, not on the model, unlike the other user_
            // fields.
            if (giftObj.get("user_role") != null)
                setRole(JSON.parseArray(giftObj.getString("user_role"), String.class));

            setClub_name(basicObj.getString("club_name"));
            setClub_level(basicObj.getIntValue("club_level"));

            // wealth_level and user_wealth_level receive the same value; getWealth_level below
            // reads user_wealth_level.
            model.setWealth_level(giftObj.getInteger("user_wealth_level"));
            model.setFrom_avatar(giftObj.getString("user_avatar"));
            if (giftObj.get("user_live_level") != null)
                model.setUser_live_level(giftObj.getInteger("user_live_level"));
            model.setUser_wealth_level(giftObj.getInteger("user_wealth_level"));

            // When the sender is the signed-in user, the local user copy is updated from this
            // event; live level and coins change only when their keys are present.
            if (model.getFrom_uid() == UserHelper.getInstance().getUser().getUid()) {
                UserHelper.getInstance().getUser().setWealth_level(model.getWealth_level());
                if (giftObj.get("user_live_level") != null)
                    UserHelper.getInstance().getUser().setLive_level(model.getUser_live_level());
                if (coinObj.getLong("has_coins") != null)
                    UserHelper.getInstance().getUser().setCoins(coinObj.getLong("has_coins"));
            }

            if (giftObj.get("msg_show") != null)
                model.setMsg_show(giftObj.getString("msg_show"));

            if (giftObj.get("pack") != null)
                model.setPack(giftObj.getString("pack"));

            // getIntValue yields 0 for missing ball keys, so these values are set whenever parsing
            // gets this far.
            model.setBall_type(giftObj.getIntValue("ball_type"));
            model.setBall_percent(giftObj.getIntValue("ball_percent"));
            model.setBall_dragon_img(giftObj.getString("ball_dragon_img"));
            model.setBall_wave_img(giftObj.getString("ball_wave_img"));

            giftModel = model;

            // The base timestamp comes from coin_log's updated_at here; the group constructor uses
            // gift_log's at instead.
            if (coinObj.get("updated_at") != null)
                setUpdated_at(coinObj.getLong("updated_at"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Group gift: the isAllMic flag is stored for rendering and the entry gets the group-gift
     * type. Room data comes from "room", the sender from "user", and the recipients from the
     * top-level "group" array parsed into Group objects.
     */
    public GiftChatEntity(UIType type, String roomId, String data, boolean isAllMic) {
        this.ui_type = type;
        this.isAllMic = isAllMic;
        this.room_id = roomId;
        setType(MsgTypeEnum.ROOM_GROUP_GIFT_MSG.getKey());
        try {

            JSONObject basicObj = JSONObject.parseObject(data);
            JSONObject giftObj = basicObj.getJSONObject("gift_log");

            if (giftObj != null && giftObj.containsKey("couple_info"))
                setCouple_info(JSONObject.parseObject(giftObj.getString("couple_info"), CoupleInfo.class));
            if (giftObj != null && giftObj.containsKey("guard_info"))
                setGuard_info(JSONObject.parseObject(giftObj.getString("guard_info"), GuardInfo.class));
            if (giftObj != null && giftObj.containsKey("matchmaker_level"))
                setMatchmaker_level(giftObj.getIntValue("matchmaker_level"));
            if (giftObj != null && giftObj.containsKey("is_angel"))
                setIs_angel(giftObj.getIntValue("is_angel"));

            JSONObject roomObj = basicObj.getJSONObject("room");
            JSONObject userObj = basicObj.getJSONObject("user");

            GiftModel model = new GiftModel();
            model.setType(0);
            model.setRoomid(roomObj.getLong("id"));
            model.setCombo(giftObj.getInteger("combo"));
            model.setSeq(giftObj.getInteger("combo_number"));
            // Here number is read from gift_log's number, not from combo_change_number as in the
            // single-gift case.
            model.setNumber(giftObj.getInteger("number"));
            model.setGift_id(giftObj.getInteger("gift_id"));
            model.setCombo_new(giftObj.getString("combo_new"));
            model.setIs_group(giftObj.getString("is_group"));
            model.setGift_name(giftObj.getString("name"));
            model.setGift_img(giftObj.getString("filename"));
            model.setGroup(JSON.parseArray(basicObj.getJSONArray("group").toString(), Group.class));
            model.setFrom_uid(userObj.getLong("id"));
            model.setFrom_nickname(userObj.getString("nickname"));
            // to_nickname comes from gift_log's nickname; rendering ignores it when isAllMic is
            // true and joins the group nicknames instead.
            model.setTo_nickname(giftObj.getString("nickname"));
            model.setLike_Count(roomObj.getString("like_count"));
            model.setRoom_rank(roomObj.getString("room_rank"));
            model.setRoom_exp_text(roomObj.getString("room_exp_text"));
            model.setEffect_pic(giftObj.getString("effect_pic"));

            // In this payload the coin figure is the sending user's coins. The same value also
            // updates the local user's balance below when the sender is the signed-in user.
            if (userObj.get("coins") != null)
                to_uid_has_coins = userObj.getLong("coins");
            if (userObj.get("gender") != null)
                model.setUser_gender(userObj.getIntValue("gender"));
            if (userObj.get("vip_data") != null)
                model.setUser_vip_data(JSONObject.parseObject(userObj.getString("vip_data"), Vip_data.class));
            model.setWealth_level(userObj.getInteger("wealth_level"));
            model.setFrom_avatar(userObj.getString("avatar"));
            if (userObj.get("live_level") != null)
                model.setUser_live_level(userObj.getInteger("live_level"));
            model.setUser_wealth_level(userObj.getInteger("wealth_level"));

            if (model.getFrom_uid() == UserHelper.getInstance().getUser().getUid()) {
                UserHelper.getInstance().getUser().setWealth_level(model.getWealth_level());
                if (userObj.get("live_level") != null)
                    UserHelper.getInstance().getUser().setLive_level(model.getUser_live_level());
                if (userObj.getLong("coins") != null)
                    UserHelper.getInstance().getUser().setCoins(userObj.getLong("coins"));
            }
            if (roomObj.get("msg_show") != null)
                model.setMsg_show(roomObj.getString("msg_show"));

            giftModel = model;

            if (giftObj.get("at") != null)
                setUpdated_at(giftObj.getLong("at"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public GiftModel getGiftModel() {
        return giftModel;
    }

    /**
     * Identity getters are routed to giftModel, so values set on the base through setUid or
     * setSenderName do not affect a gift entry.
     */
    @Override
    public long getUid() {
        return giftModel.getFrom_uid();
    }

    @Override
    public String getSenderName() {
        return giftModel.getFrom_nickname();
    }

    @Override
    public String getContent() {
        // For example, to_nickname Ann, number 3 and gift name Rose give 送给Ann3个Rose. Unlike
        // rendering, this always uses number and the single recipient.
        return "送给" + giftModel.getTo_nickname() + giftModel.getNumber() + "个" + giftModel.getGift_name();
    }

    @Override
    public String getAvatar() {
        return giftModel.getFrom_avatar();
    }

    @Override
    public int getWealth_level() {
        return giftModel.getUser_wealth_level();
    }

    @Override
    public int getLive_level() {
        return giftModel.getUser_live_level();
    }

    @Override
    public int getGender() {
        return giftModel.getUser_gender();
    }

    @Override
    public Vip_data getVip_data() {
        return giftModel.getUser_vip_data();
    }

    @Override
    public Ward_data getWard_data() {
        return giftModel.getUser_ward_data();
    }

    @Override
    public SpannableStringBuilder getSpannableString(Context mContext) {
        // The count shown is number, or seq when the gift is a combo (combo == 1): combo 1, seq 7
        // and number 1 show x7.
        int combo = giftModel.getNumber();
        if (getGiftModel().getCombo() == 1) {
            combo = giftModel.getSeq();
        }
        String to_nickname = "";
        String count = "" + combo;
        String gift_name;
        // Group nicknames are joined with commas and no trailing comma: A and Bo give A,Bo.
        if (isAllMic) {
            for (int i = 0; i < giftModel.getGroup().size(); i++) {
                to_nickname += giftModel.getGroup().get(i).getNickname();
                if (i != giftModel.getGroup().size() - 1)
                    to_nickname += ",";
            }
        } else {
            to_nickname = giftModel.getTo_nickname();
        }
        gift_name = giftModel.getGift_name() + "x" + count;

        SpannableString spStr = new SpannableString("送给" + to_nickname + gift_name);

        // highlight the recipient names after the two-character prefix
        int gift_name_length = to_nickname.length() + 2;
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xFFE4C788);
        spStr.setSpan(colorSpan, 2, gift_name_length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return new SpannableStringBuilder(spStr);
    }

    public long getTo_uid_has_coins() {
        return to_uid_has_coins;
    }

    @Override
    public int getTextColor() {
        return R.color.pink_1;
    }
}
