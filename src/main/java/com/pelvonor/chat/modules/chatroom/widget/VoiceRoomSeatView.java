package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.torvalia.qingshu.modules.room.UserInfoCardDialog;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.CoupleInfo;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.model.TalkUserList;
import com.pelvonor.chat.modules.chatroom.fragment.VoiceRoomNoticeDialogFragment;
import com.pelvonor.chat.modules.chatroom.model.GiftModel;
import com.pelvonor.chat.modules.room.Helper.BaseRoomHelper;
import com.pelvonor.chat.modules.room.Helper.VoiceWidgetsHelper;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Seat area of the voice room (multi-seat mode): the host on top, then eight seats numbered 1 to
 * 8 in two rows of four, the queue button and the dragon ball. The views are built in code.
 * <p>
 * Seat 0 in this class stands for the host: getlocation(), the speaking indicator, the video icon
 * (changeMyVideoIcon(-1, ..)) and the mic icon all use it when the target is the host. The host is
 * the user whose id equals the room id.
 */
public class VoiceRoomSeatView extends LinearLayout {

    private static final int SEAT_COUNT = 8;
    private static final int HOST_SEAT = 0;
    /**
     * Threshold for the level given to updateAudioVolumeIndication (the same scale as RoomMicList).
     */
    private static final float AGORA_SOUND_LEVEL = 28.0f;
    /**
     * Threshold for the levels read from the room manager in publishQualityUpdate and
     * playQualityUpdate.
     */
    private static final float SOUND_LEVEL = 5.0f;
    /**
     * A speaking indicator closes on its own this long after the last loud indication.
     */
    private static final int CLOSE_SPEAKING_DELAY = 1200;
    /**
     * Close messages use what = seat + this offset, so seat 0 (host) is 100 and seat 8 is 108.
     */
    private static final int WHAT_CLOSE_SPEAKING = 100;

    private final SeatHolder[] seats = new SeatHolder[SEAT_COUNT + 1];
    /**
     * uid to seat number of the users on the seats, filled by updateMicList.
     */
    private final Map<Long, Integer> seatMap = new HashMap<>();
    private List<TalkUserList.SeatData> seatDataList = new ArrayList<>();

    private TextView hostNickname;
    private SimpleDraweeView hostCoupleAvatar;
    private TextView voiceHostFav;
    private TextView roomRankView;
    private TextView roomExpView;
    private TextView roomTagView;
    private TextView noticeView;
    private TextView tvVoiceUpMicQueue;
    private DragonBall dragonBall;

    /**
     * The seat the current user sits on, as last told by setMuteMic; 0 when not seated.
     */
    private int mySeat = 0;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int seat = msg.what - WHAT_CLOSE_SPEAKING;
            if (seat >= HOST_SEAT && seat <= SEAT_COUNT) {
                closeSpeaking(seat);
            }
        }
    };

    public VoiceRoomSeatView(Context context) {
        this(context, null);
    }

    public VoiceRoomSeatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        initView();
    }

    /**
     * One seat: avatar with the speaking ring and the motion picture over it, the nickname, and
     * the mic and video icons.
     */
    private static class SeatHolder {
        SimpleDraweeView avatar;
        ImageView speaking;
        SimpleDraweeView motion;
        TextView name;
        ImageView micIcon;
        ImageView videoIcon;
    }

    private void initView() {
        Context context = getContext();

        // Host row: avatar, couple avatar, then nickname, rank, charm text and the follow button.
        LinearLayout hostRow = new LinearLayout(context);
        hostRow.setOrientation(HORIZONTAL);
        hostRow.setGravity(Gravity.CENTER);
        seats[HOST_SEAT] = createSeat(64);
        hostRow.addView(seatLayout(seats[HOST_SEAT], 64));
        seats[HOST_SEAT].avatar.setOnClickListener(v -> showUserInfoPopWindow(getHostUid()));

        hostCoupleAvatar = new SimpleDraweeView(context);
        hostCoupleAvatar.setVisibility(GONE);
        hostRow.addView(hostCoupleAvatar, new LayoutParams(OtherUtils.dpToPx(32), OtherUtils.dpToPx(32)));

        LinearLayout hostInfo = new LinearLayout(context);
        hostInfo.setOrientation(VERTICAL);
        hostInfo.setPadding(OtherUtils.dpToPx(8), 0, 0, 0);
        hostNickname = createText(14);
        roomRankView = createText(11);
        roomExpView = createText(11);
        voiceHostFav = createText(12);
        voiceHostFav.setText("关注");
        voiceHostFav.setVisibility(GONE);
        voiceHostFav.setOnClickListener(v -> favHost());
        hostInfo.addView(hostNickname);
        hostInfo.addView(roomRankView);
        hostInfo.addView(roomExpView);
        hostInfo.addView(voiceHostFav);
        hostRow.addView(hostInfo);
        addView(hostRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        roomTagView = createText(11);
        roomTagView.setVisibility(GONE);
        addView(roomTagView);
        noticeView = createText(11);
        noticeView.setVisibility(GONE);
        addView(noticeView);
        // The owner sets the room's category and notice by tapping them.
        roomTagView.setOnClickListener(v -> {
            RoomStateInfo info = getRoomStateInfo();
            if (isMeHost() && info != null) {
                List<String> tags = info.getTag();
                new RoomClassifyDialog(getContext(), info.getId(), tags == null || tags.isEmpty() ? null : tags.get(0)).show();
            }
        });
        noticeView.setOnClickListener(v -> {
            if (isMeHost() && getContext() instanceof androidx.fragment.app.FragmentActivity) {
                new VoiceRoomNoticeDialogFragment().show(((androidx.fragment.app.FragmentActivity) getContext()).getSupportFragmentManager(), "VoiceRoomNoticeDialogFragment");
            }
        });

        // Seats 1 to 4, then 5 to 8.
        for (int row = 0; row < 2; row++) {
            LinearLayout seatRow = new LinearLayout(context);
            seatRow.setOrientation(HORIZONTAL);
            for (int i = 1; i <= SEAT_COUNT / 2; i++) {
                final int seat = row * (SEAT_COUNT / 2) + i;
                seats[seat] = createSeat(48);
                View layout = seatLayout(seats[seat], 48);
                layout.setOnClickListener(v -> onSeatClick(seat));
                seatRow.addView(layout, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(seatRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        LinearLayout bottomRow = new LinearLayout(context);
        bottomRow.setOrientation(HORIZONTAL);
        bottomRow.setGravity(Gravity.CENTER_VERTICAL);
        tvVoiceUpMicQueue = createText(12);
        tvVoiceUpMicQueue.setText("排麦");
        tvVoiceUpMicQueue.setVisibility(GONE);
        // The queue button opens the list of users waiting for the mic.
        tvVoiceUpMicQueue.setOnClickListener(v -> {
            VoiceWidgetsHelper widgetsHelper = getWidgetsHelper();
            if (widgetsHelper != null) {
                widgetsHelper.toggleConnectDialogFragment();
            }
        });
        bottomRow.addView(tvVoiceUpMicQueue);
        dragonBall = new DragonBall(context);
        dragonBall.setVisibility(GONE);
        bottomRow.addView(dragonBall);
        addView(bottomRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (int seat = 1; seat <= SEAT_COUNT; seat++) {
            showEmptySeat(seat);
        }
    }

    private TextView createText(int sp) {
        TextView textView = new TextView(getContext());
        textView.setTextSize(sp);
        textView.setTextColor(Color.WHITE);
        textView.setSingleLine();
        return textView;
    }

    private SeatHolder createSeat(int avatarDp) {
        Context context = getContext();
        SeatHolder holder = new SeatHolder();
        holder.avatar = new SimpleDraweeView(context);
        holder.speaking = new ImageView(context);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setStroke(OtherUtils.dpToPx(2), Color.WHITE);
        holder.speaking.setImageDrawable(ring);
        holder.speaking.setVisibility(GONE);
        holder.motion = new SimpleDraweeView(context);
        holder.motion.setVisibility(GONE);
        holder.name = createText(11);
        holder.name.setGravity(Gravity.CENTER);
        holder.micIcon = new ImageView(context);
        holder.micIcon.setImageResource(R.drawable.supei_mute);
        holder.micIcon.setVisibility(GONE);
        holder.videoIcon = new ImageView(context);
        holder.videoIcon.setImageResource(R.drawable.icon_kaishipin);
        holder.videoIcon.setVisibility(GONE);
        return holder;
    }

    private View seatLayout(SeatHolder holder, int avatarDp) {
        Context context = getContext();
        int size = OtherUtils.dpToPx(avatarDp);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout avatarFrame = new FrameLayout(context);
        avatarFrame.addView(holder.avatar, new FrameLayout.LayoutParams(size, size));
        avatarFrame.addView(holder.speaking, new FrameLayout.LayoutParams(size, size));
        avatarFrame.addView(holder.motion, new FrameLayout.LayoutParams(size, size));
        layout.addView(avatarFrame);
        layout.addView(holder.name);
        LinearLayout icons = new LinearLayout(context);
        icons.setOrientation(HORIZONTAL);
        int iconSize = OtherUtils.dpToPx(14);
        icons.addView(holder.micIcon, new LayoutParams(iconSize, iconSize));
        icons.addView(holder.videoIcon, new LayoutParams(iconSize, iconSize));
        layout.addView(icons);
        return layout;
    }

    private RoomStateInfo getRoomStateInfo() {
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        return roomManager == null ? null : roomManager.getRoomStateInfo();
    }

    private String getRoomId() {
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        return roomManager == null ? "" : roomManager.getRoomId();
    }

    private long getHostUid() {
        try {
            return Long.parseLong(getRoomId());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean isMeHost() {
        return TextUtils.equals(getRoomId(), String.valueOf(PreferenceManager.getInstance().getUserId()));
    }

    private VoiceWidgetsHelper getWidgetsHelper() {
        BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
        if (baseRoomHelper == null || baseRoomHelper.getVoiceRoomPresenter() == null) {
            return null;
        }
        return baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper();
    }

    /**
     * Fills the host row, tags, notice, rank texts, follow button and queue button from the room
     * state, and empties the seats until the next mic list.
     */
    public void init() {
        clearSeatMap();
        seatDataList = new ArrayList<>();
        mySeat = 0;
        for (int seat = 1; seat <= SEAT_COUNT; seat++) {
            showEmptySeat(seat);
        }
        resetMotionView();
        RoomStateInfo roomStateInfo = getRoomStateInfo();
        if (roomStateInfo == null) {
            return;
        }
        seats[HOST_SEAT].avatar.setImageURI(OtherUtils.getFileUrl(roomStateInfo.getAvatar()));
        hostNickname.setText(roomStateInfo.getNickname());
        // The host does not follow themselves; others see the button until they follow.
        voiceHostFav.setVisibility(!isMeHost() && !roomStateInfo.is_fav() ? VISIBLE : GONE);
        showRankAndIntegral(roomStateInfo.getShow_room_rank(), roomStateInfo.getRoom_rank(), roomStateInfo.getShow_room_exp(), roomStateInfo.getRoom_exp_text());
        List<String> tags = roomStateInfo.getTag();
        setRoomTag(tags == null || !"1".equals(roomStateInfo.getShow_tag()) ? "" : TextUtils.join(" ", tags));
        setNotice();
        showHostCouple(roomStateInfo.getCouple_info());
        if (roomStateInfo.getQueue() == 1) {
            openQueue();
        } else {
            closeQueue();
        }
    }

    /**
     * Stops pending indicator closes and clears seats, speaking indicators and motions.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        for (int seat = HOST_SEAT; seat <= SEAT_COUNT; seat++) {
            closeSpeaking(seat);
        }
        resetMotionView();
        clearSeatMap();
        seatDataList = new ArrayList<>();
    }

    /**
     * Redraws the seats from the seat list. talkUsers is the server's list of users on the mic;
     * the seats are drawn from seatList, which carries the seat numbers. The host avatar is dimmed
     * while the host is offline, and the host's video icon follows masterVideo.
     */
    public void updateMicList(List<TalkUserList.TalkUser> talkUsers, List<TalkUserList.SeatData> seatList, boolean masterOnline, boolean masterVideo) {
        clearSeatMap();
        boolean[] occupied = new boolean[SEAT_COUNT + 1];
        if (seatList != null) {
            for (TalkUserList.SeatData seatData : seatList) {
                int seat = seatData.getSeat();
                if (seat < 1 || seat > SEAT_COUNT) continue;
                if (seatData.getUid() != 0 && seatData.getUser() != null) {
                    occupied[seat] = true;
                    seatMap.put(seatData.getUid(), seat);
                    showSeatUser(seat, seatData);
                }
            }
            seatDataList = seatList;
        } else {
            seatDataList = new ArrayList<>();
        }
        for (int seat = 1; seat <= SEAT_COUNT; seat++) {
            if (!occupied[seat]) {
                showEmptySeat(seat);
            }
        }
        seats[HOST_SEAT].avatar.setAlpha(masterOnline ? 1f : 0.5f);
        seats[HOST_SEAT].videoIcon.setVisibility(masterVideo ? VISIBLE : GONE);
    }

    private void showSeatUser(int seat, TalkUserList.SeatData seatData) {
        SeatHolder holder = seats[seat];
        TalkUserList.SeatData.User user = seatData.getUser();
        // The avatar is reloaded only when it changed, so unchanged seats do not flicker.
        if (!TextUtils.equals(user.getAvatar(), (String) holder.avatar.getTag())) {
            holder.avatar.setImageURI(OtherUtils.getFileUrl(user.getAvatar()));
            holder.avatar.setTag(user.getAvatar());
        }
        holder.name.setText(user.getNickname());
        holder.micIcon.setImageResource(R.drawable.supei_mute);
        holder.micIcon.setVisibility(seatData.getMute() == 1 ? VISIBLE : GONE);
        holder.videoIcon.setVisibility(seatData.getVideo() == 1 ? VISIBLE : GONE);
    }

    private void showEmptySeat(int seat) {
        SeatHolder holder = seats[seat];
        closeSpeaking(seat);
        holder.avatar.setImageURI((Uri) null);
        holder.avatar.setTag(null);
        holder.name.setText(String.valueOf(seat));
        holder.micIcon.setVisibility(GONE);
        holder.videoIcon.setVisibility(GONE);
        holder.motion.setVisibility(GONE);
    }

    /**
     * An occupied seat opens that user's card. On an empty seat the current user (not the host)
     * asks for the mic while the queue is open, and otherwise goes up on that seat.
     */
    private void onSeatClick(int seat) {
        TalkUserList.SeatData seatData = getSeatData(seat);
        if (seatData != null && seatData.getUid() != 0) {
            showUserInfoPopWindow(seatData.getUid());
            return;
        }
        if (RoomController.getInstance().isAnchor()) {
            return;
        }
        BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
        if (baseRoomHelper == null) {
            return;
        }
        long myUid = PreferenceManager.getInstance().getUserId();
        if (tvVoiceUpMicQueue.getVisibility() == VISIBLE) {
            baseRoomHelper.doRequestMic(getHostUid(), myUid);
        } else {
            baseRoomHelper.doUpMicBySeat(myUid, seat);
        }
    }

    private TalkUserList.SeatData getSeatData(int seat) {
        if (seatDataList == null) return null;
        for (TalkUserList.SeatData seatData : seatDataList) {
            if (seatData.getSeat() == seat) {
                return seatData;
            }
        }
        return null;
    }

    public void clearSeatMap() {
        seatMap.clear();
    }

    /**
     * Seat number of the user, or -1 when the user is not on a seat.
     */
    public int getUserSeat(long uid) {
        Integer seat = seatMap.get(uid);
        return seat == null ? -1 : seat;
    }

    /**
     * Screen position of the host avatar.
     */
    public int[] getlocation() {
        return getlocation(HOST_SEAT);
    }

    /**
     * Screen position of a seat's avatar; a seat outside 1 to 8 gives the host's.
     */
    public int[] getlocation(int seat) {
        if (seat < HOST_SEAT || seat > SEAT_COUNT) {
            seat = HOST_SEAT;
        }
        int[] location = new int[2];
        seats[seat].avatar.getLocationOnScreen(location);
        return location;
    }

    public int getAnchorAvatorViewMeasure() {
        return seats[HOST_SEAT].avatar.getMeasuredHeight();
    }

    public int getSeatViewMeasure() {
        return seats[1].avatar.getMeasuredHeight();
    }

    public void setTvVoiceUpMicQueueText(String text) {
        tvVoiceUpMicQueue.setText(text);
    }

    /**
     * The room takes mic requests through the queue: the queue button shows.
     */
    public void openQueue() {
        tvVoiceUpMicQueue.setVisibility(VISIBLE);
    }

    public void closeQueue() {
        tvVoiceUpMicQueue.setVisibility(GONE);
    }

    public void setRoomTag(String tag) {
        // The owner sees an empty category as the prompt to set one.
        roomTagView.setText(TextUtils.isEmpty(tag) && isMeHost() ? getContext().getString(R.string.voice_room_set_tag) : tag);
        roomTagView.setVisibility(TextUtils.isEmpty(tag) && !isMeHost() ? GONE : VISIBLE);
    }

    /**
     * Shows the notice stored in the room state.
     */
    public void setNotice() {
        RoomStateInfo roomStateInfo = getRoomStateInfo();
        String notice = roomStateInfo == null ? null : roomStateInfo.getRoom_notice();
        noticeView.setText(TextUtils.isEmpty(notice) && isMeHost() ? getContext().getString(R.string.voice_room_set_notice) : notice);
        noticeView.setVisibility(TextUtils.isEmpty(notice) && !isMeHost() ? GONE : VISIBLE);
    }

    public View getVoiceHostFav() {
        return voiceHostFav;
    }

    public DragonBall getDragonBall() {
        return dragonBall;
    }

    /**
     * Records the seat the current user has gone up on; closeMic and openMic show the mic state
     * on it.
     */
    public void setMuteMic(int seat) {
        mySeat = seat;
        BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
        showMyMicState(baseRoomHelper != null && baseRoomHelper.isMicOn());
    }

    public void closeMic() {
        showMyMicState(false);
    }

    public void openMic() {
        showMyMicState(true);
    }

    /**
     * The host's own mic icon is the host seat's; a seated user's is their seat's.
     */
    private void showMyMicState(boolean micOn) {
        int seat = isMeHost() ? HOST_SEAT : mySeat;
        if (seat < HOST_SEAT || seat > SEAT_COUNT || (seat == HOST_SEAT && !isMeHost())) {
            return;
        }
        SeatHolder holder = seats[seat];
        holder.micIcon.setImageResource(micOn ? R.drawable.supei_mute_close : R.drawable.supei_mute);
        holder.micIcon.setVisibility(micOn ? GONE : VISIBLE);
        if (!micOn) {
            closeSpeaking(seat);
        }
    }

    /**
     * Video icon of the given seat (-1 for the host): icon_guanshipin while its video plays,
     * icon_kaishipin otherwise.
     */
    public void changeMyVideoIcon(int seat, boolean playVideo) {
        if (seat == -1) {
            seat = HOST_SEAT;
        }
        if (seat < HOST_SEAT || seat > SEAT_COUNT) {
            return;
        }
        ImageView icon = seats[seat].videoIcon;
        icon.setImageResource(playVideo ? R.drawable.icon_guanshipin : R.drawable.icon_kaishipin);
        icon.setVisibility(VISIBLE);
    }

    /**
     * The current user's published stream: the seat (or host) carrying it shows the speaking
     * indicator while the capture level is above the threshold and the mic is on.
     */
    public void publishQualityUpdate(String streamID) {
        int seat = getSeatOfStream(streamID);
        if (seat == -1) return;
        float soundLevel = RoomController.getInstance().getRoomManager().getCaptureSoundLevel();
        BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
        if (baseRoomHelper == null || !baseRoomHelper.isMicOn()) {
            soundLevel = 0;
        }
        showSpeaking(seat, soundLevel > SOUND_LEVEL);
    }

    /**
     * A played stream: the seat (or host) carrying it shows the speaking indicator while the
     * stream's level is above the threshold.
     */
    public void playQualityUpdate(String streamID) {
        int seat = getSeatOfStream(streamID);
        if (seat == -1) return;
        float soundLevel = RoomController.getInstance().getRoomManager().getSoundLevelOfStream(streamID);
        showSpeaking(seat, soundLevel > SOUND_LEVEL);
    }

    /**
     * uid is compared as text with the host id and the seat uids. The current user counts as
     * silent while the mic is off.
     */
    public void updateAudioVolumeIndication(String uid, int level) {
        int seat;
        if (TextUtils.equals(uid, getRoomId())) {
            seat = HOST_SEAT;
        } else {
            seat = -1;
            for (Map.Entry<Long, Integer> entry : seatMap.entrySet()) {
                if (TextUtils.equals(uid, String.valueOf(entry.getKey()))) {
                    seat = entry.getValue();
                    break;
                }
            }
        }
        if (seat == -1) return;
        float soundLevel = level;
        if (TextUtils.equals(uid, String.valueOf(PreferenceManager.getInstance().getUserId()))) {
            BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
            if (baseRoomHelper == null || !baseRoomHelper.isMicOn()) {
                soundLevel = 0;
            }
        }
        showSpeaking(seat, soundLevel > AGORA_SOUND_LEVEL);
    }

    /**
     * Seat carrying the stream, HOST_SEAT for the host stream, -1 for none. Empty ids never match.
     */
    private int getSeatOfStream(String streamID) {
        if (TextUtils.isEmpty(streamID)) return -1;
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager == null) return -1;
        if (TextUtils.equals(streamID, roomManager.getHostStreamId())) {
            return HOST_SEAT;
        }
        if (seatDataList != null) {
            for (TalkUserList.SeatData seatData : seatDataList) {
                if (seatData.getUid() != 0 && TextUtils.equals(streamID, seatData.getStream_id())
                        && seatData.getSeat() >= 1 && seatData.getSeat() <= SEAT_COUNT) {
                    return seatData.getSeat();
                }
            }
        }
        return -1;
    }

    /**
     * A loud indication starts the ring and pushes its automatic close back by 1200 ms; a quiet
     * one closes it at once.
     */
    private void showSpeaking(int seat, boolean speaking) {
        if (!speaking) {
            closeSpeaking(seat);
            return;
        }
        ImageView img = seats[seat].speaking;
        img.setVisibility(VISIBLE);
        if (img.getAnimation() == null) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.audio_used_anim);
            img.setAnimation(animation);
            animation.start();
        }
        handler.removeMessages(WHAT_CLOSE_SPEAKING + seat);
        handler.sendEmptyMessageDelayed(WHAT_CLOSE_SPEAKING + seat, CLOSE_SPEAKING_DELAY);
    }

    private void closeSpeaking(int seat) {
        handler.removeMessages(WHAT_CLOSE_SPEAKING + seat);
        ImageView img = seats[seat].speaking;
        img.setVisibility(GONE);
        if (img.getAnimation() != null) {
            img.getAnimation().cancel();
            img.setAnimation(null);
        }
    }

    /**
     * Plays the motion picture gif_url over the avatar of created_by: the host when it equals the
     * room id (ignoring case), otherwise the seat of that uid. A user not on a seat shows nothing.
     * plugin names the motion and is not needed to show it.
     */
    public void setMotion(String plugin, String gif_url, String created_by) {
        if (TextUtils.isEmpty(gif_url) || created_by == null) return;
        int seat;
        if (created_by.equalsIgnoreCase(getRoomId())) {
            seat = HOST_SEAT;
        } else {
            try {
                seat = getUserSeat(Long.parseLong(created_by));
            } catch (NumberFormatException e) {
                seat = -1;
            }
        }
        if (seat == -1) return;
        SimpleDraweeView motion = seats[seat].motion;
        motion.setController(Fresco.newDraweeControllerBuilder()
                .setUri(OtherUtils.getFileUrl(gif_url))
                .setAutoPlayAnimations(true)
                .setOldController(motion.getController())
                .build());
        motion.setVisibility(VISIBLE);
    }

    public void resetMotionView() {
        for (int seat = HOST_SEAT; seat <= SEAT_COUNT; seat++) {
            SimpleDraweeView motion = seats[seat].motion;
            motion.setController(null);
            motion.setVisibility(GONE);
        }
    }

    /**
     * A gift carries the room's charm level and charm text after it; they are stored in the room
     * state and shown.
     */
    public void updateRankAndIntegral(GiftModel giftModel) {
        if (giftModel == null) return;
        RoomStateInfo roomStateInfo = getRoomStateInfo();
        if (roomStateInfo != null) {
            if (giftModel.getRoom_rank() != null) roomStateInfo.setRoom_rank(giftModel.getRoom_rank());
            if (giftModel.getRoom_exp_text() != null) roomStateInfo.setRoom_exp_text(giftModel.getRoom_exp_text());
            if (giftModel.getShow_room_rank() != null) roomStateInfo.setShow_room_rank(giftModel.getShow_room_rank());
            if (giftModel.getShow_room_exp() != null) roomStateInfo.setShow_room_exp(giftModel.getShow_room_exp());
            showRankAndIntegral(roomStateInfo.getShow_room_rank(), roomStateInfo.getRoom_rank(), roomStateInfo.getShow_room_exp(), roomStateInfo.getRoom_exp_text());
        } else {
            showRankAndIntegral(giftModel.getShow_room_rank(), giftModel.getRoom_rank(), giftModel.getShow_room_exp(), giftModel.getRoom_exp_text());
        }
    }

    /**
     * The rank and charm texts show when their show flag is "1" and they have a value.
     */
    private void showRankAndIntegral(String showRank, String rank, String showExp, String expText) {
        roomRankView.setText(rank);
        roomRankView.setVisibility("1".equals(showRank) && !TextUtils.isEmpty(rank) ? VISIBLE : GONE);
        roomExpView.setText(expText);
        roomExpView.setVisibility("1".equals(showExp) && !TextUtils.isEmpty(expText) ? VISIBLE : GONE);
    }

    /**
     * The pushed audience JSON may carry the host's "couple_info"; when it does, it replaces the
     * one in the room state and is shown. JSON without that key changes nothing.
     */
    public void updateHostCouple(String audienceJson) {
        if (TextUtils.isEmpty(audienceJson)) return;
        CoupleInfo coupleInfo;
        try {
            JSONObject json = JSON.parseObject(audienceJson);
            if (json == null || !json.containsKey("couple_info")) return;
            coupleInfo = json.getObject("couple_info", CoupleInfo.class);
        } catch (Exception e) {
            return;
        }
        RoomStateInfo roomStateInfo = getRoomStateInfo();
        if (roomStateInfo != null) {
            roomStateInfo.setCouple_info(coupleInfo);
        }
        showHostCouple(coupleInfo);
    }

    private void showHostCouple(CoupleInfo coupleInfo) {
        if (coupleInfo == null || coupleInfo.getUid() == 0) {
            hostCoupleAvatar.setVisibility(GONE);
        } else {
            hostCoupleAvatar.setImageURI(OtherUtils.getFileUrl(coupleInfo.getAvatar()));
            hostCoupleAvatar.setVisibility(VISIBLE);
        }
    }

    /**
     * Gift button of the voice room: the dialog opens on the host with the seated users to choose
     * from.
     */
    public void showGiftView() {
        RoomStateInfo roomStateInfo = getRoomStateInfo();
        VoiceWidgetsHelper widgetsHelper = getWidgetsHelper();
        if (roomStateInfo == null || widgetsHelper == null) return;
        widgetsHelper.showSendGiftDialog((int) roomStateInfo.getId(), roomStateInfo.getNickname(), roomStateInfo.getAvatar(), true, true);
    }

    /**
     * Opens the send-gift dialog for one user.
     */
    public void showGiftView(int uid, String nickname, String avatar) {
        VoiceWidgetsHelper widgetsHelper = getWidgetsHelper();
        if (widgetsHelper == null) return;
        widgetsHelper.showSendGiftDialog(uid, nickname, avatar, false, false);
    }

    /**
     * Opens the user's card. The seat's nickname and avatar are shown first when the user is
     * seated; the card loads the rest itself.
     */
    public void showUserInfoPopWindow(long userId) {
        String nickname = "";
        String avatar = "";
        if (userId == getHostUid()) {
            RoomStateInfo roomStateInfo = getRoomStateInfo();
            if (roomStateInfo != null) {
                nickname = roomStateInfo.getNickname();
                avatar = roomStateInfo.getAvatar();
            }
        } else {
            int seat = getUserSeat(userId);
            TalkUserList.SeatData seatData = seat == -1 ? null : getSeatData(seat);
            if (seatData != null && seatData.getUser() != null) {
                nickname = seatData.getUser().getNickname();
                avatar = seatData.getUser().getAvatar();
            }
        }
        UserInfoCardDialog.Companion.show(getContext(), (int) userId,
                nickname == null ? "" : nickname, avatar == null ? "" : avatar);
    }

    /**
     * Follows the host; on success the room state is marked followed and the button hides.
     */
    private void favHost() {
        String roomId = getRoomId();
        String url = ApiUtils.getApiUserFavCreate("&fuid=" + roomId + "&roomid=" + roomId
                + "&created_in=" + CreateInType.ROOM.getValue() + "&created_in_id=" + roomId);
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            if (MySingleton.showErrorCode(getContext(), response)) return;
            RoomStateInfo roomStateInfo = getRoomStateInfo();
            if (roomStateInfo != null) {
                roomStateInfo.setIs_fav(true);
            }
            voiceHostFav.setVisibility(GONE);
        }, error -> MySingleton.showVolleyError(getContext(), error));
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
        MySingleton.getInstance().addToRequestQueue(request);
    }
}
