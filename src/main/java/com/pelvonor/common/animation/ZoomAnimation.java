package com.pelvonor.common.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Zooms one view in or out along one axis: {@link Direction#SHOW} grows it from nothing to its
 * full size while it fades in, {@link Direction#HIDE} shrinks it back to nothing while it fades
 * out. {@link ShapeOritention#VERTICAL} scales the height, {@link ShapeOritention#HORIZONTAL} the
 * width, both about the view's centre.
 * <p>
 * The scale follows the interpolated time, so an overshooting interpolator lets the view swell
 * past its size before it settles (see {@link SpringAnimation}); the alpha never goes above 1.
 */
public class ZoomAnimation extends Animation {

    public enum Direction {
        /** grow from nothing to full size */
        SHOW,
        /** shrink from full size to nothing */
        HIDE
    }

    public enum ShapeOritention {
        /** scale the height */
        VERTICAL,
        /** scale the width */
        HORIZONTAL
    }

    private final Direction direction;
    private final ShapeOritention oritention;
    private float pivotX;
    private float pivotY;

    public ZoomAnimation(Direction direction, ShapeOritention oritention) {
        this.direction = direction;
        this.oritention = oritention;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        pivotX = width / 2f;
        pivotY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float scale = direction == Direction.SHOW ? interpolatedTime : 1f - interpolatedTime;
        if (scale < 0f) {
            scale = 0f;
        }
        if (oritention == ShapeOritention.VERTICAL) {
            t.getMatrix().setScale(1f, scale, pivotX, pivotY);
        } else {
            t.getMatrix().setScale(scale, 1f, pivotX, pivotY);
        }
        t.setAlpha(Math.min(1f, scale));
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
