/*
 * Plays one entrance banner: it fills in the avatar, name and badges, animates in, loops a
 * foreground highlight, animates out, then asks the enclosing RoomUserInContainerView to remove
 * it. The steps are chained through MyHandler messages. The end of the show animation posts
 * START_HIDE after 2000ms, the end of hide() posts START_CLOSE after 200ms, and START_CLOSE looks
 * up the container and calls its remove(). If show() runs before initView, its arguments are
 * packed into a Bundle and retried every 200ms. Detaching from the window drops the pending
 * messages, which stops the chain at whatever step it had reached.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.customview.CustomBaseViewLinear;
import com.pelvonor.chat.utils.OtherUtils;

public class RoomUserInView extends CustomBaseViewLinear {
    private static final int MESSAGE_WHAT_START_SHOW = 1000;
    private static final int MESSAGE_WHAT_START_HIDE = 1001;
    private static final int MESSAGE_WHAT_START_CLOSE = 1002;

    private ImageView bgView;
    private ImageView fgView;
    private SimpleDraweeView avatarView;
    private TextView textView;
    private View vipFlagView;
    private Handler handler;
    /**
     * Set by initView once the child views are bound; show() defers itself while this is false.
     */
    private boolean init;
    /**
     * Loaded when the first show animation ends and reused after that. It repeats without end
     * until fgView's animation is cleared.
     */
    private Animation anim_fg_light;
    private View angelWardFlagView;
    private SimpleDraweeView angelWardAnimView;

    /**
     * A res: URI whose path is the drawable's resource id, the form Fresco uses to load an app
     * resource, so the drawee can play it as an animation.
     */
    private static final Uri ANGEL_WARD_ANIMATION_URI = new Uri.Builder()
            .scheme("res")
            .path(String.valueOf(R.drawable.angel_ward_room_in_anim))
            .build();

    public RoomUserInView(Context context) {
        super(context);
    }

    public RoomUserInView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        bgView = findViewById(R.id.bg);
        fgView = findViewById(R.id.fg);
        avatarView = findViewById(R.id.avatar);
        textView = findViewById(R.id.text);
        vipFlagView = findViewById(R.id.vipFlag);
        angelWardFlagView = findViewById(R.id.angelWardFlag);
        angelWardAnimView = findViewById(R.id.angelWardAnim);

        // show() may already have created the handler and queued a retry on it, so an existing
        // handler is kept rather than replaced.
        if (handler == null) {
            handler = new MyHandler();
        }
        init = true;
    }

    public void show(String imgAvatar, String userName, boolean isVip, boolean isAngelWardZhouXing) {
        if (!init) {
            if (handler == null) {
                handler = new MyHandler();
            }
            Message msg = Message.obtain();
            msg.what = MESSAGE_WHAT_START_SHOW;
            Bundle bundle = new Bundle();
            bundle.putString("avatar", imgAvatar);
            bundle.putString("nickname", userName);
            bundle.putBoolean("isVip", isVip);
            bundle.putBoolean("isAngelWardZhouXing", isAngelWardZhouXing);
            msg.setData(bundle);
            // The retry calls show() again from MyHandler. If init is still false it posts once
            // more, so the call repeats every 200ms until initView has run.
            handler.sendMessageDelayed(msg, 200);
            return;
        }
        // Clears any highlight left from an earlier cycle; the highlight only comes back after the
        // show animation ends.
        fgView.clearAnimation();
        fgView.setVisibility(GONE);
        avatarView.setImageURI(OtherUtils.getFileUrl(imgAvatar));
        if (isAngelWardZhouXing) {
            angelWardFlagView.setVisibility(VISIBLE);
            angelWardAnimView.setVisibility(VISIBLE);
            // Passing the old controller lets Fresco reuse the drawee's existing controller, and
            // auto-play starts the animation once it has loaded.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(ANGEL_WARD_ANIMATION_URI)
                    .setAutoPlayAnimations(true)
                    .setOldController(angelWardAnimView.getController())
                    .build();
            angelWardAnimView.setController(controller);
            vipFlagView.setVisibility(GONE);
            // goneLeftMargin only applies while the view that the text's left edge is constrained
            // to is GONE. This branch sets it to 42dp, against 22dp in the plain branch.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
            layoutParams.goneLeftMargin = ScreenUtil.dip2px(42);
            textView.setLayoutParams(layoutParams);
            textView.setTextColor(0xff723700);
            textView.setText("天使守护•周星" + userName + "闪亮登场！");
            bgView.setImageResource(R.drawable.pic_shouhu_jinchang);
        } else {
            angelWardFlagView.setVisibility(GONE);
            angelWardAnimView.setVisibility(GONE);
            // Clearing the controller drops any animation set by an earlier angel-ward call to
            // this view.
            angelWardAnimView.setController(null);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
            layoutParams.goneLeftMargin = ScreenUtil.dip2px(22);
            textView.setLayoutParams(layoutParams);
            textView.setTextColor(0xffffffff);
            if (isVip) {
                vipFlagView.setVisibility(VISIBLE);
            } else {
                vipFlagView.setVisibility(GONE);
            }
            textView.setText(userName + "闪亮登场！");
            bgView.setImageResource(R.drawable.pic_djrc_bg9);
        }
        // The hide timer starts only when this animation ends, so hide() runs about 2000ms after
        // the banner has finished sliding in.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_room_user_in_show);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (anim_fg_light == null) {
                    anim_fg_light = AnimationUtils.loadAnimation(getContext(), R.anim.anim_room_user_in_fg_light);
                    anim_fg_light.setRepeatCount(Animation.INFINITE);
                }
                // The hardware layer is turned on just before the looping highlight starts and is
                // not turned off afterwards.
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
                fgView.clearAnimation();
                fgView.startAnimation(anim_fg_light);
                fgView.setVisibility(VISIBLE);
                Message msg = Message.obtain();
                msg.what = MESSAGE_WHAT_START_HIDE;
                handler.sendMessageDelayed(msg, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(animation);
    }

    private void hide() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_room_user_in_hide);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (fgView != null) {
                    fgView.clearAnimation();
                    fgView.setVisibility(GONE);
                }
                // The 200ms delay puts removal in its own message after the hide animation has
                // finished.
                Message msg = Message.obtain();
                msg.what = MESSAGE_WHAT_START_CLOSE;
                handler.sendMessageDelayed(msg, 200);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(animation);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.room_user_in;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null removes every pending show, hide and close message, so the chain stops when
        // the banner leaves the window.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_WHAT_START_SHOW:
                    // Any exception from the retried show() is printed and swallowed, which ends
                    // that retry.
                    try {
                        Bundle data = msg.getData();
                        String nickname = data.getString("nickname");
                        String avatar = data.getString("avatar");
                        boolean isVip = data.getBoolean("isVip");
                        boolean isAngelWardZhouXing = data.getBoolean("isAngelWardZhouXing");
                        show(avatar, nickname, isVip, isAngelWardZhouXing);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MESSAGE_WHAT_START_HIDE:
                    hide();
                    break;
                case MESSAGE_WHAT_START_CLOSE:
                    Log.d("RoomUserInView", getParent() + "");
                    // When the banner was added by RoomUserInContainerView, its direct parent is
                    // the inner LinearLayout, and the container is expected two more levels up. If
                    // any parent is missing or is another type, the banner is not removed.
                    ViewParent ancestor = getParent();
                    ancestor = ancestor == null ? null : ancestor.getParent();
                    ancestor = ancestor == null ? null : ancestor.getParent();
                    Log.d("RoomUserInView", ancestor + "");
                    if (ancestor instanceof RoomUserInContainerView) {
                        RoomUserInContainerView parent = (RoomUserInContainerView) ancestor;
                        // remove() posts another message, so the banner leaves its parent on a
                        // later handler pass.
                        parent.remove(RoomUserInView.this);
                    }
                    break;
            }
        }
    }
}
