package com.pelvonor.chat.customview.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.pelvonor.chat.R;

/**
 * A one-line text input at the bottom of the screen with a send button, opened with the keyboard
 * up (used to write a comment or reply). Sending hands the text to the {@link OnSendListener} and
 * closes the dialog; an empty input sends nothing.
 */
public class CustomInputTextDialog extends Dialog {

    private final EditText inputView;
    private OnSendListener onSendListener;

    public CustomInputTextDialog(Context context) {
        super(context, R.style.InputDialog);
        setContentView(R.layout.dialog_custom_input_text);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        inputView = findViewById(R.id.custom_input_text);
        inputView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                send();
                return true;
            }
            return false;
        });
        findViewById(R.id.custom_input_send).setOnClickListener(v -> send());
    }

    public void setHint(CharSequence hint) {
        inputView.setHint(hint);
    }

    public void setOnSendListener(OnSendListener onSendListener) {
        this.onSendListener = onSendListener;
    }

    private void send() {
        CharSequence text = inputView.getText();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        CharSequence content = text.toString();
        if (onSendListener != null) {
            onSendListener.onSend(this, content);
        }
        inputView.setText("");
        dismiss();
    }

    @Override
    public void show() {
        super.show();
        inputView.requestFocus();
    }

    public interface OnSendListener {
        void onSend(CustomInputTextDialog dialog, CharSequence inputText);
    }
}
