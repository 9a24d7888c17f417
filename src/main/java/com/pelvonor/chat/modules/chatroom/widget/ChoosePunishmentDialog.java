package com.pelvonor.chat.modules.chatroom.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Lets the anchor who won a PK pick the loser's punishment among the server's play options
 * (live-pk/play-options) before a countdown runs out. The choice is sent to live-pk/punish; the
 * server announces it to both rooms (pk_punish), which is what shows it on screen.
 */
public class ChoosePunishmentDialog extends AppCompatDialog {

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView countDownView;
    private final TextView emptyView;
    private final List<String> options = new ArrayList<>();
    private final OptionsAdapter adapter = new OptionsAdapter();
    private int secondsLeft;
    private boolean autoChoose;
    private boolean chosen;

    private final Runnable countDown = new Runnable() {
        @Override
        public void run() {
            if (secondsLeft <= 0) {
                onTimeUp();
                return;
            }
            countDownView.setText(activity.getString(R.string.rs_punish_count_down_, secondsLeft));
            secondsLeft--;
            handler.postDelayed(this, 1000);
        }
    };

    public ChoosePunishmentDialog(Activity activity) {
        super(activity, 0);
        this.activity = activity;
        setContentView(R.layout.dialog_choose_punishment);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            int margin = ScreenUtil.dip2px(30);
            window.getDecorView().setPadding(margin, 0, margin, 0);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
            window.setWindowAnimations(R.style.JifenTaskDialog);
        }
        countDownView = findViewById(R.id.choose_punish_count_down);
        emptyView = findViewById(R.id.choose_punish_empty);
        RecyclerView listView = findViewById(R.id.choose_punish_list);
        listView.setLayoutManager(new GridLayoutManager(activity, 3));
        listView.setAdapter(adapter);
        setOnDismissListener(dialog -> handler.removeCallbacks(countDown));
    }

    /**
     * @param seconds    how long the anchor has to choose
     * @param autoChoose when the time runs out without a choice, a random option is sent for the
     *                   anchor; otherwise the dialog just closes
     */
    public void show(int seconds, boolean autoChoose) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        this.autoChoose = autoChoose;
        chosen = false;
        secondsLeft = seconds;
        handler.removeCallbacks(countDown);
        handler.post(countDown);
        loadOptions();
        show();
    }

    private void loadOptions() {
        options.clear();
        adapter.notifyDataSetChanged();
        emptyView.setText(R.string.rs_loading);
        emptyView.setVisibility(View.VISIBLE);
        JsonObjectRequest request = new JsonObjectRequest(ApiUtils.getApiLivePKPlayOptions(), null, response -> {
            options.clear();
            if (!MySingleton.showErrorCode(getContext(), response)) {
                JSONArray array = response.optJSONArray("options");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item != null && !item.optString("title", "").isEmpty()) {
                            options.add(item.optString("title", ""));
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
            emptyView.setText(R.string.rs_punish_empty);
            emptyView.setVisibility(options.isEmpty() ? View.VISIBLE : View.GONE);
        }, error -> {
            emptyView.setText(R.string.rs_punish_empty);
            MySingleton.showVolleyError(getContext(), error);
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    private void onTimeUp() {
        if (!chosen && autoChoose && !options.isEmpty()) {
            choose(options.get(new Random().nextInt(options.size())));
        } else if (isShowing()) {
            dismiss();
        }
    }

    private void choose(String content) {
        if (chosen) {
            return;
        }
        chosen = true;
        handler.removeCallbacks(countDown);
        JsonObjectRequest request = new JsonObjectRequest(ApiUtils.getApiMiddle("live-pk/punish", "&content=" + Uri.encode(content)), null,
                response -> MySingleton.showErrorCode(getContext(), response),
                error -> MySingleton.showVolleyError(getContext(), error));
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
        MySingleton.getInstance().addToRequestQueue(request);
        if (isShowing()) {
            dismiss();
        }
    }

    private class OptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            int padding = OtherUtils.dpToPx(8);
            view.setPadding(padding, padding, padding, padding);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.parseColor("#FF4D81"));
            view.setTextSize(13);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(OtherUtils.dpToPx(16));
            background.setStroke(OtherUtils.dpToPx(1), Color.parseColor("#FF4D81"));
            view.setBackground(background);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = OtherUtils.dpToPx(4);
            params.setMargins(margin, margin, margin, margin);
            view.setLayoutParams(params);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            String option = options.get(position);
            ((TextView) holder.itemView).setText(option);
            holder.itemView.setOnClickListener(v -> choose(option));
        }

        @Override
        public int getItemCount() {
            return options.size();
        }
    }
}
