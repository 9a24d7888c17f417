package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.NoDoubleClickListener;
import com.pelvonor.chat.modules.chatroom.model.GiftModel;
import com.pelvonor.chat.modules.room.presenters.ARoomPresenter;
import com.pelvonor.chat.utils.OtherUtils;

/**
 * One slot of RoomContinueGiftContainerView: a bar with the sender's avatar and name, the
 * receiver and gift, the gift picture and the combo count ("x3").
 * <p>
 * A slot is free while it is not VISIBLE. {@link #start} shows a combo gift and {@link #onceMore}
 * updates it with the next gift of the same sender; {@link #showForOnce} shows a single gift.
 * The slot hides itself {@link #HIDE_DELAY} ms after the last gift it was given, then
 * {@link #reset} frees it. The roomType attribute (0 room, any other value voice) picks the
 * layout.
 */
public class RoomContinueGiftView extends CustomBaseViewRelative {

    /**
     * Time a slot stays up after its last gift.
     */
    private static final long HIDE_DELAY = 3000;

    private int mRoomType;

    private SimpleDraweeView avatarView;
    private TextView nicknameView;
    private TextView descView;
    private SimpleDraweeView giftView;
    private TextView countView;

    private ARoomPresenter roomPresenter;

    /**
     * The gift on show. It is null while the slot is free.
     */
    private GiftModel giftModel;

    /**
     * Sender shown in this slot; 0 while the slot is free.
     */
    private long fromUid;
    private String fromNickname;
    private String fromAvatar;

    private Animation anim_show;
    private AnimationSet anim_hide;
    private ScaleAnimation anim_count;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public RoomContinueGiftView(Context context) {
        super(context);
    }

    public RoomContinueGiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoomContinueGiftView);
        mRoomType = typedArray.getInt(R.styleable.RoomContinueGiftView_roomType, 0);
        typedArray.recycle();
    }

    @Override
    protected int getLayoutId() {
        return mRoomType == 0 ? R.layout.room_continue_gift_item : R.layout.voice_room_continue_gift_item;
    }

    @Override
    protected void initView() {
        avatarView = findViewById(R.id.continue_gift_avatar);
        nicknameView = findViewById(R.id.continue_gift_nickname);
        descView = findViewById(R.id.continue_gift_desc);
        giftView = findViewById(R.id.continue_gift_image);
        countView = findViewById(R.id.continue_gift_count);
        avatarView.setOnClickListener(new NoDoubleClickListener(1000) {
            @Override
            public void onNoDoubleClick(View v) {
                // Opens the sender's card; nothing happens while the slot is free or before a
                // presenter is set.
                if (fromUid != 0 && roomPresenter != null && roomPresenter.getWidgetsHelper() != null) {
                    roomPresenter.getWidgetsHelper().onUserClicked(String.valueOf(fromUid), fromNickname, fromAvatar);
                }
            }
        });
        // A slot starts free.
        setVisibility(INVISIBLE);
    }

    public void setRoomPresenter(ARoomPresenter roomPresenter) {
        this.roomPresenter = roomPresenter;
    }

    public GiftModel getGiftModel() {
        return giftModel;
    }

    /**
     * Whether this slot shows the sender of the given gift.
     */
    public boolean isSelft(GiftModel giftModel) {
        return giftModel != null && fromUid != 0 && giftModel.getFrom_uid() == fromUid;
    }

    /**
     * Shows the first gift of a combo; the count starts at the gift's number.
     */
    public void start(GiftModel giftModel) {
        if (giftModel == null) return;
        this.giftModel = giftModel;
        bind(giftModel);
        setCount(giftModel.getNumber(), false);
        show();
    }

    /**
     * Shows a single gift that is not part of a combo.
     */
    public void showForOnce(GiftModel giftModel) {
        if (giftModel == null) return;
        this.giftModel = giftModel;
        bind(giftModel);
        setCount(giftModel.getNumber(), false);
        show();
    }

    /**
     * The next gift of the sender on show: the slot takes its data, the count moves to its combo
     * sequence number and the hide timer starts over. A hide already running is called off.
     */
    public void onceMore(GiftModel giftModel) {
        if (giftModel == null) return;
        this.giftModel = giftModel;
        if (anim_hide != null && getAnimation() == anim_hide) {
            anim_hide.setAnimationListener(null);
            anim_hide.cancel();
            clearAnimation();
        }
        setVisibility(VISIBLE);
        bind(giftModel);
        setCount(giftModel.getSeq() > 0 ? giftModel.getSeq() : giftModel.getNumber(), true);
        postHide();
    }

    /**
     * Frees the slot at once: timers and animations stop and the slot turns INVISIBLE.
     */
    public void reset() {
        removeCallbacks(hideRunnable);
        if (anim_show != null) {
            anim_show.setAnimationListener(null);
        }
        if (anim_hide != null) {
            anim_hide.setAnimationListener(null);
        }
        clearAnimation();
        if (countView != null) {
            countView.clearAnimation();
        }
        giftModel = null;
        fromUid = 0;
        fromNickname = null;
        fromAvatar = null;
        setVisibility(INVISIBLE);
    }

    private void bind(GiftModel giftModel) {
        fromUid = giftModel.getFrom_uid();
        fromNickname = giftModel.getFrom_nickname();
        fromAvatar = giftModel.getFrom_avatar();
        avatarView.setImageURI(OtherUtils.getFileUrl(fromAvatar));
        nicknameView.setText(fromNickname == null ? "" : fromNickname);
        String toNickname = giftModel.getTo_nickname() == null ? "" : giftModel.getTo_nickname();
        String giftName = giftModel.getGift_name() == null ? "" : giftModel.getGift_name();
        descView.setText(getResources().getString(R.string.room_continue_gift_desc, toNickname, giftName));
        if (!TextUtils.isEmpty(giftModel.getGift_img())) {
            giftView.setImageURI(OtherUtils.getFileUrl(giftModel.getGift_img()));
        } else {
            giftView.setImageURI((String) null);
        }
    }

    private void setCount(int count, boolean animate) {
        countView.setText(getResources().getString(R.string.room_continue_gift_count, Math.max(count, 1)));
        if (animate) {
            if (anim_count == null) {
                // The count pops in from twice its size around its centre.
                anim_count = new ScaleAnimation(2f, 1f, 2f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim_count.setDuration(300);
                anim_count.setInterpolator(new OvershootInterpolator());
            }
            countView.clearAnimation();
            countView.startAnimation(anim_count);
        }
    }

    private void show() {
        removeCallbacks(hideRunnable);
        setVisibility(VISIBLE);
        if (anim_show == null) {
            anim_show = AnimationUtils.loadAnimation(getContext(), R.anim.continue_gift_show);
        }
        // The hide timer starts once the bar has slid in.
        anim_show.setAnimationListener(new Animation.AnimationListener() {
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
        startAnimation(anim_show);
    }

    private void postHide() {
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, HIDE_DELAY);
    }

    /**
     * Slides the bar up by its height while it fades out, then frees the slot.
     */
    private void hide() {
        anim_hide = new AnimationSet(true);
        anim_hide.addAnimation(new TranslateAnimation(0, 0, 0, -getHeight()));
        anim_hide.addAnimation(new AlphaAnimation(1, 0));
        anim_hide.setDuration(500);
        anim_hide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                reset();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(anim_hide);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(hideRunnable);
    }
}
