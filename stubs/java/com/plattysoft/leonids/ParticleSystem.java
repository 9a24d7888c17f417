/* Stand-in for Leonids (com.plattysoft.leonids, not served): oneShot bursts ImageViews from the emitter's centre inside the parent, animated by a ValueAnimator and removed when done. */
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import java.util.Random;

public class ParticleSystem {
    private final ViewGroup parent;
    private final Resources res;
    private final int maxParticles;
    private final int[] drawableIds;
    private final long timeToLive;
    private final float dp;
    private final Random random = new Random();

    private float minScale = 1f, maxScale = 1f;
    private float minSpeed, maxSpeed; // dp per ms
    private int minAngle, maxAngle; // degrees, 0 = right, 90 = down
    private float acceleration; // dp per ms^2
    private int accelerationAngle;
    private float minRotationSpeed, maxRotationSpeed; // degrees per second
    private long fadeOutDuration;
    private Interpolator fadeOutInterpolator = new LinearInterpolator();

    public ParticleSystem(ViewGroup parent, Resources res, int maxParticles, int[] drawableIds, long timeToLive) {
        this.parent = parent;
        this.res = res;
        this.maxParticles = maxParticles;
        this.drawableIds = drawableIds;
        this.timeToLive = timeToLive;
        this.dp = res.getDisplayMetrics().density;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
        return this;
    }

    public ParticleSystem setSpeedModuleAndAngleRange(float minSpeed, float maxSpeed, int minAngle, int maxAngle) {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        this.acceleration = acceleration;
        this.accelerationAngle = angle;
        return this;
    }

    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        this.minRotationSpeed = minRotationSpeed;
        this.maxRotationSpeed = maxRotationSpeed;
        return this;
    }

    public ParticleSystem setFadeOut(long duration, Interpolator interpolator) {
        this.fadeOutDuration = duration;
        this.fadeOutInterpolator = interpolator;
        return this;
    }

    /** Emits numParticles at once from the centre of emitter; time runs through the given interpolator. */
    public void oneShot(View emitter, int numParticles, Interpolator interpolator) {
        int[] parentLoc = new int[2];
        int[] emitterLoc = new int[2];
        parent.getLocationInWindow(parentLoc);
        emitter.getLocationInWindow(emitterLoc);
        float cx = emitterLoc[0] - parentLoc[0] + emitter.getWidth() / 2f;
        float cy = emitterLoc[1] - parentLoc[1] + emitter.getHeight() / 2f;
        int count = Math.min(numParticles, maxParticles);
        for (int i = 0; i < count; i++) {
            launch(cx, cy, interpolator);
        }
    }

    private float range(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    private void launch(float cx, float cy, Interpolator interpolator) {
        Drawable drawable = res.getDrawable(drawableIds[random.nextInt(drawableIds.length)], null);
        ImageView view = new ImageView(parent.getContext());
        view.setImageDrawable(drawable);
        int w = Math.max(drawable.getIntrinsicWidth(), 0);
        int h = Math.max(drawable.getIntrinsicHeight(), 0);
        parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final float x0 = cx - w / 2f;
        final float y0 = cy - h / 2f;
        double angle = Math.toRadians(range(minAngle, maxAngle));
        float speed = range(minSpeed, maxSpeed) * dp;
        final float vx = (float) (speed * Math.cos(angle));
        final float vy = (float) (speed * Math.sin(angle));
        double accAngle = Math.toRadians(accelerationAngle);
        final float ax = (float) (acceleration * dp * Math.cos(accAngle));
        final float ay = (float) (acceleration * dp * Math.sin(accAngle));
        final float rotationSpeed = range(minRotationSpeed, maxRotationSpeed);
        float scale = range(minScale, maxScale);
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setX(x0);
        view.setY(y0);

        ValueAnimator animator = ValueAnimator.ofFloat(0f, timeToLive);
        animator.setDuration(timeToLive);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            view.setX(x0 + vx * t + ax * t * t / 2f);
            view.setY(y0 + vy * t + ay * t * t / 2f);
            view.setRotation(rotationSpeed * t / 1000f);
            long fadeStart = timeToLive - fadeOutDuration;
            if (fadeOutDuration > 0 && t > fadeStart) {
                float f = Math.min(1f, (t - fadeStart) / fadeOutDuration);
                view.setAlpha(1f - fadeOutInterpolator.getInterpolation(f));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                parent.removeView(view);
            }
        });
        animator.start();
    }
}
