/*
 * Shows entrance banners for users joining a room, picking the layout by the room type from
 * RoomController. In voice rooms each banner is added to this view and older ones slide up, with
 * at most three tracked in viewList. Other room types append banners to an inner LinearLayout, and
 * each banner runs its own show and hide cycle. Removal requests arrive through remove(), which
 * defers the work to MyHandler. When tagged "live", the view also follows a local broadcast that
 * changes its bottom margin.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class RoomUserInContainerView extends CustomBaseViewRelative {
    private Handler handler;
    /**
     * Holds voice banners in arrival order, oldest first. Only the voice path adds to it, but
     * MyHandler removes from it on every removal message.
     */
    private List<View> viewList;
    private LinearLayout liveRoomInAnimationLayout;

    private static final int MESSAGE_WHAT_REMOVE_VIEW = 1000;

    public RoomUserInContainerView(Context context) {
        super(context);
    }

    public RoomUserInContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        // The no-argument Handler binds to the looper of the thread running initView, so removals
        // are handled there.
        handler = new MyHandler();
        viewList = Collections.synchronizedList(new ArrayList<View>());
        liveRoomInAnimationLayout = findViewById(R.id.liveRoomInAnimationLayout);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Register and unregister use the same tag check, so the receiver is only paired with
        // views tagged "live".
        if ("live".equals(getTag())) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("com.yixin.qingshu.action.roomChatMsgListSizeChanged"));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if ("live".equals(getTag())) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
    }

    public void addUserInfo(String imgAvatar, String userName, boolean isVip, boolean isAngelWardZhouXing) {
        // Voice banners go into this view at index 0 with a fixed 14dp height, 30dp top margin and
        // 12dp right margin, aligned right, so each new one starts in the same spot.
        if ("voice".equals(RoomController.getInstance().getRoomManager().getRoomType())) {
            VoiceRoomUserInView voiceRoomUserInView = new VoiceRoomUserInView(getContext());
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, OtherUtils.dpToPx(14));
            layoutParams.setMargins(0, OtherUtils.dpToPx(30), OtherUtils.dpToPx(12), 0);
            layoutParams.addRule(ALIGN_PARENT_RIGHT);
            View view = voiceRoomUserInView;
            addView(view, 0, layoutParams);
            setVoiceRoomUserInViewAnimator(view);
            voiceRoomUserInView.show(userName);
        } else {
            RoomUserInView roomUserInView = new RoomUserInView(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            liveRoomInAnimationLayout.addView(roomUserInView, layoutParams);
            roomUserInView.show(imgAvatar, userName, isVip, isAngelWardZhouXing);
        }
    }

    private void setVoiceRoomUserInViewAnimator(View currentViewTemp) {
        // Caps tracking at three. With A, B and C tracked, A is dropped, B slides from -15dp to
        // -30dp, C slides from 0 to -15dp, and then D is added at 0, so the rows sit 15dp apart.
        if (viewList.size() > 2) {
            removeView(viewList.get(0));
            viewList.remove(0);
        }
        if (viewList.size() > 0) {
            if (viewList.size() > 1) {
                View view = viewList.get(viewList.size() - 2);
                if (view != null) {
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY", -OtherUtils.dpToPx(15), -OtherUtils.dpToPx(15) * 2, -OtherUtils.dpToPx(15) * 2);
                    objectAnimator.start();

                }
            }
            View view = viewList.get(viewList.size() - 1);
            if (view != null) {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY", 0, -OtherUtils.dpToPx(15), -OtherUtils.dpToPx(15));
                objectAnimator.start();
            }
        }
        viewList.add(currentViewTemp);
    }

    public void remove(View view) {
        // Removal is posted rather than done inline, so it runs in a later handler pass instead of
        // inside the caller's own callback.
        Message message = Message.obtain();
        message.what = MESSAGE_WHAT_REMOVE_VIEW;
        message.obj = view;
        handler.sendMessage(message);
    }

    private int getCasualY() {
        Random random = new Random();
        return random.nextInt(OtherUtils.dpToPx(78));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.room_user_in_container;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as VISIBLE. VISIBLE sets a 44dp bottom margin; any other
            // value sets 8dp.
            int visibility = intent.getIntExtra("visibility", View.VISIBLE);
            // The cast needs the current params to be the inherited LayoutParams type, otherwise
            // it throws ClassCastException.
            LayoutParams layoutParams = (LayoutParams) getLayoutParams();
            if (visibility == View.VISIBLE) {
                layoutParams.bottomMargin = ScreenUtil.dip2px(44);
            } else {
                layoutParams.bottomMargin = ScreenUtil.dip2px(8);
            }
            setLayoutParams(layoutParams);
        }
    };

    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MESSAGE_WHAT_REMOVE_VIEW) {
                // The view may belong to either container. ViewGroup.removeView ignores a view
                // that is not its child, so calling both only affects the parent that holds it.
                removeView((View) msg.obj);
                liveRoomInAnimationLayout.removeView((View) msg.obj);
                viewList.remove(msg.obj);
            }
        }
    }
}
