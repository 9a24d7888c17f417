/*
 * Custom view that animates a gift banner for either a single gift or a combo, showing a count
 * such as "×5 " that can be bumped while the banner is on screen. start and showForOnce make the
 * view visible, load the image and slide it in. When the slide-in ends, a combo plays the scaling
 * count animation and a single gift just waits. Either path schedules hide 3.5 s later on a
 * Handler shared by all instances, and onceMore cancels that and replays the count. hide slides
 * the view up and fades it out, then reset clears the model, cancels animations and leaves the
 * view invisible.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.textview.FuturaTextView;
import com.pelvonor.chat.modules.chatroom.animation.interceplator.EasingType;
import com.pelvonor.chat.modules.chatroom.animation.interceplator.ElasticInterpolator;
import com.pelvonor.chat.modules.chatroom.model.GiftModel;
import com.pelvonor.chat.utils.OtherUtils;

/**
 * 连送礼物view
 */
public class RoomComBoGiftView extends CustomBaseViewRelative {
    /**
     * 0 selects the chat room layout in getLayoutId; any other value selects the voice room
     * layout.
     */
    private int mRoomType;
    private ScaleAnimation scaleAnimation;
    /**
     * True while the scale part of anim_count runs; onceMore reads it to cancel the count before
     * replaying.
     */
    private boolean isContinueNumAnimating = false;
    /**
     * Static, so one Handler on the looper of the thread that first loads the class is shared by
     * all instances; removeCallbacks only drops this instance's runnable because each view has its
     * own.
     */
    private static Handler handler = new Handler();

    private AnimationSet anim_hide = null, anim_count;
    private Animation anim_left_in = null;
    private SimpleDraweeView sdv_gift_webp;
    private FuturaTextView strokeTextView;
    private ImageView img_gift_icon;
    private GiftModel giftModel;

    public RoomComBoGiftView(Context context) {
        super(context);
    }

    public RoomComBoGiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GiftModel getGiftModel() {
        return giftModel;
    }


    /**
     * Pending hide, posted 3.5 s after a count replay or a single-gift slide-in.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RoomContinueGiftView);
        // Index 0 is the first attribute of the RoomContinueGiftView styleable; it defaults to 0
        // when absent.
        mRoomType = typedArray.getInt(0, 0);
        typedArray.recycle();
    }

    /**
     * 展示动画效果
     */
    private void playSendAnim(Animation anim, GiftModel giftModel) {
        // A null model does nothing and leaves any pending hide in place.
        if (giftModel == null) return;
        this.giftModel = giftModel;
        // Shows getSeq, replacing the getNumber text that start set.
        setContinueTime(this.giftModel.getSeq());
        if (strokeTextView != null) {
            strokeTextView.startAnimation(anim);
        }

        handler.removeCallbacks(runnable);
        // Restarts the 3.5 s hide timer when the count starts, so each bump keeps the banner up
        // for another 3.5 s.
        handler.postDelayed(runnable, 3500);
    }

    private void show(final boolean isContinuous) {
        if (anim_left_in == null) {
            anim_left_in = AnimationUtils.loadAnimation(getContext(), R.anim.continue_gift_show);
            // Loaded once and kept at its end state, so the view stays at its slid-in position.
            anim_left_in.setFillAfter(true);
        }
        // The listener is replaced on each call, so the end callback uses this call's
        // isContinuous.
        anim_left_in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isContinuous) {
                    playSendAnim(anim_count, giftModel);
                } else {
                    startCountDownForOnce();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        img_gift_icon.startAnimation(anim_left_in);
        // The same animation object is started on the icon and on the whole view.
        RoomComBoGiftView.this.startAnimation(anim_left_in);
    }

    private void setData(GiftModel giftModel) {
        this.giftModel = giftModel;
        setGiftModel(giftModel);
    }

    private void initNumAnim() {
        if (scaleAnimation == null) {
            // Shrinks from 3× to normal size about the text's centre.
            scaleAnimation = new ScaleAnimation(3f, 1f, 3f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        if (anim_count == null) {
            anim_count = new AnimationSet(true);
            anim_count.addAnimation(scaleAnimation);
            anim_count.addAnimation(new AlphaAnimation(0f, 1f));
            anim_count.setInterpolator(new ElasticInterpolator(EasingType.Type.OUT, 1, 0.3f));
            // A 1.5 s scale-and-fade for the count, held at its end state.
            anim_count.setDuration(1500);
            anim_count.setFillAfter(true);
        }

        // The listener sits on the inner scale animation, which starts and ends with the set, to
        // track whether the count is running.
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // 动画开始 标记数字动画进行中
                isContinueNumAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isContinueNumAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * 动画展示完成后，开始单次计时
     */
    private void startCountDownForOnce() {
        // This timer uses the shared handler and runnable, so start, onceMore and reset remove
        // it.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 3500);
    }

    private void hide() {
        if (anim_hide == null) {
            // Moves up by the view's height as it was at the first hide; the set is then reused
            // with that offset.
            TranslateAnimation anim_trans = new TranslateAnimation(0, 0, 0, -getHeight());
            AlphaAnimation anim_alpha = new AlphaAnimation(1, 0);
            anim_hide = new AnimationSet(true);
            anim_hide.addAnimation(anim_trans);
            anim_hide.addAnimation(anim_alpha);
            anim_trans.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // 消失动画结束后 重置数据
                    reset();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // 600 ms for both the move and the fade.
            anim_hide.setDuration(600);
        }
        startAnimation(anim_hide);
    }

    private void setContinueTime(int seq) {
        // For example, seq 5 gives "×5 " with a trailing space.
        String s = "×" + seq + " ";
        strokeTextView.setText(s);
    }

    private void setGiftModel(GiftModel giftModel) {
        // Loads a fixed asset image, resolved through OtherUtils.getFileUrl, into the drawee.
        setSdvGiftURI(OtherUtils.getFileUrl("/assets/activity/icon_enter_zadan.png"));
    }

    /**
     * 异步加载并显示封面和 png 图
     */
    public void setSdvGiftURI(String url) {
        if (sdv_gift_webp != null) {
            sdv_gift_webp.getHierarchy().setBackgroundImage(getContext().getResources().getDrawable(R.color.transparent));
            // Clears any previous image before the new controller is attached.
            sdv_gift_webp.getHierarchy().reset();
            sdv_gift_webp.setVisibility(View.VISIBLE);
            // Passing the old controller lets Fresco reuse it; autoplay starts animated images as
            // soon as they load.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setAutoPlayAnimations(true)
                    .setUri(Uri.parse(url))
                    .setOldController(sdv_gift_webp.getController())
                    .build();
            sdv_gift_webp.setController(controller);
        }
    }

    @Override
    protected void initView() {
        strokeTextView = findViewById(R.id.txt_times);

        img_gift_icon = findViewById(R.id.img_gift_icon);
        sdv_gift_webp = findViewById(R.id.sdv_gift_webp);
        // The icon starts GONE; start later makes it INVISIBLE, so it keeps its space while
        // hidden.
        img_gift_icon.setVisibility(GONE);
    }


    public void onceMore(GiftModel giftModel) {
        Log.e("setContinueTime", "getPrize  onceMore  " + giftModel.getSeq());
        handler.removeCallbacks(runnable);
        // Stops a slide-out in progress so the banner stays; getAnimation tells whether the hide
        // set is the view's current animation.
        if (anim_hide != null && anim_hide == getAnimation()) {
            anim_hide.cancel();
        }
        if (isContinueNumAnimating) {
            // Cancelled so the count restarts from its first frame with the new seq.
            anim_count.cancel();
            isContinueNumAnimating = false;
        }
        if (!isContinueNumAnimating) {
            // Always true after the block above, so every call replays the count.
            playSendAnim(anim_count, giftModel);
        }
    }

    /**
     * 单次礼物点赞显示
     */

    public void showForOnce(GiftModel giftModel) {
        setVisibility(View.VISIBLE);
        // Clears any count left over from a previous combo.
        strokeTextView.setText("");

        setData(giftModel);
        // The model is cleared after the image is set, so a single gift leaves getGiftModel
        // returning null.
        this.giftModel = null;
        // With false, the slide-in end only starts the 3.5 s hide timer and plays no count
        // animation.
        show(false);
    }

    /**
     * 连送礼物点赞显示
     */
    public void start(GiftModel giftModel) {
        setVisibility(View.VISIBLE);
        strokeTextView.setText("");
        img_gift_icon.setVisibility(View.INVISIBLE);
        handler.removeCallbacks(runnable);

        setData(giftModel);

        // Shows the gift's number until the slide-in ends and playSendAnim switches the text to
        // its seq.
        setContinueTime(giftModel.getNumber());
        // Builds the count animation before show(true) needs it at the end of the slide-in.
        initNumAnim();
        show(true);
    }

    /**
     * 重置礼物数据
     */
    public void reset() {
        giftModel = null;
        // Only animations that have started and not yet ended are cancelled.
        if (anim_count != null && anim_count.hasStarted() && !anim_count.hasEnded()) {
            anim_count.cancel();
        }
        if (anim_hide != null && anim_hide.hasStarted() && !anim_hide.hasEnded()) {
            anim_hide.cancel();
        }
        if (anim_left_in != null && anim_left_in.hasStarted() && !anim_left_in.hasEnded()) {
            anim_left_in.cancel();
        }
        setVisibility(View.INVISIBLE);
        handler.removeCallbacks(runnable);
        // A zero-to-zero alpha animation replaces the end states kept by earlier fillAfter
        // animations, so nothing shows until the next start.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 0);
        startAnimation(alphaAnimation);

    }

    @Override
    protected int getLayoutId() {
        // Chooses the layout from the room type read in init.
        return mRoomType == 0 ? R.layout.room_combo_gift_item : R.layout.voice_room_combo_gift_item;
    }

}
