/*
 * Builds and shows a small popup of room actions anchored above a given view. It picks one of two
 * layouts depending on whether RoomController reports a voice room. showPopUp inflates the layout,
 * wires its buttons to this object's onClick, then measures the content to centre it horizontally
 * over the anchor, just above the anchor's top edge. onClick sends each button id to one action:
 * leaving the room, the share callback, the beauty panel, camera switching or the speaker toggle,
 * all reached through the RoomController singleton. Each showPopUp call replaces mPopupWindow, and
 * dismiss releases it.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.room.Helper.BaseRoomHelper;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.utils.OtherUtils;

/*
 * 类介绍: 直播间底部弹窗
 */
public class RoomBottomPopupWindow implements View.OnClickListener {
    private PopupWindow mPopupWindow;
    /**
     * Optional; when it is null the share button only closes the popup.
     */
    private onShareClickListener mListener;//分享点击事件
    /**
     * Only assigned when the voice layout is inflated; the speaker case in onClick reads it.
     */
    private ToggleButton mToggleBtnSpeaker;

    public void showPopUp(Context context, View v) {
        // Shows the popup without a share callback, so the share button just closes it.
        showPopUp(context, v, null);
    }

    public void showPopUp(Context context, View v, onShareClickListener listener) {
        this.mListener = listener;
        // 一个自定义的布局，作为显示的内容
        View contentView;
        if (RoomController.getInstance().isVoice()) {
            contentView = LayoutInflater.from(context).inflate(R.layout.popup_room_voice_bottom, null, false);
            mToggleBtnSpeaker = contentView.findViewById(R.id.toggleBtn_speaker);
            BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
            if (baseRoomHelper != null) {
                // Starts the toggle at the helper's current speaker state so a later click can be
                // compared against it; with no helper the toggle keeps its layout default.
                mToggleBtnSpeaker.setChecked(baseRoomHelper.isbSpeakerOn());
            }
            mToggleBtnSpeaker.setOnClickListener(this);
            contentView.findViewById(R.id.btn_camera_voice).setOnClickListener(this);
            contentView.findViewById(R.id.btn_beauty_voice).setOnClickListener(this);
        } else {
            contentView = LayoutInflater.from(context).inflate(R.layout.popup_room_audio_bottom, null, false);
            contentView.findViewById(R.id.leave).setOnClickListener(this);
            contentView.findViewById(R.id.btn_beauty).setOnClickListener(this);
            contentView.findViewById(R.id.btn_camera).setOnClickListener(this);
            contentView.findViewById(R.id.btn_share).setOnClickListener(this);
        }

        // The last argument makes the popup focusable, so it takes touches and key events while
        // shown.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 点击其他地方消失
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setAnimationStyle(R.anim.bottom_in);
        // Together with the background drawable set above, this lets a touch outside the popup
        // dismiss it.
        mPopupWindow.setOutsideTouchable(true);
        //设置layout在PopupWindow中显示的位置
        contentView.measure(0, 0);
        // measure(0, 0) uses unspecified specs, giving the content's natural size before it is
        // attached; the offsets below need that size.
        int popupHeight = contentView.getMeasuredHeight();
        int popupWidth = contentView.getMeasuredWidth();
        int[] location = new int[2];
        // The x offset centres the popup on the anchor: an anchor at 100 px and 60 px wide with a
        // 200 px popup gives 100 - 100 + 30 = 30, so both centres sit at 130. The y offset puts
        // the popup's bottom 4 dp above the anchor's top: with the top at 800, a height of 150 and
        // 4 dp as 12 px, it gives 638.
        v.getLocationOnScreen(location);
        //第一个参数是相对谁的位置
        //第二个是位置gravity
        //后面两个是偏移
        mPopupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0] - popupWidth / 2 + v.getWidth() / 2, location[1] - popupHeight - OtherUtils.dpToPx(4));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.leave:
                onLeaveClick();
                break;
            case R.id.btn_share:
                if (mListener != null) {
                    mListener.onClick();
                }
                // Runs after the callback, whether or not one was given.
                mPopupWindow.dismiss();
                break;
            case R.id.btn_beauty:
            case R.id.btn_beauty_voice:
                showBeautyPanel();
                mPopupWindow.dismiss();
                break;
            case R.id.btn_camera:
            case R.id.btn_camera_voice:
                // The popup stays open here, so the camera can be switched repeatedly.
                switchCamera();
                break;
            case R.id.toggleBtn_speaker:
                BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
                // The toggle has already flipped its own checked state when this runs; the helper
                // is only told when that state differs from its current speaker state.
                if (baseRoomHelper != null && mToggleBtnSpeaker.isChecked() != baseRoomHelper.isbSpeakerOn()) {
                    baseRoomHelper.toggleSpeaker(mToggleBtnSpeaker.isChecked());
                }
                break;
            default:
                break;
        }
    }

    private void onLeaveClick() {
        // Reaches the widgets helper through the base room helper's live room presenter and calls
        // leave(true), then closes the popup.
        RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper().leave(true);
        mPopupWindow.dismiss();
    }

    private void switchCamera() {
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager != null) {
            // Does nothing when no RoomManager exists.
            roomManager.switchCamera();
        }
    }

    private void showBeautyPanel() {
        BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
        if (baseRoomHelper != null) {
            // No panel is shown when there is no base room helper; onClick still dismisses the
            // popup.
            baseRoomHelper.getBaseRoomPresenter().getWidgetsHelper().showBeautyPanel();
        }
    }

    /**
     * Callback fired by the share button before the popup closes.
     */
    public interface onShareClickListener {
        void onClick();
    }

    public void dismiss() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            // Clearing the field makes a second dismiss a no-op; a later showPopUp builds a new
            // window.
            mPopupWindow = null;
        }
    }
}
