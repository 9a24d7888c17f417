package com.pelvonor.chat.customview.textview;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Gives the text it covers a shadow (a glow when both offsets are 0), set with
 * {@link #setShadowLayer(float, float, float, int)} as on a Paint.
 */
public class ShadowColorSpan extends CharacterStyle implements UpdateAppearance {

    private float radius;
    private float dx;
    private float dy;
    private int color;

    public ShadowColorSpan() {
    }

    /**
     * The shadow's blur radius, offsets and colour; a radius of 0 means no shadow.
     */
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        this.radius = radius;
        this.dx = dx;
        this.dy = dy;
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        if (radius > 0) {
            tp.setShadowLayer(radius, dx, dy, color);
        }
    }
}
