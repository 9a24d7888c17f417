package com.pelvonor.chat.modules.chatroom.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.model.TeacherWinSuccessBean;

/**
 * Confirms a claimed invite-winner prize: what was received and the server's note about it.
 */
public class RoomTeacherWinSuccessDialog extends Dialog {

    public RoomTeacherWinSuccessDialog(Context context, TeacherWinSuccessBean data) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_teacher_win);
        setCanceledOnTouchOutside(true);

        TextView titleView = findViewById(R.id.teacher_win_title);
        TextView prizeView = findViewById(R.id.teacher_win_prize);
        TextView textView = findViewById(R.id.teacher_win_text);
        TextView button = findViewById(R.id.teacher_win_button);
        findViewById(R.id.teacher_win_avatar).setVisibility(View.GONE);
        findViewById(R.id.teacher_win_nickname).setVisibility(View.GONE);

        titleView.setText(R.string.rs_teacher_win_success);
        String prize = data == null ? null : data.getPrize_text();
        String text = data == null ? null : data.getText();
        prizeView.setText(prize);
        prizeView.setVisibility(TextUtils.isEmpty(prize) ? View.GONE : View.VISIBLE);
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        button.setText(R.string.rs_i_know);
        button.setOnClickListener(v -> dismiss());
    }
}
