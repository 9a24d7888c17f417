package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.pelvonor.chat.R;

import java.util.LinkedList;

/**
 * Announces a dragon ball draw: when a room's dragon ball bursts, the winner's message (already
 * styled by the caller) bursts onto the screen, stays {@link #SHOW_TIME} ms and fades out.
 * Messages that arrive while one is on screen wait their turn. The view is GONE while it has
 * nothing to show.
 */
public class DragonBallBoomAnimationView extends CustomBaseViewRelative {

    private static final long SHOW_TIME = 3000;

    private TextView messageView;
    private final LinkedList<CharSequence> messages = new LinkedList<>();
    private boolean playing;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideMessage();
        }
    };

    public DragonBallBoomAnimationView(Context context) {
        super(context);
    }

    public DragonBallBoomAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dragon_ball_boom_animation_view;
    }

    @Override
    protected void initView() {
        messageView = findViewById(R.id.dragon_ball_boom_text);
        setVisibility(GONE);
    }

    /**
     * Queues a message; it shows at once when nothing else is on screen.
     */
    public void addMessage(CharSequence message) {
        if (message == null || message.length() == 0) return;
        messages.add(message);
        if (!playing) {
            showNext();
        }
    }

    private void showNext() {
        CharSequence message = messages.poll();
        if (message == null) {
            playing = false;
            setVisibility(GONE);
            return;
        }
        playing = true;
        setVisibility(VISIBLE);
        messageView.setText(message);
        // The message bursts out of the ball: it grows from a fifth of its size past full size
        // and settles, fading in.
        AnimationSet boom = new AnimationSet(false);
        ScaleAnimation scale = new ScaleAnimation(0.2f, 1f, 0.2f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setInterpolator(new OvershootInterpolator(2f));
        boom.addAnimation(scale);
        boom.addAnimation(new AlphaAnimation(0f, 1f));
        boom.setDuration(500);
        messageView.startAnimation(boom);
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, SHOW_TIME);
    }

    private void hideMessage() {
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(300);
        fade.setFillAfter(true);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                messageView.clearAnimation();
                showNext();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        messageView.startAnimation(fade);
    }

    /**
     * Leaving the room drops the messages still waiting.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(hideRunnable);
        messages.clear();
        messageView.clearAnimation();
        playing = false;
        setVisibility(View.GONE);
    }
}
