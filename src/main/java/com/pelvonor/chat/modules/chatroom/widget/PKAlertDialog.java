package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;

/**
 * Two-button confirmation of the PK screens (for example "quit the PK?"), made with
 * {@link Builder}. Each button closes the dialog and then runs its listener. With the
 * "do not remind again" box shown and ticked, the dialog remembers the choice for its title and
 * later {@link #show()} calls do nothing.
 */
public class PKAlertDialog extends AppCompatDialog {

    private static final String PREFERENCES = "do_not_remind_again";

    private final SharedPreferences preferences;
    private final CheckBox doNotRemindView;
    private String rememberKey;

    private PKAlertDialog(@NonNull Context context) {
        super(context, 0);
        setContentView(R.layout.dialog_pk_alert);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            int margin = ScreenUtil.dip2px(40);
            window.getDecorView().setPadding(margin, 0, margin, 0);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            window.setWindowAnimations(R.style.JifenTaskDialog);
        }
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        doNotRemindView = findViewById(R.id.pk_alert_do_not_remind);
    }

    @Override
    public void show() {
        if (rememberKey != null && doNotRemindView.getVisibility() == View.VISIBLE
                && preferences.getBoolean(rememberKey, false)) {
            return;
        }
        super.show();
    }

    private void onButton(View.OnClickListener listener, View view) {
        if (rememberKey != null && doNotRemindView.getVisibility() == View.VISIBLE && doNotRemindView.isChecked()) {
            preferences.edit().putBoolean(rememberKey, true).apply();
        }
        dismiss();
        if (listener != null) {
            listener.onClick(view);
        }
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;
        private boolean showDoNotRemindAgain;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleRes) {
            this.title = context.getString(titleRes);
            return this;
        }

        public Builder setMessage(int messageRes) {
            this.message = context.getString(messageRes);
            return this;
        }

        public Builder setPositiveButtonText(int textRes, View.OnClickListener listener) {
            this.positiveText = context.getString(textRes);
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButtonText(int textRes, View.OnClickListener listener) {
            this.negativeText = context.getString(textRes);
            this.negativeListener = listener;
            return this;
        }

        public Builder isShowDoNotRemindAgainCheckBox(boolean show) {
            this.showDoNotRemindAgain = show;
            return this;
        }

        public PKAlertDialog build() {
            PKAlertDialog dialog = new PKAlertDialog(context);
            TextView titleView = dialog.findViewById(R.id.pk_alert_title);
            TextView messageView = dialog.findViewById(R.id.pk_alert_message);
            TextView positiveView = dialog.findViewById(R.id.pk_alert_positive);
            TextView negativeView = dialog.findViewById(R.id.pk_alert_negative);
            titleView.setText(title);
            titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
            messageView.setText(message);
            messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
            positiveView.setText(positiveText);
            positiveView.setVisibility(positiveText == null ? View.GONE : View.VISIBLE);
            positiveView.setOnClickListener(v -> dialog.onButton(positiveListener, v));
            negativeView.setText(negativeText);
            negativeView.setVisibility(negativeText == null ? View.GONE : View.VISIBLE);
            negativeView.setOnClickListener(v -> dialog.onButton(negativeListener, v));
            dialog.doNotRemindView.setVisibility(showDoNotRemindAgain ? View.VISIBLE : View.GONE);
            dialog.rememberKey = "pk_alert_" + (title == null ? "" : title.toString());
            return dialog;
        }
    }
}
