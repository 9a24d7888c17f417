package com.pelvonor.chat.modules.chatroom.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.model.Wish;
import com.pelvonor.chat.modules.chatroom.helper.giftEffect.MusicManager;

/**
 * The wish entry of a live room: the progress of the room's current wish as a percentage and a
 * bar. When the progress changes the number rolls to its new value like the reel of a slot
 * machine. When a wish is fulfilled (the reel stops at 100%) the prize sound plays, unless the
 * user turned the slot machine sound off in the settings.
 * <p>
 * The view follows one room at a time, from onRoomIn to onRoomOut, and one wish at a time:
 * progress updates for another wish are ignored.
 */
public class SlotMachine extends CustomBaseViewRelative {

    private static final long ROLL_DURATION = 800;
    private static final int FULL = 100;

    private TextView progressText;
    private ProgressBar progressBar;

    private String roomId;
    private int wid;
    /**
     * The progress the reel shows or is rolling to, 0 to 100.
     */
    private int progress;
    private ValueAnimator rollAnimator;

    public SlotMachine(Context context) {
        super(context);
    }

    public SlotMachine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.slot_machine;
    }

    @Override
    protected void initView() {
        progressText = findViewById(R.id.slot_machine_progress_text);
        progressBar = findViewById(R.id.slot_machine_progress);
        progressBar.setMax(FULL);
        showProgress(0);
    }

    /**
     * Starts following a room and shows its current wish (none: 0%) without rolling.
     */
    public void onRoomIn(String roomId, Wish wish) {
        this.roomId = roomId;
        stopRolling();
        wid = wish == null ? 0 : wish.wid;
        progress = wish == null ? 0 : clamp(wish.progress);
        showProgress(progress);
    }

    /**
     * Stops following the room; a room other than the followed one is ignored.
     */
    public void onRoomOut(String roomId) {
        if (this.roomId != null && !this.roomId.equals(roomId)) {
            return;
        }
        this.roomId = null;
        stopRolling();
        wid = 0;
        progress = 0;
        showProgress(0);
    }

    /**
     * A new wish replaces the current one; the reel rolls from 0 to its progress.
     */
    public void onWishChanged(Wish wish) {
        stopRolling();
        if (wish == null) {
            wid = 0;
            progress = 0;
            showProgress(0);
            return;
        }
        wid = wish.wid;
        progress = 0;
        showProgress(0);
        rollTo(clamp(wish.progress));
    }

    /**
     * Progress of a wish; the reel rolls to it when it is the current wish. The status is not
     * shown.
     */
    public void onWishStatusChanged(int wid, int progress, int status) {
        if (wid != this.wid) {
            return;
        }
        rollTo(clamp(progress));
    }

    private void rollTo(final int target) {
        int from = rollAnimator != null && rollAnimator.isRunning()
                ? (Integer) rollAnimator.getAnimatedValue() : progress;
        stopRolling();
        progress = target;
        if (from == target) {
            showProgress(target);
            return;
        }
        final boolean fulfilled = target >= FULL && from < FULL;
        rollAnimator = ValueAnimator.ofInt(from, target);
        rollAnimator.setDuration(ROLL_DURATION);
        rollAnimator.setInterpolator(new DecelerateInterpolator());
        rollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                showProgress(value);
                if (fulfilled && value >= FULL && animation.getAnimatedFraction() >= 1f) {
                    playPrizeSound();
                }
            }
        });
        rollAnimator.start();
    }

    private void stopRolling() {
        if (rollAnimator != null) {
            rollAnimator.removeAllUpdateListeners();
            rollAnimator.cancel();
            rollAnimator = null;
        }
    }

    private void showProgress(int value) {
        progressText.setText(getResources().getString(R.string.slot_machine_progress, value));
        progressBar.setProgress(value);
    }

    private void playPrizeSound() {
        if (PreferenceManager.getInstance().getSlotMachineSound() == 1) {
            MusicManager.getInstance().startLocalMusic(getContext(), "prize", R.raw.sound_prize, 0);
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(FULL, value));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRolling();
        showProgress(progress);
    }
}
