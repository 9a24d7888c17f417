package com.pelvonor.chat.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvonor.chat.R;

/**
 * Asks before coins are spent on unlocking a private photo or video: the price text, a
 * "don't ask again" box and a Yes and a No button. Either button closes the dialog; Yes then runs
 * its listener, which reads {@link #getSelect()} to remember the choice.
 * <p>
 * Use: {@code setText}, {@code setYesClickListener}, then {@code show()} and {@code showDialog()}
 * (which sizes the window once it is shown).
 */
public class PromptPayView extends Dialog {

    private final TextView textView;
    private final CheckBox noLongerBox;
    private View.OnClickListener yesClickListener;

    public PromptPayView(Context context) {
        super(context, R.style.dialog);
        setContentView(R.layout.customview_prompt_pay_view);
        setCanceledOnTouchOutside(true);
        textView = findViewById(R.id.prompt_pay_text);
        noLongerBox = findViewById(R.id.prompt_pay_no_longer);
        findViewById(R.id.prompt_pay_yes).setOnClickListener(v -> {
            dismiss();
            if (yesClickListener != null) {
                yesClickListener.onClick(v);
            }
        });
        findViewById(R.id.prompt_pay_no).setOnClickListener(v -> dismiss());
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setYesClickListener(View.OnClickListener listener) {
        this.yesClickListener = listener;
    }

    /**
     * Whether "don't ask again" is ticked.
     */
    public boolean getSelect() {
        return noLongerBox.isChecked();
    }

    /**
     * Lays the shown dialog out in the middle of the screen at 80% of its width.
     */
    public void showDialog() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8f);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
    }
}
