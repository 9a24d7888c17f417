/*
 * Draws a heart icon at a set center point. Each addHeart call adds a copy that grows, is tilted
 * by one of three angles and fades out. onDraw drives the frames itself: while any growing heart
 * remains, it schedules invalidate again after 24 ms. Each frame advances scale and alpha by the
 * steps computed in setDurationAndMaxScale. The static icon drawn on top shows the enabled and
 * pressed state, and the draw center is 0,0 until setDrawCenter is called.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvonor.chat.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HeartWaveView extends View {

    private Bitmap bitmap;
    private Bitmap pressedBitmap;
    private Paint paint;
    private Matrix matrix;

    private int drawCenterX, drawCenterY;
    private List<Heart> datas;
    private int alphaStep;
    private float scaleStep;
    /**
     * addHeart cycles through these angles in order: 0, 345, 15, then 0 again.
     */
    private static final float[] randomRotates = new float[]{0f, 345f, 15f};
    private long count;

    public HeartWaveView(@NonNull Context context) {
        this(context, null);
    }

    public HeartWaveView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeartWaveView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        datas = new ArrayList<>();
        matrix = new Matrix();
        paint = new Paint();
        paint.setAntiAlias(true);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zhuli);
        pressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zhuli_press);
        setDurationAndMaxScale(480, 2.4f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An explicit iterator is used so that faded hearts can be removed during the loop.
        for (Iterator<Heart> iterator = datas.iterator();iterator.hasNext();) {
            Heart data = iterator.next();
            paint.setAlpha(data.alpha);
            matrix.setScale(data.scale, data.scale);
            // Rotates around the center of the scaled bitmap, then moves that center onto the draw
            // center.
            matrix.postRotate(data.rotate, bitmap.getWidth() * data.scale / 2f, bitmap.getHeight() * data.scale / 2f);
            matrix.postTranslate(drawCenterX - bitmap.getWidth() * data.scale / 2f, drawCenterY - bitmap.getHeight() * data.scale / 2f);
            canvas.drawBitmap(bitmap, matrix, paint);
            // A heart is drawn once at alpha 0 and then removed on that same frame.
            if (data.alpha == 0) {
                iterator.remove();
            } else {
                data.scale += scaleStep;
                data.alpha -= alphaStep;
                // Clamping to 0 ensures the removal check above is eventually met.
                if (data.alpha < 0) {
                    data.alpha = 0;
                }
            }
        }
        // The pressed image is used only when the view is enabled and pressed; a disabled view
        // draws the normal image at alpha 125.
        if (isEnabled()) {
            paint.setAlpha(255);
            if (isPressed()) {
                canvas.drawBitmap(pressedBitmap, drawCenterX - pressedBitmap.getWidth() / 2, drawCenterY - pressedBitmap.getHeight() / 2, paint);
            } else {
                canvas.drawBitmap(bitmap, drawCenterX - bitmap.getWidth() / 2, drawCenterY - bitmap.getHeight() / 2, paint);
            }
        } else {
            paint.setAlpha(125);
            canvas.drawBitmap(bitmap, drawCenterX - bitmap.getWidth() / 2, drawCenterY - bitmap.getHeight() / 2, paint);
        }
        // The frame loop stops once the list is empty, so an idle view does not keep redrawing.
        if (!datas.isEmpty()) {
            postDelayed(this::invalidate, 24);
        }
    }

    public void setDurationAndMaxScale(long durationMillis, float maxScale) {
        // Both steps assume 24 ms frames, and durationMillis must be at least 24 so the integer
        // divisor is not zero. Example: 480 and 2.4 give 20 frames; alphaStep = (int)(255 / 20 +
        // 0.5) = 12, so alpha reaches 0 after about 22 frames, and scaleStep = 0.12.
        alphaStep = (int) (255 / (durationMillis / 24) + 0.5f);
        scaleStep = maxScale / (durationMillis / 24f);
    }

    public void setDrawCenter(int drawCenterX, int drawCenterY) {
        this.drawCenterX = drawCenterX;
        this.drawCenterY = drawCenterY;
        postInvalidate();
    }

    public void addHeart() {
        datas.add(new Heart(randomRotates[(int) (count++ % 3)]));
        // Only the first heart needs to start the frame loop; later hearts join the loop that is
        // already running.
        if (datas.size() == 1) {
            postInvalidate();
        }
    }

    /**
     * Each heart's state is changed in place on every frame by onDraw.
     */
    private class Heart {
        int alpha;
        float scale;
        float rotate;

        private Heart(float rotate) {
            alpha = 255;
            scale = 1;
            this.rotate = rotate;
        }
    }

}
