package com.pelvonor.chat.modules.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvonor.chat.R;

/**
 * A centred one-button dialog: title, message, an optional "do not remind again" check box and a
 * single button.
 * <p>
 * The button closes the dialog and then reports to {@link OnSelectedListener} whether the check
 * box is ticked (false when it is hidden). Closing with the back key or a tap outside reports
 * nothing.
 * <p>
 * Dialogs are made with {@code AlertDialog.Builder(context)...build()}. {@link #Builder(Context)}
 * is a static factory so the same call compiles from Java and Kotlin; the Builder class's own
 * constructor is kept package-private so the Kotlin call is not ambiguous.
 */
public class AlertDialog extends Dialog {

    public interface OnSelectedListener {
        /**
         * @param checked whether the "do not remind again" box is ticked
         */
        void onSelected(boolean checked);
    }

    public static Builder Builder(Context context) {
        return new Builder(context);
    }

    private final CharSequence title;
    private final CharSequence message;
    private final int messageGravity;
    private final CharSequence buttonText;
    private final boolean showNoLongerCheckBox;
    private final boolean noLongerChecked;
    private final OnSelectedListener listener;

    private AlertDialog(Builder builder) {
        super(builder.context, R.style.dialog);
        title = builder.title;
        message = builder.message;
        messageGravity = builder.messageGravity;
        buttonText = builder.buttonText;
        showNoLongerCheckBox = builder.showNoLongerCheckBox;
        noLongerChecked = builder.noLongerChecked;
        listener = builder.listener;
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widgets_alertdialog);

        TextView titleView = findViewById(R.id.alert_dialog_title);
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

        TextView messageView = findViewById(R.id.alert_dialog_message);
        messageView.setGravity(messageGravity);
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);

        CheckBox checkBox = findViewById(R.id.alert_dialog_no_longer);
        checkBox.setVisibility(showNoLongerCheckBox ? View.VISIBLE : View.GONE);
        checkBox.setChecked(noLongerChecked);

        TextView button = findViewById(R.id.alert_dialog_button);
        button.setText(TextUtils.isEmpty(buttonText) ? getContext().getString(R.string.iknow) : buttonText);
        button.setOnClickListener(v -> {
            boolean checked = checkBox.getVisibility() == View.VISIBLE && checkBox.isChecked();
            dismiss();
            if (listener != null) {
                listener.onSelected(checked);
            }
        });
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private int messageGravity = Gravity.CENTER;
        private CharSequence buttonText;
        private boolean cancelable = true;
        private boolean showNoLongerCheckBox;
        private boolean noLongerChecked;
        private OnSelectedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleRes) {
            return setTitle(context.getString(titleRes));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int messageRes) {
            return setMessage(context.getString(messageRes));
        }

        /**
         * Gravity of the message text, centred by default.
         */
        public Builder setMessageGravity(int gravity) {
            this.messageGravity = gravity;
            return this;
        }

        public Builder setButtonText(CharSequence text) {
            this.buttonText = text;
            return this;
        }

        public Builder setButtonText(int textRes) {
            return setButtonText(context.getString(textRes));
        }

        /**
         * Whether the back key and a tap outside close the dialog; true by default.
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * @param visible whether the "do not remind again" box is shown
         * @param checked whether it starts ticked
         */
        public Builder setNoLongerCheckBoxStatus(boolean visible, boolean checked) {
            this.showNoLongerCheckBox = visible;
            this.noLongerChecked = checked;
            return this;
        }

        public Builder setOnSelectedListener(OnSelectedListener listener) {
            this.listener = listener;
            return this;
        }

        public AlertDialog build() {
            return new AlertDialog(this);
        }
    }
}
