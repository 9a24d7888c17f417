/*
 * Builds a system chat message for a prize won in a live room from a JSON string. The constructor
 * parses the JSON with fastjson into a GiftModel and maps the effect texts to DRAW_EFFECT codes.
 * It copies the sender's uid, nickname, wealth level and room into the base CommonChatEntity
 * fields and keeps the model for getAwardModel. getContent and getSpannableString then render that
 * model as one plain line under the fixed sender name. Parsing errors are printed and swallowed,
 * so a bad message still yields an entity, possibly with a null model.
 */
package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.R;
import com.pelvonor.chat.model.Vip_data;
import com.pelvonor.chat.modules.chatroom.model.GiftModel;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;
import com.pelvonor.chat.utils.OtherUtils;

/**
 * 功能：直播间-中奖礼物信息
 */
public class AwardChatEntity extends CommonChatEntity {

    /**
     * Assigned only after every field has been parsed, so it stays null when parsing throws before
     * that point.
     */
    private GiftModel giftModel;

    public AwardChatEntity(UIType uiType, String roomid, String awardJson) {
        ui_type = uiType;
        room_id = roomid;
        setType(MsgTypeEnum.ROOM_GIFT_AWARD.getKey());
        try {
            JSONObject json = JSONObject.parseObject(awardJson);
            GiftModel gift = new GiftModel();
            // 1 equals DRAW_EFFECT_AWARD_BANNER, so a message without draw_effect still gets the
            // normal banner.
            gift.setType(1);
            // 中奖展示效果
            try {
                // Each effect is parsed inside its own try, so a bad value here does not stop the
                // rest of the message from being read.
                String draw_effect = json.getString("draw_effect");
                if (draw_effect != null) {
                    if (draw_effect.trim().equalsIgnoreCase("long_time_award_banner")) {// 展示更长时间
                        gift.setType(GiftModel.DRAW_EFFECT_LONG_TIME_AWARD_BANNER);
                    } else if (draw_effect.trim().equalsIgnoreCase("full_screen")) {// 全屏效果
                        gift.setType(GiftModel.DRAW_EFFECT_FULL_SCREEN);
                    } else {
                        gift.setType(GiftModel.DRAW_EFFECT_AWARD_BANNER);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 全服中奖广播效果
            try {
                String all_draw_effect = json.getString("all_draw_effect");
                if (all_draw_effect != null) {
                    if (all_draw_effect.trim().equalsIgnoreCase("small_full_screen_no_audio")) {// 小全屏，无音效
                        gift.setAll_draw_effect(GiftModel.DRAW_EFFECT_SMALL_FULL_SCREEN_NO_AUDIO);
                    } else if (all_draw_effect.trim().equalsIgnoreCase("small_full_screen")) {// 小全屏
                        gift.setAll_draw_effect(GiftModel.DRAW_EFFECT_SMALL_FULL_SCREEN);
                    } else if (all_draw_effect.trim().equalsIgnoreCase("full_screen")) {// 全屏大广播效果
                        gift.setAll_draw_effect(GiftModel.DRAW_EFFECT_FULL_SCREEN);
                    } else if (all_draw_effect.trim().equalsIgnoreCase("long_time_award_banner")) {// 展示更长时间
                        gift.setAll_draw_effect(GiftModel.DRAW_EFFECT_LONG_TIME_AWARD_BANNER);
                    } else {// 普通效果
                        gift.setAll_draw_effect(GiftModel.DRAW_EFFECT_AWARD_BANNER);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // fastjson getLong and getInteger return null for missing keys. Unboxing that null
            // into these primitive setters throws, the outer catch swallows the error, and
            // giftModel remains null.
            gift.setFrom_uid(json.getLong("uid"));
            gift.setGift_img(json.getString("gift_filename"));
            gift.setWin_coin(json.getLong("win_coin"));//奖励的金币
            gift.setGift_name(json.getString("gift_name"));//奖励的物品
            gift.setFrom_avatar(json.getString("user_avatar"));
            gift.setFrom_nickname(json.getString("user_nickname"));
            gift.setUser_wealth_level(json.getInteger("user_wealth_level"));
            gift.setTo_nickname(json.getString("to_user_nickname"));
            // The VIP data arrives as a JSON string and is parsed separately into Vip_data.
            gift.setUser_vip_data(JSONObject.parseObject(json.getString("user_vip_data"), Vip_data.class));
            gift.setLike_Count(json.getString("like_count"));
            Long roomId = json.getLong("roomid");
            gift.setRoomid(roomId);
            gift.setTo_uid(json.getLong("to_uid"));
            // Stores the room id as text, so 1024 becomes "1024". This line runs only after
            // setRoomid succeeded, so a missing roomid never reaches it.
            setIn_room(String.valueOf(roomId));
            setSenderName(gift.getFrom_nickname());
            setWealth_level(gift.getUser_wealth_level());
            setUid(gift.getFrom_uid());
            // 判断是否为弹球开奖
            if (json.containsKey("ball_type")) {
                gift.setBall_type(json.getIntValue("ball_type"));
                gift.setBall_percent(json.getIntValue("ball_percent"));
                gift.setMsg_text(json.getString("msg_text"));
                gift.setUser_nickname(json.getString("user_nickname"));
                gift.setCoin(json.getString("coin"));
                gift.setBall_dragon_img(json.getString("ball_dragon_img"));
                gift.setBall_wave_img(json.getString("ball_wave_img"));
            } else {
                gift.setBall_type(-1);
            }
            giftModel = gift;
            // updated_at is optional. Checking for it first leaves the base value untouched when
            // the key is absent.
            if (json.get("updated_at") != null) {
                setUpdated_at(json.getLong("updated_at"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getUid() {
        return super.getUid();
    }

    @Override
    public String getContent() {
        // Returns "" when the model is null. For example, sender "A", receiver "B" and gift "Rose"
        // give "A送B的Rose,喜获N金币!", where N is win_coin passed through format3Num.
        if (getAwardModel() != null) {
            return String.format("%s送%s的%s,喜获%s金币!", getAwardModel().getFrom_nickname(), getAwardModel().getTo_nickname(), getAwardModel().getGift_name(), OtherUtils.format3Num(getAwardModel().getWin_coin()));
        }
        return "";
    }

    public GiftModel getAwardModel() {
        return giftModel;
    }

    @Override
    public SpannableStringBuilder getSpannableString(Context context) {
        // No spans are added, so the whole line takes the colour from getTextColor. This line uses
        // an ASCII colon and a space after the sender name.
        String content = getSenderName() + ": " + getContent();
        SpannableString spannableString = new SpannableString(content);
        return new SpannableStringBuilder(spannableString);
    }

    @Override
    public String getSenderName() {
        // Returns a fixed label, so the nickname stored by setSenderName in the constructor is not
        // returned here.
        return "系统消息";
    }

    @Override
    public int getTextColor() {
        return R.color.room_msg_gift_new;
    }
}
