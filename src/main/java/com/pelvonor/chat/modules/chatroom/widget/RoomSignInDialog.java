package com.pelvonor.chat.modules.chatroom.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.model.SignSuccessBean;

/**
 * Tells the user that the room check-in succeeded; its button or a touch outside closes it. The
 * check-in answer (bean) carries nothing that is shown.
 */
public class RoomSignInDialog extends Dialog {

    public RoomSignInDialog(Context context, SignSuccessBean bean) {
        super(context, R.style.dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (20 * density + 0.5f);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(12 * density);
        content.setBackground(background);

        TextView message = new TextView(context);
        message.setText("签到成功");
        message.setTextColor(Color.BLACK);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        message.setGravity(Gravity.CENTER);
        content.addView(message, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView okButton = new TextView(context);
        okButton.setText("确定");
        okButton.setTextColor(0xFFFF4D81);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        okButton.setGravity(Gravity.CENTER);
        int buttonPadding = (int) (10 * density + 0.5f);
        okButton.setPadding(buttonPadding, buttonPadding, buttonPadding, 0);
        okButton.setOnClickListener(v -> dismiss());
        content.addView(okButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(content);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.setLayout((int) (260 * density + 0.5f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
