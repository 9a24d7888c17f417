package com.pelvonor.chat.modules.turntable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * The lucky wheel of a room. On show it loads the wheel from {@value #ROUTE_WHEEL} (the prizes,
 * the price of a spin and the user's coins); "start" spends the price through
 * {@value #ROUTE_DRAW}, and the wheel turns until the prize the server drew stops under the
 * pointer, then the prize is told. Both requests carry the room and where the wheel was opened
 * from; a lack of coins is answered by the server's "no_coin", which opens the recharge popup.
 */
public class TurntableDialog extends Dialog {

    static final String ROUTE_WHEEL = "game/wheel";
    static final String ROUTE_DRAW = "game/wheel-draw";

    /** One prize on the wheel. */
    static final class Prize {
        final String id;
        final String name;

        Prize(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final TextView coinsView;
    private final TextView priceView;
    private final TextView startButton;
    private final TextView resultView;
    private final WheelView wheelView;

    private String roomId;
    private String createdIn;
    private boolean spinning;

    public TurntableDialog(Context context) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_turntable);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
        setCanceledOnTouchOutside(true);

        coinsView = findViewById(R.id.turntableCoins);
        priceView = findViewById(R.id.turntablePrice);
        startButton = findViewById(R.id.turntableStart);
        resultView = findViewById(R.id.turntableResult);
        wheelView = new WheelView(context);
        FrameLayout container = findViewById(R.id.turntableWheelContainer);
        container.addView(wheelView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        findViewById(R.id.turntableClose).setOnClickListener(v -> dismiss());
        startButton.setOnClickListener(v -> draw());
    }

    /**
     * Shows the wheel for this room, opened from createdIn (a {@link CreateInType} value).
     */
    public void show(String roomId, String createdIn) {
        this.roomId = roomId;
        this.createdIn = createdIn;
        show();
    }

    /**
     * Shows the wheel; without {@link #show(String, String)} it is the wheel of the room the user
     * is in.
     */
    @Override
    public void show() {
        if (TextUtils.isEmpty(roomId)) {
            RoomManager roomManager = RoomController.getInstance().getRoomManager();
            roomId = roomManager == null ? "" : roomManager.getRoomId();
        }
        if (TextUtils.isEmpty(createdIn)) {
            createdIn = CreateInType.ROOM.getValue();
        }
        super.show();
        resultView.setText("");
        loadWheel();
    }

    @Override
    public void dismiss() {
        wheelView.stop();
        spinning = false;
        super.dismiss();
    }

    private void loadWheel() {
        RequestUtil.Companion.getInstance().get(ROUTE_WHEEL)
                .addParam("room_id", roomId == null ? "" : roomId)
                .addParam("created_in", createdIn)
                .start((response, error) -> {
                    if (error == Request.ErrorCode.NO_ERROR && isShowing()) {
                        try {
                            bindWheel(new JSONObject(response).optJSONObject("data"));
                        } catch (JSONException e) {
                            ToastUtils.getInstance().showToast(getContext(), getContext().getString(R.string.server_error_tips));
                        }
                    }
                    return Unit.INSTANCE;
                });
    }

    private void bindWheel(JSONObject data) {
        if (data == null) {
            return;
        }
        List<Prize> prizes = new ArrayList<>();
        JSONArray list = data.optJSONArray("prize_list");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null) {
                    prizes.add(new Prize(item.optString("id"), item.optString("name")));
                }
            }
        }
        wheelView.setPrizes(prizes);
        coinsView.setText(getContext().getString(R.string.widgets_extra_my_coins,
                OtherUtils.format3Num(data.optLong("coins", 0))));
        priceView.setText(getContext().getString(R.string.widgets_extra_turntable_price, data.optInt("price", 0)));
        startButton.setEnabled(!prizes.isEmpty());
    }

    private void draw() {
        if (spinning || wheelView.prizes.isEmpty()) {
            return;
        }
        spinning = true;
        startButton.setEnabled(false);
        resultView.setText("");
        RequestUtil.Companion.getInstance().get(ROUTE_DRAW)
                .addParam("room_id", roomId == null ? "" : roomId)
                .addParam("created_in", createdIn)
                .start((response, error) -> {
                    if (!isShowing()) {
                        spinning = false;
                        return Unit.INSTANCE;
                    }
                    JSONObject data = null;
                    if (error == Request.ErrorCode.NO_ERROR) {
                        try {
                            data = new JSONObject(response).optJSONObject("data");
                        } catch (JSONException ignored) {
                            // Treated as a failed draw below.
                        }
                    }
                    if (data == null) {
                        spinning = false;
                        startButton.setEnabled(true);
                        return Unit.INSTANCE;
                    }
                    final JSONObject result = data;
                    int index = wheelView.indexOf(result.optString("prize_id"));
                    wheelView.spinTo(index, () -> {
                        spinning = false;
                        startButton.setEnabled(true);
                        String name = result.optString("name",
                                index >= 0 ? wheelView.prizes.get(index).name : "");
                        resultView.setText(getContext().getString(R.string.widgets_extra_turntable_result, name));
                        if (result.has("coins")) {
                            coinsView.setText(getContext().getString(R.string.widgets_extra_my_coins,
                                    OtherUtils.format3Num(result.optLong("coins", 0))));
                        }
                    });
                    return Unit.INSTANCE;
                });
    }

    /**
     * The wheel: one sector a prize, named along its middle, the first sector starting under the
     * pointer at the top and the rest following clockwise. The pointer does not turn.
     */
    static final class WheelView extends View {
        private final List<Prize> prizes = new ArrayList<>();
        private final Paint sectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        private final Path pointer = new Path();
        private final int[] colors;
        /** How far the wheel is turned clockwise, in degrees. */
        private float rotation;
        private ValueAnimator animator;

        WheelView(Context context) {
            super(context);
            colors = new int[]{
                    getResources().getColor(R.color.widgets_extra_wheel_light),
                    getResources().getColor(R.color.widgets_extra_wheel_dark)};
            textPaint.setColor(getResources().getColor(R.color.widgets_extra_text_dark));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f,
                    getResources().getDisplayMetrics()));
            pointerPaint.setColor(getResources().getColor(R.color.widgets_extra_pink));
        }

        void setPrizes(List<Prize> list) {
            prizes.clear();
            prizes.addAll(list);
            rotation = 0f;
            invalidate();
        }

        int indexOf(String prizeId) {
            for (int i = 0; i < prizes.size(); i++) {
                if (prizes.get(i).id.equals(prizeId)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Turns at least five rounds and stops with the sector at index under the pointer; an
         * unknown index stops anywhere. onEnd runs when it stands still.
         */
        void spinTo(int index, final Runnable onEnd) {
            stop();
            float sweep = 360f / Math.max(1, prizes.size());
            float target;
            if (index >= 0) {
                // Sector index's middle is at (index + 0.5) * sweep; turning by 360 minus that
                // brings it to the top.
                target = 360f - (index + 0.5f) * sweep;
            } else {
                target = (float) (Math.random() * 360f);
            }
            float current = rotation % 360f;
            float delta = target - current;
            if (delta < 0) {
                delta += 360f;
            }
            final float from = rotation;
            final float to = rotation + 5 * 360f + delta;
            animator = ValueAnimator.ofFloat(from, to);
            animator.setDuration(4000);
            animator.setInterpolator(new DecelerateInterpolator(2f));
            animator.addUpdateListener(a -> {
                rotation = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.addListener(new AnimatorListenerAdapter() {
                private boolean cancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    rotation = rotation % 360f;
                    if (!cancelled) {
                        onEnd.run();
                    }
                }
            });
            animator.start();
        }

        void stop() {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int size = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width : Math.min(width, height);
            setMeasuredDimension(width, size);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float size = Math.min(getWidth(), getHeight());
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float radius = size / 2f * 0.92f;
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            int count = prizes.size();
            if (count > 0) {
                float sweep = 360f / count;
                canvas.save();
                canvas.rotate(rotation, cx, cy);
                for (int i = 0; i < count; i++) {
                    // Canvas angles start at 3 o'clock; -90 puts sector 0's start at the top.
                    float start = -90f + i * sweep;
                    sectorPaint.setColor(colors[i % colors.length]);
                    if (count % 2 == 1 && i == count - 1 && count > 1) {
                        // An odd count would put two alike sectors side by side.
                        sectorPaint.setColor(Color.WHITE);
                    }
                    canvas.drawArc(oval, start, sweep, true, sectorPaint);
                    canvas.save();
                    canvas.rotate(i * sweep + sweep / 2f, cx, cy);
                    canvas.drawText(prizes.get(i).name, cx, cy - radius * 0.7f, textPaint);
                    canvas.restore();
                }
                canvas.restore();
            }
            float pointerSize = radius * 0.12f;
            pointer.reset();
            pointer.moveTo(cx - pointerSize, cy - radius - pointerSize * 0.4f);
            pointer.lineTo(cx + pointerSize, cy - radius - pointerSize * 0.4f);
            pointer.lineTo(cx, cy - radius + pointerSize * 1.2f);
            pointer.close();
            canvas.drawPath(pointer, pointerPaint);
        }
    }
}
