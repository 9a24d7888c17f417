/*
 * Plays a gift animation toward every recipient in a GiftModel group. showGift builds one item per
 * group member, each an "X" plus gift number text under the gift image, then queues a sequence for
 * every item on one AnimatorSet. The sequence rises and grows to 3x, holds, spins and shrinks
 * while flying to the recipient's seat, pauses, fades the image, then fades the count in, holds it
 * and fades it out. Seat positions come from the VoiceRoomSeatView reached through RoomController.
 * When the set ends, onAnimationEnd removes the items, and reset removes them and hides the view.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.model.Group;
import com.pelvonor.chat.modules.chatroom.model.GiftModel;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class RoomAllMicGiftView extends CustomBaseViewRelative implements Animator.AnimatorListener {
    private RelativeLayout gift_rl;
    private AnimatorSet set = new AnimatorSet();
    /**
     * Marker used in rank_sort for the anchor's avatar; a recipient not found on any seat is sent
     * here as well.
     */
    private final int ANCHOR_SEAT_LOCATION = 9;//主播特殊座位位置

    public RoomAllMicGiftView(Context context) {
        super(context);
    }

    public RoomAllMicGiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 给布局里面的控件初始化
     */
    @Override
    protected void initView() {
        gift_rl = findViewById(R.id.gift_rl);
        // Renders the container through a hardware layer while its children animate, and keeps no
        // persistent drawing cache.
        gift_rl.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        gift_rl.setPersistentDrawingCache(ViewGroup.PERSISTENT_NO_CACHE);

    }

    //设置礼物显示数量
    private int giftLoadCount = 0;
    //一次发送的礼物最大数量
    private int giftGroupSize = 0;

    public void showGift(GiftModel giftModel) {
        if (giftModel == null) return;
        VoiceRoomSeatView seatView;
        try {
            // Any exception along this lookup chain skips the gift without showing anything.
            seatView = RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView();
        } catch (Exception e) {
            return;
        }
        setVisibility(View.VISIBLE);
        if (gift_rl.getChildCount() != 0) {
            gift_rl.removeAllViews();
        }
        // The old set's listener is dropped so its end callback cannot clear the items built for
        // this gift.
        set.removeAllListeners();
        set = null;
        set = new AnimatorSet();

        int itemHeight = OtherUtils.dpToPx(35);
        giftLoadCount = 0;

        int giftSize = giftModel.getGroup().size();
        giftGroupSize = giftSize;
        // One item per group member in list order, so child i of gift_rl belongs to group member i
        // and to rank_sort entry i.
        for (int i = 0; i < giftSize; i++) {
            //每个主播行的礼物加数量
            RelativeLayout gift_info_ll = new RelativeLayout(context);//给礼物item
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            gift_info_ll.setLayoutParams(layoutParams);

            // Added first, so it is child 0 of the item; the animations below fade child 0 as the
            // count and child 1 as the image.
            TextView giftNum = new TextView(context);
            RelativeLayout.LayoutParams giftNumParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, itemHeight);
            giftNumParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            giftNum.setLayoutParams(giftNumParams);
            giftNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            giftNum.setGravity(Gravity.CENTER);
            giftNum.setText("X" + giftModel.getNumber());
            giftNum.setSingleLine();
            giftNum.setPadding(OtherUtils.dpToPx(2), 0, OtherUtils.dpToPx(2), 0);
            giftNum.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
            giftNum.getPaint().setFlags(TextPaint.FAKE_BOLD_TEXT_FLAG);
            giftNum.setShadowLayer(1, 1, 1, context.getResources().getColor(R.color.black));
            giftNum.setTextColor(context.getResources().getColor(R.color.all_mic_gift_number));
            gift_info_ll.addView(giftNum);

            //绑定礼物
            SimpleDraweeView giftimgview = new SimpleDraweeView(context);
            RelativeLayout.LayoutParams giftImageParams = new RelativeLayout.LayoutParams(itemHeight, itemHeight);
            giftImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            giftimgview.setImageURI(OtherUtils.getFileUrl(giftModel.getGift_img()));
            giftimgview.setLayoutParams(giftImageParams);
            gift_info_ll.addView(giftimgview);
            gift_rl.addView(gift_info_ll);
        }


        int width = OtherUtils.getScreenWidth(context);
        int screenHeight = OtherUtils.getScreenHeight(context);
        List<Integer> rank_sort = new ArrayList<>();
        List<Group> list = giftModel.getGroup();
        for (Group group : list) {
            // uid must parse as a long or NumberFormatException escapes showGift; a seat of -1
            // means the user is not seated.
            int seat = seatView.getUserSeat(Long.parseLong(group.getUid()));
            if (seat != -1) {
                rank_sort.add(seat);
            } else {
                rank_sort.add(ANCHOR_SEAT_LOCATION);
            }
        }
        rank_sort.add(ANCHOR_SEAT_LOCATION);
        for (int i = 0; i < gift_rl.getChildCount(); i++) {
            int x, y, openImgHeight;
            // The anchor target uses the anchor avatar's location and size; other targets use
            // their seat's location and the common seat size.
            if (rank_sort.get(i) == ANCHOR_SEAT_LOCATION) {
                x = seatView.getlocation()[0];
                // The status bar height is subtracted from the seat's y before it is used as a
                // translation.
                y = seatView.getlocation()[1] - ScreenUtil.getStatusBarHeight(context);
                openImgHeight = seatView.getAnchorAvatorViewMeasure();
            } else {
                x = seatView.getlocation(rank_sort.get(i))[0];
                y = seatView.getlocation(rank_sort.get(i))[1] - ScreenUtil.getStatusBarHeight(context);
                openImgHeight = seatView.getSeatViewMeasure();
            }
            // The rise animations are played with no ordering, so all items start together. Each
            // moves from -200 to half the screen height in translationY while scaling to 3x over
            // 700 ms.
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", -200, screenHeight / 2);
            PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, 3f);
            PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, 3f);
            ObjectAnimator rise = ObjectAnimator.ofPropertyValuesHolder(gift_rl.getChildAt(i), pvhY, pvhScaleX, pvhScaleY);
            rise.setDuration(700);
            rise.setInterpolator(new DecelerateInterpolator());
            set.play(rise);

            PropertyValuesHolder pvhScaleX1 = PropertyValuesHolder.ofFloat("scaleX", 3f, 3f);
            PropertyValuesHolder pvhScaleY1 = PropertyValuesHolder.ofFloat("scaleY", 3f, 3f);
            // No duration is set, so it holds the 3x scale for the default 300 ms before the
            // flight starts.
            ObjectAnimator stop = ObjectAnimator.ofPropertyValuesHolder(gift_rl.getChildAt(i), pvhScaleX1, pvhScaleY1);
            set.play(stop).after(rise);

            //礼物飞向礼物座位动画
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", x - width / 2 + itemHeight / 2 + openImgHeight / 2);
            PropertyValuesHolder pvhY2 = PropertyValuesHolder.ofFloat("translationY", y + openImgHeight / 2 - itemHeight / 2);
            PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat("rotation", 0f, 360f);// 旋转 角度
            PropertyValuesHolder pvhScaleX2 = PropertyValuesHolder.ofFloat("scaleX", 3f, 1f);
            PropertyValuesHolder pvhScaleY2 = PropertyValuesHolder.ofFloat("scaleY", 3f, 1f);
            ObjectAnimator flyToSeat = ObjectAnimator.ofPropertyValuesHolder(gift_rl.getChildAt(i), pvhX, pvhY2, pvhR, pvhScaleX2, pvhScaleY2);
            flyToSeat.setDuration(500);
            set.play(flyToSeat).after(stop);

            PropertyValuesHolder pvhScaleX3 = PropertyValuesHolder.ofFloat("scaleX", 1f, 1f);
            PropertyValuesHolder pvhScaleY3 = PropertyValuesHolder.ofFloat("scaleY", 1f, 1f);
            // Scale stays at 1 for 500 ms, a pause at the seat before the image fades.
            ObjectAnimator pause = ObjectAnimator.ofPropertyValuesHolder(gift_rl.getChildAt(i), pvhScaleX3, pvhScaleY3);
            pause.setDuration(500);
            set.play(pause).after(flyToSeat);

            //显示数量 1.隐藏gift+x
            PropertyValuesHolder operatingText = PropertyValuesHolder.ofFloat("alpha", 1f, 0f);
            // Child 1 is the gift image; it fades out over the default duration.
            ObjectAnimator operatingTextA = ObjectAnimator.ofPropertyValuesHolder(((RelativeLayout) gift_rl.getChildAt(i)).getChildAt(1), operatingText);
            set.play(operatingTextA).after(pause);
            //显示数量
            PropertyValuesHolder showtext = PropertyValuesHolder.ofFloat("alpha", 0, 1);
            ObjectAnimator operatingText1 = ObjectAnimator.ofPropertyValuesHolder(((RelativeLayout) gift_rl.getChildAt(i)).getChildAt(0), showtext);
            operatingText1.setDuration(300);
            set.play(operatingText1).after(operatingTextA);

            //显示数量
            PropertyValuesHolder operatingText2 = PropertyValuesHolder.ofFloat("alpha", 1f, 1f);
            // Alpha stays 1 for 400 ms, keeping the count visible before it fades.
            ObjectAnimator operatingText1A = ObjectAnimator.ofPropertyValuesHolder(((RelativeLayout) gift_rl.getChildAt(i)).getChildAt(0), operatingText2);
            operatingText1A.setDuration(400);
            set.play(operatingText1A).after(operatingText1);

            PropertyValuesHolder hidetext = PropertyValuesHolder.ofFloat("alpha", 1, 0);
            ObjectAnimator hidetext1 = ObjectAnimator.ofPropertyValuesHolder(((RelativeLayout) gift_rl.getChildAt(i)).getChildAt(0), hidetext);
            hidetext1.setDuration(300);
            set.play(hidetext1).after(operatingText1A);
        }
        set.start();
        // Added after start but before the set can finish, so this view still receives the end
        // callback.
        set.addListener(this);
    }


    /**
     * 重置所有礼物
     */
    public void reset() {
        if (gift_rl.getChildCount() != 0) {
            gift_rl.removeAllViews();
        }
        setVisibility(View.GONE);
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Only removes the items; the view stays visible until reset hides it.
        gift_rl.removeAllViews();
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * Clears the background and hierarchy, then builds a controller that autoplays animated images
     * and passes the view's current controller for reuse.
     */
    public void setSdvGiftURI(SimpleDraweeView sdvGift, final String url) {
        if (sdvGift != null) {
            sdvGift.getHierarchy().setBackgroundImage(context.getResources().getDrawable(R.color.transparent));
            sdvGift.getHierarchy().reset();
            DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                    .setAutoPlayAnimations(true)
                    .setUri(Uri.parse(url))
                    .setOldController(sdvGift.getController())
                    .build();
            sdvGift.setController(draweeController);
        }
    }


    @Override
    protected int getLayoutId() {
        // Layout holding gift_rl, the container that showGift fills with items.
        return R.layout.room_allmic_gift_view;
    }
}
