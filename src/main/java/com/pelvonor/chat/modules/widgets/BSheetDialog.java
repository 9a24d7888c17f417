package com.pelvonor.chat.modules.widgets;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvonor.chat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A bottom sheet of actions: an optional hint line on top, one row per item and a cancel row.
 * <p>
 * Every item carries an id chosen by the caller. Tapping an item closes the sheet and then passes
 * that id to {@link OnItemClickListener}; the cancel row, the back key and a tap outside just close
 * it. Items are shown in the order they were added and may still be added to a built dialog
 * before it is shown.
 * <p>
 * Dialogs are made with {@code BSheetDialog.Builder(context)...build()}. {@link #Builder(Context)}
 * is a static factory so the same call compiles from Java and Kotlin; the Builder class's own
 * constructor is kept package-private so the Kotlin call is not ambiguous.
 */
public class BSheetDialog extends Dialog {

    public interface OnItemClickListener {
        /**
         * @param id the id the tapped item was added with
         */
        void onItemClick(int id);
    }

    public static Builder Builder(Context context) {
        return new Builder(context);
    }

    private final List<Item> items = new ArrayList<>();
    private CharSequence hint;
    private OnItemClickListener listener;

    private BSheetDialog(Context context) {
        super(context, R.style.BSheetDialog);
        setCanceledOnTouchOutside(true);
    }

    public BSheetDialog addItem(int id, CharSequence text) {
        items.add(new Item(id, text));
        return this;
    }

    public BSheetDialog addItem(int id, int textRes) {
        return addItem(id, getContext().getString(textRes));
    }

    /**
     * A line of text above the items, such as the name of the user the actions are about.
     */
    public BSheetDialog setHint(CharSequence hint) {
        this.hint = hint;
        return this;
    }

    public BSheetDialog setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Lays out the current items, then shows the sheet at the bottom of the screen.
     */
    @Override
    public void show() {
        Context context = getContext();
        View root = LayoutInflater.from(context).inflate(R.layout.widgets_bsheetdialog, null, false);

        TextView hintView = root.findViewById(R.id.bsheet_dialog_hint);
        hintView.setText(hint);
        hintView.setVisibility(TextUtils.isEmpty(hint) ? View.GONE : View.VISIBLE);

        LinearLayout container = root.findViewById(R.id.bsheet_dialog_items);
        container.removeAllViews();
        int rowHeight = dp(context, 50);
        int lineHeight = Math.max(1, dp(context, 0.5f));
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (i > 0 || hintView.getVisibility() == View.VISIBLE) {
                View line = new View(context);
                line.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_line));
                container.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight));
            }
            TextView row = new TextView(context);
            row.setText(item.text);
            row.setGravity(Gravity.CENTER);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setTextColor(ContextCompat.getColor(context, R.color.black3));
            row.setOnClickListener(v -> {
                dismiss();
                if (listener != null) {
                    listener.onItemClick(item.id);
                }
            });
            container.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
        }
        root.findViewById(R.id.bsheet_dialog_cancel).setOnClickListener(v -> dismiss());
        setContentView(root);

        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        super.show();
    }

    private static int dp(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    private static final class Item {
        final int id;
        final CharSequence text;

        Item(int id, CharSequence text) {
            this.id = id;
            this.text = text;
        }
    }

    public static class Builder {
        private final Context context;
        private final List<Item> items = new ArrayList<>();
        private CharSequence hint;
        private OnItemClickListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder addItem(int id, CharSequence text) {
            items.add(new Item(id, text));
            return this;
        }

        public Builder addItem(int id, int textRes) {
            return addItem(id, context.getString(textRes));
        }

        /**
         * A line of text above the items, such as the name of the user the actions are about.
         */
        public Builder setHint(CharSequence hint) {
            this.hint = hint;
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
            return this;
        }

        public BSheetDialog build() {
            BSheetDialog dialog = new BSheetDialog(context);
            dialog.items.addAll(items);
            dialog.hint = hint;
            dialog.listener = listener;
            return dialog;
        }
    }
}
