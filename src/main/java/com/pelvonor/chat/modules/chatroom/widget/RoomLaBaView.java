/*
 * Displays a single room horn message: sender avatar, a VIP badge, the sender name and the content
 * with emoji, plus a pulsing icon. showHorn fills these views from a RoomHornEntity and stores it
 * with a duration in seconds. It then waits for the first layout, because only then are the widths
 * known. Text that fits is slid back and forth, and longer text scrolls as a marquee. doJump uses
 * the stored entity to enter the message's room, and destroy stops both animations and clears the
 * text.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvalia.qingshu.util.RoomInUtil;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.emoji.MoonUtil;
import com.pelvonor.chat.config.preference.ImageRes;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.ChatEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomHornEntity;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.utils.OtherUtils;

/**
 * 喇叭控件
 */
public class RoomLaBaView extends CustomBaseViewRelative {

    private TextView horn_nickname;
    private TextView horn_marquee_view;
    private ImageView horn_vip;
    private SimpleDraweeView horn_avator;
    private SimpleDraweeView horn_antimation;
    private LinearLayout horn_marquee_layout;

    /**
     * Duration in seconds, set by showHorn; the delayed callbacks multiply it by 1000 to get
     * milliseconds.
     */
    private int mHornDuration;
    /**
     * Cast from the ChatEntity given to showHorn; doJump reads it, so showHorn must run first.
     */
    private RoomHornEntity roomHornEntity;

    public RoomLaBaView(Context context) {
        super(context);
    }

    public RoomLaBaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {

        horn_antimation = findViewById(R.id.chat_room_laba_animation);

        // 头像
        horn_avator = findViewById(R.id.chat_room_laba_avator);

        // 会员标签
        horn_vip = findViewById(R.id.chat_room_laba_vip);

        // 昵称
        horn_nickname = findViewById(R.id.chat_room_laba_nickname);

        // 跑马灯
        horn_marquee_view = findViewById(R.id.chat_room_laba_horn);

        horn_marquee_layout = findViewById(R.id.chat_room_laba_horn_layout);
    }

    /*
    * 喇叭动画设置
    * */
    private void setHornAnimation(SimpleDraweeView animation_view) {

        animation_view.setImageResource(R.drawable.icon_laba);
        // Scales from 100% to 80% about the view's centre over 500 ms, then reverses, so the icon
        // pulses 1.0 → 0.8 → 1.0 once per second until cancelled.
        ScaleAnimation animation_1 = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation_1.setDuration(500);
        animation_1.setFillAfter(true);
        animation_1.setRepeatCount(Animation.INFINITE);
        animation_1.setRepeatMode(Animation.REVERSE);

        ScaleAnimation animation_2 = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation_2.setStartOffset(500);
        animation_2.setDuration(500);
        animation_2.setFillAfter(true);
        animation_2.setRepeatCount(Animation.INFINITE);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(animation_1);
        animationSet.addAnimation(animation_2);
        animation_view.startAnimation(animation_1);

        // Stops the pulse after the horn's duration; for example, a duration of 5 cancels it after
        // 5000 ms. new Handler() binds to the calling thread's Looper, so this must run on a
        // thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animation_1.cancel();
            }
        }, mHornDuration * 1000);
    }

    /*
    * 显示喇叭控件
    * */
    public void showHorn(ChatEntity laBaEntity, int duration) {

        // Stored before setHornAnimation, which reads it when scheduling the cancel.
        mHornDuration = duration;
        roomHornEntity = (RoomHornEntity) laBaEntity;

        horn_avator.setImageURI(OtherUtils.getFileUrl(roomHornEntity.getAvatar()));
        // Level "0" hides the badge and any other level shows it; the comparison ignores case.
        horn_vip.setVisibility("0".equalsIgnoreCase(roomHornEntity.getVip_data().getLevel()) ? View.GONE : View.VISIBLE);
        horn_vip.setImageResource(ImageRes.getVipLevel(roomHornEntity.getVip_data().getLevel()));
        horn_nickname.setText(roomHornEntity.getSenderName() + ": ");

        SpannableStringBuilder spannable = new SpannableStringBuilder();
        // Content is converted to text with emoji spans before it is set on the marquee view.
        spannable.append(MoonUtil.identifyFaceExpression(context, roomHornEntity.getContent(), 1, 0.39f));
        horn_marquee_view.setText(spannable);

        // Widths are zero until layout, so the choice between sliding and marquee waits for the
        // next global layout.
        ViewTreeObserver viewTreeObserver = horn_marquee_view.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the measurement run once per showHorn call
                // rather than on every later layout.
                viewTreeObserver.removeOnGlobalLayoutListener(this);
                int parentWidth = horn_marquee_layout.getWidth();
                int childWidth = horn_marquee_view.getWidth();
                // A zero parent width means the layout has not produced a size yet, and no
                // animation is started.
                if (parentWidth == 0) return;
                // Text that fits with 8 dp to spare slides across the free space at 10 ms per
                // pixel. For example, a parent of 600 px and text of 400 px give right = 200, so
                // the text moves 200 px in 2000 ms each way, forever.
                if ((childWidth + OtherUtils.dpToPx(8)) < parentWidth) {
                    int right = parentWidth - childWidth;
                    TranslateAnimation translateAnimation = new TranslateAnimation(0, right, 0, 0);
                    translateAnimation.setDuration(right * 10);
                    translateAnimation.setInterpolator(new LinearInterpolator());
                    translateAnimation.setRepeatCount(Animation.INFINITE);
                    translateAnimation.setRepeatMode(Animation.REVERSE);
                    horn_marquee_view.startAnimation(translateAnimation);
                } else {
                    // Text too wide for the layout scrolls as a marquee, which a TextView only
                    // runs while it is selected.
                    horn_marquee_view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    horn_marquee_view.setSelected(true);
                }
            }
        });
        setHornAnimation(horn_antimation);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.chat_room_laba;
    }

    public void doJump(Activity context) {
        // When the horn's room id equals the current room id (ignoring case), nothing happens;
        // otherwise RoomInUtil enters that room.
        if (roomHornEntity.getIn_room().equalsIgnoreCase(RoomController.getInstance().getRoomManager().getRoomId())) return;
        RoomInUtil.INSTANCE.roomIn(context,roomHornEntity.getIn_room());
    }

    public void destroy() {
        // Clearing ellipsize and selection stops a marquee, and the cancelled animations are
        // detached so neither keeps running after the horn is removed.
        if (horn_marquee_view.getEllipsize() != null) {
            horn_marquee_view.setEllipsize(null);
        }
        if (horn_marquee_view.getAnimation() != null) {
            horn_marquee_view.getAnimation().cancel();
            horn_marquee_view.setAnimation(null);
        }

        if (horn_antimation.getAnimation() != null) {
            horn_antimation.getAnimation().cancel();
            horn_antimation.setAnimation(null);
        }

        horn_marquee_view.setText("");
        horn_marquee_view.setSelected(false);
    }


    /**
     * Fresco listener that starts an animated image once it is set and stops it after
     * mHornDuration seconds; a static image yields a null animatable and nothing is scheduled.
     */
    private ControllerListener pickUpListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(
                String id,
                final ImageInfo imageInfo,
                Animatable anim) {
            if (anim != null) {
                anim.start();
                final Animatable animatable = anim;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animatable.stop();
                    }
                }, mHornDuration * 1000);
            }
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            super.onFailure(id, throwable);
        }
    };

}
