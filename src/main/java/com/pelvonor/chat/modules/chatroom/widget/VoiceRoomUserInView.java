package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelvonor.chat.R;

/**
 * The entry banner of a voice room: one short line "name 进入了房间" on a small rounded plate.
 * RoomUserInContainerView stacks up to three of them.
 * After {@link #show} it slides in from the right, stays {@link #SHOW_TIME} ms, fades out and then
 * asks the container it sits in to remove it.
 */
public class VoiceRoomUserInView extends AppCompatTextView {

    private static final long SHOW_TIME = 3000;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public VoiceRoomUserInView(Context context) {
        this(context, null);
    }

    public VoiceRoomUserInView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setIncludeFontPadding(false);
        setTextColor(getResources().getColor(R.color.white));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        int padding = (int) (6 * getResources().getDisplayMetrics().density + 0.5f);
        setPadding(padding, 0, padding, 0);
        setBackgroundResource(R.drawable.voice_room_user_in_bg);
    }

    public void show(String userName) {
        setText(getResources().getString(R.string.room_voice_user_in, userName == null ? "" : userName));
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f));
        animationSet.addAnimation(new AlphaAnimation(0f, 1f));
        animationSet.setDuration(300);
        startAnimation(animationSet);
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, SHOW_TIME);
    }

    private void hide() {
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ViewParent parent = getParent();
                if (parent instanceof RoomUserInContainerView) {
                    ((RoomUserInContainerView) parent).remove(VoiceRoomUserInView.this);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(animation);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(hideRunnable);
    }
}
