/*
 * Queues and paces room gift and lottery displays: incoming gifts and draw results go into five
 * lists, and each list is drained into its view only when that view is free, one entry per call
 * for the luxury, award, haliluya and effect lists. The views and effect helper are handed in
 * through setters, setRoomId sets the current room, and clear empties the lists and drops the
 * views when leaving a room. A drain method that leaves entries behind posts a delayed message to
 * itself, so the Handler keeps polling every second until that list is empty. Gifts the current
 * user sends go through startMyGiftInfo and are shown at once, ahead of the queues.
 */
package com.pelvonor.chat.modules.chatroom.helper;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.torvalia.qingshu.modules.room.sendgiftdialog.SendGiftDialog;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.modules.chatroom.model.GiftModel;
import com.pelvonor.chat.modules.chatroom.widget.RoomAllMicGiftView;
import com.pelvonor.chat.modules.chatroom.widget.RoomCommonAwardView;
import com.pelvonor.chat.modules.chatroom.widget.RoomHaliluyaView;
import com.pelvonor.chat.modules.chatroom.widget.RoomLuxuryGiftView;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.session.gift.GiftPickerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 统一管理房间内礼物展示.
 */
public class RoomGiftsManager {

    /**
     * Message what codes; MyHandler.handleMessage maps each one to the start or query method of
     * the same name.
     */
    private static final int MESSAGE_WHAT_START_CONTINUE_GIFT = 0;
    private static final int MESSAGE_WHAT_START_LUXURY_GIFT = 1;
    private static final int MESSAGE_WHAT_QUERY_CONTINUE_GIFT = 2;
    private static final int MESSAGE_WHAT_START_AWARD_INFO = 3;
    private static final int MESSAGE_WHAT_START_HALILUYA = 4;
    private static final int MESSAGE_WHAT_START_GIFT_EFFECT = 5;

    /**
     * Retry delays in milliseconds used when a drain finds its view busy; the haliluya queue
     * reuses TIME_QUERY_AWARD_SPACE.
     */
    private static final int TIME_QUERY_CONTINUE_NULL_SPACE = 1000;
    private static final int TIME_QUERY_LUXURY_SPACE = 1000;
    private static final int TIME_QUERY_AWARD_SPACE = 1000;
    private static final int TIME_QUERY_GIFT_EFFECT = 1000;

    /**
     * Compared with each draw's roomid to choose same-room or other-room display; clear sets it to
     * -1.
     */
    private long roomId;

    /**
     * Posts the delayed retries; the lists are plain LinkedLists with no locking, and those
     * retries run on this handler's looper thread.
     */
    private Handler handler;

    /**
     * Combo gifts waiting for a continue-gift slot; addGiftInfo keeps at most one entry per sender
     * here.
     */
    private LinkedList<GiftModel> giftInfoList;
    private LinkedList<GiftModel> luxuryList;
    /**
     * Results for the three award views; the current user's own results are pushed to the front.
     */
    private LinkedList<GiftModel> awardList;
    /**
     * Draws with an effect level above 2; only the head is ever examined, so a busy view for the
     * head holds back the rest.
     */
    private LinkedList<GiftModel> haliluyaList;
    //礼物特效队列
    private LinkedList<GiftModel> effectList;

    // 连送礼物展示管理.
    private RoomContinueGiftsManager roomContinueGiftsManager;
    // 豪华礼物展示管理.
    private RoomLuxuryGiftView roomLuxuryGiftView;
    // 房间全员麦上礼物展示管理.
    private RoomAllMicGiftView roomAllMicGiftView;
    // 房间（转盘）抽奖展示管理
    private RoomCommonAwardView roomCommonAwardView;
    // 房间（礼物中奖）抽奖展示管理
    private RoomCommonAwardView roomCommonAwardView2;
    // 房间（守护）抽奖展示管理
    private RoomCommonAwardView roomCommonAwardView3;
    //房间（全服）
    private RoomHaliluyaView roomHaliluyaView_small;
    //房间（同房间）
    private RoomHaliluyaView roomHaliluyaView_big;
    // 房间内礼物界面
    private GiftPickerView giftPickerView;
    // 房间内观众礼物
    private SendGiftDialog sendGiftDialog;
    //动画礼物特效展示
    private GiftEffectHelper giftEffectHelper;

    /**
     * Orders gifts oldest first: by created_at, then by id when the times tie. Gifts with the
     * same created_at and id compare as equal.
     */
    private static Comparator<GiftModel> comp = (lhs, rhs) -> {
        if (lhs.getCreated_at() != rhs.getCreated_at())
            return lhs.getCreated_at() > rhs.getCreated_at() ? 1 : -1;
        if (lhs.getId() != rhs.getId())
            return lhs.getId() > rhs.getId() ? 1 : -1;
        return 0;
    };

    /**
     * The instance is built on the first getInstance call, and the constructor creates a Handler
     * without a Looper argument, so that first call must come from a thread that has a Looper;
     * that thread then runs every delayed drain.
     */
    private static class SingletonHolder {
        private static final RoomGiftsManager INSTANCE = new RoomGiftsManager();
    }

    public static RoomGiftsManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private RoomGiftsManager() {
        giftInfoList = new LinkedList<>();
        luxuryList = new LinkedList<>();
        awardList = new LinkedList<>();
        haliluyaList = new LinkedList<>();
        effectList = new LinkedList<>();
        handler = new MyHandler(this);
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public void setRoomContinueGiftsManager(RoomContinueGiftsManager roomContinueGiftsManager) {
        this.roomContinueGiftsManager = roomContinueGiftsManager;
    }

    public void setRoomLuxuryGiftView(RoomLuxuryGiftView roomLuxuryGiftView) {
        this.roomLuxuryGiftView = roomLuxuryGiftView;
    }

    public void setRoomAllMicGiftView(RoomAllMicGiftView roomAllMicGiftView) {
        this.roomAllMicGiftView = roomAllMicGiftView;
    }

    public void setRoomCommonAwardView(RoomCommonAwardView roomCommonAwardView, RoomCommonAwardView roomCommonAwardView2, RoomCommonAwardView roomCommonAwardView3) {
        this.roomCommonAwardView = roomCommonAwardView;
        this.roomCommonAwardView2 = roomCommonAwardView2;
        this.roomCommonAwardView3 = roomCommonAwardView3;
    }

    public void setRoomHaliluyaView(RoomHaliluyaView HaliluyaView_small, RoomHaliluyaView HaliluyaView_big) {
        this.roomHaliluyaView_small = HaliluyaView_small;
        this.roomHaliluyaView_big = HaliluyaView_big;
    }

    public void setGiftPickerView(GiftPickerView giftPickerView) {
        this.giftPickerView = giftPickerView;
    }

    public void setSendGiftDialog(SendGiftDialog sendGiftDialog) {
        this.sendGiftDialog = sendGiftDialog;
    }

    /**
     * Each call builds a new GiftEffectHelper around the given ImageView, replacing any earlier
     * helper without calling reset on it.
     */
    public void setAnimationView(ImageView imageView) {
        this.giftEffectHelper = new GiftEffectHelper(imageView);
    }

    /**
     * Empties the continue, luxury, award, haliluya and effect queues and resets and drops the views, so
     * gifts from the old room do not show in the next one. roomId stays -1 until setRoomId is
     * called again.
     */
    public void clear() {
        if (giftInfoList != null && giftInfoList.size() > 0) {
            giftInfoList.clear();
        }
        if (luxuryList != null && luxuryList.size() > 0) {
            luxuryList.clear();
        }
        if (awardList != null && awardList.size() > 0) {
            awardList.clear();
        }
        if (haliluyaList != null && haliluyaList.size() > 0) {
            haliluyaList.clear();
        }
        if (effectList != null && effectList.size() > 0) {
            effectList.clear();
        }
        if (roomContinueGiftsManager != null) {
            roomContinueGiftsManager.reset();
            roomContinueGiftsManager = null;
        }
        if (roomLuxuryGiftView != null) {
            roomLuxuryGiftView.reset();
            roomLuxuryGiftView = null;
        }
        if (roomAllMicGiftView != null) {
            roomAllMicGiftView.reset();
            roomAllMicGiftView = null;
        }
        if (roomCommonAwardView != null) {
            roomCommonAwardView.reset();
            roomCommonAwardView = null;
        }
        if (roomCommonAwardView2 != null) {
            roomCommonAwardView2.reset();
            roomCommonAwardView2 = null;
        }
        if (roomCommonAwardView3 != null) {
            roomCommonAwardView3.reset();
            roomCommonAwardView3 = null;
        }
        // The haliluya views, gift picker and dialog are only dropped, with no reset call.
        if (roomHaliluyaView_small != null) {
            roomHaliluyaView_small = null;
        }
        if (roomHaliluyaView_big != null) {
            roomHaliluyaView_big = null;
        }
        if (giftPickerView != null) {
            giftPickerView = null;
        }
        if (sendGiftDialog != null) {
            sendGiftDialog = null;
        }
        if (giftEffectHelper != null) {
            giftEffectHelper.reset();
            giftEffectHelper = null;
        }
        // Pending delayed messages are not removed here; when they fire, the emptied lists make
        // each start method return without doing anything.
        roomId = -1;
    }

    /**
     * Routes the delayed self-posts back to the manager; the manager is held weakly and a message
     * is ignored if it is gone.
     */
    static class MyHandler extends Handler {
        private WeakReference<RoomGiftsManager> weakReference;

        MyHandler(RoomGiftsManager manager) {
            this.weakReference = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            RoomGiftsManager roomGiftsManager = weakReference.get();
            if (roomGiftsManager == null) {
                return;
            }
            switch (msg.what) {
                case MESSAGE_WHAT_START_CONTINUE_GIFT:
                    roomGiftsManager.startContinueGift();
                    break;
                // Expects a GiftModel in msg.obj; any exception, such as a ClassCastException from
                // another type, is printed and the message ignored.
                case MESSAGE_WHAT_QUERY_CONTINUE_GIFT:
                    try {
                        GiftModel giftModel = (GiftModel) msg.obj;
                        if (giftModel != null) {
                            roomGiftsManager.queryContinueMsg(giftModel);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MESSAGE_WHAT_START_LUXURY_GIFT:
                    roomGiftsManager.startLuxuryGift();
                    break;
                case MESSAGE_WHAT_START_AWARD_INFO:
                    roomGiftsManager.startAwardEffect();
                    break;
                case MESSAGE_WHAT_START_HALILUYA:
                    roomGiftsManager.startHaliluyaEffect();
                    break;
                case MESSAGE_WHAT_START_GIFT_EFFECT:
                    roomGiftsManager.startGiftEffect();
                    break;
            }
        }
    }

    /**
     * Sorts a draw result into the haliluya or award queue by an effect level above 2. The current
     * user's own draws use type, jump to the front, and small ones also open the personal win
     * popup. Others use all_draw_effect, except that a draw in this room uses type: a same-room
     * draw with type 1 and all_draw_effect 3 goes to the award queue, while the same draw from
     * another room goes to haliluya.
     */
    public void addAwardInfo(GiftModel gift) {
        if (gift == null) {
            return;
        }
        if (gift.getFrom_uid() == PreferenceManager.getInstance().getUserId()) {
            int all_draw_effect = gift.getType();
            if (all_draw_effect > 2) {
                haliluyaList.add(0, gift);
                startHaliluyaEffect();
            } else {
                awardList.add(0, gift);
                startAwardEffect();
                startMyAwardEffect(gift.getWin_coin());
            }
        } else {
            int all_draw_effect = gift.getAll_draw_effect();
            if (gift.getRoomid() == roomId) {//同房间
                all_draw_effect = gift.getType();
            }
            if (all_draw_effect > 2) {
                haliluyaList.add(gift);
                startHaliluyaEffect();
            } else {
                awardList.add(gift);
                startAwardEffect();
            }
        }
    }

    /**
     * Only gifts whose is_group is "0" are accepted. A combo gift is queued as is. A non-combo
     * gift with number n becomes n entries of number 1, all the same object: number 5 gives 5
     * entries and leaves the gift's number at 1.
     */
    public void addGiftInfo(GiftModel gift) {
        if (gift == null || !"0".equals(gift.getIs_group())) {
            return;
        }
        List<GiftModel> list = new ArrayList<>();
        if (gift.getCombo() != 0) {
            list.add(gift);
        } else {
            // A number of 0 or 1 skips the loop, so the gift is queued once with its number
            // untouched.
            int count = gift.getNumber();
            if (count > 1) {
                for (int i = 0; i < count - 1; i++) {
                    gift.setNumber(1);
                    list.add(gift);
                }
            }
            list.add(gift);
        }
        addGiftInfo(list);
    }

    /**
     * Routes each gift, oldest first. A gift with a non-blank effect or luxury 1 goes only to the
     * effect queue, once per its number, so a combo gift of number 4 adds 4 entries. Other type 0
     * gifts go to the luxury queue or the continue slots, and gifts of any other type are not
     * queued here. Ends by running the continue and luxury drains, which also set up their retry
     * polls.
     */
    private void addGiftInfo(List<GiftModel> giftList) {
        Collections.sort(giftList, comp);
        if (giftList != null && giftList.size() > 0) {
            for (int i = 0; i < giftList.size(); i++) {
                GiftModel gift = giftList.get(i);
                //礼物特效集合
                if ((gift.getEffect() != null && !gift.getEffect().trim().isEmpty() || gift.getLuxury() == 1)) {
                    for (int j = 0; j < gift.getNumber(); j++) {
                        effectList.add(gift);
                    }
                    // Without an effect helper nothing starts here; the entries wait for a later
                    // startGiftEffect call.
                    if (giftEffectHelper != null) {
                        startGiftEffect();
                    }
                    continue;
                }
                if (gift.getType() == 0) {
                    // A gift with video_effect 1 received while RoomController reports the anchor
                    // and MyApplication.wtEnabled is set goes to the continue slots even when it
                    // is not a combo.
                    boolean isWtGift = gift.getVideo_effect() == 1 && RoomController.getInstance().isAnchor() && MyApplication.wtEnabled;
                    if (gift.getCombo() != 1 && !isWtGift) {
                        luxuryList.add(gift);
                    } else {
                        boolean hasSpace = roomContinueGiftsManager.hasAnSpace(gift);
                        if (hasSpace) {
                            roomContinueGiftsManager.showGift(gift, false);
                        }
                        if (!hasSpace) {
                            // A waiting gift replaces the sender's queued one only when its id is
                            // not lower; a gift with a lower id than the one already queued for
                            // that sender is dropped.
                            GiftModel lastGift = null;
                            for (GiftModel model : giftInfoList) {
                                if (gift.getFrom_uid() == model.getFrom_uid()) {
                                    lastGift = model;
                                    break;
                                }
                            }
                            if (lastGift == null) {
                                giftInfoList.add(gift);
                            } else {
                                if (gift.getId() >= lastGift.getId()) {
                                    giftInfoList.remove(lastGift);
                                    giftInfoList.add(gift);
                                }
                            }
                        }
                    }
                }
            }
            // Replacements are appended at the tail, so the list is re-sorted to keep it oldest
            // first.
            Collections.sort(giftInfoList, comp);
        }
        startContinueGift();
        startLuxuryGift();
    }

    /**
     * 从队列里拿礼物信息显示到空闲的连送礼物View上，只有在有空闲View时有效.
     */
    private void startContinueGift() {
        //连送礼物
        if (!giftInfoList.isEmpty()) {
            // Walks the queue while hasVoidSpace reports a free slot, taking out each gift for
            // which hasAnSpace is false; gifts for which it is true stay queued for the next poll.
            Iterator<GiftModel> iterator = giftInfoList.iterator();
            while (iterator.hasNext() && roomContinueGiftsManager.hasVoidSpace()) {
                GiftModel giftInfo = iterator.next();
                if (!roomContinueGiftsManager.hasAnSpace(giftInfo)) {
                    iterator.remove();
                    showContinueGiftInfo(giftInfo);
                }
            }
        }
        // Posts only when no poll is already pending, so repeated calls within a second don't
        // stack messages.
        if (!giftInfoList.isEmpty()) {
            if (!handler.hasMessages(MESSAGE_WHAT_START_CONTINUE_GIFT)) {
                handler.sendEmptyMessageDelayed(MESSAGE_WHAT_START_CONTINUE_GIFT, TIME_QUERY_CONTINUE_NULL_SPACE);
            }
        }
    }

    /**
     * After showing a gift, pulls and shows the sender's next queued combo gift when both are
     * combos, repeating through queryContinueMsg until that sender has none left.
     */
    private void showContinueGiftInfo(GiftModel giftInfo) {
        roomContinueGiftsManager.showGift(giftInfo, false);
        if (!giftInfoList.isEmpty()) {
            queryContinueMsg(giftInfo);
        }
    }

    /**
     * 开始接收礼物信息后，查找后续是否有该人的礼物
     */
    private void queryContinueMsg(GiftModel giftInfo) {
        // Takes only the first match and recurses through showContinueGiftInfo, so one call can
        // drain several gifts from one sender.
        for (int i = 0; i < giftInfoList.size(); i++) {
            GiftModel gift = giftInfoList.get(i);
            if (gift.getFrom_uid() == giftInfo.getFrom_uid() && gift.getCombo() == 1 && giftInfo.getCombo() == 1) {
                GiftModel giftModel = giftInfoList.remove(i);
                showContinueGiftInfo(giftModel);
                return;
            }
        }
    }

    /**
     * 豪华礼物
     */
    private void startLuxuryGift() {
        // The view counts as busy while VISIBLE, so at most one luxury gift is taken per call;
        // with no view or no context the gift stays queued.
        if (!luxuryList.isEmpty()) {
            if (roomLuxuryGiftView != null && roomLuxuryGiftView.getContext() != null
                    && roomLuxuryGiftView.getVisibility() != View.VISIBLE) {
                GiftModel giftInfo = luxuryList.poll();
                roomLuxuryGiftView.showGift(giftInfo, false);
            }
        }
        if (!luxuryList.isEmpty()) {
            if (!handler.hasMessages(MESSAGE_WHAT_START_LUXURY_GIFT)) {
                handler.sendEmptyMessageDelayed(MESSAGE_WHAT_START_LUXURY_GIFT, TIME_QUERY_LUXURY_SPACE);
            }
        }
    }

    /**
     * 房间（转盘）和（礼物中奖）
     */
    private void startAwardEffect() {
        // Tries the three views in order and fills only the first free one per call: if the first
        // is VISIBLE and the second is not, the head goes to the second.
        if (!awardList.isEmpty()) {
            if (roomCommonAwardView != null && roomCommonAwardView.getContext() != null
                    && roomCommonAwardView.getVisibility() != View.VISIBLE) {
                GiftModel giftInfo = awardList.poll();
                roomCommonAwardView.showAwardInfo(giftInfo);
            } else {
                if (roomCommonAwardView2 != null && roomCommonAwardView2.getContext() != null
                        && roomCommonAwardView2.getVisibility() != View.VISIBLE) {
                    GiftModel giftInfo = awardList.poll();
                    roomCommonAwardView2.showAwardInfo(giftInfo);
                } else {
                    if (roomCommonAwardView3 != null && roomCommonAwardView3.getContext() != null
                            && roomCommonAwardView3.getVisibility() != View.VISIBLE) {
                        GiftModel giftInfo = awardList.poll();
                        roomCommonAwardView3.showAwardInfo(giftInfo);
                    }
                }
            }
        }
        if (!awardList.isEmpty()) {
            if (!handler.hasMessages(MESSAGE_WHAT_START_AWARD_INFO)) {
                handler.sendEmptyMessageDelayed(MESSAGE_WHAT_START_AWARD_INFO, TIME_QUERY_AWARD_SPACE);
            }
        }
    }

    /**
     * 我的中奖弹窗
     */
    private void startMyAwardEffect(long win_coin) {
        // Shows the win popup on the gift picker if one is set, otherwise on the send-gift dialog;
        // with neither set nothing shows.
        if (giftPickerView != null) {
            giftPickerView.showMyAwardInfo(win_coin);
        } else if (sendGiftDialog != null) {
            sendGiftDialog.showMyAwardInfo(win_coin);
        }
    }

    /**
     * 全服（小喇叭）
     */
    private void startHaliluyaEffect() {
        // A same-room head needs the big view and is shown with its type; any other head needs the
        // small view and is shown with all_draw_effect. If the head's view is busy it waits even
        // when the other view is free.
        if (!haliluyaList.isEmpty()) {
            GiftModel gift = haliluyaList.getFirst();
            if (gift != null && roomId == gift.getRoomid()) {
                if (roomHaliluyaView_big != null && roomHaliluyaView_big.getContext() != null
                        && roomHaliluyaView_big.getVisibility() != View.VISIBLE) {
                    GiftModel giftInfo = haliluyaList.poll();
                    if (giftInfo != null) {
                        roomHaliluyaView_big.showAwardInfo(giftInfo.getType(), giftInfo);
                    }
                }
            } else if (gift != null && roomId != gift.getRoomid()) {
                if (roomHaliluyaView_small != null && roomHaliluyaView_small.getContext() != null
                        && roomHaliluyaView_small.getVisibility() != View.VISIBLE) {
                    GiftModel giftInfo = haliluyaList.poll();
                    if (giftInfo != null) {
                        roomHaliluyaView_small.showAwardInfo(giftInfo.getAll_draw_effect(), giftInfo);
                    }
                }
            }
        }
        if (!haliluyaList.isEmpty()) {
            if (!handler.hasMessages(MESSAGE_WHAT_START_HALILUYA)) {
                handler.sendEmptyMessageDelayed(MESSAGE_WHAT_START_HALILUYA, TIME_QUERY_AWARD_SPACE);
            }
        }
    }

    /**
     * Has no queue or busy check: each call goes straight to the view, and only when
     * RoomController reports a voice room.
     */
    public void startAllMicGift(GiftModel giftInfo) {
        if (roomAllMicGiftView != null && roomAllMicGiftView.getContext() != null) {
            if (RoomController.getInstance().isVoice())
                roomAllMicGiftView.showGift(giftInfo);
        }
    }

    /**
     * 启动礼物特效
     */
    private void startGiftEffect() {
        // isCanShow gates the helper, and one entry per call is started by gift_id; an entry that
        // fails the effect check when polled is dropped without playing.
        if (!effectList.isEmpty()) {
            if (giftEffectHelper != null && giftEffectHelper.isCanShow()) {
                GiftModel gift = effectList.poll();
                if (gift != null && (gift.getEffect() != null && !gift.getEffect().trim().isEmpty() || gift.getLuxury() == 1)) {
                    giftEffectHelper.start(gift.getGift_id());
                }
            }
        }
        if (!effectList.isEmpty()) {
            if (!handler.hasMessages(MESSAGE_WHAT_START_GIFT_EFFECT)) {
                handler.sendEmptyMessageDelayed(MESSAGE_WHAT_START_GIFT_EFFECT, TIME_QUERY_GIFT_EFFECT);
            }
        }
    }

    /**
     * Shows a gift the current user sent at once, with showGift's second argument true. An effect
     * gift of number 3 starts one effect now and pushes 2 copies to the front of the effect queue,
     * ahead of other users' effects; that first start skips isCanShow. A combo gift goes to the
     * continue slots and any other to the luxury view, both bypassing the queues. The three drains
     * then run so waiting gifts keep moving.
     */
    public void startMyGiftInfo(GiftModel giftInfo) {
        if (giftInfo != null) {
            if ((giftInfo.getEffect() != null && !giftInfo.getEffect().trim().isEmpty()) || giftInfo.getLuxury() == 1) {
                for (int j = 0; j < giftInfo.getNumber() - 1; j++) {
                    effectList.add(0, giftInfo);
                }
                startMyGiftEffect(giftInfo.getGift_id());
            } else if (giftInfo.getCombo() == 1) {
                startMyContinueGiftInfo(giftInfo);
            } else {
                startMyLuxuryGiftInfo(giftInfo);
            }
        }
        startContinueGift();
        startLuxuryGift();
        startGiftEffect();
    }

    /**
     * With no continue manager set the gift is neither shown nor queued.
     */
    private void startMyContinueGiftInfo(GiftModel giftInfo) {
        if (roomContinueGiftsManager != null) {
            roomContinueGiftsManager.showGift(giftInfo, true);
        }
    }

    /**
     * With no luxury view set the gift is neither shown nor queued.
     */
    private void startMyLuxuryGiftInfo(GiftModel giftInfo) {
        if (roomLuxuryGiftView != null) {
            roomLuxuryGiftView.showGift(giftInfo, true);
        }
    }

    private void startMyGiftEffect(int giftId) {
        if (giftEffectHelper != null) {
            giftEffectHelper.start(giftId);
        }
    }

}
