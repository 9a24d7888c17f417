package com.pelvonor.chat.modules.room.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelvonor.chat.R;
import com.torvalia.qingshu.modules.me.AuthActivity;
import com.torvalia.qingshu.widgets.BindPhoneDialog;

/**
 * Shown when the server answers "no_auth": the action needs a verified account. "Verify" opens the
 * verification page ({@link AuthActivity}); when the server asks for the phone as well
 * (show_phone = 1) a second button binds the phone number right here ({@link BindPhoneDialog}).
 */
public class AuthDialog extends Dialog {

    private final TextView messageView;
    private final View bindPhoneButton;

    public AuthDialog(Context context) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_auth);
        setCanceledOnTouchOutside(true);

        messageView = findViewById(R.id.authDialogMessage);
        bindPhoneButton = findViewById(R.id.authDialogBindPhone);

        findViewById(R.id.authDialogGoAuth).setOnClickListener(v -> {
            dismiss();
            Context c = getContext();
            Intent intent = new Intent(c, AuthActivity.class);
            if (!(c instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            c.startActivity(intent);
        });
        bindPhoneButton.setOnClickListener(v -> {
            dismiss();
            new BindPhoneDialog(getContext()).show(
                    getContext().getString(R.string.widgets_extra_bind_phone_title),
                    getContext().getString(R.string.widgets_extra_bind_phone_hint));
        });
        findViewById(R.id.authDialogClose).setOnClickListener(v -> dismiss());
    }

    /**
     * @param showPhone whether to offer binding the phone number as well
     */
    public void show(boolean showPhone) {
        messageView.setText(showPhone ? R.string.widgets_extra_auth_message_phone : R.string.widgets_extra_auth_message);
        bindPhoneButton.setVisibility(showPhone ? View.VISIBLE : View.GONE);
        show();
    }
}
