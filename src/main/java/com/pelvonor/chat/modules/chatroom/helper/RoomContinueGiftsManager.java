package com.pelvonor.chat.modules.chatroom.helper;

import com.pelvonor.chat.modules.chatroom.model.GiftModel;

/**
 * Manages the combo (continue) gift slots of a room for RoomGiftsManager. The slots themselves
 * live in a view (RoomContinueGiftContainerView), which registers as the listener; every call is
 * passed on to it. Without a listener no gift can be shown: there is no space and showGift does
 * nothing.
 */
public class RoomContinueGiftsManager {

    /**
     * Implemented by the view that holds the continue gift slots.
     */
    public interface ContinueGiftListener {
        /**
         * Shows the gift in a slot. With force set, a slot is freed for it when none is free.
         */
        void showGift(GiftModel giftModel, boolean force);

        /**
         * Whether a slot is already showing this gift's sender, so the gift can join it.
         */
        boolean hasAnSpace(GiftModel giftModel);

        /**
         * Whether any slot is free.
         */
        boolean hasVoidSpace();

        /**
         * Stops and clears every slot.
         */
        void reset();
    }

    private ContinueGiftListener continueGiftListener;

    public static RoomContinueGiftsManager newInstance() {
        return new RoomContinueGiftsManager();
    }

    private RoomContinueGiftsManager() {
    }

    public void setContinueGiftListener(ContinueGiftListener continueGiftListener) {
        this.continueGiftListener = continueGiftListener;
    }

    public void showGift(GiftModel giftModel, boolean force) {
        if (continueGiftListener != null) {
            continueGiftListener.showGift(giftModel, force);
        }
    }

    public boolean hasAnSpace(GiftModel giftModel) {
        return continueGiftListener != null && continueGiftListener.hasAnSpace(giftModel);
    }

    public boolean hasVoidSpace() {
        return continueGiftListener != null && continueGiftListener.hasVoidSpace();
    }

    public void reset() {
        if (continueGiftListener != null) {
            continueGiftListener.reset();
        }
    }
}
