/*
 * Holds the views of a voice room screen and hands them out to presenters and to MsgHelper. The
 * views are looked up once, when setRootView triggers initViews, so every getter returns null
 * before a root view is set. initViews also builds the mic list and the connect dialog fragment,
 * passing them the presenter given to the constructor. Back presses go to the room message list
 * first.
 */
package com.pelvonor.chat.modules.room.Helper;

import android.view.View;
import android.widget.ImageView;

import com.torvalia.qingshu.modules.room.VoiceWantTalkListDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.chatroom.fragment.ConnectDialogFragment;
import com.pelvonor.chat.modules.chatroom.module.RoomMicList;
import com.pelvonor.chat.modules.chatroom.widget.DragonBallBoomAnimationView;
import com.pelvonor.chat.modules.chatroom.widget.VoiceRoomSeatView;
import com.pelvonor.chat.modules.chatroom.widget.VoiceRoomTopView;
import com.pelvonor.chat.modules.room.presenters.ARoomPresenter;

public class VoiceWidgetsHelper extends AWidgetsHelper {

    private ConnectDialogFragment connectDialogFragment;
    private ImageView ivVoiceRoomBg;//背景
    private View voiceRoomBgLayout;
    private View voiceUpMicLayout;
    private ImageView ivVoiceUpMic;
    private SimpleDraweeView upMicAvatar;
    private RoomMicList roomMicList;
    private VoiceRoomSeatView voiceRoomSeatView;
    private VoiceRoomTopView voiceRoomTopView;
    private DragonBallBoomAnimationView dragonBallBoomAnimationView;

    public VoiceWidgetsHelper(ARoomPresenter aRoomPresenter) {
        // aRoomPresenter is inherited; it must be set here because initViews later passes it to
        // the connect dialog fragment and the mic list.
        this.aRoomPresenter = aRoomPresenter;
    }

    @Override
    public void setRootView(View rootView) {
        super.setRootView(rootView);
        // Views are looked up only after the base class has taken the new root view, so
        // findViewById resolves against that root.
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        voiceRoomBgLayout = findViewById(R.id.voiceRoomBgLayout);
        voiceUpMicLayout = findViewById(R.id.voice_up_mic_rl);
        ivVoiceUpMic = findViewById(R.id.voice_up_mic_img);
        upMicAvatar = findViewById(R.id.voice_wait_mic_avatar);
        ivVoiceRoomBg = findViewById(R.id.iv_voice_room_bg);
        voiceRoomSeatView = findViewById(R.id.voice_seat_view);
        voiceRoomTopView = findViewById(R.id.voice_top_view);
        dragonBallBoomAnimationView=findViewById(R.id.dragonBallBoom);
        connectDialogFragment = new ConnectDialogFragment();
        connectDialogFragment.setRoomPresenter(aRoomPresenter);
        //语音房麦位列表
        View voiceRoomMicView = findViewById(R.id.mic_list);
        voiceRoomMicView.setVisibility(View.VISIBLE);
        roomMicList = new RoomMicList(aRoomPresenter, voiceRoomMicView);
    }

    /**
     * 打开连麦列表
     */
    public void toggleConnectDialogFragment() {
        // A new dialog is created and shown on every call, using the presenter's activity as its
        // context.
        VoiceWantTalkListDialog voiceWantTalkListDialog =new VoiceWantTalkListDialog(aRoomPresenter.getActivity());
        voiceWantTalkListDialog.show();
    }

    @Override
    public void initRoomGiftsManager() {
        super.initRoomGiftsManager();
    }

    public ImageView getIvVoiceRoomBg() {
        return ivVoiceRoomBg;
    }

    public View getVoiceRoomBgLayout() {
        return voiceRoomBgLayout;
    }

    public View getVoiceUpMicLayout() {
        return voiceUpMicLayout;
    }

    public ImageView getIvVoiceUpMic() {
        return ivVoiceUpMic;
    }

    public SimpleDraweeView getUpMicAvatar() {
        return upMicAvatar;
    }

    public RoomMicList getRoomMicList() {
        return roomMicList;
    }

    public VoiceRoomSeatView getVoiceRoomSeatView() {
        return voiceRoomSeatView;
    }

    public VoiceRoomTopView getVoiceRoomTopView() {
        return voiceRoomTopView;
    }

    /**
     * Delegates to the seat view using the user id; the seat view must already have been found by
     * initViews.
     */
    public void showUserInfoPopWindow(long userId, String socketUid, String userName) {
        getVoiceRoomSeatView().showUserInfoPopWindow(userId);
    }

    /**
     * Returns true when the message list consumed the back press itself; otherwise returns
     * whatever hideRoomMessageView reports, and false when there is no message list.
     */
    public boolean onBackPressed() {
        if (getRoomMessageList() != null && getRoomMessageList().onBackPressed()) {
            return true;
        }
        if (getRoomMessageList() != null) {
            return getRoomMessageList().hideRoomMessageView();
        }
        return false;
    }
    public DragonBallBoomAnimationView getDragonBallBoomAnimationView() {
        return dragonBallBoomAnimationView;
    }

    public ConnectDialogFragment getConnectDialogFragment() {
        return connectDialogFragment;
    }
}
