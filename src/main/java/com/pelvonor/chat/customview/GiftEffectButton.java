package com.pelvonor.chat.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.utils.OtherUtils;

/**
 * The round send button of the send-gift dialog. It shows the selected gift and reports what the
 * finger does through {@link ActionListener#onAction(int)}:
 * <ul>
 * <li>{@link #ACTION_SEND} (1): a tap, one gift sent with the burst effect;</li>
 * <li>{@link #ACTION_PRESS} (2): a long press began, the repeated sends follow;</li>
 * <li>{@link #ACTION_COMBO_END} (3): the combo window ran out without another send;</li>
 * <li>{@link #ACTION_REPEAT_SEND} (4): one send of a held press, every {@value #REPEAT_INTERVAL} ms.</li>
 * </ul>
 * After each send a ring around the button counts down the combo window of
 * {@value #COMBO_WINDOW} ms; a send within it continues the combo. Without a gift the button does
 * nothing.
 */
public class GiftEffectButton extends FrameLayout {

    public interface ActionListener {
        void onAction(int action);
    }

    public static final int ACTION_SEND = 1;
    public static final int ACTION_PRESS = 2;
    public static final int ACTION_COMBO_END = 3;
    public static final int ACTION_REPEAT_SEND = 4;

    /** How long after a send another send still counts as the same combo. */
    public static final long COMBO_WINDOW = 3000;
    /** The pace of the sends while the button is held. */
    public static final long REPEAT_INTERVAL = 200;

    private final SimpleDraweeView giftView;
    private final TextView labelView;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    private final float ringWidth;

    private ActionListener actionListener;
    private String giftFilename;

    /** The part of the combo window left, 1 just after a send down to 0; 0 when no combo runs. */
    private float comboProgress;
    private ValueAnimator comboAnimator;
    private boolean pressing;
    private boolean longPressing;

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!pressing || giftFilename == null) {
                return;
            }
            longPressing = true;
            stopComboWindow(false);
            dispatchAction(ACTION_PRESS);
            repeatRunnable.run();
        }
    };

    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (!longPressing || giftFilename == null) {
                return;
            }
            dispatchAction(ACTION_REPEAT_SEND);
            pulse();
            postDelayed(this, REPEAT_INTERVAL);
        }
    };

    public GiftEffectButton(Context context) {
        this(context, null);
    }

    public GiftEffectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
        ringWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, getResources().getDisplayMetrics());

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(ringWidth);
        trackPaint.setColor(getResources().getColor(R.color.widgets_extra_gift_ring_track));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setColor(getResources().getColor(R.color.widgets_extra_pink));

        int padding = (int) (ringWidth * 3);
        giftView = new SimpleDraweeView(context);
        LayoutParams giftParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        giftParams.setMargins(padding, padding, padding, padding * 3);
        addView(giftView, giftParams);

        labelView = new TextView(context);
        labelView.setTextColor(Color.WHITE);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f);
        labelView.setGravity(Gravity.CENTER);
        labelView.setText(R.string.widgets_extra_gift_send);
        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        labelParams.bottomMargin = padding;
        addView(labelView, labelParams);
        setEnabled(false);
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Shows the gift of this file name, or none for null, which also stops a combo and a held
     * press without reporting them. animate pops the new gift up.
     */
    public void setGift(String filename, boolean animate) {
        boolean changed = filename == null ? giftFilename != null : !filename.equals(giftFilename);
        giftFilename = filename;
        if (filename == null) {
            stopPressing();
            stopComboWindow(false);
            giftView.setImageURI((String) null);
            setEnabled(false);
            return;
        }
        setEnabled(true);
        if (changed) {
            giftView.setImageURI(OtherUtils.getFileUrl(filename));
        }
        if (animate) {
            giftView.animate().cancel();
            giftView.setScaleX(0.6f);
            giftView.setScaleY(0.6f);
            giftView.animate().scaleX(1f).scaleY(1f).setDuration(250)
                    .setInterpolator(new OvershootInterpolator()).start();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || giftFilename == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressing = true;
                longPressing = false;
                setPressed(true);
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!pointInside(event.getX(), event.getY()) && !longPressing) {
                    // Sliding off before the long press cancels the tap.
                    stopPressing();
                }
                return true;
            case MotionEvent.ACTION_UP:
                boolean wasLongPress = longPressing;
                boolean wasPressing = pressing;
                stopPressing();
                if (wasLongPress) {
                    startComboWindow();
                } else if (wasPressing) {
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                boolean held = longPressing;
                stopPressing();
                if (held) {
                    startComboWindow();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (giftFilename != null && isEnabled()) {
            dispatchAction(ACTION_SEND);
            pulse();
            startComboWindow();
            return true;
        }
        return handled;
    }

    @Override
    protected void onDetachedFromWindow() {
        stopPressing();
        stopComboWindow(false);
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (comboProgress <= 0f) {
            return;
        }
        // The ring's stroke is centred on the oval, so the oval is inset by half the stroke.
        float size = Math.min(getWidth(), getHeight()) - ringWidth;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        ringRect.set(left, top, left + size, top + size);
        canvas.drawOval(ringRect, trackPaint);
        canvas.drawArc(ringRect, -90f, 360f * comboProgress, false, ringPaint);
    }

    private boolean pointInside(float x, float y) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        return x >= -slop && y >= -slop && x < getWidth() + slop && y < getHeight() + slop;
    }

    private void stopPressing() {
        pressing = false;
        longPressing = false;
        setPressed(false);
        removeCallbacks(longPressRunnable);
        removeCallbacks(repeatRunnable);
    }

    private void startComboWindow() {
        stopComboWindow(false);
        labelView.setText(R.string.widgets_extra_gift_combo);
        comboAnimator = ValueAnimator.ofFloat(1f, 0f);
        comboAnimator.setDuration(COMBO_WINDOW);
        comboAnimator.setInterpolator(new LinearInterpolator());
        comboAnimator.addUpdateListener(animation -> {
            comboProgress = (float) animation.getAnimatedValue();
            invalidate();
        });
        comboAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (comboAnimator == animation) {
                    comboAnimator = null;
                }
                if (!cancelled) {
                    stopComboWindow(true);
                }
            }
        });
        comboAnimator.start();
    }

    /**
     * Ends the combo window; reportEnd tells the listener that the combo is over.
     */
    private void stopComboWindow(boolean reportEnd) {
        ValueAnimator animator = comboAnimator;
        comboAnimator = null;
        if (animator != null) {
            animator.cancel();
        }
        boolean wasRunning = comboProgress > 0f || reportEnd;
        comboProgress = 0f;
        labelView.setText(R.string.widgets_extra_gift_send);
        invalidate();
        if (reportEnd && wasRunning) {
            dispatchAction(ACTION_COMBO_END);
        }
    }

    private void pulse() {
        animate().cancel();
        setScaleX(0.9f);
        setScaleY(0.9f);
        animate().scaleX(1f).scaleY(1f).setDuration(150).start();
    }

    private void dispatchAction(int action) {
        if (actionListener != null) {
            actionListener.onAction(action);
        }
    }
}
