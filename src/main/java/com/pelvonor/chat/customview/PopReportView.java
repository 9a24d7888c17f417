package com.pelvonor.chat.customview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.pelvonor.chat.R;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kotlin.Unit;

/**
 * The app-wide report popup. The user picks a reason from {@code R.array.pop_report_reasons} and
 * the report is posted to {@link #REPORT_ROUTE} with the parameters type (what is reported:
 * "user", "room", "dynamic", "homepage"), type_id (the id of that thing), to_uid (the user
 * reported) and reason.
 * <p>
 * With {@link #setShowCamera}(true) the popup also offers to attach a screenshot of the screen as
 * it was when the popup opened; it is sent as the file field "image". Callers turn this off where
 * the screen shows live video, which a screenshot cannot capture.
 * <p>
 * Settings are chained on the shared instance and used by the next {@link #show}, which clears
 * them.
 */
public class PopReportView {

    /**
     * Server route that takes a report.
     */
    public static final String REPORT_ROUTE = "report/create";

    /**
     * Widest screenshot sent, in pixels; wider screens are scaled down.
     */
    private static final int SCREENSHOT_MAX_WIDTH = 720;

    private static volatile PopReportView instance;

    private String type;
    private String typeId;
    private String toUid;
    private boolean showCamera;

    private Dialog dialog;

    private PopReportView() {
    }

    public static PopReportView getInstance() {
        if (instance == null) {
            synchronized (PopReportView.class) {
                if (instance == null) {
                    instance = new PopReportView();
                }
            }
        }
        return instance;
    }

    public PopReportView setType(String type) {
        this.type = type;
        return this;
    }

    public PopReportView setType_id(String typeId) {
        this.typeId = typeId;
        return this;
    }

    public PopReportView setTo_uid(String toUid) {
        this.toUid = toUid;
        return this;
    }

    /**
     * Whether the popup offers to attach a screenshot.
     */
    public PopReportView setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
        return this;
    }

    /**
     * Shows the popup over the activity of the given context with the settings made so far, then
     * clears them. Without a running activity nothing is shown.
     */
    public void show(Context context) {
        final String type = this.type;
        final String typeId = this.typeId;
        final String toUid = this.toUid;
        final boolean withCamera = this.showCamera;
        this.type = null;
        this.typeId = null;
        this.toUid = null;
        this.showCamera = false;

        Activity activity = PopLoading.findActivity(context);
        if (!PopLoading.isAlive(activity)) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (RuntimeException ignored) {
                // The window is already gone together with its activity.
            }
        }
        // Taken before the popup covers the screen.
        final Bitmap screenshot = withCamera ? takeScreenshot(activity) : null;

        Dialog newDialog = new Dialog(activity, R.style.BSheetDialog);
        newDialog.setContentView(R.layout.customview_popreportview);
        newDialog.setCanceledOnTouchOutside(true);

        RadioGroup reasonGroup = newDialog.findViewById(R.id.pop_report_reasons);
        String[] reasons = activity.getResources().getStringArray(R.array.pop_report_reasons);
        for (int i = 0; i < reasons.length; i++) {
            RadioButton button = new RadioButton(activity);
            button.setId(View.generateViewId());
            button.setText(reasons[i]);
            button.setTag(reasons[i]);
            reasonGroup.addView(button, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT));
        }

        CheckBox screenshotBox = newDialog.findViewById(R.id.pop_report_screenshot);
        screenshotBox.setVisibility(screenshot != null ? View.VISIBLE : View.GONE);
        screenshotBox.setChecked(screenshot != null);

        newDialog.findViewById(R.id.pop_report_cancel).setOnClickListener(v -> newDialog.dismiss());
        newDialog.findViewById(R.id.pop_report_submit).setOnClickListener(v -> {
            View checked = reasonGroup.findViewById(reasonGroup.getCheckedRadioButtonId());
            if (checked == null) {
                Toast.makeText(activity, R.string.pop_report_choose_reason, Toast.LENGTH_SHORT).show();
                return;
            }
            File image = screenshot != null && screenshotBox.isChecked() ? saveScreenshot(activity, screenshot) : null;
            submit(activity, type, typeId, toUid, (String) checked.getTag(), image);
            newDialog.dismiss();
        });

        Window window = newDialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        newDialog.setOnDismissListener(d -> {
            if (dialog == d) {
                dialog = null;
            }
        });
        dialog = newDialog;
        newDialog.show();
    }

    private static void submit(Activity activity, String type, String typeId, String toUid, String reason, File image) {
        Context appContext = activity.getApplicationContext();
        Request request = RequestUtil.Companion.getInstance().post(REPORT_ROUTE)
                .addParam("type", nullToEmpty(type))
                .addParam("type_id", nullToEmpty(typeId))
                .addParam("to_uid", nullToEmpty(toUid))
                .addParam("reason", reason);
        if (image != null) {
            request.addFile("image", image);
        }
        request.start((response, errorCode) -> {
            // Server errors and network failures are already shown by RequestUtil.
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                Toast.makeText(appContext, R.string.pop_report_success, Toast.LENGTH_SHORT).show();
            }
            if (image != null) {
                //noinspection ResultOfMethodCallIgnored
                image.delete();
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * The activity's window as a bitmap at most SCREENSHOT_MAX_WIDTH wide, or null if it cannot be
     * drawn (not laid out yet, or out of memory).
     */
    private static Bitmap takeScreenshot(Activity activity) {
        try {
            View decor = activity.getWindow().getDecorView();
            int width = decor.getWidth();
            int height = decor.getHeight();
            if (width <= 0 || height <= 0) {
                return null;
            }
            float scale = Math.min(1f, SCREENSHOT_MAX_WIDTH / (float) width);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(scale, scale);
            decor.draw(canvas);
            return bitmap;
        } catch (RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Writes the screenshot as a JPEG into the cache directory; null if that fails.
     */
    private static File saveScreenshot(Context context, Bitmap bitmap) {
        File file = new File(context.getCacheDir(), "report_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return file;
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            return null;
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
