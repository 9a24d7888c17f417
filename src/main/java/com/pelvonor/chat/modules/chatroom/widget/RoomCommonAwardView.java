/*
 * Shows a one-off award banner: showAwardInfo fills in the sender's avatar, VIP badge and a
 * two-line message, colours the nickname, gift name and coin amount, then calls show to animate it
 * in. When the show animation ends, postHide waits a delay that depends on the gift type, hide
 * slides the view left while fading it, and reset sets it GONE. spaceIndex is written by
 * getNewLineText and read by the span offsets in showAwardInfo, so the text must be split before
 * the spans are placed. Tapping the avatar reports the last sender to the presenter given through
 * setLiveRoomPresenter.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.config.preference.ImageRes;
import com.pelvonor.chat.customview.NoDoubleClickListener;
import com.pelvonor.chat.modules.chatroom.model.GiftModel;
import com.pelvonor.chat.modules.room.presenters.LiveRoomPresenter;
import com.pelvonor.chat.utils.OtherUtils;

public class RoomCommonAwardView extends CustomBaseViewRelative {

    private SimpleDraweeView imageView_avatar;
    private TextView textView_awardInfo;
    /**
     * Rebuilt on every hide, so the slide distance uses the view's width at that moment.
     */
    private AnimationSet anim_hide;
    /**
     * Last award shown; the avatar click reads the sender's id, nickname and avatar from it.
     */
    private GiftModel mGiftModel;
    private LiveRoomPresenter liveRoomPresenter;
    /**
     * Index in the unbroken message where getNewLineText put the line break; every character at or
     * after it sits one position later in the shown text.
     */
    private int spaceIndex;
    private ImageView iv_vip_level;
    private ImageView iv_money_bg;

    public RoomCommonAwardView(Context context) {
        super(context);
    }

    public RoomCommonAwardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showAwardInfo(GiftModel giftModel) {
        mGiftModel = giftModel;

        imageView_avatar.setImageURI(OtherUtils.getFileUrl(giftModel.getFrom_avatar()));
        // When the VIP data or its level is missing, the badge keeps whatever visibility the
        // previous award left it with; level "0" hides it.
        if (giftModel.getUser_vip_data() != null && giftModel.getUser_vip_data().getLevel() != null) {
            if (!"0".equalsIgnoreCase(giftModel.getUser_vip_data().getLevel())) {
                iv_vip_level.setImageResource(ImageRes.getVipLevel(giftModel.getUser_vip_data().getLevel()));
                iv_vip_level.setVisibility(VISIBLE);
            } else {
                iv_vip_level.setVisibility(GONE);
            }
        }
        // The fixed text is three characters before the gift name (送出 and the opening quote) and
        // four before the coin amount (closing quote, full-width comma, 喜获); the offsets below add
        // exactly these counts.
        String s = giftModel.getFrom_nickname() + "送出\"" + giftModel.getGift_name() + "\"，喜获" + OtherUtils.format3Num(giftModel.getWin_coin()) + "金币";

        s = getNewLineText(s);

        SpannableString b = new SpannableString(s);

        // Offsets past the inserted line break shift by one; the shift is applied only once.
        int start = 0;
        boolean isShowWin = true;
        // isShowWin stays true until the first offset reaches spaceIndex. Example: a 4-char
        // nickname with spaceIndex 6 gives end 4, then a gift-name start of 7, which is past 6 and
        // moves to 8; later offsets build on that and need no further shift.
        int end = start + giftModel.getFrom_nickname().length();

        if (end < spaceIndex) {
            isShowWin = true;
        } else if (end >= spaceIndex) {
            isShowWin = false;
            end += 1;
        }

        b.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.white)), start, end, Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);

        start = end + 3;
        if (isShowWin && start < spaceIndex) {
            isShowWin = true;
        } else if (isShowWin && start >= spaceIndex) {
            isShowWin = false;
            start += 1;
        }

        end = start + giftModel.getGift_name().length();
        if (isShowWin && end < spaceIndex) {
            isShowWin = true;
        } else if (isShowWin && end >= spaceIndex) {
            isShowWin = false;
            end += 1;
        }

        b.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.white)), start, end, Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);

        start = end + 4;
        if (isShowWin && start < spaceIndex) {
            isShowWin = true;
        } else if (isShowWin && start >= spaceIndex) {
            isShowWin = false;
            start += 1;
        }

        // The coin text is formatted a second time here, so format3Num must return the same string
        // as in the message for the span to cover exactly the digits.
        end = start + OtherUtils.format3Num(giftModel.getWin_coin()).length();
        if (isShowWin && end < spaceIndex) {
            isShowWin = true;
        } else if (isShowWin && end >= spaceIndex) {
            isShowWin = false;
            end += 1;
        }

        b.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.room_msg_gift)), start, end, Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);

        textView_awardInfo.setText(b);
        // The gift type only decides how long the banner stays before hiding.
        show(giftModel.getType());
    }

    // Splits the text into two lines near its middle, weighing single-byte characters as half width.
    private String getNewLineText(String messageText) {
        char[] givings = messageText.toCharArray();


        int count_string = 0;
        for (int i = 0; i < givings.length; i++) {
            // A char whose binary form has at most eight digits is below 256 and counts as
            // single-byte.
            String binaryString = Integer.toBinaryString(givings[i]);
            int length = binaryString.length();
            if (length <= 8) {
                count_string++;
            }
        }

        int count_half_string = 0;
        // Only the first length/2 chars are counted, so center_num below is the single-byte count
        // of the second half.
        for (int i = 0; i < givings.length / 2; i++) {
            String binaryString = Integer.toBinaryString(givings[i]);
            int length = binaryString.length();
            if (length <= 8) {
                count_half_string++;
            }
        }

        int center_num = count_string - count_half_string;
        // Example: twelve wide characters give both counts 0 and a break at 12/2+1 = 7, leaving
        // seven chars on the first line and five on the second.
        int new_line_index = ((messageText.length() - center_num) + count_half_string) / 2 + 1;
        spaceIndex = new_line_index;
        return messageText.substring(0, new_line_index) + "\n" + messageText.substring(new_line_index, messageText
                .length());
    }

    @Override
    protected void initView() {
        textView_awardInfo = findViewById(R.id.textView_awardInfo);
        imageView_avatar = findViewById(R.id.img_creator_icon);
        iv_vip_level = findViewById(R.id.iv_vip_level);
        iv_money_bg = findViewById(R.id.iv_money_bg);
        imageView_avatar.setOnClickListener(new NoDoubleClickListener(1000) {
            @Override
            public void onNoDoubleClick(View v) {
                // Clicks do nothing until an award has been shown and setLiveRoomPresenter has
                // been called.
                if (mGiftModel != null && liveRoomPresenter != null) {
                    liveRoomPresenter.getWidgetsHelper().onUserClicked(String.valueOf(mGiftModel.getFrom_uid()),
                            mGiftModel.getFrom_nickname(), mGiftModel.getFrom_avatar());
                }
            }
        });

    }

    public void setLiveRoomPresenter(LiveRoomPresenter liveRoomPresenter) {
        this.liveRoomPresenter = liveRoomPresenter;
    }

    private void show(final int type) {
        setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_common_award_show);
        // Fill-after keeps the banner in its shown state after the 600 ms offset and the
        // animation, until hide starts a new animation.
        animation.setFillAfter(true);
        animation.setStartOffset(600);
        startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                postHide(type);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The listener attached above is what chains the end of this animation into postHide.
        startAnimation(animation);
    }

    private void postHide(int type) {
        int i;
        // Type 2 awards stay 5000 ms after the show animation ends; every other type stays 3000
        // ms.
        if (type == 2) {
            i = 5000;
        } else {
            i = 3000;
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        }, i);
    }

    private void hide() {
        anim_hide = new AnimationSet(true);
        // Moves from its place left by its full width while alpha goes from 1 to 0, both over 300
        // ms.
        TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, -getWidth(),
                TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);
        anim_hide.addAnimation(translateAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        anim_hide.addAnimation(alphaAnimation);
        anim_hide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view becomes GONE only after the slide-out finishes.
                reset();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        anim_hide.setDuration(300);
        startAnimation(anim_hide);
    }

    public void reset() {
        // Only changes visibility; a hide already posted by postHide still runs afterwards.
        setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.room_common_award_view;
    }
}
