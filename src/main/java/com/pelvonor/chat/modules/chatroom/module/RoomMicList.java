/*
 * Drives the eight-seat microphone strip of a voice room. It binds the seat views, draws each
 * occupant's avatar, guard level and video icon from seat lists, shows speaking animations from
 * sound levels, and opens per-user action menus that call room endpoints. updateMicList is the
 * entry point for seat data: it compares the incoming list with the stored seatDataList and only
 * then replaces it. Most other public methods act only when that stored list holds exactly eight
 * entries. Video state is read from and written to the RoomManager fetched from RoomController on
 * each call; this class keeps no field for it. Speaking animations are reset by closeAnimation,
 * either directly or through delayed handler messages whose what equals seat number plus 100.
 */
package com.pelvonor.chat.modules.chatroom.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.http.Apis;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.model.RoomUserInfo;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.config.preference.ImageRes;
import com.pelvonor.chat.customview.PopConfirmView;
import com.pelvonor.chat.customview.PopMenuView;
import com.pelvonor.chat.http.FastJsonRequest;
import com.pelvonor.chat.http.HttpListenerWithHeaders;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.model.Room_User_Info;
import com.pelvonor.chat.model.TalkUserList;
import com.pelvonor.chat.modules.chatroom.widget.VoiceRoomMotionView;
import com.pelvonor.chat.modules.chatroom.widget.VoiceRoomOnlineDialog;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.room.Helper.BaseRoomHelper;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.modules.room.presenters.ARoomPresenter;
import com.pelvonor.chat.modules.room.presenters.LiveRoomPresenter;
import com.pelvonor.chat.modules.widgets.BSheetDialog;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;
import com.tencent.qcloud.timchat.ui.ChatActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 语音房麦位,头像列表
 */
public class RoomMicList implements View.OnClickListener {

    /**
     * Message codes 101 to 108 are seat number plus 100. updateAudioVolumeIndication and
     * closeAnimation build them as position + 100, and MyHandler subtracts 100 to get the seat
     * back, so the offset must stay the same in all three places.
     */
    private static final int WHAT_CLOSE_ANIMATION_1 = 101;
    private static final int WHAT_CLOSE_ANIMATION_2 = 102;
    private static final int WHAT_CLOSE_ANIMATION_3 = 103;
    private static final int WHAT_CLOSE_ANIMATION_4 = 104;
    private static final int WHAT_CLOSE_ANIMATION_5 = 105;
    private static final int WHAT_CLOSE_ANIMATION_6 = 106;
    private static final int WHAT_CLOSE_ANIMATION_7 = 107;
    private static final int WHAT_CLOSE_ANIMATION_8 = 108;
    /**
     * Delay after the last loud volume report before a seat's speaking animation is closed. Each
     * new loud report removes and reposts the message, so the 1200 ms countdown restarts every
     * time.
     */
    private static final int MSG_CLOSE_ANIMATION_DELAYED = 1200;//隐藏动画延时，milliseconds
    /**
     * Threshold for updateAnimation. A level must be strictly above 5.0 to count as speaking, so a
     * level of exactly 5.0 closes the animation.
     */
    private static final float SOUND_LEVEL = 5.0f;
    /**
     * Threshold for the speaker volume number passed to updateAudioVolumeIndication. A value of 28
     * or below closes the seat animation at once, while 29 or more starts it.
     */
    private static final float AGORA_SOUND_LEVEL = 28.0f;

    private ARoomPresenter aRoomPresenter;
    private Activity activity;
    /**
     * The handler is created during field initialisation through Handler's no-argument
     * constructor, which binds it to the current thread's looper. This object must therefore be
     * built on a looper thread such as the main thread. MyHandler holds this instance only weakly.
     */
    private MyHandler mHandler = new MyHandler(this);

    private LinearLayout linear_mic;
    /**
     * seat1 to seat8 correspond to seat numbers 1 to 8 through getSeatView. Each seat layout holds
     * the avatar, guard-level image, speaking image, motion view and video icon, which the helpers
     * below find by id.
     */
    private View seat1, seat2, seat3, seat4, seat5, seat6, seat7, seat8;
    private View iv_fold, iv_mic;
    private ImageView iv_mic_anim;//麦上人语音标示

    /**
     * Last seat list given to updateMicList. It is null before the first update and an empty list
     * after clearTalkUserList; both fail the size == 8 checks used across this class.
     */
    private List<TalkUserList.SeatData> seatDataList;
    /**
     * Per-seat speaking flags indexed directly by seat number, so index 0 is never set. The shared
     * mic-button animation stops only when the sum of all flags returns to zero.
     */
    private int[] micAnim = {0, 0, 0, 0, 0, 0, 0, 0, 0};// 各个麦位语音动画

    /**
     * Looks up every seat and button view under the given root, so that root must contain all of
     * these ids. The activity is taken from the presenter for use by dialogs, toasts and animation
     * loading.
     */
    public RoomMicList(ARoomPresenter aRoomPresenter, View v) {
        this.aRoomPresenter = aRoomPresenter;
        activity = aRoomPresenter.getActivity();

        linear_mic = v.findViewById(R.id.linear_mic);
        seat1 = v.findViewById(R.id.seat_1);
        seat2 = v.findViewById(R.id.seat_2);
        seat3 = v.findViewById(R.id.seat_3);
        seat4 = v.findViewById(R.id.seat_4);
        seat5 = v.findViewById(R.id.seat_5);
        seat6 = v.findViewById(R.id.seat_6);
        seat7 = v.findViewById(R.id.seat_7);
        seat8 = v.findViewById(R.id.seat_8);
        seat1.setOnClickListener(this);
        seat2.setOnClickListener(this);
        seat3.setOnClickListener(this);
        seat4.setOnClickListener(this);
        seat5.setOnClickListener(this);
        seat6.setOnClickListener(this);
        seat7.setOnClickListener(this);
        seat8.setOnClickListener(this);
        // The loop starts at 0, but getSeatView maps 0 to seat1. The listener set at i = 0 is
        // therefore replaced on the next pass, and each seat's video icon ends up calling
        // clickVideoIcon with its own seat number.
        for (int i = 0; i <= 8; i++) { // 视频点击事件
            final int finalI = i;
            getVideo(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickVideoIcon(finalI);
                }
            });
        }
        iv_fold = v.findViewById(R.id.imageView_fold);
        iv_mic = v.findViewById(R.id.imageView_mic);
        iv_fold.setOnClickListener(this);
        iv_mic.setOnClickListener(this);

        iv_mic_anim = v.findViewById(R.id.iv_mic_anim);
    }

    /**
     * Maps seat numbers 1 to 8 to their views. Any other value, including 0 or 9, returns seat1
     * instead of failing.
     */
    private View getSeatView(int position) {
        switch (position) {
            case 1:
                return seat1;
            case 2:
                return seat2;
            case 3:
                return seat3;
            case 4:
                return seat4;
            case 5:
                return seat5;
            case 6:
                return seat6;
            case 7:
                return seat7;
            case 8:
                return seat8;
            default:
                return seat1;
        }
    }

    /**
     * This helper and the following ones search the seat view's children on every call instead of
     * caching them. An out-of-range position reads seat 1's child.
     */
    private SimpleDraweeView getAvatar(int position) {
        return (SimpleDraweeView) getSeatView(position).findViewById(R.id.sdv_avatar);
    }

    private VoiceRoomMotionView getVoiceRoomMotionView(int position) {
        return (VoiceRoomMotionView) getSeatView(position).findViewById(R.id.mic_animation);
    }

    private ImageView getSeatStateAnimImg(int position) {
        return (ImageView) getSeatView(position).findViewById(R.id.iv_anim);
    }

    private ImageView getShouHuLevel(int position) {
        return (ImageView) getSeatView(position).findViewById(R.id.iv_shouhu);
    }

    private ImageView getVideo(int position) {
        return (ImageView) getSeatView(position).findViewById(R.id.iv_video);
    }

    /**
     * 清除数据
     */
    public void clearTalkUserList() {
        // The list is reset to an empty list rather than null, which still fails the size == 8
        // checks. Menus, video clicks and speaking animations therefore do nothing until the next
        // updateMicList.
        seatDataList = new ArrayList<>();
        // noDataSeat also cancels any pending close message and stops the speaking animation for
        // each seat before hiding it.
        for (int i = 1; i <= 8; i++)
            noDataSeat(i);
        iv_fold.setVisibility(View.GONE);
        iv_mic.setVisibility(View.GONE);
    }

    /**
     * 更新上下麦数据
     */
    public void updateMicList(TalkUserList talkUserList) {
        // Taken before any seat changes so the method can tell afterwards whether the stream being
        // watched still belongs to a seat in the new list.
        String playStreamID = getCurrentPlayingVideoStreamID();

        boolean playingStreamID = false;
        boolean hasData = false;
        // Each entry fills or hides the view for its own seat number. Seats absent from the
        // incoming list keep whatever they showed before.
        List<TalkUserList.SeatData> seatList = talkUserList.getSeat_list_data();
        for (TalkUserList.SeatData seat : seatList) {
            int position = seat.getSeat();
            long uid = seat.getUid();
            // A seat counts as occupied only when it has a nonzero uid and a user object. A uid
            // without a user object, or a user with uid 0, hides the seat.
            if (uid != 0 && seat.getUser() != null) {
                hasData = true;
                hasDataSeat(position, seat);

                // Every other occupant's remote audio is unmuted on each update. The current
                // user's own uid is skipped.
                if (uid != PreferenceManager.getInstance().getUserId()) {
                    muteRemoteAudioStream(String.valueOf(uid), false);//取消静音除自己以外的用户
                }
            } else {
                noDataSeat(position);
            }
            // isEqualsStreamId returns false when either id is empty, so an empty stream id on a
            // seat never marks the playing stream as present.
            if (isEqualsStreamId(playStreamID, seat.getStream_id())) {
                playingStreamID = true;
            }
        }
        // Stored only after the loop, because hasDataSeat compares each incoming seat against the
        // previous list.
        seatDataList = seatList;
        // Runs when something was playing and no seat in the new list carries that stream.
        // Playback is stopped and the current id cleared. If the user is publishing video, the
        // small publish view is shown and every seat's video icon is redrawn.
        if (!TextUtils.isEmpty(playStreamID) && !playingStreamID) {// 停止不存在的流ID
            RoomManager roomManager = RoomController.getInstance().getRoomManager();
            if (roomManager != null) {
                roomManager.stopPlay(playStreamID);
                roomManager.setCurrentPlayingVideoStreamID(null);
                if (roomManager.isPublishingVideo()) {
                    roomManager.showSmallViewPublish();
                    roomManager.setShowPublishingVideo(true);
                    // setVideoIcon is reached here only with a full eight-seat list, matching the
                    // size check used elsewhere.
                    if (seatDataList != null && seatDataList.size() == 8) {
                        for (TalkUserList.SeatData seatData : seatDataList) {
                            setVideoIcon(seatData);
                        }
                    }
                }
            }
        }
        // Button choice follows the strip's state. With an occupied seat and the strip expanded,
        // the fold button shows; with it collapsed, the mic button shows. With no occupied seat,
        // both are hidden.
        if (hasData) {
            if (linear_mic.getVisibility() == View.VISIBLE) {
                iv_fold.setVisibility(View.VISIBLE);
            } else {
                iv_mic.setVisibility(View.VISIBLE);
            }
        } else {
            iv_fold.setVisibility(View.GONE);
            iv_mic.setVisibility(View.GONE);
        }
        // After the update, if nothing is playing any more and the user is not publishing video,
        // the room manager returns to the big view.
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager != null) {
            if (TextUtils.isEmpty(getCurrentPlayingVideoStreamID())) {
                if (!roomManager.isPublishingVideo()) {
                    roomManager.showBigView();
                }
            }
        }
    }

    /**
     * Draws an occupied seat. Without a usable previous list, meaning not exactly eight entries,
     * it draws everything. With one, it finds the old entry at the same seat. If the position is
     * missing from the old list, nothing is drawn.
     */
    private void hasDataSeat(int position, TalkUserList.SeatData seat) {

        if (seatDataList == null || seatDataList.size() != 8) {
            TalkUserList.SeatData.User user = seat.getUser();
            getAvatar(position).setImageURI(OtherUtils.getFileUrl(user.getAvatar()));
            getAvatar(position).setVisibility(View.VISIBLE);
            getShouHuLevel(position).setImageResource(ImageRes.getLiveRoomConnectMicWardRes(user.getWard_data().getLevel()));
            getShouHuLevel(position).setVisibility(View.VISIBLE);
            setVideoIcon(seat);
            getSeatView(position).setVisibility(View.VISIBLE);
            return;
        }

        for (TalkUserList.SeatData seatDataOld : seatDataList) {
            if (position != seatDataOld.getSeat()) continue;

            // A different uid now sits here, so the previous occupant's speaking animation and
            // pending close message are cleared before the new user is drawn.
            if (seat.getUid() != seatDataOld.getUid()) {

                closeAnimation(position);

                TalkUserList.SeatData.User user = seat.getUser();
                getAvatar(position).setImageURI(OtherUtils.getFileUrl(user.getAvatar()));
                getAvatar(position).setVisibility(View.VISIBLE);
                getShouHuLevel(position).setImageResource(ImageRes.getLiveRoomConnectMicWardRes(user.getWard_data().getLevel()));
                getShouHuLevel(position).setVisibility(View.VISIBLE);
                setVideoIcon(seat);
                getSeatView(position).setVisibility(View.VISIBLE);

                break;
            }
            // Same user as before. The avatar and guard image are reloaded only when their values
            // changed, but visibility and the video icon are always refreshed.
            TalkUserList.SeatData.User newer = seat.getUser();
            TalkUserList.SeatData.User older = seatDataOld.getUser();
            if (!TextUtils.equals(newer.getAvatar(), older.getAvatar())) {
                getAvatar(position).setImageURI(OtherUtils.getFileUrl(newer.getAvatar()));
            }
            getAvatar(position).setVisibility(View.VISIBLE);
            if (!TextUtils.equals((newer.getWard_data().getLevel()), (older.getWard_data().getLevel()))) {
                getShouHuLevel(position).setImageResource(ImageRes.getLiveRoomConnectMicWardRes(newer.getWard_data().getLevel()));
            }
            getShouHuLevel(position).setVisibility(View.VISIBLE);
            setVideoIcon(seat);
            getSeatView(position).setVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * Stops the seat's animation and cancels its pending close before hiding it, so a delayed
     * message cannot act on an emptied seat.
     */
    private void noDataSeat(int position) {
        closeAnimation(position);
        getSeatView(position).setVisibility(View.GONE);
    }

    /**
     * 更新麦上人说话动画,包括自己(popButton为自己的时候为true)
     */
    public void updateAnimation(TalkUserList.SeatData seat, boolean popButton) {
        String streamId = seat.getStream_id();
        // The position comes from the argument, not from the matched stored entry, so both must
        // agree on the seat number.
        int position = seat.getSeat();
        if (seatDataList == null || seatDataList.size() != 8) {
            return;
        }
        for (TalkUserList.SeatData seatDataOld : seatDataList) {
            if (TextUtils.equals(streamId, seatDataOld.getStream_id())) {
                float soundLevel;
                if (popButton) {// 自己
                    soundLevel = RoomController.getInstance().getRoomManager().getCaptureSoundLevel();
                    if (!RoomController.getInstance().getBaseRoomHelper().isMicOn()) {
                        soundLevel = 0;
                    }
                } else {
                    soundLevel = RoomController.getInstance().getRoomManager().getSoundLevelOfStream(streamId);
                }
                Log.i("updateAnimation", "SoundLevel=" + soundLevel);
                if (soundLevel > SOUND_LEVEL) {
                    ImageView img = getSeatStateAnimImg(position);
                    img.setVisibility(View.VISIBLE);
                    // An animation is loaded only when none is attached, so repeated loud reports
                    // keep the running pulse instead of restarting it.
                    if (img.getAnimation() == null) {
                        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.audio_used_anim);
                        img.setAnimation(animation);
                        animation.start();
                    }

                    startMicAnim(position);
                } else {
                    closeAnimation(position);
                }
                break;
            }
        }
    }

    /**
     * 根据uid更新动画
     */
    public void updateAudioVolumeIndication(TalkUserList.SeatData seat, int speakerNumber, boolean myself) {
        // Matches the stored seat by uid and treats speakerNumber as the volume. For example, 40
        // is above 28, so the pulse starts and a close is scheduled in 1200 ms. Another report of
        // 40 within that time reposts the close, and if reports stop, MyHandler closes the seat. A
        // report of 20 closes it at once.
        long uid = seat.getUid();
        int position = seat.getSeat();
        if (seatDataList == null || seatDataList.size() != 8) {
            return;
        }
        for (TalkUserList.SeatData seatDataOld : seatDataList) {
            if (uid == seatDataOld.getUid()) {
                float soundLevel = speakerNumber;
                if (myself) {// 自己
                    // For the current user, a mic that is logically off forces the level to 0,
                    // which closes the animation whatever volume was reported.
                    if (!RoomController.getInstance().getBaseRoomHelper().isMicOn())
                        soundLevel = 0;
                }
                Log.i("updateAnimation", "updateAudioVolumeIndication SoundLevel=" + soundLevel);
                if (soundLevel > AGORA_SOUND_LEVEL) {
                    ImageView img = getSeatStateAnimImg(position);
                    img.setVisibility(View.VISIBLE);
                    if (img.getAnimation() == null) {
                        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.audio_used_anim);
                        img.setAnimation(animation);
                        animation.start();
                    }

                    startMicAnim(position);

                    // Removing before sending keeps at most one pending close message per seat.
                    mHandler.removeMessages(position + 100);
                    mHandler.sendEmptyMessageDelayed(position + 100, MSG_CLOSE_ANIMATION_DELAYED);//此处使用延时，关闭动画
                } else {
                    closeAnimation(position);
                }
                break;
            }
        }
    }

    /**
     * 关闭动画
     */
    private void closeAnimation(int position) {
        // Closing also cancels the seat's pending close message so it cannot fire later on a seat
        // that has since been redrawn.
        mHandler.removeMessages(position + 100);

        ImageView img = getSeatStateAnimImg(position);
        img.setVisibility(View.GONE);
        if (img.getAnimation() != null) {
            img.getAnimation().cancel();
            img.setAnimation(null);
        }

        cancelMicAnim(position);
    }

    /**
     * 停止所有动画
     */
    public void clearAnimation() {
        // Drops every pending close message for all seats. It then stops only those seats whose
        // speaking image is visible and has an animation attached; other seats are left as they
        // are.
        mHandler.removeCallbacksAndMessages(null);
        for (int i = 1; i <= 8; i++) {
            if (getSeatStateAnimImg(i) != null) {
                if (getSeatStateAnimImg(i).getVisibility() == View.VISIBLE && getSeatStateAnimImg(i).getAnimation() != null) {
                    getSeatStateAnimImg(i).setVisibility(View.GONE);
                    getSeatStateAnimImg(i).getAnimation().cancel();
                    getSeatStateAnimImg(i).setAnimation(null);
                    cancelMicAnim(i);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: the fold and mic buttons switch the strip's state, and each seat
        // opens the user menu for its number.
        switch (v.getId()) {
            case R.id.imageView_fold:
                fold();
                break;
            case R.id.imageView_mic:
                // Expanding swaps the buttons and shows the strip. In live rooms it also collapses
                // the activity list, and any exception from that step is printed so the strip
                // still opens.
                iv_mic.setVisibility(View.GONE);
                iv_fold.setVisibility(View.VISIBLE);
                linear_mic.setVisibility(View.VISIBLE);

                try { // 麦上人打开列表时收起活动列表
                    if (aRoomPresenter instanceof LiveRoomPresenter) {
                        RoomActivityList roomActivityList = ((LiveRoomPresenter) aRoomPresenter).getWidgetsHelper()
                                .getRoomActivityList();
                        if (roomActivityList != null) {
                            roomActivityList.fold();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.seat_1:
                showUserMenu(1);
                break;
            case R.id.seat_2:
                showUserMenu(2);
                break;
            case R.id.seat_3:
                showUserMenu(3);
                break;
            case R.id.seat_4:
                showUserMenu(4);
                break;
            case R.id.seat_5:
                showUserMenu(5);
                break;
            case R.id.seat_6:
                showUserMenu(6);
                break;
            case R.id.seat_7:
                showUserMenu(7);
                break;
            case R.id.seat_8:
                showUserMenu(8);
                break;
        }
    }

    /**
     * Acts only when the stored list has eight entries, and opens the menu for the first entry
     * with the clicked seat number.
     */
    private void showUserMenu(int position) {
        if (seatDataList == null || seatDataList.size() != 8)
            return;
        for (TalkUserList.SeatData seat : seatDataList) {
            if (position != seat.getSeat()) continue;
            doSeatUser(position, seat);
            break;
        }
    }

    /**
     * Acts only while the fold button is visible, meaning the strip is expanded. Calling it when
     * already collapsed does nothing.
     */
    public void fold() {
        if (iv_fold.getVisibility() == View.VISIBLE) {
            iv_fold.setVisibility(View.GONE);
            iv_mic.setVisibility(View.VISIBLE);
            linear_mic.setVisibility(View.GONE);
        }
    }


    /**
     * The room id is read from the current room manager. Elsewhere it is compared with the user's
     * own id to tell whether the current user owns the room.
     */
    private String getRoomId() {
        return RoomController.getInstance().getRoomManager().getRoomId();
    }

    private RoomStateInfo getRoomStateInfo() {
        return RoomController.getInstance().getRoomManager().getRoomStateInfo();
    }

    /**
     * 静音或取消静音远端用户声音
     **/
    private void muteRemoteAudioStream(String uid, boolean muted) {
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager != null) {
            roomManager.muteRemoteAudioStream(uid, muted);
        }
    }

    /**
     * Requests the seat user's room permissions, then builds a PopMenuView from the response.
     * Which items appear depends on whether the uid is the current user, whether the current user
     * owns the room, and the flags the server returned.
     */
    private void showMenuPopSeatUser(final int seat, final TalkUserList.SeatData seatData) {
        final long uid = seatData.getUid();

        StringBuilder sb = new StringBuilder();
        // The pipe-separated field names come first, followed by the uid, the room origin type and
        // the room id as query parameters for the user-info API URL.
        sb.append("shut_up_state|can_close_seat|can_mute_seat|can_kick|can_shut_up|is_admin");
        sb.append("&uid=" + uid);
        sb.append("&created_in=" + CreateInType.ROOM.getValue());
        sb.append("&created_in_id=" + getRoomId());
        String url = ApiUtils.getApiUserInfo(sb.toString());
        HttpListenerWithHeaders<Room_User_Info> listener = new HttpListenerWithHeaders<Room_User_Info>() {
            @Override
            public void onResponse(final Room_User_Info user, Map<String, String> headers) {
                try {
                    PopMenuView popMenu = PopMenuView.getInstance();
                    popMenu.setBgColor(R.color.white);
                    popMenu.setTextColor(R.color.black3);
                    popMenu.setLineColor(R.color.black3);

                    // A nickname row with an empty click handler acts as a title line at the top
                    // of the menu.
                    if (seatData.getUser() != null && seatData.getUser().getNickname() != null) {
                        popMenu.addMenu(81, OtherUtils.dpToPx(36), 12, 0, R.color.gray_6, seatData.getUser().getNickname(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                    }

                    final RoomStateInfo roomStateInfo = getRoomStateInfo();
                    if (roomStateInfo != null) {
                        // For the current user, the video toggle appears only when the room's
                        // talk_video value is "1". For another user, it appears only when that
                        // seat's video flag is 1.
                        if (uid == PreferenceManager.getInstance().getUserId()) {
                            if (TextUtils.equals("1", getRoomStateInfo().getTalk_video())) {
                                popMenu.addMenu(isMyVideoPlaying() ? "关闭视频" : "开启视频", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        switchVideo(seat);
                                    }
                                });
                            }
                        } else {
                            if (1 == seatData.getVideo()) {// 他人打开视频,才显示开关视频按钮
                                popMenu.addMenu(TextUtils.equals(getCurrentPlayingVideoStreamID(), seatData.getStream_id()) ? "关闭Ta的视频" : "开启Ta的视频",
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                clickVideoIcon(seat);
                                            }
                                        });
                            }
                        }
                    }

                    // The room id equal to the current user's id means the current user owns the
                    // room. An owner may take anyone off the mic, while everyone else may take
                    // only themselves off.
                    if (TextUtils.equals(getRoomId(), String.valueOf(PreferenceManager.getInstance().getUserId())) ||
                            uid == PreferenceManager.getInstance().getUserId()) {
                        popMenu.addMenu("下麦", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeUserMic(uid);
                            }
                        });
                    }

                    if (uid != PreferenceManager.getInstance().getUserId()) {
                        popMenu.addMenu(R.color.pink_1, "送礼物", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showGiftView(uid, seatData.getUser().getNickname(), seatData.getUser().getAvatar());
                            }
                        });
                    }

                    popMenu.addMenu("查看个人主页", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, HomepageActivity.class);
                            intent.putExtra("uid", (int) uid);
                            activity.startActivity(intent);
                        }
                    });

                    // Kicking is offered only for another user and only when the server response
                    // allows it.
                    if (uid != PreferenceManager.getInstance().getUserId() && user.isCan_kick()) {
                        popMenu.addMenu("踢出房间", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doRequestKickOutByList(uid, seat);
                            }
                        });
                    }

                    // Only the room owner sees the admin toggle. Its label and action follow the
                    // returned is_admin value: above 0 means removing admin.
                    if (TextUtils.equals(getRoomId(), String.valueOf(PreferenceManager.getInstance().getUserId()))) {
                        popMenu.addMenu(user.getIs_admin() > 0 ? activity.getResources().getString(R.string.manager_cancel) : activity.getResources().getString(R.string.manager_set),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        setAdmin(user.getIs_admin() > 0, uid);
                                    }
                                });
                    }

                    // The mute action sends the opposite of the returned shut-up state. For
                    // example, a state of 1 offers unmuting and calls setTempMute with false.
                    if (uid != PreferenceManager.getInstance().getUserId() && user.isCan_shut_up()) {
                        final boolean isMute = user.getShut_up_state() > 0;
                        popMenu.addMenu(isMute ? "取消禁言" : "禁言", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setTempMute(!isMute, uid);
                            }
                        });
                    }
                    popMenu.show(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        FastJsonRequest<Room_User_Info> request = new FastJsonRequest(url, Room_User_Info.class, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(activity, error);
            }
        });
        // Volley DefaultRetryPolicy arguments: 5000 ms initial timeout, up to 3 retries, backoff
        // multiplier 1.0. The request is then queued on the shared queue.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * On the current user's own seat, a sheet offers only leaving the mic (item 2). For other
     * users, permissions are fetched first, and the sheet or gift dialog is chosen from the
     * response.
     */
    private void doSeatUser(int seatId, TalkUserList.SeatData seatData) {
        if (PreferenceManager.getInstance().getUserId() == seatData.getUid()) {// 自己在麦上
            BSheetDialog.Builder(activity).setHint(seatData.getUser().getNickname())
                    .addItem(2, "下麦")
                    .setOnItemClickListener(id -> {
                        switch (id) {
                            case 1:
                                switchVideo(seatId);
                                break;
                            case 2:
                                closeUserMic(PreferenceManager.getInstance().getUserId());
                                break;
                        }
                    }).build().show();
            return;
        }

        String userName = seatData.getUser().getNickname();
        String userAvatar = seatData.getUser().getAvatar();
        // Asks for shut-up state and the close-seat, mute-seat, kick, shut-up, admin and
        // stop-voice flags for this seat user, scoped to the current room.
        RequestUtil.Companion.getInstance().get(Apis.INSTANCE.getApiUserInfo("shut_up_state",
                "can_close_seat", "can_mute_seat", "can_kick", "can_shut_up", "is_admin", "can_stop_voice"))
                .addParam("uid", seatData.getUid()).addParam("created_in", CreateInType.ROOM.getValue())
                .addParam("created_in_id", getRoomId()).start((res, err) -> {
            // Only a NO_ERROR result is handled. On every path the callback returns null, as its
            // signature requires a return value.
            if (err == Request.ErrorCode.NO_ERROR) {
                RoomUserInfo userInfo = JSONUtil.fromJSON(res, RoomUserInfo.class);
                if (userInfo == null) {
                    ToastUtils.getInstance().showToast(activity, "获取用户信息失败");
                    return null;
                }

                // A non-anchor with no moderation rights skips the sheet and goes straight to the
                // gift dialog for this user.
                if (!RoomController.getInstance().isAnchor() && userInfo.getCanCloseSeat() == 0 && //仅送礼物
                        userInfo.getCanCloseSeat() == 0 && userInfo.getCanKick() == 0 &&
                        userInfo.getCanShutUp() == 0 && userInfo.getCanStopVoice() == 0) {
                    showGiftView(seatData.getUid(), userName, userAvatar);
                } else {
                    BSheetDialog bSheetDialog = BSheetDialog.Builder(activity).build();
                    bSheetDialog.setHint(userName);
                    bSheetDialog.addItem(2, "送礼物");
                    // Leaving the mic is added for everyone who reaches this branch, while kick
                    // and mute items depend on the returned flags.
                    bSheetDialog.addItem(4, "下麦");
                    if (userInfo.getCanKick() != 0) {
                        bSheetDialog.addItem(5, "踢出房间");

                    }
                    if (userInfo.getCanShutUp() != 0) {
                        bSheetDialog.addItem(8, userInfo.getShutUpState() != 0 ? "取消禁言" : "禁言");
                    }
                    bSheetDialog.addItem(10, R.string.user_chat);
                    bSheetDialog.addItem(11, R.string.room_speek_check_personal);

                    // Each item id passed to addItem above selects its action here, so a new item
                    // needs a matching case.
                    bSheetDialog.setOnItemClickListener(id -> {
                        switch (id) {
                            case 1:
                                clickVideoIcon(seatId);
                                break;
                            case 2:
                                showGiftView(seatData.getUid(), userName, userAvatar);
                                break;
                            case 3:
                                setAdmin(userInfo.isAdmin() != 0, seatData.getUid());
                                break;
                            case 4:
                                closeUserMic(seatData.getUid());
                                break;
                            case 5:
                                if (seatData != null)
                                    doRequestKickOutByList(seatData.getUid(), seatId);
                                break;
                            case 8:
                                // Sends the inverse of the returned shut-up state, so a muted user
                                // is unmuted and the reverse.
                                setTempMute(userInfo.getShutUpState() > 0 ? false : true, seatData.getUid());
                                break;
                            case 10: // 聊一聊
                                ChatActivity.navToChat(activity, String.valueOf(seatData.getUid()));
                                break;
                            case 11: // 查看个人页面
                                // The uid is passed as a String extra here, while
                                // showMenuPopSeatUser puts it as an int under the same "uid" key.
                                activity.startActivity(new Intent(activity, HomepageActivity.class).putExtra("uid", seatData.getUid() + ""));
                                break;
                        }
                    });
                    bSheetDialog.show();
                }
            }
            return null;
        });
    }

    /**
     * Takes the uid from the nested user object rather than from the seat, then passes uid,
     * nickname and avatar to the widgets helper's click handler.
     */
    private void showUserInfoPopSeatUser(TalkUserList.SeatData seat) {
        String uid = String.valueOf(seat.getUser().getUid());
        String nickname = seat.getUser().getNickname();
        String avatar = seat.getUser().getAvatar();
        aRoomPresenter.getWidgetsHelper().onUserClicked(uid, nickname, avatar);
    }

    /**
     * 用户列表踢出
     */
    public void doRequestKickOutByList(final long uid, int position) {
        PopConfirmView.getInstance().setText("是否踢出？").setYesClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRequestKickOut(uid, position);
            }
        }).show(activity);
    }

    /**
     * Builds the query from uid and room id, adding the seat only when position is above 0. For
     * example, uid 42 at seat 3 adds "&seat=3", while position 0 sends no seat.
     */
    private void doRequestKickOut(final long uid, int position) {
        String url = "&uid=" + uid + "&id=" + getRoomId();
        if (position > 0) url += "&seat=" + position;
        url = ApiUtils.getApiRoomKick(url);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            // Status "ok" shows a toast and refreshes the online dialog only if it
                            // is currently showing. Any other status reads err_code and err_msg:
                            // "uid_or_token_err" triggers the login-expired flow, and other codes
                            // show the message. A missing key throws, and the exception is
                            // printed.
                            if (status.equalsIgnoreCase("ok")) {
                                ToastUtils.getInstance().showToast(activity, "踢出成功！", Toast.LENGTH_SHORT).show();

                                if (VoiceRoomOnlineDialog.getInstance().getDialog() != null &&
                                        VoiceRoomOnlineDialog.getInstance().getDialog().isShowing()) {
                                    VoiceRoomOnlineDialog.getInstance().kickUserRefresh(uid);
                                }
                            } else {
                                String err_code = response.getString("err_code");
                                String err_msg = response.getString("err_msg");
                                if (err_code.equalsIgnoreCase("uid_or_token_err")) {
                                    UserHelper.getInstance().handleLoginExpired();
                                } else {
                                    ToastUtils.getInstance().showToast(activity, err_msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MySingleton.showVolleyError(activity, error);
                    }
                });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * isMuted only chooses the success toast text. The request itself carries just uid and room
     * id, so the endpoint decides which way to toggle.
     */
    private void setTempMute(final boolean isMuted, long uid) {//设置禁言
        String url = "&uid=" + uid + "&id=" + getRoomId();
        url = ApiUtils.getApiRoomShutUp(url);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if (status.equalsIgnoreCase("ok")) {
                                ToastUtils.getInstance().showToast(activity, isMuted ? "禁言成功" : "已取消禁言");
                            } else {
                                String err_code = response.getString("err_code");
                                String err_msg = response.getString("err_msg");
                                if (err_code.equalsIgnoreCase("uid_or_token_err")) {
                                    UserHelper.getInstance().handleLoginExpired();
                                } else {
                                    ToastUtils.getInstance().showToast(activity, err_msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MySingleton.showVolleyError(activity, error);
                    }
                });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * isAdmin is the user's current state: true means the call removes admin rights. On success,
     * the online dialog's admin list is updated to match.
     */
    private void setAdmin(final boolean isAdmin, final long uid) {
        String url = "&uid=" + uid + "&id=" + getRoomId();
        url = ApiUtils.getApiRoomSetAdmin(url);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if (status.equalsIgnoreCase("ok")) {
                                ToastUtils.getInstance().showToast(activity, isAdmin ? "取消管理员成功" : "设置管理员成功", Toast.LENGTH_SHORT).show();
                                if (isAdmin) {
                                    VoiceRoomOnlineDialog.getInstance().removeAdmin(uid);
                                } else {
                                    VoiceRoomOnlineDialog.getInstance().addAdmin();
                                }
                            } else {
                                String err_code = response.getString("err_code");
                                String err_msg = response.getString("err_msg");
                                if (err_code.equalsIgnoreCase("uid_or_token_err")) {
                                    UserHelper.getInstance().handleLoginExpired();
                                } else {
                                    ToastUtils.getInstance().showToast(activity, err_msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MySingleton.showVolleyError(activity, error);
                    }
                });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * 逻辑关闭麦克风
     */
    public void closeUserMic(long uid) {
        // Delegates the logical mic close for the given uid to the room helper.
        BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
        baseRoomHelper.closeUserMic(uid);
    }

    /**
     * 是否正在播放视频
     */
    private boolean isMyVideoPlaying() {
        // Returns false when no room helper exists, which makes the own-video menu item read as
        // starting video.
        BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
        if (baseRoomHelper != null) {
            return baseRoomHelper.isVideoPlaying();
        }
        return false;
    }

    /**
     * 切换视频
     */
    public void switchVideo(int seatID) {
        // Toggles the current user's video for the seat based on the helper's playing flag. It
        // does nothing when no helper exists.
        BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
        if (baseRoomHelper != null) {
            if (baseRoomHelper.isVideoPlaying()) {
                baseRoomHelper.endVideo(seatID);
            } else {
                baseRoomHelper.startVideo(seatID);
            }
        }
    }

    /**
     * 送礼物
     */
    public void showGiftView(long uid, String nickname, String avatarUrl) {
        // The uid is narrowed to int for the gift dialog, together with the nickname and avatar.
        RoomController.getInstance().getBaseRoomHelper().getARoomPresenter().getWidgetsHelper()
                .showSendGiftDialog((int) uid, nickname, avatarUrl, false, false);
    }

    // 视频相关
    private boolean isEqualsStreamId(String playStreamID, String otherStreamID) {
        // True only when both ids are non-empty and equal, so two empty or null ids never count as
        // a match.
        if (!TextUtils.isEmpty(playStreamID) && !TextUtils.isEmpty(otherStreamID) && playStreamID.equals(otherStreamID))
            return true;
        return false;
    }

    private String getCurrentPlayingVideoStreamID() {
        // Returns an empty string when no room manager exists, and callers treat an empty id as
        // nothing playing.
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager != null) {
            return roomManager.getCurrentPlayingVideoStreamID();
        }
        return "";
    }

    /**
     * 设置摄像头图标,返回当前播放视频流ID是否等于该麦位上流ID
     */
    private boolean setVideoIcon(TalkUserList.SeatData seatData) {
        // Returns false early, leaving the icon untouched, when the seat has no stream id.
        // Otherwise the icon is shown only for an occupied seat with video flag 1.
        int position = seatData.getSeat();
        String streamID = seatData.getStream_id();
        String userID = String.valueOf(seatData.getUid());
        if (TextUtils.isEmpty(streamID)) {
            return false;
        }
        ImageView iv = getVideo(position);
        boolean isPlayVideo = false;
        if (seatData.getUid() != 0 && seatData.getVideo() == 1) {
            iv.setVisibility(View.VISIBLE);
            RoomManager roomManager = RoomController.getInstance().getRoomManager();
            if (roomManager != null) {
                // icon_guanshipin is shown when this seat's stream is playing and the own-publish
                // view is not shown, or for the current user's seat while its own publishing is
                // shown. Every other case shows icon_kaishipin.
                isPlayVideo = isEqualsStreamId(roomManager.getCurrentPlayingVideoStreamID(), streamID);
                if (isPlayVideo && !roomManager.isShowPublishingVideo()) {
                    iv.setImageResource(R.drawable.icon_guanshipin);
                } else if (!isPlayVideo && roomManager.isShowPublishingVideo() && roomManager.isPublishingVideo() &&
                        seatData.getUid() == PreferenceManager.getInstance().getUserId()) {
                    iv.setImageResource(R.drawable.icon_guanshipin);
                } else {
                    iv.setImageResource(R.drawable.icon_kaishipin);
                }
            }
        } else {
            // With video off or the seat empty, the icon is hidden and reset. If this seat's
            // stream is the one playing, switchVideoPlay is called with false for it.
            iv.setVisibility(View.GONE);
            iv.setImageResource(R.drawable.icon_kaishipin);
            RoomManager roomManager = RoomController.getInstance().getRoomManager();
            if (roomManager != null) {
                //关闭流为当前播放ID
                if (isEqualsStreamId(roomManager.getCurrentPlayingVideoStreamID(), streamID)) {
                    roomManager.switchVideoPlay(userID, streamID, false);
                }
            }
        }
        return isPlayVideo;
    }

    /**
     * 关闭视频
     */
    public void closeVideoByStreamID(String streamID) {
        // Does nothing for an empty id or without a full list. Otherwise it hands the first seat
        // carrying this stream to clickVideoIcon, reusing its toggle.
        if (TextUtils.isEmpty(streamID)) {
            return;
        }
        if (seatDataList != null && seatDataList.size() == 8) {
            for (TalkUserList.SeatData seatData : seatDataList) {
                if (TextUtils.equals(streamID, seatData.getStream_id())) {
                    clickVideoIcon(seatData.getSeat());
                    break;
                }
            }
        }

    }

    /**
     * 点击视频图标
     */
    public void clickVideoIcon(int position) {
        // On the current user's own seat, it starts video only when the own-publish view is not
        // already shown, then marks the icon and resets other seats.
        if (seatDataList == null || seatDataList.size() != 8) {
            return;
        }
        for (TalkUserList.SeatData seatData : seatDataList) {
            if (position != seatData.getSeat()) continue;
            if (seatData.getUid() == PreferenceManager.getInstance().getUserId()) {
                RoomManager roomManager = RoomController.getInstance().getRoomManager();
                if (roomManager != null && !roomManager.isShowPublishingVideo()) {
                    roomManager.startVideo();
                    getVideo(position).setImageResource(R.drawable.icon_guanshipin);

                    changeOtherVideoIcon(position);
                }
                break;
            }
            // For another user's seat, the flag passed to switchVideoPlay is true when this stream
            // is not playing, and the publish-view flag when it is. The icon is then set from the
            // stream id read back afterwards.
            RoomManager roomManager = RoomController.getInstance().getRoomManager();
            if (roomManager != null) {
                String streamId = seatData.getStream_id();
                String uid = String.valueOf(seatData.getUid());
                if (isEqualsStreamId(roomManager.getCurrentPlayingVideoStreamID(), streamId)) {
                    roomManager.switchVideoPlay(uid, streamId, roomManager.isShowPublishingVideo());
                } else {
                    roomManager.switchVideoPlay(uid, streamId, true);
                }
                // Reading the current id again after switching is what decides the icon. For
                // example, if the stream is still current it shows icon_guanshipin and resets the
                // other seats, and otherwise icon_kaishipin.
                boolean playVideo = isEqualsStreamId(roomManager.getCurrentPlayingVideoStreamID(), streamId);
                getVideo(position).setImageResource(playVideo ? R.drawable.icon_guanshipin : R.drawable.icon_kaishipin);
                if (playVideo) {
                    changeOtherVideoIcon(position);
                }
            }
            break;
        }
    }

    /**
     * 重置其他麦位的视频图标
     */
    public void changeOtherVideoIcon(int clickPosition) {
        // Skips the clicked seat and sets icon_kaishipin on each other seat whose stream is not
        // playing. When own publishing is shown, it does this for every other seat.
        if (seatDataList == null || seatDataList.size() != 8) {
            return;
        }
        for (TalkUserList.SeatData seatData : seatDataList) {
            int position = seatData.getSeat();
            if (position == clickPosition) continue;
            RoomManager roomManager = RoomController.getInstance().getRoomManager();
            if (roomManager != null) {
                if (!isEqualsStreamId(roomManager.getCurrentPlayingVideoStreamID(), seatData.getStream_id()) ||
                        (roomManager.isShowPublishingVideo() && roomManager.isPublishingVideo()))
                    getVideo(position).setImageResource(R.drawable.icon_kaishipin);
            }
        }
    }

    /**
     * 更新自己麦位的视频图标,并重置其他麦位的视频图标
     */
    public void changeMyVideoIcon(int clickPosition, boolean playVideo) {
        // Does nothing without a room manager. Playing switches the manager to showBackViewLive
        // and marks the clicked seat, and either way the other seats are reset.
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager != null) {
            ImageView iv = getVideo(clickPosition);
            if (playVideo) {
                roomManager.showBackViewLive();
                iv.setImageResource(R.drawable.icon_guanshipin);
            } else {
                iv.setImageResource(R.drawable.icon_kaishipin);
            }
            changeOtherVideoIcon(clickPosition);
        }
    }

    /**
     * Holds its RoomMicList weakly and ignores messages once it has been collected. Otherwise it
     * turns close codes 101 to 108 into closeAnimation calls.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<RoomMicList> mRoomMicList;

        public MyHandler(RoomMicList activity) {
            mRoomMicList = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RoomMicList activity = mRoomMicList.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case WHAT_CLOSE_ANIMATION_1:
                case WHAT_CLOSE_ANIMATION_2:
                case WHAT_CLOSE_ANIMATION_3:
                case WHAT_CLOSE_ANIMATION_4:
                case WHAT_CLOSE_ANIMATION_5:
                case WHAT_CLOSE_ANIMATION_6:
                case WHAT_CLOSE_ANIMATION_7:
                case WHAT_CLOSE_ANIMATION_8:
                    activity.closeAnimation(msg.what - 100);//麦位从1-8
                    break;
            }
        }
    }

    /**
     * 设置麦上用户的动作动画
     */
    public void setMotion(String userId, String dance, String bodySway, String breaststrokeSwim) {
        for (TalkUserList.SeatData seatData : seatDataList) {
            if (String.valueOf(seatData.getUid()).equalsIgnoreCase(userId)) {
                VoiceRoomMotionView lottieAnimationView = getVoiceRoomMotionView(seatData.getSeat());
                if (lottieAnimationView != null) {
                    lottieAnimationView.setMotion(dance, bodySway, breaststrokeSwim);
                }
                break;
            }
        }
    }

    /**
     * 开始
     */
    private void startMicAnim(int position) {
        // Acts only while the mic button is visible, meaning the strip is collapsed. The shared
        // icon starts once, and the seat's flag is set to 1.
        if (iv_mic != null && iv_mic.getVisibility() == View.VISIBLE) {
            if (iv_mic_anim != null) {
                iv_mic_anim.setVisibility(View.VISIBLE);
                if (iv_mic_anim.getAnimation() == null) {
                    Animation animation = AnimationUtils.loadAnimation(activity, R.anim.audio_mic_anim);
                    iv_mic_anim.setAnimation(animation);
                    animation.start();
                }
                micAnim[position] = 1;
            }
        }
    }

    /**
     * 结束
     */
    private void cancelMicAnim(int position) {
        // Flags change only while the mic button is visible. For example, with seats 2 and 5
        // speaking the sum is 2, so the shared icon stops only after both seats close.
        if (iv_mic != null && iv_mic.getVisibility() == View.VISIBLE) {
            micAnim[position] = 0;
            if (OtherUtils.sumArray(micAnim, micAnim.length) == 0) {
                if (iv_mic_anim != null) {
                    iv_mic_anim.setVisibility(View.GONE);
                    if (iv_mic_anim.getAnimation() != null) {
                        iv_mic_anim.getAnimation().cancel();
                        iv_mic_anim.setAnimation(null);
                    }
                }
            }
        }
    }
}
