package com.pelvonor.common.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

/**
 * Springy open and close of a menu panel: each child of the panel gets a {@link ZoomAnimation},
 * one after another. Opening ({@link ZoomAnimation.Direction#SHOW}) goes from the first child to
 * the last and overshoots like a released spring; closing ({@link ZoomAnimation.Direction#HIDE})
 * goes from the last child to the first and pulls back a little before it shrinks.
 */
public class SpringAnimation {

    /** Length of one child's animation. */
    private static final long DURATION = 300;
    /** Delay between the starts of two neighbouring children. */
    private static final long STAGGER = 50;
    /** How far the opening overshoots. */
    private static final float TENSION = 2f;

    private SpringAnimation() {
    }

    /**
     * Animates every child of the group that is not GONE; the group's own visibility is left to
     * the caller.
     */
    public static void startAnimations(ViewGroup viewGroup, ZoomAnimation.Direction direction,
                                       ZoomAnimation.ShapeOritention oritention) {
        if (viewGroup == null) {
            return;
        }
        boolean show = direction == ZoomAnimation.Direction.SHOW;
        int count = viewGroup.getChildCount();
        int order = 0;
        for (int i = 0; i < count; i++) {
            View child = viewGroup.getChildAt(show ? i : count - 1 - i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            ZoomAnimation animation = new ZoomAnimation(direction, oritention);
            animation.setDuration(DURATION);
            animation.setStartOffset(order * STAGGER);
            Interpolator interpolator = show ? new OvershootInterpolator(TENSION) : new AnticipateInterpolator(TENSION);
            animation.setInterpolator(interpolator);
            // A hidden child keeps its zero size until the animation starts.
            animation.setFillBefore(true);
            child.clearAnimation();
            child.startAnimation(animation);
            order++;
        }
    }
}
