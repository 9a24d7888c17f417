package com.pelvonor.chat.modules.room.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.utils.OtherUtils;

/**
 * Walks a new anchor to the daily-task icon of the live room once the new-anchor gift was
 * received: the screen dims, a ring marks the icon, and a card says what the tasks give (points
 * that can be exchanged for money) and opens the task page. The card follows the task state the
 * room reports while it is open (0 or 2 not started, 1 in progress, 3 done).
 */
public class TaskAndExchargeGuideDialog extends Dialog {

    private final Activity activity;
    private final FrameLayout rootLayout;
    private final View ringView;
    private final LinearLayout cardView;
    private final TextView messageView;
    private final TextView goView;

    public TaskAndExchargeGuideDialog(Activity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
        setCanceledOnTouchOutside(true);

        rootLayout = new FrameLayout(activity);
        rootLayout.setBackgroundColor(0x99000000);
        rootLayout.setOnClickListener(v -> dismiss());

        ringView = new View(activity);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setStroke(OtherUtils.dpToPx(2), Color.WHITE);
        ring.setColor(0x33FFFFFF);
        ringView.setBackground(ring);
        ringView.setOnClickListener(v -> openTasks());
        rootLayout.addView(ringView, new FrameLayout.LayoutParams(0, 0));

        cardView = new LinearLayout(activity);
        cardView.setOrientation(LinearLayout.VERTICAL);
        int padding = OtherUtils.dpToPx(16);
        cardView.setPadding(padding, padding, padding, padding);
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(Color.WHITE);
        cardBackground.setCornerRadius(OtherUtils.dpToPx(10));
        cardView.setBackground(cardBackground);
        cardView.setClickable(true);

        messageView = new TextView(activity);
        messageView.setTextColor(0xff333333);
        messageView.setTextSize(14);
        messageView.setLineSpacing(OtherUtils.dpToPx(3), 1f);
        cardView.addView(messageView);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        TextView okView = button(activity, R.string.rs_i_know, 0xff999999);
        okView.setOnClickListener(v -> dismiss());
        goView = button(activity, R.string.rs_guide_go_task, 0xffff4d81);
        goView.setOnClickListener(v -> openTasks());
        buttons.addView(okView);
        buttons.addView(goView);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsParams.topMargin = OtherUtils.dpToPx(10);
        cardView.addView(buttons, buttonsParams);

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = OtherUtils.dpToPx(24);
        cardParams.leftMargin = margin;
        cardParams.rightMargin = margin;
        rootLayout.addView(cardView, cardParams);

        setContentView(rootLayout);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    private static TextView button(Activity activity, int textRes, int color) {
        TextView view = new TextView(activity);
        view.setText(textRes);
        view.setTextColor(color);
        view.setTextSize(15);
        int padding = OtherUtils.dpToPx(10);
        view.setPadding(padding * 2, padding, padding, padding);
        return view;
    }

    /**
     * Marks the task icon and shows the card for the given task state. The icon must be laid out;
     * without it the card shows in the middle of the screen.
     */
    public void show(View taskIconView, int status) {
        if (activity.isFinishing()) {
            return;
        }
        updateJifenTaskLayoutStatus(status);
        show();
        rootLayout.post(() -> placeAround(taskIconView));
    }

    private void placeAround(View taskIconView) {
        FrameLayout.LayoutParams cardParams = (FrameLayout.LayoutParams) cardView.getLayoutParams();
        if (taskIconView == null || taskIconView.getWidth() == 0 || taskIconView.getVisibility() != View.VISIBLE) {
            ringView.setVisibility(View.GONE);
            cardParams.gravity = Gravity.CENTER;
            cardView.setLayoutParams(cardParams);
            return;
        }
        int[] iconLocation = new int[2];
        taskIconView.getLocationOnScreen(iconLocation);
        int[] rootLocation = new int[2];
        rootLayout.getLocationOnScreen(rootLocation);
        int extra = OtherUtils.dpToPx(6);
        int size = Math.max(taskIconView.getWidth(), taskIconView.getHeight()) + extra * 2;
        FrameLayout.LayoutParams ringParams = (FrameLayout.LayoutParams) ringView.getLayoutParams();
        ringParams.width = size;
        ringParams.height = size;
        ringParams.leftMargin = iconLocation[0] - rootLocation[0] + taskIconView.getWidth() / 2 - size / 2;
        ringParams.topMargin = iconLocation[1] - rootLocation[1] + taskIconView.getHeight() / 2 - size / 2;
        ringView.setLayoutParams(ringParams);
        ringView.setVisibility(View.VISIBLE);
        cardParams.gravity = Gravity.TOP;
        cardParams.topMargin = ringParams.topMargin + size + OtherUtils.dpToPx(12);
        cardView.setLayoutParams(cardParams);
    }

    /**
     * The daily task state changed while the guide is open.
     */
    public void updateJifenTaskLayoutStatus(int status) {
        switch (status) {
            case 1:
                messageView.setText(R.string.rs_guide_task_running);
                goView.setVisibility(View.VISIBLE);
                break;
            case 3:
                messageView.setText(R.string.rs_guide_task_done);
                goView.setVisibility(View.GONE);
                break;
            default:
                messageView.setText(R.string.rs_guide_task_start);
                goView.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void openTasks() {
        dismiss();
        activity.startActivity(new Intent(activity, RoomTaskActivity.class));
    }
}
