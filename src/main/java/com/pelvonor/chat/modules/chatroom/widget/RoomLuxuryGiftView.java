/*
 * Shows a luxury gift effect over the room in one of two forms. A gift with an effect picture
 * plays as an animated image through Fresco, with music, for the gift's effect length. Any other
 * gift shows a static image and a coloured description that animates in for 4 s and fades out. The
 * gift's number sets how many times the same effect replays, which hasNext counts down. While one
 * gift is visible, queued gifts from the same sender wait in giftModelList and are polled when it
 * finishes. A gift from a different sender resets the view and is shown at once. reset clears the
 * current gift, stops music, drops pending timers and hides the view.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.chatroom.helper.giftEffect.GiftEffectMusicManager;
import com.pelvonor.chat.modules.chatroom.model.GiftModel;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.common.log.Log;

import java.util.LinkedList;

/**
 * description：房间豪华礼物视图
 */

public class RoomLuxuryGiftView extends CustomBaseViewRelative {
    private ImageView imageView_gift;
    private ImageView imageView_bg;
    private TextView textView_gift;
    /**
     * Fade-out set, rebuilt on every hide call.
     */
    private AnimationSet anim_hide = null;
    /**
     * Gift now on screen; reset sets it to null, and showGift compares its sender with each queued
     * arrival.
     */
    private GiftModel giftModel;

    private RelativeLayout rl_img;
    private RelativeLayout rl_webp;
    private SimpleDraweeView sdv_gift_webp;
    /**
     * Shared music player; reset stops it.
     */
    private GiftEffectMusicManager musicManager;
    /**
     * Posts the timers that end an animated-image gift; reset removes all of them so an old timer
     * cannot end a later gift.
     */
    private Handler mHandler;

    public RoomLuxuryGiftView(Context context) {
        super(context);
    }

    public RoomLuxuryGiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        musicManager=GiftEffectMusicManager.getInstance();
        mHandler=new Handler();
        imageView_gift = findViewById(R.id.imageView_gift);
        imageView_bg = findViewById(R.id.imageView_bg);
        textView_gift = findViewById(R.id.textView_desc);
        sdv_gift_webp = findViewById(R.id.sdv_gift_webp);
        rl_img= findViewById(R.id.rl_img);
        rl_webp= findViewById(R.id.rl_webp);
    }

    /**
     * FIFO queue of same-sender gifts, appended with add and taken with poll after the current
     * gift ends; reset does not clear it.
     */
    private LinkedList<GiftModel> giftModelList=new LinkedList<GiftModel>();
    /**
     * Plays left for the current gift, taken from getNumber and decremented by hasNext; a number
     * of 3 shows the effect three times.
     */
    private int num=1;
    /**
     *   @param giftModel  礼品信息
     *   @param isQueue  礼品是否进行队列
     */
    public void showGift(GiftModel giftModel, boolean isQueue) {
        if (giftModel == null) {
            return;
        }
        // Only a visible view with queueing requested can defer; otherwise the gift replaces
        // whatever is shown.
        if (isQueue && getVisibility() == VISIBLE) {
            if (giftModel.getFrom_uid() == this.giftModel.getFrom_uid()) {
                //直接加入队列
                Log.e("NUM","giftModelList"+giftModelList.size());
                giftModelList.add(giftModel);
                return;
            } else {
                //非同一人可以同时送
                reset();
            }
        }
        setVisibility(VISIBLE);
        num=giftModel.getNumber();
        this.giftModel = giftModel;
        // A non-null, non-empty effect picture selects the animated path; otherwise the static
        // image and description are used.
        if (giftModel.getEffect_pic()!=null&&!giftModel.getEffect_pic().isEmpty()) {
            rl_img.setVisibility(GONE);
            rl_webp.setVisibility(VISIBLE);
            showWebp(OtherUtils.getFileUrl(giftModel.getEffect_pic()), OtherUtils.getFileDomainUrl(giftModel.getEffect_audio()),giftModel.getEffect_length());
        } else {
            rl_img.setVisibility(VISIBLE);
            rl_webp.setVisibility(GONE);
            OtherUtils.displayImage(getContext(), giftModel.getGift_img(), imageView_gift);
            SpannableString spannableString=getAwardDesc(giftModel);
            if(spannableString!=null) {
                textView_gift.setText(spannableString);
            }
            show();
        }
    }

    private SpannableString getAwardDesc(GiftModel data) {
        String nickname = "";
        // A recipient uid equal to the current room id shows a fixed label instead of the
        // recipient's nickname.
        if (getRoomId().equalsIgnoreCase(String.valueOf(data.getTo_uid()))) {
            nickname = "红娘";
        } else {
            nickname = data.getTo_nickname();
        }
        String text =  data.getFrom_nickname() + "送" + nickname + " " + data.getGift_name();
        SpannableString spannableString = new SpannableString(text);

        ForegroundColorSpan foreSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.room_msg_gift));
        // Colours only the trailing gift name. For example, "A送B Rose" has length 8 and "Rose"
        // length 4, so the span covers 4 to 8.
        spannableString.setSpan(foreSpan, text.length() - data.getGift_name().length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * 显示礼物
     */
    private void show() {
        // The 4000 ms duration overrides the resource's duration, and fillAfter keeps the end
        // state until the fade starts.
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.luxury_gift_show);
        anim.setFillAfter(true);
        anim.setDuration(4000);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                postHide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        imageView_bg.startAnimation(anim);
    }

    private void postHide() {
        // A zero delay runs hide on a later message rather than inside the animation-end callback.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        }, 0);
    }

    /**
     * 隐藏
     */
    private void hide() {
        // Fades the whole view out over 600 ms. Afterwards it replays while plays remain;
        // otherwise it resets and shows the next queued gift, which displays immediately because
        // reset has hidden the view.
        anim_hide = new AnimationSet(true);
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);

        anim_hide.addAnimation(alpha);

        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (hasNext()){
                    showNext();
                }else {
                    reset();
                    if(giftModelList!=null&&giftModelList.size()>0) {
                        GiftModel model = giftModelList.poll();
                        showGift(model, true);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        anim_hide.setDuration(600);
        startAnimation(anim_hide);
    }

    /**
     * Has a side effect: with num 2, the first call returns true and leaves num at 1, and the next
     * returns false.
     */
    public boolean hasNext(){
        if(num>1){
            num--;
            return true;
        }
        return false;
    }

    public void setSdvGiftURI(String url, final String audioPath, final long timeLength) {
        if(sdv_gift_webp!=null) {
            // Clears the drawee before a new image is loaded so the previous frame does not
            // linger.
            sdv_gift_webp.getHierarchy().setBackgroundImage(context.getResources().getDrawable(R.color.transparent));
            sdv_gift_webp.getHierarchy().reset();
            sdv_gift_webp.setVisibility(View.VISIBLE);
            BaseControllerListener mControllerListener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo,
                                            Animatable animatable) {
                    // Once the image is ready, the animation and music start from position 0.
                    // hideWebp is posted after timeLength milliseconds, which ends this play.
                    if (animatable != null) {
                        animatable.start();
                    }
                    if (musicManager != null) {
                        musicManager.StartMusic(audioPath,0);
                    }
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideWebp();
                        }
                    }, timeLength);
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    // Only the drawee is hidden here; no hideWebp timer is posted from this path.
                    if (sdv_gift_webp != null) {
                        sdv_gift_webp.setVisibility(View.GONE);
                    }
                }
            };

            // Passing the old controller lets Fresco reuse it for the new URI.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(mControllerListener)
                    .setUri(Uri.parse(url))
                    .setOldController(sdv_gift_webp.getController())
                    .build();
            sdv_gift_webp.setController(controller);
        }
    }

    private void showNext(){
        setVisibility(VISIBLE);
        show();
    }

    /**
     * 显示webp礼物
     */
    private void showWebp(String effect_pic, String effect_audio,long effect_length) {
        setSdvGiftURI(effect_pic,effect_audio,effect_length);
    }

    /**
     * 隐藏webp
     */
    private void hideWebp(){
        // Same end step as the fade-out listener, for the animated-image path: replay while plays
        // remain, else reset and poll the queue.
        if (hasNext()){
            showWebpNext();
        }else {
            reset();
            if(giftModelList!=null&&giftModelList.size()>0){
                GiftModel model=giftModelList.poll();
                showGift(model,true);
            }
        }
    }

    private void showWebpNext(){
        setVisibility(VISIBLE);
        // giftModel can be null after a reset, so the replay is skipped in that case.
        if(giftModel!=null){
            showWebp(OtherUtils.getFileUrl(giftModel.getEffect_pic()), OtherUtils.getFileDomainUrl(giftModel.getEffect_audio()),giftModel.getEffect_length());
        }
    }


    /**
     * 重置
     */
    public void reset() {
        // 清空当前对象模型
        this.giftModel = null;
        //停止播放音乐
        if(musicManager!=null){
            musicManager.stop();
        }
        if(mHandler!=null){
            // Removes every pending callback, including any hideWebp timer from the gift being
            // cleared.
            mHandler.removeCallbacksAndMessages(null);
        }
        // 清空图片
        imageView_gift.setImageDrawable(null);
        // 清空文字
        textView_gift.setText("");
        // 设置View为隐藏
        setVisibility(View.GONE);
        // A fade-out still running would go on over the next gift and hide it when it ends.
        clearAnimation();
    }

    /**
     * 获取房间Id
     */
    private String getRoomId() {
        // Returns "" when there is no room manager, so the recipient comparison uses an empty id.
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        String roomId = "";
        if (roomManager != null) {
            roomId = roomManager.getRoomId();
        }
        return roomId;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.room_luxury_gift_view;
    }


}
