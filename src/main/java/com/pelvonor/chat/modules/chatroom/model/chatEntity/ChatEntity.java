/*
 * Defines what every chat-room message must supply to be drawn: colours, the styled text and the
 * sender's data, such as uid, levels, VIP and guard info, gender and avatar. It also requires the
 * room id and the message type. Its constants are shared key strings and badge sizes. The sizes
 * are converted from dp by OtherUtils.dpToPx once, when the interface is initialized.
 */
package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.pelvonor.chat.customview.textview.ShadowColorSpan;
import com.pelvonor.chat.model.Vip_data;
import com.pelvonor.chat.model.Ward_data;
import com.pelvonor.chat.utils.OtherUtils;

public interface ChatEntity {

    // 用户信息
    String vip = "vip";
    String ward = "ward";
    String genders = "gender";
    // 直播等级
    String lv = "lv";
    // 粉丝团
    String fansClub = "fansClub";

    /**
     * A plain number used as a shadow radius, not passed through dpToPx like the sizes below.
     */
    int ward_name_shadowLayerRadius = 10;

    int scale_height = OtherUtils.dpToPx(14);
    int role_height = OtherUtils.dpToPx(20);

    int vip_width = OtherUtils.dpToPx(14);
    int vip_height = OtherUtils.dpToPx(32);

    int ward_width = OtherUtils.dpToPx(20);
    int ward_height = OtherUtils.dpToPx(20);

    int gender_width = OtherUtils.dpToPx(12);
    int gender_height = OtherUtils.dpToPx(12);

    int fans_club_width = OtherUtils.dpToPx(42);
    int fans_club_height = OtherUtils.dpToPx(14);
    /**
     * A single dp-converted size, unlike the width and height pairs around it.
     */
    int fabsClubSize = OtherUtils.dpToPx(9);

    int matchmaker_width = OtherUtils.dpToPx(44);
    int matchmaker_height = OtherUtils.dpToPx(14);
    int angel_width = OtherUtils.dpToPx(44);
    int angel_height = OtherUtils.dpToPx(14);

    // 名称色值
    int getNameColor();

    // 文字颜色
    int getTextColor();

    // 根据不同内容返回对应的样式
    SpannableStringBuilder getSpannableString(Context context);

    // 得到文字内容显示区域
    String getContent();

    // 得到内容要显示的名字
    String getSenderName();

    // 得到发送方的用户Id
    long getUid();

    // 直播间 ID
    String getRoom_id();

    // 得到发送方的财富等级
    int getWealth_level();

    // 得到发送方的直播等级
    int getLive_level();

    // 得到发送方的vip信息
    Vip_data getVip_data();

    // 得到发送方的守护信息
    Ward_data getWard_data();

    // 发送方昵称的阴影效果
    ShadowColorSpan getNameShadowColorSpan(Context context);

    // 消息类型
    String getType();

    // 发话人性别（1=男，2=女）
    int getGender();

    String getAvatar();
}
