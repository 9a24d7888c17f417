package com.pelvonor.chat.modules.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvonor.chat.R;

/**
 * A centred dialog with a title, one text field and a cancel and a confirm button.
 * <p>
 * Both buttons close the dialog and then report to {@link OnSelectedListener}: which is 0 for
 * cancel and 1 for confirm, text is what the field holds. The keyboard opens with the dialog.
 * <p>
 * Dialogs are made with {@code InputDialog.Builder(context)...build()}. {@link #Builder(Context)}
 * is a static factory so the same call compiles from Java and Kotlin; the Builder class's own
 * constructor is kept package-private so the Kotlin call is not ambiguous.
 */
public class InputDialog extends Dialog {

    public interface OnSelectedListener {
        /**
         * @param which 0 for cancel, 1 for confirm
         * @param text  the text in the field, never null
         */
        void onSelected(int which, String text);
    }

    public static Builder Builder(Context context) {
        return new Builder(context);
    }

    private final Builder builder;

    private InputDialog(Builder builder) {
        super(builder.context, R.style.dialog);
        this.builder = builder;
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widgets_inputdialog);

        TextView titleView = findViewById(R.id.input_dialog_title);
        titleView.setText(builder.title);
        titleView.setVisibility(TextUtils.isEmpty(builder.title) ? View.GONE : View.VISIBLE);

        EditText input = findViewById(R.id.input_dialog_input);
        input.setInputType(builder.inputType);
        if (builder.maxLines == 1) {
            input.setSingleLine(true);
            // Single line sets its own transformation; setting the type again brings back the
            // type's own, such as a password's mask.
            input.setInputType(builder.inputType);
        } else if (builder.maxLines > 1) {
            input.setMaxLines(builder.maxLines);
        }
        if (builder.maxLength > 0) {
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(builder.maxLength)});
        }
        input.setHint(builder.hint);
        if (builder.text != null) {
            input.setText(builder.text);
            // The length filter has already cut text that is too long.
            input.setSelection(input.getText().length());
        }

        findViewById(R.id.input_dialog_cancel).setOnClickListener(v -> select(0, input));
        findViewById(R.id.input_dialog_confirm).setOnClickListener(v -> select(1, input));

        input.requestFocus();
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    private void select(int which, EditText input) {
        String text = input.getText().toString();
        dismiss();
        if (builder.listener != null) {
            builder.listener.onSelected(which, text);
        }
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence hint;
        private CharSequence text;
        private int inputType = InputType.TYPE_CLASS_TEXT;
        private int maxLines;
        private int maxLength;
        private boolean cancelable = true;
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

        public Builder setInputHint(CharSequence hint) {
            this.hint = hint;
            return this;
        }

        public Builder setInputHint(int hintRes) {
            return setInputHint(context.getString(hintRes));
        }

        /**
         * Text the field starts with.
         */
        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        /**
         * An {@link InputType} value; plain text by default.
         */
        public Builder setInputType(int inputType) {
            this.inputType = inputType;
            return this;
        }

        /**
         * 1 makes the field single-line.
         */
        public Builder setMaxLines(int maxLines) {
            this.maxLines = maxLines;
            return this;
        }

        /**
         * Most characters the field takes; 0 or less means no limit.
         */
        public Builder setMaxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        /**
         * Whether the back key and a tap outside close the dialog; true by default.
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnSelectedListener(OnSelectedListener listener) {
            this.listener = listener;
            return this;
        }

        public InputDialog build() {
            return new InputDialog(this);
        }
    }
}
