package com.pelvonor.chat.modules.chatroom.animation.interceplator;

import android.view.animation.Interpolator;

/**
 * Elastic easing: the value swings past its target like a released spring before it settles.
 * OUT overshoots at the end, IN winds up at the start, and any other type does both (in-out).
 * amplitude is the height of the swing (values below 1 count as 1) and period its length as a
 * share of the animation (0 picks 0.3, or 0.45 for in-out).
 */
public class ElasticInterpolator implements Interpolator {

    private static final double TWO_PI = 2 * Math.PI;

    private final EasingType.Type type;
    private final float amplitude;
    private final float period;

    public ElasticInterpolator(EasingType.Type type, float amplitude, float period) {
        this.type = type;
        this.amplitude = amplitude;
        this.period = period;
    }

    @Override
    public float getInterpolation(float t) {
        if (type == EasingType.Type.IN) {
            return in(t);
        } else if (type == EasingType.Type.OUT) {
            return out(t);
        } else {
            return inOut(t);
        }
    }

    private float in(float t) {
        if (t <= 0) return 0;
        if (t >= 1) return 1;
        float p = period == 0 ? 0.3f : period;
        float a = amplitude;
        double s = shift(a, p);
        if (a < 1) a = 1;
        t -= 1;
        return (float) -(a * Math.pow(2, 10 * t) * Math.sin((t - s) * TWO_PI / p));
    }

    private float out(float t) {
        if (t <= 0) return 0;
        if (t >= 1) return 1;
        float p = period == 0 ? 0.3f : period;
        float a = amplitude;
        double s = shift(a, p);
        if (a < 1) a = 1;
        return (float) (a * Math.pow(2, -10 * t) * Math.sin((t - s) * TWO_PI / p) + 1);
    }

    private float inOut(float t) {
        if (t <= 0) return 0;
        if (t >= 1) return 1;
        float p = period == 0 ? 0.45f : period;
        float a = amplitude;
        double s = shift(a, p);
        if (a < 1) a = 1;
        t = t * 2 - 1;
        if (t < 0) {
            return (float) (-0.5 * (a * Math.pow(2, 10 * t) * Math.sin((t - s) * TWO_PI / p)));
        }
        return (float) (a * Math.pow(2, -10 * t) * Math.sin((t - s) * TWO_PI / p) * 0.5 + 1);
    }

    /**
     * Phase shift that makes the curve start at 0 and end at 1.
     */
    private static double shift(float a, float p) {
        if (a < 1) {
            return p / 4;
        }
        return p / TWO_PI * Math.asin(1 / a);
    }
}
