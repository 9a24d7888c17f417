package com.pelvonor.chat.modules.room.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

/**
 * Asks for the password of a locked room when entering it was refused with need_password or
 * password_error. The dialog shows itself on construction; the typed password goes to the
 * callback, which retries the entry with it.
 */
public class EnterPasswordDialog extends Dialog {

    /**
     * Gets the password the user typed (never empty).
     */
    public interface IEnterPasswordCallBack {
        void onPassword(String password);
    }

    private final EditText inputView;

    /**
     * @param message    the server's message (why a password is asked for), shown under the title
     * @param cancelable whether back or a touch outside may close the dialog; the cancel button
     *                   closes it either way
     */
    public EnterPasswordDialog(Activity activity, String message, boolean cancelable, IEnterPasswordCallBack callBack) {
        super(activity, R.style.dialog);
        setContentView(R.layout.dialog_enter_password);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);

        TextView messageView = findViewById(R.id.enter_password_message);
        messageView.setText(message);
        inputView = findViewById(R.id.enter_password_input);

        findViewById(R.id.enter_password_cancel).setOnClickListener(v -> close());
        findViewById(R.id.enter_password_ok).setOnClickListener(v -> {
            String password = inputView.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                ToastUtils.getInstance().showToast(getContext(), getContext().getString(R.string.rs_password_empty));
                return;
            }
            close();
            if (callBack != null) {
                callBack.onPassword(password);
            }
        });

        if (!activity.isFinishing()) {
            show();
        }
    }

    private void close() {
        OtherUtils.hideSoftInputFromWindow(inputView);
        dismiss();
    }
}
