/*
 * Hosts up to three slots for combo gift animations and routes each incoming gift to one of them.
 * showGift first looks for a visible slot already showing the same sender and feeds it the gift.
 * Otherwise it takes the first hidden slot, and only when all slots are busy and force is set does
 * it take over a slot chosen by getMyGiftSpace. A slot counts as busy while it is VISIBLE, so the
 * slots' own visibility is the state every lookup reads. The third slot is optional and every
 * lookup allows for its absence.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.CustomBaseViewLinear;
import com.pelvonor.chat.modules.chatroom.helper.RoomContinueGiftsManager;
import com.pelvonor.chat.modules.chatroom.model.GiftModel;
import com.pelvonor.chat.modules.room.presenters.ARoomPresenter;

public class RoomContinueGiftContainerView extends CustomBaseViewLinear implements
        RoomContinueGiftsManager.ContinueGiftListener {

    private RoomContinueGiftView roomContinueGiftView;
    private RoomContinueGiftView roomContinueGiftView1;
    private RoomContinueGiftView roomContinueGiftView2;

    private RoomContinueGiftsManager roomContinueGiftsManager;

    /**
     * Read from the first styleable attribute in init, default 0; getLayoutId uses it to choose
     * between the plain and the voice room layout.
     */
    private int mRoomType;

    public RoomContinueGiftContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        roomContinueGiftsManager = RoomContinueGiftsManager.newInstance();
        roomContinueGiftsManager.setContinueGiftListener(this);
    }

    public void setRoomPresenter(ARoomPresenter roomPresenter) {
        // The first two slots are dereferenced without a check, so this must follow initView.
        roomContinueGiftView.setRoomPresenter(roomPresenter);
        roomContinueGiftView1.setRoomPresenter(roomPresenter);
        if (roomContinueGiftView2 != null) roomContinueGiftView2.setRoomPresenter(roomPresenter);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RoomContinueGiftContainerView);
        mRoomType = typedArray.getInt(0, 0);
        typedArray.recycle();
    }

    private RoomContinueGiftView getGiftViewBySender(GiftModel giftModel) {
        // A missing gift or a sender id of 0 never matches a slot, so such gifts are handled as
        // coming from a new sender.
        if (giftModel == null || giftModel.getFrom_uid() == 0) return null;
        // Slots are checked in layout order and only visible ones count, so a hidden slot still
        // holding an old model of this sender is ignored.
        if (roomContinueGiftView.getVisibility() == VISIBLE && roomContinueGiftView.isSelft(giftModel)) {
            return roomContinueGiftView;
        } else if (roomContinueGiftView1.getVisibility() == VISIBLE && roomContinueGiftView1.isSelft(giftModel)) {
            return roomContinueGiftView1;
        } else if (roomContinueGiftView2 != null && roomContinueGiftView2.getVisibility() == VISIBLE && roomContinueGiftView2.isSelft(giftModel)) {
            return roomContinueGiftView2;
        }
        return null;
    }

    /**
     * Returns the first hidden slot in order, or null when every present slot is visible.
     */
    private RoomContinueGiftView getNotShowingGiftView() {
        RoomContinueGiftView adapterGiftView = null;
        if (roomContinueGiftView.getVisibility() != VISIBLE) {
            adapterGiftView = roomContinueGiftView;
        } else if (roomContinueGiftView1.getVisibility() != VISIBLE) {
            adapterGiftView = roomContinueGiftView1;
        } else if (roomContinueGiftView2 != null && roomContinueGiftView2.getVisibility() != VISIBLE) {
            adapterGiftView = roomContinueGiftView2;
        }
        return adapterGiftView;
    }

    @Override
    protected void initView() {
        roomContinueGiftView = findViewById(R.id.gift_one);
        roomContinueGiftView1 = findViewById(R.id.gift_two);
        roomContinueGiftView2 = findViewById(R.id.gift_three);
    }

    @Override
    public void showGift(GiftModel giftModel, boolean force) {
        if (giftModel == null) return;

        RoomContinueGiftView giftViewBySender = getGiftViewBySender(giftModel);
        if (giftViewBySender != null) {
            if (giftViewBySender.getGiftModel() != null) {
                // Gifts older than the one on the sender's slot are dropped. Example: the slot
                // holds created_at 100 with id 5; an incoming 100/id 3 or any 99 is dropped, while
                // 100/id 7 goes to onceMore.
                if (giftModel.getCreated_at() == giftViewBySender.getGiftModel().getCreated_at()
                        && giftModel.getId() < giftViewBySender.getGiftModel().getId()) {
                    return;
                }

                if (giftModel.getCreated_at() < giftViewBySender.getGiftModel().getCreated_at()) {
                    return;
                }
            }
            giftViewBySender.onceMore(giftModel);
            return;
        }

        RoomContinueGiftView notShowingGiftView = getNotShowingGiftView();
        if (notShowingGiftView == null) {
            // Without force a gift with no slot is not shown here; with force a busy slot is reset
            // and restarted, whatever the new gift's type.
            if (force) {
                RoomContinueGiftView myGiftSpace = getMyGiftSpace();
                myGiftSpace.reset();
                myGiftSpace.start(giftModel);
            }
        } else {
            // A free slot only takes type 0 gifts; combo 1 starts a new run, any other combo value
            // shows the gift once.
            if (giftModel.getType() == 0) {
                if (giftModel.getCombo() == 1) {
                    notShowingGiftView.start(giftModel);
                } else {
                    notShowingGiftView.showForOnce(giftModel);
                }
            }
        }
    }

    /**
     * Prefers the first slot that is empty or showing a non-zero type, and falls back to the first
     * slot when all show type 0.
     */
    private RoomContinueGiftView getMyGiftSpace() {
        RoomContinueGiftView rightV;
        if (roomContinueGiftView.getGiftModel() == null || roomContinueGiftView.getGiftModel().getType() != 0) {
            rightV = roomContinueGiftView;
        } else if (roomContinueGiftView1.getGiftModel() == null || roomContinueGiftView1.getGiftModel().getType() != 0) {
            rightV = roomContinueGiftView1;
        } else if (roomContinueGiftView2 != null && (roomContinueGiftView2.getGiftModel() == null || roomContinueGiftView2.getGiftModel().getType() != 0)) {
            rightV = roomContinueGiftView2;
        } else {
            rightV = roomContinueGiftView;
        }
        return rightV;
    }

    public boolean hasVoidSpace(GiftModel giftModel) {
        if (giftModel == null) return false;
        // True when a slot is free or the sender already owns a visible slot that can take the
        // gift.
        if (hasVoidSpace()) return true;
        return getGiftViewBySender(giftModel) != null;

    }

    @Override
    public boolean hasAnSpace(GiftModel giftModel) {
        if (giftModel == null) return false;
        // Ignores free slots: true only if the sender already has a visible slot.
        return getGiftViewBySender(giftModel) != null;
    }

    public boolean isPlaying() {
        return roomContinueGiftView.getVisibility() == VISIBLE
                || roomContinueGiftView1.getVisibility() == VISIBLE
                || (roomContinueGiftView2 != null
                && roomContinueGiftView2.getVisibility() == VISIBLE);
    }

    @Override
    public boolean hasVoidSpace() {

        // When the third slot is absent it counts as busy, so only the first two decide.
        return !(roomContinueGiftView.getVisibility() == VISIBLE
                && roomContinueGiftView1.getVisibility() == VISIBLE
                && (roomContinueGiftView2 == null || roomContinueGiftView2.getVisibility() == VISIBLE));

    }

    @Override
    public void reset() {
        stopAll();
    }

    public void stopAll() {
        // Each reset is guarded because the slot fields stay null until initView has found them.
        if (roomContinueGiftView != null) {
            roomContinueGiftView.reset();
        }

        if (roomContinueGiftView1 != null) {
            roomContinueGiftView1.reset();
        }

        if (roomContinueGiftView2 != null) {
            roomContinueGiftView2.reset();
        }
    }

    @Override
    protected int getLayoutId() {
        return mRoomType == 0 ? R.layout.room_continue_gift_container : R.layout.voice_room_continue_gift_container;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Exposes the manager created in the constructor, which has this view registered as its
     * listener.
     */
    public RoomContinueGiftsManager getRoomGiftsManager() {
        return roomContinueGiftsManager;
    }
}
