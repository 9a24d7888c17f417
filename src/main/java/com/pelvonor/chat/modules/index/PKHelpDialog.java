/*
 * Shows a full-width help dialog whose title is set by the caller and whose body is HTML fetched
 * from the server. The constructor styles the window, inflates the layout and keeps the title and
 * content views. show sets the title, queues a Volley request whose URL is the host, the given
 * path segment and a common suffix, and then shows the dialog at once. The body therefore keeps
 * whatever the layout holds until the response is parsed into the content view. The view with id
 * iKnow closes the dialog.
 */
package com.pelvonor.chat.modules.index;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.utils.ApiUtils;

public class PKHelpDialog extends AppCompatDialog {

    private TextView contentView;
    private TextView titleView;

    public PKHelpDialog(Context context) {
        super(context, 0);
        setWindowAttributes();
        setContentView(R.layout.dialog_pk_help);

        findViewById(R.id.iKnow).setOnClickListener((view) -> dismiss());
        contentView = findViewById(R.id.content);
        titleView = findViewById(R.id.title);
    }

    private void setWindowAttributes() {
        Window window = getWindow();
        // A transparent window background plus 30dp of padding on the decor view lets the layout's
        // own background show, inset from every screen edge.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int padding = ScreenUtil.dip2px(30);
        window.getDecorView().setPadding(padding, padding, padding, padding);
        // On API 21 and above both system bars are made transparent and the content is laid out
        // behind them. On API 19–20 only a translucent status bar is requested, and older versions
        // get neither.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // The width matches the screen, so with the 30dp decor padding the dialog spans the screen
        // minus 30dp on each side. The height wraps the content.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.JifenTaskDialog);
    }

    private void getDataFromServer(String type) {
        JsonObjectRequest request = new JsonObjectRequest(type, null,
                response -> {
                    // When showErrorCode returns true, the content view keeps its current text.
                    if (MySingleton.showErrorCode(getContext(), response)) {
                        return;
                    }
                    // A response without an html key leaves the content unchanged.
                    if (response.has("html")) {
                        Spanned spanned;
                        // On API 24 and above these flags separate each div, list, list item,
                        // paragraph, heading and blockquote with one line break. Older versions
                        // fall back to the single-argument parser.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            spanned = Html.fromHtml(response.optString("html", ""), Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV
                                    | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST
                                    | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM
                                    | Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH
                                    | Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING
                                    | Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE);
                        } else {
                            spanned = Html.fromHtml(response.optString("html", ""));
                        }
                        contentView.setText(spanned);
                    }
                }, volleyError -> MySingleton.showVolleyError(getContext(), volleyError));
        // The first attempt times out after 5 s and up to 3 retries follow. With Volley's default
        // backoff multiplier of 1, each timeout grows by its own length: 5 s, 10 s, 20 s, 40 s.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    public void show(String title, String type) {
        titleView.setText(title);
        // type is the path segment placed between the host and the common API suffix.
        getDataFromServer(ApiUtils.getHost() + type + ApiUtils.getApiCommon());
        // The dialog appears right after the request is queued, before the body has loaded.
        super.show();
    }
}
