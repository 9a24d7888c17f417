/*
 * Routes incoming room messages to whichever room screen is currently attached to the singleton
 * RoomController. Each public method looks up the current base room helper, then its presenter and
 * widgets helper, and forwards the payload; when any link in that chain is null the message is
 * dropped without error. Room state changes (queue flag, title, notice, lock, background) are
 * first written into the RoomManager's RoomStateInfo, and only then is the matching voice-room
 * view refresh called. PK messages are turned into typed chat entities and dispatched by message
 * id to private handlers that call back into the base room helper.
 */
package com.pelvonor.chat.modules.room.Helper;

import android.text.TextUtils;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.R;
import com.pelvonor.chat.model.PKInfo;
import com.pelvonor.chat.model.RoomRankTop;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.model.Wish;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.ChatEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.ChatEntityFactory;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.CommonChatEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.PKApplyEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.PKInfoEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.PKPunishEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.PKQuitEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.PKRefuseEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomMotionEntity;
import com.pelvonor.chat.modules.chatroom.module.ChatRoomMsgListPanel;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;
import com.pelvonor.chat.modules.chatroom.widget.VoiceRoomSeatView;
import com.pelvonor.chat.modules.chatroom.widget.VoiceRoomTopView;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.modules.room.model.RoomInfo;
import com.pelvonor.chat.modules.room.presenters.ARoomPresenter;
import com.pelvonor.chat.modules.room.presenters.VoiceRoomPresenter;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;

public class MsgHelper {

    /**
     * Only read and written through the accessors below; the refresh methods in this class reach
     * the message list through the presenter's widgets helper instead of this field.
     */
    private ChatRoomMsgListPanel messageListPanel;

    public ChatRoomMsgListPanel getMessageListPanel() {
        return messageListPanel;
    }

    public void setMessageListPanel(ChatRoomMsgListPanel messageListPanel) {
        this.messageListPanel = messageListPanel;
    }

    /**
     * Re-reads the controller on every call, so callers that invoke it several times in a row each
     * get the presenter of whatever helper is attached at that moment; returns null when no base
     * room helper is attached.
     */
    private ARoomPresenter getARoomPresenter(){
        if (RoomController.getInstance().getBaseRoomHelper() != null) {
            return RoomController.getInstance().getBaseRoomHelper().getARoomPresenter();
        } else {
            return null;
        }
    }

    /**
     * Forwards the message to the presenter's room message list; nothing happens when no presenter
     * is available.
     */
    public void refreshMessage(String from_name, String content, String content_extra) {
        if(getARoomPresenter() != null) {
            getARoomPresenter().getWidgetsHelper().getRoomMessageList().refreshMessage(from_name, content, content_extra);
        }
    }

    /**
     * Takes the same path as refreshMessage, so voice and ordinary messages end up in the same
     * message list.
     */
    public void refreshVoiceMessage(String from_name, String content, String content_extra) {
        if(getARoomPresenter() != null) {
            getARoomPresenter().getWidgetsHelper().getRoomMessageList().refreshMessage(from_name, content, content_extra);
        }
    }

    /**
     * Only the WidgetsHelper type exposes a thumb-up counter, so a voice-room widgets helper
     * receives nothing here.
     */
    public void refreshThumbUp(int num) {
        if(getARoomPresenter() != null && getARoomPresenter().getWidgetsHelper() instanceof WidgetsHelper) {
            ((WidgetsHelper)getARoomPresenter().getWidgetsHelper()).refreshThumbUp(num);
        }
    }

    /**
     * The two instanceof checks are independent: a WidgetsHelper refreshes its user list, while a
     * VoiceWidgetsHelper refreshes both the top view count and the host couple seat from the same
     * audience JSON.
     */
    public void refreshUserList(int audience_count, String audienceJson) {
        if(getARoomPresenter() != null) {
            if (getARoomPresenter().getWidgetsHelper() instanceof WidgetsHelper) {
                ((WidgetsHelper) getARoomPresenter().getWidgetsHelper()).getRoomUserList().refreshUserList(audience_count, audienceJson);
            }
            if (getARoomPresenter().getWidgetsHelper() instanceof VoiceWidgetsHelper) {
                ((VoiceWidgetsHelper) getARoomPresenter().getWidgetsHelper()).getVoiceRoomTopView().refreshUserList(audience_count, audienceJson);
                ((VoiceWidgetsHelper) getARoomPresenter().getWidgetsHelper()).getVoiceRoomSeatView().updateHostCouple(audienceJson);
            }
        }
    }

    /**
     * Mic list, invite and up-mic events are handled entirely by the base room helper; this class
     * only guards against it being absent.
     */
    public void refreshMicList(String micJson) {
        if (RoomController.getInstance().getBaseRoomHelper() != null) {
            RoomController.getInstance().getBaseRoomHelper().refreshMicList(micJson);
        }
    }

    public void beInvitedMic(int position) {
        if (RoomController.getInstance().getBaseRoomHelper() != null) {
            RoomController.getInstance().getBaseRoomHelper().beInvitedMic(position);
        }
    }

    public void upUserMic(int position) {
        if (RoomController.getInstance().getBaseRoomHelper() != null) {
            RoomController.getInstance().getBaseRoomHelper().upUserMic(position);
        }
    }

    /**
     * Any exception from parsing the rank JSON, or from a parse that yields no object before
     * getList() is called, is caught and printed, leaving the current fans rank list unchanged.
     */
    public void updateRoomRankTop(String json) {
        try {
            if (RoomController.getInstance().getBaseRoomHelper() != null) {
                if (RoomController.getInstance().getBaseRoomHelper() != null &&
                        RoomController.getInstance().getBaseRoomHelper().getARoomPresenter() != null &&
                        RoomController.getInstance().getBaseRoomHelper().getARoomPresenter().getWidgetsHelper() instanceof WidgetsHelper) {
                    // Parsing happens only after the widgets-helper type check, so rank JSON sent
                    // to a voice room is never parsed.
                    RoomRankTop roomRankTop = JSON.parseObject(json, RoomRankTop.class);
                    ((WidgetsHelper) RoomController.getInstance().getBaseRoomHelper().getARoomPresenter().getWidgetsHelper()).getRoomUserList().setFansRank(roomRankTop.getList());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the queue flag to 1 in the shared room state before asking the seat view to open its
     * queue; the state is updated even when no voice presenter or seat view exists.
     */
    public void openQueue(String json) {
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if(roomManager != null) {
            RoomStateInfo roomStateInfo = roomManager.getRoomStateInfo();
            if(roomStateInfo != null) {
                roomStateInfo.setQueue(1);
            }
        }
        BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
        if(baseRoomHelper != null) {
            VoiceRoomPresenter voiceRoomPresenter = baseRoomHelper.getVoiceRoomPresenter();
            if (voiceRoomPresenter != null) {
                VoiceWidgetsHelper voiceWidgetsHelper = voiceRoomPresenter.getWidgetsHelper();
                if (voiceWidgetsHelper != null) {
                    VoiceRoomSeatView voiceRoomSeatView = voiceWidgetsHelper.getVoiceRoomSeatView();
                    if(voiceRoomSeatView != null) {
                        voiceRoomSeatView.openQueue();
                    }
                }
            }
        }
    }

    /**
     * Mirror of openQueue: stores 0 as the queue flag, then tells the seat view to close its
     * queue.
     */
    public void closeQueue(String json) {
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if(roomManager != null) {
            RoomStateInfo roomStateInfo = roomManager.getRoomStateInfo();
            if(roomStateInfo != null) {
                roomStateInfo.setQueue(0);
            }
        }
        BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
        if(baseRoomHelper != null) {
            VoiceRoomPresenter voiceRoomPresenter = baseRoomHelper.getVoiceRoomPresenter();
            if (voiceRoomPresenter != null) {
                VoiceWidgetsHelper voiceWidgetsHelper = voiceRoomPresenter.getWidgetsHelper();
                if (voiceWidgetsHelper != null) {
                    VoiceRoomSeatView voiceRoomSeatView = voiceWidgetsHelper.getVoiceRoomSeatView();
                    if(voiceRoomSeatView != null) {
                        voiceRoomSeatView.closeQueue();
                    }
                }
            }
        }
    }

    /**
     * Applies a single key/value room setting change. Keys not listed in the switch, a null key or
     * a null value leave both state and views untouched, and nothing is done at all without a
     * RoomManager and its RoomStateInfo.
     */
    public void updateRoomInfo(String json) {
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if(roomManager != null) {
            RoomStateInfo roomStateInfo = roomManager.getRoomStateInfo();
            if (roomStateInfo != null) {
                // There is no try/catch here, unlike updateRoomRankTop, so an exception thrown
                // while parsing the JSON reaches the caller.
                RoomInfo info = JSON.parseObject(json, RoomInfo.class);
                if(info != null && info.getKey() != null && info.getValue() != null) {
                    switch (info.getKey()) {
                        case "room_title":
                            roomStateInfo.setRoom_title(info.getValue());
                            // baseRoomHelper is declared in this case; because all cases of a
                            // switch share one scope, the later cases can reuse the variable but
                            // must assign it before reading it.
                            BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
                            if(baseRoomHelper != null) {
                                VoiceRoomPresenter voiceRoomPresenter = baseRoomHelper.getVoiceRoomPresenter();
                                if (voiceRoomPresenter != null) {
                                    VoiceWidgetsHelper voiceWidgetsHelper = voiceRoomPresenter.getWidgetsHelper();
                                    if (voiceWidgetsHelper != null) {
                                        VoiceRoomTopView voiceRoomTopView = voiceWidgetsHelper.getVoiceRoomTopView();
                                        if(voiceRoomTopView != null) {
                                            voiceRoomTopView.setTitle();
                                        }
                                    }
                                }
                            }
                            break;
                        // Room tags are not stored in RoomStateInfo; the value is only passed to
                        // the seat view.
                        case "tags":
                        {
                            baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
                            if(baseRoomHelper != null) {
                                VoiceRoomPresenter voiceRoomPresenter = baseRoomHelper.getVoiceRoomPresenter();
                                if (voiceRoomPresenter != null) {
                                    VoiceWidgetsHelper voiceWidgetsHelper = voiceRoomPresenter.getWidgetsHelper();
                                    if (voiceWidgetsHelper != null) {
                                        VoiceRoomSeatView voiceRoomSeatView = voiceWidgetsHelper.getVoiceRoomSeatView();
                                        if(voiceRoomSeatView != null) {
                                            voiceRoomSeatView.setRoomTag(info.getValue());
                                        }
                                    }
                                }
                            }
                        }
                        break;
                        case "room_notice":
                            roomStateInfo.setRoom_notice(info.getValue());
                            baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
                            if(baseRoomHelper != null) {
                                VoiceRoomPresenter voiceRoomPresenter = baseRoomHelper.getVoiceRoomPresenter();
                                if (voiceRoomPresenter != null) {
                                    VoiceWidgetsHelper voiceWidgetsHelper = voiceRoomPresenter.getWidgetsHelper();
                                    if (voiceWidgetsHelper != null) {
                                        VoiceRoomSeatView voiceRoomSeatView = voiceWidgetsHelper.getVoiceRoomSeatView();
                                        if(voiceRoomSeatView != null) {
                                            voiceRoomSeatView.setNotice();
                                        }
                                    }
                                }
                            }
                            break;
                        // Both keys share one body: for example key "room_pwd" stores lock "1",
                        // while "remove_room_pwd" stores "0", regardless of the value sent.
                        case "room_pwd":
                        case "remove_room_pwd":
                            if (info.getKey().equals("room_pwd")) {
                                roomStateInfo.setRoom_lock("1");
                            } else {
                                roomStateInfo.setRoom_lock("0");
                            }
                            baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
                            if(baseRoomHelper != null) {
                                VoiceRoomPresenter voiceRoomPresenter = baseRoomHelper.getVoiceRoomPresenter();
                                if (voiceRoomPresenter != null) {
                                    // The dragon ball state is refreshed whenever the lock
                                    // changes, before the top view redraws its lock indicator.
                                    voiceRoomPresenter.updateDragonBall();
                                    VoiceWidgetsHelper voiceWidgetsHelper = voiceRoomPresenter.getWidgetsHelper();
                                    if (voiceWidgetsHelper != null) {
                                        VoiceRoomTopView voiceRoomTopView = voiceWidgetsHelper.getVoiceRoomTopView();
                                        if (voiceRoomTopView != null) {
                                            voiceRoomTopView.updateLockState();
                                        }
                                    }
                                }
                            }
                            break;
                        case "room_background":
                            roomStateInfo.setRoom_background(info.getValue());
                            baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
                            if(baseRoomHelper != null) {
                                VoiceRoomPresenter voiceRoomPresenter = baseRoomHelper.getVoiceRoomPresenter();
                                if (voiceRoomPresenter != null) {
                                    VoiceWidgetsHelper voiceWidgetsHelper = voiceRoomPresenter.getWidgetsHelper();
                                    if (voiceWidgetsHelper != null) {
                                        ImageView ivVoiceRoomBg = voiceWidgetsHelper.getIvVoiceRoomBg();
                                        // Loading the image needs the activity as context, so the
                                        // background is only redrawn while an activity is
                                        // attached; R.color.black is passed to the image loader
                                        // together with the stored URL.
                                        if (ivVoiceRoomBg != null && baseRoomHelper.getActivity() != null) {
                                            OtherUtils.displayImage(baseRoomHelper.getActivity(), roomStateInfo.getRoom_background(), ivVoiceRoomBg, R.color.black);
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    public void refreshMotion(String plugin, String gif_url, String created_by) {
        // The voice branch drops the motion when the helper, presenter, widgets or seat view is
        // missing.
        BaseRoomHelper helper = RoomController.getInstance().getBaseRoomHelper();
        if (RoomController.getInstance().isVoice()) {
            VoiceRoomPresenter presenter = helper != null ? helper.getVoiceRoomPresenter() : null;
            VoiceWidgetsHelper widgets = presenter != null ? presenter.getWidgetsHelper() : null;
            if (widgets != null && widgets.getVoiceRoomSeatView() != null) {
                widgets.getVoiceRoomSeatView().setMotion(plugin, gif_url, created_by);
            }
        } else {
            // Inside this branch isVoice() was just false, so this yields VIDEO unless the room
            // type changes between the two calls.
            CommonChatEntity.UIType type = RoomController.getInstance().isVoice() ? CommonChatEntity.UIType.AUDIO : CommonChatEntity.UIType.VIDEO;
            RoomMotionEntity entity = new RoomMotionEntity(type, gif_url, created_by);
            String id = entity.getCreated_by();
            RoomManager roomManager = RoomController.getInstance().getRoomManager();
            // Without a creator id, room manager or live presenter widgets, the motion cannot be
            // placed on any view and is dropped.
            if (id == null || roomManager == null || helper == null || helper.getLiveRoomPresenter() == null
                    || helper.getLiveRoomPresenter().getWidgetsHelper() == null) {
                return;
            }
            // The creator id is compared case-insensitively with the room id: a match animates the
            // host in the user list, anything else is looked up in the mic list by that id.
            if (id.equalsIgnoreCase(roomManager.getRoomId())) {//主播动画
                helper.getLiveRoomPresenter().getWidgetsHelper().getRoomUserList().setMotion(plugin, gif_url, created_by);
            } else {//用户动画
                helper.getLiveRoomPresenter().getWidgetsHelper().getRoomMicList().setMotion(id, plugin, gif_url, created_by);
            }
        }
    }

    /**
     * The factory builds the entity from the message id; messages whose id matches none of the
     * four PK keys, or for which no entity is built, are ignored.
     */
    public void handlePKMsg(String message_id, String context, String from_user_info) {
        CommonChatEntity.UIType type = RoomController.getInstance().isVoice() ? CommonChatEntity.UIType.AUDIO : CommonChatEntity.UIType.VIDEO;
        ChatEntity chatEntity = ChatEntityFactory.createChatEntity(type, message_id, context, from_user_info);
        if (chatEntity != null && RoomController.getInstance().getBaseRoomHelper() != null) {
            // Each cast relies on the factory returning the matching entity subtype for that key;
            // the private handlers below assume the null check on the base room helper already
            // passed.
            if (message_id.equalsIgnoreCase(MsgTypeEnum.PK_APPLY.getKey())) {
                pkApply((PKApplyEntity) chatEntity);
            } else if (message_id.equalsIgnoreCase(MsgTypeEnum.PK_REFUSE.getKey())) {
                pkRefuse((PKRefuseEntity) chatEntity);
            } else if (message_id.equalsIgnoreCase(MsgTypeEnum.PK_PUNISH.getKey())) {
                pkPunish((PKPunishEntity) chatEntity);
            } else if (message_id.equalsIgnoreCase(MsgTypeEnum.PK_QUIT.getKey())) {
                pkQuit((PKQuitEntity) chatEntity);
            }
        }
    }

    /**
     * Pulls the target host id and the applicant's nickname and avatar out of the apply entity and
     * opens the answer dialog with them.
     */
    private void pkApply(PKApplyEntity entity) {
        String hostId = entity.getTo_user().getId();//主播id
        String username = entity.getFrom_user().getNickname();//申请主播的昵称
        String avatar = entity.getFrom_user().getAvatar();//申请用户的头像
        String ignore = entity.getIgnore();
        // Only the exact string "1" counts as ignore; null, "0" or any other value gives false.
        boolean isIgnore = TextUtils.equals("1", ignore) ? true : false;
        int timeout = entity.getTimeout();//邀请超时时间
        RoomController.getInstance().getBaseRoomHelper().showAnswerPKDialog(hostId, username, avatar, isIgnore, timeout);
    }

    private void pkRefuse(PKRefuseEntity entity) {
        String id = entity.getFrom_user().getId();
        RoomController.getInstance().getBaseRoomHelper().pkRefuse(id);
    }

    private void pkPunish(PKPunishEntity entity) {
        String punishFrom = entity.getContent();
        RoomController.getInstance().getBaseRoomHelper().pkPunish(punishFrom);
    }

    private void pkQuit(PKQuitEntity entity) {
        String quit = entity.getContent();
        RoomController.getInstance().getBaseRoomHelper().pkQuit(quit);
    }

    /**
     * Like the other PK handlers, this drops the message when no base room helper is attached.
     */
    public void handlePKInfoMsg(String message_id, String context, String from_user_info) {
        CommonChatEntity.UIType type = RoomController.getInstance().isVoice() ? CommonChatEntity.UIType.AUDIO : CommonChatEntity.UIType.VIDEO;
        PKInfoEntity entity = new PKInfoEntity(type, context, from_user_info);
        PKInfo pkInfo = entity.getPkInfo();
        BaseRoomHelper helper = RoomController.getInstance().getBaseRoomHelper();
        if (helper != null) {
            helper.pkInfo(pkInfo);
        }
    }


    /**
     * The status is read from the from-user-info JSON rather than from context; when that JSON is
     * missing or has no "status" field the default 3 is passed on.
     */
    public void handleTaskStatusMsg(String messageId, String context, String fromUserInfo) {

        int finish = 3;
        JSONObject json = JSONObject.parseObject(fromUserInfo);
        if (json != null && json.get("status") != null) {
            finish = json.getIntValue("status");
        }
        BaseRoomHelper helper = RoomController.getInstance().getBaseRoomHelper();
        if (helper != null) {
            helper.setTaskStatus(finish);
        }
    }

    public void handleWishChangedMsg(String id, String context) {
        // Whatever JSONUtil returns for the context string is handed to the helper without a null
        // check.
        Wish wish = JSONUtil.fromJSON(context, Wish.class);
        BaseRoomHelper helper = RoomController.getInstance().getBaseRoomHelper();
        if (helper != null) {
            helper.onWishChanged(wish);
        }
    }

    public void handleWishProgressChangedMsg(String id, String context) {
        // Same parsing as handleWishChangedMsg; only the helper callback differs.
        Wish wish = JSONUtil.fromJSON(context, Wish.class);
        BaseRoomHelper helper = RoomController.getInstance().getBaseRoomHelper();
        if (helper != null) {
            helper.onWishProgressChanged(wish);
        }
    }

    /**
     * A missing "name" becomes an empty string and a missing "member_count" becomes -1. If the
     * context is not valid JSON the exception is swallowed and the helper is not called.
     */
    public void handleFansClubMessage(String id, String context) {
        BaseRoomHelper helper = RoomController.getInstance().getBaseRoomHelper();
        if (helper != null) {
            try {
                org.json.JSONObject content_json = new org.json.JSONObject(context);
                String group_name = content_json.optString("name", "");
                int member_count = content_json.optInt("member_count", -1);
                helper.handleFansClubMessage(group_name, member_count);
            } catch (Exception e) {

            }
        }
    }
}
