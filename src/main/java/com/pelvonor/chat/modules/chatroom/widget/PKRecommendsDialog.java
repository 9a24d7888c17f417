/*
 * Shows recommended PK play options in a three-column grid. show fetches the option list with
 * Volley, fills datas and refreshes RecommendsAdapter. Tapping a title swaps the grid for that
 * option's content text, and the back button swaps it back. When shown with the checkbox, closing
 * with cancel while it is checked stores a do-not-remind flag in SharedPreferences; later
 * show(true) calls return early while that flag is set.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PKRecommendsDialog extends AppCompatDialog {

    private RecyclerView recyclerView;
    private CheckBox doNotPromptCheckBox;
    /**
     * Shared by the adapter and the network callback; Volley delivers responses on the main
     * thread, where the adapter also reads it.
     */
    private List<OptionsItem> datas = new ArrayList<>();
    private SharedPreferences preferences;
    private TextView contentView;
    private View backButton;

    /**
     * The tag holds the OptionsItem bound in onBindViewHolder, so a recycled cell opens the item
     * it currently shows; the grid is then hidden behind that item's content.
     */
    private View.OnClickListener onRecyclerViewItemClickListener = v -> {
        OptionsItem item = (OptionsItem) v.getTag();
        contentView.setText(item.content);
        contentView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
    };

    public PKRecommendsDialog(@NonNull Context context) {
        super(context, 0);
        setContentView(R.layout.dialog_pk_recommends);
        // Holds the do-not-remind flag read in show and written by the cancel button.
        preferences = getContext().getSharedPreferences("do_not_remind_again", Context.MODE_PRIVATE);
        setWindowAttributes();
        // initView runs after setContentView because its findViewById calls need the inflated
        // layout.
        initView();
    }

    private void setWindowAttributes() {
        Window window = getWindow();
        // Transparent background plus 30dp padding on the decor view leaves a margin around the
        // full-width dialog.
        window.setBackgroundDrawable(new ColorDrawable(0));
        int margin = ScreenUtil.dip2px(30);
        window.getDecorView().setPadding(margin, margin, margin, margin);
        // From Lollipop on, the window lays out behind status and navigation bars drawn
        // transparent; on KitKat only the status bar is made translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int flagTranslucentStatus = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.clearFlags(flagTranslucentStatus | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            int vis = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            window.getDecorView().setSystemUiVisibility(vis);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0x00000000);
            window.setNavigationBarColor(0x00000000);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.JifenTaskDialog);
    }

    private void initView() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // A 6dp gap on every side of each cell, trimmed to 0 on the grid's outer edges below.
            int offset = OtherUtils.dpToPx(6);

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(offset, offset, offset, offset);

                int position = parent.getChildAdapterPosition(view);
                int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
                // Example with 6 items and 3 spans: positions 0 and 3 get no left gap, 2 and 5 no
                // right gap, 0 to 2 no top gap, and 3 to 5 (position >= 6 - 3) no bottom gap.
                int column = position % spanCount;

                if (column == 0) {
                    outRect.left = 0;
                }

                if (column == spanCount - 1) {
                    outRect.right = 0;
                }

                if (position < spanCount) {
                    outRect.top = 0;
                }

                if (position >= parent.getAdapter().getItemCount() - spanCount) {
                    outRect.bottom = 0;
                }
            }
        });
        recyclerView.setAdapter(new RecommendsAdapter());
        doNotPromptCheckBox = findViewById(R.id.doNotPromptCheckBox);
        findViewById(R.id.cancelButton).setOnClickListener(v -> {
            // The flag is written only when the dialog is closed with cancel while the box is
            // checked.
            if (doNotPromptCheckBox.isChecked()) {
                preferences.edit().putBoolean("do_not_remind_again_recommends_pk", true).apply();
            }
            dismiss();
        });

        contentView = findViewById(R.id.contentView);
        backButton = findViewById(R.id.back);
        // Restores the grid view; show also triggers this through performClick, so each opening
        // starts on the grid.
        backButton.setOnClickListener(v -> {
            contentView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
        });
    }

    private void getDataFromServer() {
        datas.clear();
        // Empties the grid before the request so options from the previous opening are not shown
        // while loading.
        recyclerView.getAdapter().notifyDataSetChanged();
        String url = ApiUtils.getApiLivePKPlayOptions();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, (Response.Listener<JSONObject>) response -> {
            // When showErrorCode returns true the response is ignored and the grid stays empty.
            if (MySingleton.showErrorCode(getContext(), response)) return;
            datas.clear();
            JSONArray array = response.optJSONArray("options");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        // Non-object entries are skipped, and missing title or content fields
                        // become empty strings.
                        datas.add(new OptionsItem(item.optString("title", ""), item.optString("content", "")));
                    }
                }
            }
            recyclerView.getAdapter().notifyDataSetChanged();
        }, (Response.ErrorListener) error -> {
            MySingleton.showVolleyError(getContext(), error);
        });
        // Volley retry policy: 5000 ms initial timeout, up to 3 retries, backoff multiplier 1.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    @Override
    public void show() {
        show(false);
    }

    public void show(boolean canShowCheckBox) {
        // Only the checkbox variant honours the stored flag; show() passes false and opens
        // regardless.
        if (canShowCheckBox && preferences.getBoolean("do_not_remind_again_recommends_pk", false)) {
            return;
        }
        doNotPromptCheckBox.setVisibility(canShowCheckBox ? View.VISIBLE : View.GONE);
        super.show();
        // Runs after super.show so the dialog opens on the grid even if it was last closed while
        // showing content.
        backButton.performClick();
        getDataFromServer();
    }

    private class RecommendsAdapter extends RecyclerView.Adapter<ViewHolder> {

        private LayoutInflater inflater;

        {
            // Instance initializer; it uses the dialog's context, since the adapter is created
            // inside initView.
            inflater = LayoutInflater.from(getContext());
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.pk_recommends_list_item, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.contentView.setText(datas.get(position).title);
            holder.contentView.setTag(datas.get(position));
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private TextView contentView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The item layout's root must be a TextView; it shows the title and carries the item
            // as its tag for the click listener.
            contentView = (TextView) itemView;
            contentView.setOnClickListener(onRecyclerViewItemClickListener);
        }
    }

    /**
     * title is shown in the grid cell, content in contentView after a tap.
     */
    private class OptionsItem {
        String title;
        String content;

        OptionsItem(String title, String content) {
            this.title = title;
            this.content = content;
        }
    }
}
