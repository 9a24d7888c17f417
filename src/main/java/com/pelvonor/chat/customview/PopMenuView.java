package com.pelvonor.chat.customview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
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
 * The app-wide menu popup: a list of text rows sliding up from the bottom of the screen, with a
 * line between rows.
 * <p>
 * Rows and colours are added on the shared instance and used by the next {@link #show}, which
 * clears them, so every menu starts empty with a white background, {@code R.color.black3} text and
 * {@code R.color.gray_line} lines. Colours are given as colour resource ids. Tapping a row closes
 * the menu and then calls that row's listener; tapping outside closes it without a call. Only one
 * menu is shown at a time.
 */
public class PopMenuView {

    private static final int DEFAULT_ROW_HEIGHT_DP = 50;
    private static final int DEFAULT_TEXT_SIZE_SP = 16;

    private static volatile PopMenuView instance;

    private final List<MenuItem> items = new ArrayList<>();
    private int bgColorRes;
    private int lineColorRes;
    private int textColorRes;

    private Dialog dialog;
    private Activity owner;

    private PopMenuView() {
        reset();
    }

    public static PopMenuView getInstance() {
        if (instance == null) {
            synchronized (PopMenuView.class) {
                if (instance == null) {
                    instance = new PopMenuView();
                }
            }
        }
        return instance;
    }

    /**
     * Adds a row in the menu's text colour.
     */
    public PopMenuView addMenu(String text, View.OnClickListener listener) {
        return addMenu(0, text, listener);
    }

    /**
     * Adds a row with its own text colour (a colour resource id; 0 uses the menu's text colour).
     */
    public PopMenuView addMenu(int textColorRes, String text, View.OnClickListener listener) {
        return addMenu(0, textColorRes, text, listener);
    }

    /**
     * Adds a row with its own text colour and its own line above it.
     *
     * @param lineHeight   height in pixels of the line above the row (a thicker line sets the row
     *                     apart); 0 or less uses the default hairline
     * @param textColorRes text colour resource id; 0 uses the menu's text colour
     */
    public PopMenuView addMenu(int lineHeight, int textColorRes, String text, View.OnClickListener listener) {
        return addMenu(Gravity.CENTER, 0, DEFAULT_TEXT_SIZE_SP, lineHeight, textColorRes, text, listener);
    }

    /**
     * Adds a row with its own look.
     *
     * @param gravity      gravity of the text inside the row
     * @param height       row height in pixels; 0 or less uses the default of 50dp
     * @param textSizeSp   text size in sp
     * @param lineHeight   height in pixels of the line above the row; 0 or less uses the default
     *                     hairline
     * @param textColorRes text colour resource id; 0 uses the menu's text colour
     */
    public PopMenuView addMenu(int gravity, int height, int textSizeSp, int lineHeight, int textColorRes,
                               String text, View.OnClickListener listener) {
        items.add(new MenuItem(gravity, height, textSizeSp, lineHeight, textColorRes, text, listener));
        return this;
    }

    /**
     * Background colour resource id of the next menu.
     */
    public PopMenuView setBgColor(int colorRes) {
        this.bgColorRes = colorRes;
        return this;
    }

    /**
     * Colour resource id of the lines between rows of the next menu.
     */
    public PopMenuView setLineColor(int colorRes) {
        this.lineColorRes = colorRes;
        return this;
    }

    /**
     * Text colour resource id of the rows of the next menu that have none of their own.
     */
    public PopMenuView setTextColor(int colorRes) {
        this.textColorRes = colorRes;
        return this;
    }

    /**
     * Shows the rows added so far over the activity of the given context, then clears the rows and
     * colours. A menu without rows, or without a running activity, is not shown.
     */
    public void show(Context context) {
        List<MenuItem> rows = new ArrayList<>(items);
        int bgColor = bgColorRes;
        int lineColor = lineColorRes;
        int textColor = textColorRes;
        reset();

        Activity activity = PopLoading.findActivity(context);
        if (rows.isEmpty() || !PopLoading.isAlive(activity)) {
            return;
        }
        dismissDialog();

        Dialog newDialog = new Dialog(activity, R.style.BSheetDialog);
        newDialog.setContentView(R.layout.customview_popmenuview);
        newDialog.setCanceledOnTouchOutside(true);
        LinearLayout container = newDialog.findViewById(R.id.pop_menu_container);
        container.setBackgroundColor(ContextCompat.getColor(activity, bgColor));

        int hairline = Math.max(1, dp(activity, 0.5f));
        for (int i = 0; i < rows.size(); i++) {
            MenuItem item = rows.get(i);
            if (i > 0) {
                View line = new View(activity);
                line.setBackgroundColor(ContextCompat.getColor(activity, lineColor));
                int lineHeight = item.lineHeight > 0 ? item.lineHeight : hairline;
                container.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight));
            }
            TextView row = new TextView(activity);
            row.setText(item.text);
            row.setGravity(item.gravity);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSizeSp);
            row.setTextColor(ContextCompat.getColor(activity, item.textColorRes != 0 ? item.textColorRes : textColor));
            row.setOnClickListener(v -> {
                newDialog.dismiss();
                if (item.listener != null) {
                    item.listener.onClick(v);
                }
            });
            int height = item.height > 0 ? item.height : dp(activity, DEFAULT_ROW_HEIGHT_DP);
            container.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }

        Window window = newDialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        newDialog.setOnDismissListener(d -> {
            if (dialog == d) {
                dialog = null;
                owner = null;
            }
        });
        dialog = newDialog;
        owner = activity;
        newDialog.show();
    }

    /**
     * Closes the menu if it is showing over the activity of the given context; a context without
     * an activity closes it wherever it is.
     */
    public void close(Context context) {
        if (dialog == null) {
            return;
        }
        Activity activity = PopLoading.findActivity(context);
        if (activity == null || activity == owner || !PopLoading.isAlive(owner)) {
            dismissDialog();
        }
    }

    private void dismissDialog() {
        Dialog old = dialog;
        dialog = null;
        owner = null;
        if (old != null && old.isShowing()) {
            try {
                old.dismiss();
            } catch (RuntimeException ignored) {
                // The window is already gone together with its activity.
            }
        }
    }

    private void reset() {
        items.clear();
        bgColorRes = R.color.white;
        lineColorRes = R.color.gray_line;
        textColorRes = R.color.black3;
    }

    private static int dp(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    private static final class MenuItem {
        final int gravity;
        final int height;
        final int textSizeSp;
        final int lineHeight;
        final int textColorRes;
        final String text;
        final View.OnClickListener listener;

        MenuItem(int gravity, int height, int textSizeSp, int lineHeight, int textColorRes,
                 String text, View.OnClickListener listener) {
            this.gravity = gravity;
            this.height = height;
            this.textSizeSp = textSizeSp;
            this.lineHeight = lineHeight;
            this.textColorRes = textColorRes;
            this.text = text;
            this.listener = listener;
        }
    }
}
