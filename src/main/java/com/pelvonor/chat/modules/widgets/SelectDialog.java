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
 * A centred two-button dialog: title, message, an optional "do not remind again" check box, a
 * negative button (left) and a positive button (right).
 * <p>
 * Both buttons close the dialog and then report to {@link OnSelectedListener}: which is 0 for the
 * negative and 1 for the positive button, and checked is the state of the check box (false when it
 * is hidden). Closing with the back key or a tap outside reports nothing.
 * <p>
 * Dialogs are made with {@code SelectDialog.Builder(context)...build()}. {@link #Builder(Context)}
 * is a static factory so the same call compiles from Java and Kotlin; the Builder class's own
 * constructor is kept package-private so the Kotlin call is not ambiguous.
 */
public class SelectDialog extends Dialog {

    public interface OnSelectedListener {
        /**
         * @param which   0 for the negative button, 1 for the positive one
         * @param checked whether the "do not remind again" box is ticked
         */
        void onSelected(int which, boolean checked);
    }

    public static Builder Builder(Context context) {
        return new Builder(context);
    }

    private CharSequence title;
    private CharSequence message;
    private int messageGravity;
    private CharSequence positiveText;
    private CharSequence negativeText;
    private boolean showNoLongerCheckBox;
    private boolean noLongerChecked;
    private OnSelectedListener listener;

    private TextView messageView;

    private SelectDialog(Builder builder) {
        super(builder.context, R.style.dialog);
        title = builder.title;
        message = builder.message;
        messageGravity = builder.messageGravity;
        positiveText = builder.positiveText;
        negativeText = builder.negativeText;
        showNoLongerCheckBox = builder.showNoLongerCheckBox;
        noLongerChecked = builder.noLongerChecked;
        listener = builder.listener;
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widgets_selectdialog);
        Context context = getContext();

        TextView titleView = findViewById(R.id.select_dialog_title);
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

        messageView = findViewById(R.id.select_dialog_message);
        messageView.setGravity(messageGravity);
        showMessage();

        CheckBox checkBox = findViewById(R.id.select_dialog_no_longer);
        checkBox.setVisibility(showNoLongerCheckBox ? View.VISIBLE : View.GONE);
        checkBox.setChecked(noLongerChecked);

        TextView negative = findViewById(R.id.select_dialog_negative);
        negative.setText(TextUtils.isEmpty(negativeText) ? context.getString(R.string.cancel) : negativeText);
        negative.setOnClickListener(v -> select(0, checkBox));

        TextView positive = findViewById(R.id.select_dialog_positive);
        positive.setText(TextUtils.isEmpty(positiveText) ? context.getString(R.string.widgets_confirm) : positiveText);
        positive.setOnClickListener(v -> select(1, checkBox));
    }

    private void select(int which, CheckBox checkBox) {
        boolean checked = checkBox.getVisibility() == View.VISIBLE && checkBox.isChecked();
        dismiss();
        if (listener != null) {
            listener.onSelected(which, checked);
        }
    }

    /**
     * Replaces the message; a dialog on screen shows the new one at once.
     */
    public void setMessage(CharSequence message) {
        this.message = message;
        if (messageView != null) {
            showMessage();
        }
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    private void showMessage() {
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private int messageGravity = Gravity.CENTER;
        private CharSequence positiveText;
        private CharSequence negativeText;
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

        public Builder setPositiveButtonText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder setPositiveButtonText(int textRes) {
            return setPositiveButtonText(context.getString(textRes));
        }

        public Builder setNegativeButtonText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder setNegativeButtonText(int textRes) {
            return setNegativeButtonText(context.getString(textRes));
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

        public SelectDialog build() {
            return new SelectDialog(this);
        }
    }
}
