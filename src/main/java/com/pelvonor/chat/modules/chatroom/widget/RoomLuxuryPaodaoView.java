/*
 * Shows gift banners one at a time, queueing any that arrive while one is on screen. setChatEntity
 * either calls show(ChatEntity) right away or appends the entity to a FIFO queue. show(ChatEntity)
 * fades the banner in, fills the sender, recipient, gift name and image, and sizes root_layout
 * from measured text widths. After layout, the private show() scrolls the banner sideways only
 * when it is wider than the screen minus 93dp. Six seconds after each show, a posted callback
 * either shows the next queued entity or fades the view out and hides it. destroy resets the flag,
 * empties the queue and cancels the animations.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.ChatEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomRoadEntity;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.LinkedList;

public class RoomLuxuryPaodaoView extends CustomBaseViewRelative {

    private Context context;

    private LinearLayout root_layout;
    private TextView mSender;
    private TextView mSender_to;
    private TextView mGift_name;
    private SimpleDraweeView mGiftImage;
    private SimpleDraweeView mGiftAnim;
    /**
     * Filled only while isShowing is true; the 6-second callback in show(ChatEntity) takes
     * entities from its head, so banners appear in arrival order.
     */
    private LinkedList<RoomRoadEntity> roomRoadEntityList = new LinkedList<>();
    private ValueAnimator valueAnimator;
    private boolean isWidthFixed;
    /**
     * Set true by show(ChatEntity) and false when the 6-second callback finds the queue empty, or
     * by destroy; setChatEntity reads it to choose between queueing and showing.
     */
    private boolean isShowing = false;
    private int screenWidth;
    /**
     * The banner currently displayed, kept so doJump acts on what the user sees.
     */
    private RoomRoadEntity roomRoadEntity;
    private SimpleDraweeView mRightAnim;


    public RoomLuxuryPaodaoView(Context context) {
        super(context);
    }

    public RoomLuxuryPaodaoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chat_room_luxury_paodao;
    }

    @Override
    protected void initView() {
        screenWidth = OtherUtils.getScreenWidth(MyApplication.applicationContext);
        root_layout = findViewById(R.id.root_layout);
        mSender = findViewById(R.id.room_luxury_paodao_sender);
        mSender_to = findViewById(R.id.room_luxury_paodao_to);
        mGiftImage = findViewById(R.id.room_luxury_paodao_imge);
        mGiftAnim = findViewById(R.id.room_luxury_paodao_anim);
        mRightAnim = findViewById(R.id.right_anim);
        mGift_name = findViewById(R.id.room_luxury_paodao_gift_name);
    }

    /**
     * The cast in either branch needs chatEntity to be a RoomRoadEntity, or a ClassCastException
     * is thrown; the stored context is later passed to getSpannableString.
     */
    public void setChatEntity(Context context, ChatEntity chatEntity) {
        this.context = context;
        if (isShowing) {
            roomRoadEntityList.add((RoomRoadEntity) chatEntity);
        } else {
            show(chatEntity);
        }

    }

    public void show(ChatEntity chatEntity) {
        setVisibility(VISIBLE);
        isShowing = true;
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(500);
        startAnimation(animation);
        roomRoadEntity = ((RoomRoadEntity) chatEntity);
        roomRoadEntity.getSpannableString(context, null);
        Paint paint = new Paint();
        paint.setTextSize(OtherUtils.sp2px(12));
        String sender = roomRoadEntity.getPaoDaoNickName();
        mSender.setText(sender);
        paint.setFakeBoldText(true);
        // Bold names are measured with a 10% margin, so a sender measuring 100px reserves 110px;
        // the unbolded label below is measured at its exact width.
        int senderWidth = (int) (paint.measureText(sender) * 1.1f);
        paint.setFakeBoldText(false);
        int toWidth = (int) (paint.measureText("送给") * 1.0f);
        String to = roomRoadEntity.getPaoDaoToNickName();
        mSender_to.setText(to);
        paint.setFakeBoldText(true);
        int toNameWidth = (int) (paint.measureText(to) * 1.1f);
        mGiftImage.setImageURI(OtherUtils.getFileUrl(roomRoadEntity.getImgUrl()));

        Uri giftAnimUri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(R.drawable.blingbling_1s))
                .build();

        AbstractDraweeController giftAnimController = Fresco.newDraweeControllerBuilder()
                .setUri(giftAnimUri)
                .setAutoPlayAnimations(true)
                .setOldController(mGiftAnim.getController())
                .build();
        mGiftAnim.setController(giftAnimController);

        Uri rightAnimUri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(R.drawable.xingxing_2s))
                .build();

        AbstractDraweeController rightAnimController = Fresco.newDraweeControllerBuilder()
                .setUri(rightAnimUri)
                .setAutoPlayAnimations(true)
                .setOldController(mRightAnim.getController())
                .build();
        mRightAnim.setController(rightAnimController);

        String gift_name = roomRoadEntity.getPaoDaoGiftName();
        mGift_name.setText(gift_name);
        paint.setFakeBoldText(true);
        int giftNameWidth = (int) (paint.measureText(gift_name) * 1.1f);
        // The gift name view is pinned to its measured width, so the view matches the figure added
        // into the banner width below.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mGift_name.getLayoutParams();
        layoutParams.width = giftNameWidth;
        mGift_name.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) root_layout.getLayoutParams();
        // Example: sender 110 + label 48 + recipient 88 + 16dp (48px at density 3) + gift name 132
        // gives a 426px wide root_layout.
        params.width = senderWidth + toWidth + toNameWidth + OtherUtils.dpToPx(16) + giftNameWidth;
        root_layout.setLayoutParams(params);

        // Translation is reset to 0 so a banner that does not need to scroll starts in place, even
        // if the previous banner was left shifted.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        root_layout.setTranslationX(0);
        final ViewTreeObserver viewTreeObserver = root_layout.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first call so the check runs once per show, after the new width
                // is laid out, rather than on every later layout pass.
                viewTreeObserver.removeOnGlobalLayoutListener(this);
                // Visible room is screen width minus 93dp; at 1080px and density 3 that is 801px,
                // so a 900px banner scrolls and a 700px one stays still.
                if (root_layout.getWidth() > (screenWidth - OtherUtils.dpToPx(93))) {
                    show();
                }
            }
        });
        // Each show schedules its own 6-second timer, which is longer than the 5500ms scroll plus
        // the 500ms fade-in start.
        postDelayed(() -> {
            if (roomRoadEntityList.isEmpty()) {
                // Cleared before the fade-out so entities arriving during those 500ms go to
                // show(ChatEntity) directly instead of the queue.
                isShowing = false;
                AlphaAnimation outAnimation = new AlphaAnimation(1, 0);
                outAnimation.setDuration(500);
                outAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                startAnimation(outAnimation);
            } else {
                // remove() takes the oldest queued entity; that show posts the next 6-second
                // timer, so the chain repeats until the queue is empty.
                show(roomRoadEntityList.remove());

            }
        }, 6000);

    }


    /**
     * Moves root_layout linearly from 30px to (visible room minus width) over 5500ms. Example: 801
     * − 900 = −99, so the banner travels 129px left and its tail ends at the visible edge; a null
     * interpolator means linear timing.
     */
    private void show() {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        root_layout.setTranslationX(30);
        // The animator is built once and reused by later scrolling banners.
        if (valueAnimator == null) {
            valueAnimator = ObjectAnimator.ofFloat(root_layout, "translationX",
                    30, (screenWidth - OtherUtils.dpToPx(93)) - root_layout.getWidth());

            valueAnimator.setInterpolator(null);
            valueAnimator.setDuration(5500);
        } else {
            // Cancelled first, so a scroll that is still running restarts from 30px, and aimed
            // anew, as this banner's width may differ from the last one's.
            valueAnimator.cancel();
            valueAnimator.setFloatValues(30, (screenWidth - OtherUtils.dpToPx(93)) - root_layout.getWidth());
        }
        valueAnimator.start();
        isWidthFixed = false;
    }

    /**
     * Does nothing before the first banner has been shown.
     */
    public void doJump(Activity context) {
        if (roomRoadEntity != null) {
            roomRoadEntity.doJump(context);
        }
    }

    public void destroy() {
        isShowing = false;
        if (roomRoadEntityList != null) {
            roomRoadEntityList.clear();
        }
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        if (getAnimation() != null) {
            getAnimation().cancel();
        }
    }
}
