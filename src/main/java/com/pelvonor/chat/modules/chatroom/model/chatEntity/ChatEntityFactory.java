/*
 * Turns one incoming room message, identified by its type key, into the matching chat entity for
 * display. The single static method compares type case-insensitively against MsgTypeEnum keys in a
 * fixed order and builds the first matching entity from uiType, uId and chatContent. Some kinds
 * are dropped by returning null, and an unknown type also gives null. Any exception thrown while
 * building falls back to a plain CommonChatEntity, so callers must handle null but get no
 * exception from here.
 */
package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

/**
 * 聊天实体类工厂
 */
public class ChatEntityFactory {
    /**
     * Branches are tested top to bottom and the first match returns, so a key that appears in more
     * than one branch is handled only by its earliest one. A null type throws on the first
     * equalsIgnoreCase, which the catch turns into a CommonChatEntity whose sender name is null.
     */
    public static ChatEntity createChatEntity(CommonChatEntity.UIType uiType, String type, String uId, String chatContent) {
        try {
            if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_GIFT_MSG.getKey())) {
                GiftChatEntity giftChatEntity = new GiftChatEntity(uiType, uId, chatContent);
                // A gift entity whose gift model could not be built is discarded. So is one whose
                // from_uid equals the user id stored in PreferenceManager, which drops gifts sent
                // by the logged-in user.
                if (giftChatEntity.getGiftModel() == null) return null;
                if (giftChatEntity.getGiftModel().getFrom_uid() == PreferenceManager.getInstance().getUserId())
                    return null;
                return giftChatEntity;
            }

            if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_GROUP_GIFT_MSG.getKey())) {
                // Group gifts use the four-argument constructor with true; apart from that they
                // pass the same two filters as single gifts.
                GiftChatEntity giftChatEntity = new GiftChatEntity(uiType, uId, chatContent, true);
                if (giftChatEntity.getGiftModel() == null) return null;
                if (giftChatEntity.getGiftModel().getFrom_uid() == PreferenceManager.getInstance().getUserId())
                    return null;
                return giftChatEntity;
            }
            if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_SYS_MSG.getKey())) {
                return new RoomSystemEntity(uiType, uId, chatContent);
            }
            if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_FAV.getKey())) {
                return new FavChatEntity(uiType, uId, chatContent);
            }
            if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_GIFT_AWARD.getKey())) {
                // An award message is returned only when its award model was built; otherwise null
                // is returned and nothing is shown for it.
                AwardChatEntity entity = new AwardChatEntity(uiType, uId, chatContent);
                if (entity.getAwardModel() == null) return null;
                return entity;
            }
            if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_END_LIVE.getKey())) {
                return new EndLiveEntity(uiType, uId, chatContent);
            }
            if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_BULLET.getKey())) {
                return new RoomBulletEntity(uiType, uId, chatContent);
            }
            if (type.equalsIgnoreCase(MsgTypeEnum.TEXT_TYPE.getKey())) {
                return new RoomTextEntity(uiType, uId, chatContent);
            }
            if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_SYS_MSG.getKey())) {
                return new RoomSystemEntity(uiType, uId, chatContent);
            }
            if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_IN.getKey())) {
                return new RoomInEntity(uiType, uId, chatContent);
            }
            if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_START_LIVE.getKey())) {
                return new RoomStartLiveEntity(uiType, uId, chatContent);
            }
            if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_GIFT_AWARD.getKey())) {
                return new AwardChatEntity(uiType, uId, chatContent);
            }
            if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_FIREWORK_DATA.getKey())) {
                RoomFireworkEntity entity = new RoomFireworkEntity(uiType, uId, chatContent);
                // A firework message whose award is 0 is dropped by returning null.
                if (entity.getAward() == 0) return null;
                return entity;
            }
            if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_SET_SHUT_UP.getKey()) ||
                    type.equalsIgnoreCase(MsgTypeEnum.ROOM_UNSET_SHUT_UP.getKey()) ||
                    type.equalsIgnoreCase(MsgTypeEnum.ROOM_SET_ADMIN.getKey()) ||
                    type.equalsIgnoreCase(MsgTypeEnum.ROOM_UNSET_ADMIN.getKey()) ||
                    type.equalsIgnoreCase(MsgTypeEnum.ROOM_KICK.getKey()) ||
                    type.equalsIgnoreCase(MsgTypeEnum.ROOM_LEVEL_UP.getKey()) ||
                    type.equalsIgnoreCase(MsgTypeEnum.ROOM_SHARE.getKey())) {
                // These seven operation kinds share one entity class, so the raw type string is
                // passed on for that class to tell them apart.
                return new RoomOperaEntity(uiType, type, uId, chatContent);
            }
            if (type.equalsIgnoreCase(MsgTypeEnum.ROOM_DELAY_END_LIVE.getKey())) {
                return new DelayEndLiveEntity(uiType, uId, chatContent);
            }
            if(type.equalsIgnoreCase(MsgTypeEnum.ROOM_ROAD.getKey())) {
                return new RoomRoadEntity(uiType, uId, chatContent);
            }
            if(type.equalsIgnoreCase(MsgTypeEnum.ROOM_SPEAKER.getKey())) {
                return new RoomHornEntity(uiType, uId, chatContent);
            }
            if(type.equalsIgnoreCase(MsgTypeEnum.ROOM_ALERT.getKey())) {
                return new RoomAlertEntity(uiType, uId, chatContent);
            }
            if(type.equalsIgnoreCase(MsgTypeEnum.ROOM_USER_AT.getKey())) {
                return new RoomUserAtEntity(uiType, uId, chatContent);
            }
            if(type.equalsIgnoreCase(MsgTypeEnum.ROOM_MIC_FORCE_OFF.getKey())) {
                return new RoomEndTalkEntity(uiType, uId, chatContent);
            }
            if(type.equalsIgnoreCase(MsgTypeEnum.ROOM_MOTION.getKey())) {
                return new RoomMotionEntity(uiType, uId, chatContent);
            }
            if(type.equalsIgnoreCase(MsgTypeEnum.ROOM_OPEN.getKey())) {
                return new OpenEntity(uiType, uId, chatContent);
            }
            if(type.equalsIgnoreCase(MsgTypeEnum.PK_APPLY.getKey())) {
                return new PKApplyEntity(uiType, uId, chatContent);
            }
            if(type.equalsIgnoreCase(MsgTypeEnum.PK_REFUSE.getKey())) {
                return new PKRefuseEntity(uiType, uId, chatContent);
            }
            if(type.equalsIgnoreCase(MsgTypeEnum.PK_QUIT.getKey())) {
                return new PKQuitEntity(uiType, uId, chatContent);
            }
            if(type.equalsIgnoreCase(MsgTypeEnum.PK_PUNISH.getKey())) {
                return new PKPunishEntity(uiType, uId, chatContent);
            }
            if(type.equalsIgnoreCase(MsgTypeEnum.PK_INFO.getKey())) {
                return new PKInfoEntity(uiType, uId, chatContent);
            }
            if(type.equalsIgnoreCase(MsgTypeEnum.BOX_DRAW_LOG.getKey())) {
                return new BoxDrawLogEntity(uiType, uId, chatContent);
            }
            if(type.equalsIgnoreCase(MsgTypeEnum.FAVORITE.getKey())) {
                return new RoomFavTipsEntity(uiType, uId, chatContent);
            }
        } catch (Exception e) {
            // Any exception from parsing or building becomes a generic entity with the type as
            // sender name, the raw chatContent as text and an empty avatar. One bad message
            // therefore still produces a line instead of reaching the caller as an exception.
            e.printStackTrace();
            CommonChatEntity commonChatEntity = new CommonChatEntity();
            commonChatEntity.setSenderName(type);
            commonChatEntity.setAvatar("");
            commonChatEntity.setContent(chatContent);
            return commonChatEntity;
        }
        // Reached only when no branch matched, so unknown types yield null.
        return null;
    }

}
