package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import com.pelvonor.chat.R;

/**
 * The "3, 2, 1" shown when a PK is about to start. Each number pops in for a second; after the
 * last one the dialog closes itself, so the caller's dismiss listener switches the room into PK
 * mode. It cannot be cancelled.
 */
public class CountDownDialog extends AppCompatDialog {

    private static final int COUNT_FROM = 3;
    private static final long TICK_MILLIS = 1000;

    private final TextView numberView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int count;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (count <= 0) {
                if (isShowing()) {
                    dismiss();
                }
                return;
            }
            numberView.setText(String.valueOf(count));
            numberView.setScaleX(2f);
            numberView.setScaleY(2f);
            numberView.setAlpha(0f);
            numberView.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(300).start();
            count--;
            handler.postDelayed(this, TICK_MILLIS);
        }
    };

    public CountDownDialog(@NonNull Context context) {
        super(context, 0);
        setContentView(R.layout.dialog_pk_count_down);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setDimAmount(0.3f);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            window.setGravity(Gravity.CENTER);
        }
        numberView = findViewById(R.id.pk_count_down_number);
    }

    @Override
    public void show() {
        super.show();
        handler.removeCallbacks(tick);
        count = COUNT_FROM;
        handler.post(tick);
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(tick);
        super.dismiss();
    }
}
