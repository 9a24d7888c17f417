package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.chatroom.helper.giftEffect.MusicManager;
import com.pelvonor.chat.modules.chatroom.model.GiftModel;
import com.pelvonor.chat.utils.OtherUtils;

/**
 * The big win announcement ("哈利路亚") of a room draw: the winner's avatar, what they sent to whom
 * and the coins won, with the prize picture. RoomGiftsManager queues the wins and hands one over
 * whenever this view is not VISIBLE; the view is GONE while idle.
 * <p>
 * The effect code ({@link GiftModel#DRAW_EFFECT_FULL_SCREEN},
 * {@link GiftModel#DRAW_EFFECT_SMALL_FULL_SCREEN}, {@link GiftModel#DRAW_EFFECT_SMALL_FULL_SCREEN_NO_AUDIO})
 * sets the look: full screen dims the room and stays {@link #FULL_SCREEN_TIME} ms; small full
 * screen shows a smaller card for {@link #SMALL_SCREEN_TIME} ms. Both play the prize sound except
 * the no-audio one.
 */
public class RoomHaliluyaView extends CustomBaseViewRelative {

    private static final long FULL_SCREEN_TIME = 5000;
    private static final long SMALL_SCREEN_TIME = 3000;
    private static final float SMALL_CARD_SCALE = 0.8f;

    private View dimView;
    private View cardView;
    private SimpleDraweeView avatarView;
    private TextView nicknameView;
    private TextView awardView;
    private SimpleDraweeView giftView;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public RoomHaliluyaView(Context context) {
        super(context);
    }

    public RoomHaliluyaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.room_haliluya_view;
    }

    @Override
    protected void initView() {
        dimView = findViewById(R.id.haliluya_dim);
        cardView = findViewById(R.id.haliluya_card);
        avatarView = findViewById(R.id.haliluya_avatar);
        nicknameView = findViewById(R.id.haliluya_nickname);
        awardView = findViewById(R.id.haliluya_award);
        giftView = findViewById(R.id.haliluya_gift);
        setVisibility(GONE);
    }

    /**
     * Shows the win with the given effect code. A gift of null is ignored.
     */
    public void showAwardInfo(int effect, GiftModel giftModel) {
        if (giftModel == null) return;
        removeCallbacks(hideRunnable);
        clearAnimation();

        boolean fullScreen = effect == GiftModel.DRAW_EFFECT_FULL_SCREEN;
        dimView.setVisibility(fullScreen ? VISIBLE : GONE);
        float scale = fullScreen ? 1f : SMALL_CARD_SCALE;
        cardView.setScaleX(scale);
        cardView.setScaleY(scale);

        avatarView.setImageURI(OtherUtils.getFileUrl(giftModel.getFrom_avatar()));
        nicknameView.setText(giftModel.getFrom_nickname() == null ? "" : giftModel.getFrom_nickname());
        String coins = OtherUtils.format3Num(giftModel.getWin_coin());
        String text = getResources().getString(R.string.room_haliluya_award,
                giftModel.getTo_nickname() == null ? "" : giftModel.getTo_nickname(),
                giftModel.getGift_name() == null ? "" : giftModel.getGift_name(),
                coins);
        SpannableString spannable = new SpannableString(text);
        int start = text.lastIndexOf(coins);
        if (start >= 0) {
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.room_msg_gift)),
                    start, start + coins.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        awardView.setText(spannable);
        if (!TextUtils.isEmpty(giftModel.getGift_img())) {
            giftView.setVisibility(VISIBLE);
            giftView.setImageURI(OtherUtils.getFileUrl(giftModel.getGift_img()));
        } else {
            giftView.setVisibility(GONE);
        }

        setVisibility(VISIBLE);
        Animation show = AnimationUtils.loadAnimation(getContext(), R.anim.luxury_gift_show);
        cardView.startAnimation(show);
        if (effect != GiftModel.DRAW_EFFECT_SMALL_FULL_SCREEN_NO_AUDIO) {
            MusicManager.getInstance().startLocalMusic(getContext(), "prize", R.raw.sound_prize, 0);
        }
        postDelayed(hideRunnable, fullScreen ? FULL_SCREEN_TIME : SMALL_SCREEN_TIME);
    }

    private void hide() {
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(400);
        fade.setAnimationListener(new Animation.AnimationListener() {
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
        startAnimation(fade);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(hideRunnable);
        setVisibility(GONE);
    }
}
