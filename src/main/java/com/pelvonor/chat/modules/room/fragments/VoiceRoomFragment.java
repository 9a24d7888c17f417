/*
 * Runs the voice-room screen. It inflates one cached root view and hands it to the voice-room
 * presenter's widgets helper through the injected BaseRoomHelper. On init it builds an image
 * banner from the room state and sets up controls for the room's voice mode, and two MQTT
 * receivers then react to pushed room messages: one handles lock-couple prompts and admin changes,
 * the other updates the up-mic button and mic seats. Handler message 201 decides whether the
 * lock-couple button shows. setBaseRoomHelper must run before onCreateView and init, since both
 * dereference the helper without a null check.
 */
package com.pelvonor.chat.modules.room.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvalia.qingshu.base.ActivityList;
import com.torvalia.qingshu.http.Apis;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.modules.room.widgets.LockCoupleVoiceDialog;
import com.torvalia.qingshu.modules.room.widgets.NewGiftDialog;
import com.torvalia.qingshu.mqtt.MqttConnector;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.model.TalkUserList;
import com.pelvonor.chat.modules.chatroom.model.RoomStateType;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;
import com.pelvonor.chat.modules.room.Helper.BaseRoomHelper;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.widgets.AlertDialog;
import com.pelvonor.chat.modules.widgets.SelectDialog;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;
import com.zhpan.bannerview.BannerViewPager;
import com.zhpan.bannerview.holder.ViewHolder;
import com.zhpan.bannerview.indicator.IndicatorView;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function3;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceRoomFragment extends BaseRoomFragment {

    /**
     * Set only by setBaseRoomHelper and null until then; onCreateView, init and both receivers
     * dereference it directly.
     */
    private BaseRoomHelper baseRoomHelper;

    /**
     * Inflated once and reused each time the fragment's view is recreated, so initViews runs only
     * on the first inflation.
     */
    private View mRootView;

    /**
     * Only message 201 is handled. Anchors always get the lock-couple button, while everyone else
     * gets it only after the server confirms admin rights for this room.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // When the fragment is detached, getContext() is null, so the top activity from
            // ActivityList is used to build the dialog instead.
            Context context;
            if (getContext() != null) {
                context = getContext();
            } else {
                context = ActivityList.INSTANCE.top();
            }
            if (msg.what == 201) {
                try {
                    // Any null link in this chain throws, which lands in the catch below and
                    // schedules a retry instead of failing.
                    View voiceLockCoupleButton = RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper().getRoomMessageList().getVoiceLockCoupleButton();
                    // The anchor needs no server check and is shown the button right away.
                    if (RoomController.getInstance().isAnchor()) {
                        voiceLockCoupleButton.setVisibility(View.VISIBLE);
                        voiceLockCoupleButton.setOnClickListener(view -> new LockCoupleVoiceDialog(context).show(RoomController.getInstance().getRoomManager().getRoomId()));
                        RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper().getRoomMessageList().showVoiceLockCoupleButton(true);
                    } else {
                        // Asks the user-info endpoint for "is_admin", scoped to this room through
                        // created_in and created_in_id; the result arrives in the callback, after
                        // this handler call has returned.
                        RequestUtil.Companion.getInstance().get(Apis.INSTANCE.getApiUserInfo("is_admin")).addParam("uid", PreferenceManager.getInstance().getUserId()).addParam("created_in", CreateInType.ROOM.getValue()).addParam("created_in_id", RoomController.getInstance().getRoomManager().getRoomId()).start((response, errorCode) -> {
                            // A failed request leaves the button exactly as it was.
                            if (errorCode == Request.ErrorCode.NO_ERROR) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int is_admin = object.optInt("is_admin", 0);
                                    // optInt defaults to 0, so a missing field counts as not
                                    // admin; any nonzero value, e.g. 1, shows the button and wires
                                    // its click.
                                    if (is_admin != 0) {
                                        voiceLockCoupleButton.setVisibility(View.VISIBLE);
                                        voiceLockCoupleButton.setOnClickListener(view -> new LockCoupleVoiceDialog(context).show(RoomController.getInstance().getRoomManager().getRoomId()));
                                    } else {
                                        RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper().getRoomMessageList().showVoiceLockCoupleButton(false);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The Kotlin callback type expects a return value, and null is
                            // returned for it.
                            return null;
                        });
                    }
                } catch (Exception e) {
                    // Widgets not ready yet, retry shortly
                    msg.getTarget().removeMessages(201);
                    msg.getTarget().sendEmptyMessageDelayed(201, 200);
                }
            }
        }
    };
    /**
     * Created lazily on the first lock-couple notice and reused after that; a rejection message
     * also dismisses it if it is still open.
     */
    private SelectDialog lockCouplePromptDialog;

    /**
     * Handles lock-couple and admin pushes. The type is first mapped to a local state code, and
     * only that code picks the action. The receiver returns false on every path, including when
     * the current room is not a voice room.
     */
    private Function3 msgReceiver = (Function3<String, String, String, Boolean>) (type, extra, json) -> {
        if (!RoomController.getInstance().isVoice()) return false;
        try {
            Context context;
            if (getContext() != null) {
                context = getContext();
            } else {
                context = ActivityList.INSTANCE.top();
            }
            JSONObject object = new JSONObject(json);
            int state = -1;
            // Any type not listed here keeps state -1, matches no case below and is ignored.
            switch (type) {
                case "room_set_admin":
                    state = 3;
                    break;
                case "accept_lock_couple":
                    state = 2;
                    break;
                case "lock_couple_notice":
                    state = 0;
                    break;
                case "room_unset_admin":
                    state = 4;
                    break;
                case "reject_lock_couple":
                    state = 1;
                    break;
                default:
                    break;
            }
            switch (state) {
                case 0: {
                    JSONObject data = object.optJSONObject("data");
                    // Missing ids default to 0 and are sent back to the server unchanged in the
                    // reply request.
                    final int maleUid = data.optInt("male_uid", 0);
                    final int femaleUid = data.optInt("female_uid", 0);
                    if (lockCouplePromptDialog == null) {
                        lockCouplePromptDialog = SelectDialog.Builder(context).setTitle("系统消息").setCancelable(false).build();
                    }
                    // A prompt still on screen is closed before its message and listener are
                    // replaced, so only the latest notice is answered.
                    if (lockCouplePromptDialog.isShowing()) {
                        lockCouplePromptDialog.dismiss();
                    }
                    lockCouplePromptDialog.setMessage(data.optString("ask_msg", ""));
                    lockCouplePromptDialog.setOnSelectedListener(new SelectDialog.OnSelectedListener() {
                        @Override
                        public void onSelected(int selected, boolean removeDialogOnKey) {
                            // A selection of 1 sends accept=1 and any other selection sends 0; the
                            // response is not read.
                            RequestUtil.Companion.getInstance().get("user/handle-lock-couple").addParam("accept", selected == 1 ? 1 : 0).addParam("male_uid", maleUid)
                                    .addParam("room_id", RoomController.getInstance().getRoomManager().getRoomId()).addParam("female_uid", femaleUid).start((response, errorCode) -> {
                                return null;
                            });
                        }
                    });
                    lockCouplePromptDialog.show();
                    break;
                }
                case 1:
                    // On a rejection, the anchor only gets a toast. Other users first have their
                    // pending prompt closed and then get an alert dialog with the same memo.
                    if (RoomController.getInstance().isAnchor()) {
                        ToastUtils.getInstance().showToast(context, object.optJSONObject("data").optString("memo", ""));
                    } else {
                        {
                            if (lockCouplePromptDialog != null && lockCouplePromptDialog.isShowing()) {
                                lockCouplePromptDialog.dismiss();
                            }
                            AlertDialog.Builder(context).setTitle("温馨提示").setMessage(object.optJSONObject("data").optString("memo", ""))
                                    .build().show();
                        }
                    }
                    break;
                case 2:
                    ToastUtils.getInstance().showToast(context, object.optJSONObject("data").optString("memo", ""));
                    break;
                case 3:
                case 4:
                    // Only acts when the pushed room_id matches the current room and data.user.id
                    // is this user. The numeric user id is turned into a string to compare, e.g.
                    // 42 becomes "42".
                    String roomId = object.optString("room_id");
                    if (RoomController.getInstance().getRoomManager().getRoomId().equals(roomId) && (PreferenceManager.getInstance().getUserId() + "").equals(object.optJSONObject("data").optJSONObject("user").optString("id", ""))) {
                        // Re-runs the 201 check, so the button follows the new admin status for
                        // both set and unset.
                        handler.removeMessages(201);
                        handler.sendEmptyMessage(201);
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On the first call, the status_view spacer is sized to the status bar height so the
        // content starts below it.
        if (mRootView == null) {
            // Inflated with a null parent, so layout params declared on the XML root are not
            // applied.
            mRootView = inflater.inflate(R.layout.fragment_voice_room, null);
            View status_view = mRootView.findViewById(R.id.status_view);
            ViewGroup.LayoutParams layoutParams = status_view.getLayoutParams();
            layoutParams.height = OtherUtils.getStatusBarHeight(getContext());
            status_view.setLayoutParams(layoutParams);
            initViews();
        }
        // The cached view may still be attached to the container of an earlier view; it is
        // detached here because adding a view that already has a parent throws
        // IllegalStateException.
        ViewGroup viewGroup = (ViewGroup) mRootView.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(mRootView);
        }
        return mRootView;
    }

    /**
     * Gives the widgets helper the inflated root so the presenter's widgets can be found in this
     * layout.
     */
    private void initViews() {
        baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().setRootView(mRootView);
    }

    /**
     * Needs mRootView, so it must run after onCreateView. The steps run in order: presenter init,
     * banner, lock-couple check, mode-specific setup, and finally the one-time gift dialog.
     */
    public void init() {
        baseRoomHelper.getVoiceRoomPresenter().init();
        RoomStateInfo roomStateInfo = RoomController.getInstance().getRoomManager().getRoomStateInfo();
        if (roomStateInfo != null) {
            BannerViewPager bannerViewPager = mRootView.findViewById(R.id.activity_list);
            IndicatorView indicatorView = mRootView.findViewById(R.id.indicator_view);

            // Holds zero to two image URLs, mouse first and candy second, each added only when its
            // field is non-null.
            List<String> list = new ArrayList<>();
            if (roomStateInfo.getMouse_img() != null) {
                list.add(OtherUtils.getFileUrl(roomStateInfo.getMouse_img()));
            }
            if (roomStateInfo.getCandy_img() != null) {
                list.add(OtherUtils.getFileUrl(roomStateInfo.getCandy_img()));
            }
            bannerViewPager.setIndicatorView(indicatorView);
            // Unselected dots are translucent white and the selected dot is opaque white.
            bannerViewPager.setIndicatorColor(Color.parseColor("#4CFFFFFF"), Color.parseColor("#FFFFFFFF"));
            bannerViewPager.setIndicatorStyle(0);
            // Sizes are converted from dp so they scale with screen density: 4 dp dots, a 2 dp
            // radius and 1 dp horizontal margins.
            bannerViewPager.setIndicatorRadius(OtherUtils.dpToPx(2));
            bannerViewPager.setIndicatorMargin(OtherUtils.dpToPx(1), 0, OtherUtils.dpToPx(1), 0);
            bannerViewPager.setIndicatorWidth(OtherUtils.dpToPx(4));
            bannerViewPager.setIndicatorHeight(OtherUtils.dpToPx(4));
            bannerViewPager.setHolderCreator(() -> new ActivityViewHolder());
            bannerViewPager.create(list);
        }
        // Sent whether or not room state exists, so the lock-couple button is evaluated on every
        // init.
        handler.removeMessages(201);
        handler.sendEmptyMessage(201);

        RoomStateInfo roomStateInfo1 = RoomController.getInstance().getRoomManager().getRoomStateInfo();
        // In make_friends mode the up-mic control is hidden and msgReceiver listens for the
        // lock-couple and admin types plus the mic list.
        if (roomStateInfo1 != null && "make_friends".equals(roomStateInfo1.getVoice_mode())) {
            Log.i("VoiceType", "make_friends");
            baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getVoiceUpMicLayout().setVisibility(View.GONE);
            MqttConnector.Companion.getInstance().registerMsgReceiver(msgReceiver, MsgTypeEnum.LOCK_COUPLE_NOTICE.getKey(),
                    MsgTypeEnum.REJECT_LOCK_COUPLE.getKey(), MsgTypeEnum.ACCEPT_LOCK_COUPLE.getKey(), MsgTypeEnum.ROOM_SET_ADMIN.getKey(), MsgTypeEnum.ROOM_UNSET_ADMIN.getKey(), MsgTypeEnum.ROOM_MIC_LIST.getKey());
        } else if (roomStateInfo1 != null && "single".equals(roomStateInfo1.getVoice_mode())) {
            // In single mode the seats and their animation are cleared before the mic list is
            // fetched again for this room id, so stale seats are not shown meanwhile.
            Log.i("VoiceType", "single");
            MqttConnector.Companion.getInstance().registerMsgReceiver(msgMicReceiver, MsgTypeEnum.ROOM_MIC_LIST.getKey());
            baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getRoomMicList().clearTalkUserList();
            baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getRoomMicList().clearAnimation();

            baseRoomHelper.getMicList(roomStateInfo1.getId());
            baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getVoiceUpMicLayout().setVisibility(View.VISIBLE);
            baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getVoiceUpMicLayout().setOnClickListener(view -> baseRoomHelper.getVoiceRoomPresenter().onClickMic());
            // The first icon comes from the local room state: ROOM_WANT_TALK shows the queued icon
            // with the user's own avatar, and any other state shows the plain up-mic icon.
            if (RoomStateType.ROOM_WANT_TALK == RoomController.getInstance().getRoomManager().getRoomStateType()) {
                baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getIvVoiceUpMic().setImageResource(R.drawable.icon_voice_pm);
                baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getUpMicAvatar().setVisibility(View.VISIBLE);
                baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getUpMicAvatar().setImageURI(OtherUtils.getFileUrl(PreferenceManager.getInstance().getUserAvatar()));
            } else {
                baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getIvVoiceUpMic().setImageResource(R.drawable.icon_voice_upmic);
                baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getUpMicAvatar().setVisibility(View.GONE);
            }
        }
        // The flag is set to 1 before the dialog is shown, so the dialog appears at most once
        // while the stored value stays nonzero.
        if (roomStateInfo1 != null && roomStateInfo1.getShow_voice_ticket() == 1) {
            if (PreferenceManager.getInstance().getShowNewGift() == 0) {
                PreferenceManager.getInstance().setShowNewGift(1);
                NewGiftDialog dialog = new NewGiftDialog(getActivity());
                dialog.show();
            }
        }
    }

    /**
     * Handles mic-list pushes for single mode only and returns false on every path.
     */
    private Function3 msgMicReceiver = (Function3<String, String, String, Boolean>) (type, extra, json) -> {
        if (!RoomController.getInstance().isVoice()) return false;
        // In make_friends mode the up-mic button is hidden and the seats are refreshed through
        // MqttReceiver and BaseRoomHelper.refreshMicList, so this receiver returns without acting.
        if ("make_friends".equals(RoomController.getInstance().getRoomManager().getRoomStateInfo().getVoice_mode()))
            return false;
        try {
            JSONObject object = new JSONObject(json);
            // Only "room_talk_user_list" yields state 0; any other type falls to -1 and is ignored.
            int state;
            switch (type) {
                case "room_talk_user_list":
                    state = 0;
                    break;
                default:
                    state = -1;

            }
            switch (state) {
                case 0:
                    Log.i("VoiceType", "msgMicReceiver");
                    TalkUserList talkUserList = JSONUtil.fromJSON(object.optString("data"), TalkUserList.class);
                    // For the anchor the control always stays visible, and the avatar shown is the
                    // first user waiting in want_talk_user.
                    if (RoomController.getInstance().isAnchor()) {
                        baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getVoiceUpMicLayout().setVisibility(View.VISIBLE);
                        if (!talkUserList.getWant_talk_user().isEmpty()) {
                            baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getIvVoiceUpMic().setImageResource(R.drawable.icon_voice_pm);
                            baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getUpMicAvatar().setVisibility(View.VISIBLE);
                            baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getUpMicAvatar().setImageURI(OtherUtils.getFileUrl(talkUserList.getWant_talk_user().get(0).getAvatar()));
                        } else {
                            baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getIvVoiceUpMic().setImageResource(R.drawable.icon_voice_upmic);
                            baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getUpMicAvatar().setVisibility(View.GONE);
                        }
                    } else {
                        // A listener who already holds a seat in talk_user gets the up-mic control
                        // hidden.
                        boolean isTalkUser = false;
                        if (!talkUserList.getTalk_user().isEmpty()) {
                            for (TalkUserList.TalkUser talkUser : talkUserList.getTalk_user()) {
                                if (talkUser.getUid() == PreferenceManager.getInstance().getUserId()) {
                                    isTalkUser = true;
                                }
                            }
                        }
                        if (isTalkUser) {
                            baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getVoiceUpMicLayout().setVisibility(View.GONE);
                        } else {
                            baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getVoiceUpMicLayout().setVisibility(View.VISIBLE);
                            if (!talkUserList.getWant_talk_user().isEmpty()) {
                                // A listener still in the waiting queue sees the queued icon and
                                // their own avatar; all others see the plain up-mic icon.
                                boolean isWantTalkUser = false;
                                for (TalkUserList.TalkUser talkUser : talkUserList.getWant_talk_user()) {
                                    if (talkUser.getUid() == PreferenceManager.getInstance().getUserId()) {
                                        isWantTalkUser = true;
                                    }
                                }
                                if (isWantTalkUser) {
                                    baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getIvVoiceUpMic().setImageResource(R.drawable.icon_voice_pm);
                                    baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getUpMicAvatar().setVisibility(View.VISIBLE);
                                    baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getUpMicAvatar().setImageURI(OtherUtils.getFileUrl(PreferenceManager.getInstance().getUserAvatar()));
                                } else {
                                    baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getIvVoiceUpMic().setImageResource(R.drawable.icon_voice_upmic);
                                    baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getUpMicAvatar().setVisibility(View.GONE);
                                }
                            } else {
                                baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getIvVoiceUpMic().setImageResource(R.drawable.icon_voice_upmic);
                                baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getUpMicAvatar().setVisibility(View.GONE);
                            }
                        }
                    }
                    // After either branch, the motion-voice view is hidden and the seats are
                    // rebuilt from the parsed list.
                    baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getRoomMessageList().setMotionVoiceVisibility(View.GONE);
                    baseRoomHelper.refreshMicList(talkUserList);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeMessages(201);
        MqttConnector.Companion.getInstance().unRegisterMsgReceiver(msgReceiver);
        MqttConnector.Companion.getInstance().unRegisterMsgReceiver(msgMicReceiver);
        Log.i("VoiceType", "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unInit();
    }

    /**
     * Checks for null, so it is harmless if the fragment is destroyed before setBaseRoomHelper
     * ran.
     */
    public void unInit() {
        if (baseRoomHelper != null) {
            baseRoomHelper.getVoiceRoomPresenter().unInit();
        }
    }

    /**
     * Binds each banner URL into the image view. A click on any page opens the gift dialog for the
     * room owner from the current room state, not for the banner item itself.
     */
    private class ActivityViewHolder implements ViewHolder<String> {

        @Override
        public void onBind(View view, String s, int position, int total) {
            SimpleDraweeView imageView = view.findViewById(R.id.room_activity);
            imageView.setImageURI(OtherUtils.getFileUrl(s));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RoomStateInfo roomStateInfo = RoomController.getInstance().getRoomManager().getRoomStateInfo();
                    // The room id is cast to int for the dialog call.
                    RoomController.getInstance().getBaseRoomHelper().getARoomPresenter().getWidgetsHelper().showSendGiftDialog((int) roomStateInfo.getId(), roomStateInfo.getNickname(), roomStateInfo.getAvatar(), true, true, 3);
                }
            });
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_room_activity;
        }
    }

    /**
     * Links both ways: the helper gets a reference back to this fragment.
     */
    public void setBaseRoomHelper(BaseRoomHelper baseRoomHelper) {
        this.baseRoomHelper = baseRoomHelper;
        baseRoomHelper.setVoiceRoomFragment(this);
    }

}
