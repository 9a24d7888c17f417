package com.pelvonor.chat.modules.firstrecharge;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.utils.ToastUtils;
import com.torvalia.qingshu.http.Apis;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The new anchor's gift pack (spree) tasks, opened from the gift icon of a live room: each task,
 * its reward and its state (to do, reward ready, received). A ready reward is received through
 * task-log/create like the other task rewards. Receiving the first-live reward
 * (live_spree:first_time) tells the listener, which then walks the anchor to the daily tasks.
 */
public class NewAnchorGiftDialog extends AppCompatDialog {

    /**
     * Told when the first-live reward has been received.
     */
    public interface OnBeginShowTaskReceiveSuccessListener {
        void onReceiveSuccess();
    }

    private static final String CODE_FIRST_TIME = "live_spree:first_time";
    private static final String STATUS_DONE = "1";
    private static final String STATUS_RECEIVED = "2";

    private final TextView emptyView;
    private final List<Task> tasks = new ArrayList<>();
    private final TaskAdapter adapter = new TaskAdapter();
    private OnBeginShowTaskReceiveSuccessListener onBeginShowTaskReceiveSuccessListener;
    private boolean receiving;

    public NewAnchorGiftDialog(@NonNull Context context) {
        super(context, 0);
        setContentView(R.layout.dialog_new_anchor_gift);
        setCanceledOnTouchOutside(true);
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
        emptyView = findViewById(R.id.new_anchor_gift_empty);
        RecyclerView listView = findViewById(R.id.new_anchor_gift_list);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(adapter);
        findViewById(R.id.new_anchor_gift_close).setOnClickListener(v -> dismiss());
    }

    public void setOnBeginShowTaskReceiveSuccessListener(OnBeginShowTaskReceiveSuccessListener listener) {
        this.onBeginShowTaskReceiveSuccessListener = listener;
    }

    /**
     * Shows over the given room screen and loads the tasks.
     */
    public void show(BaseActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        show();
        loadTasks();
    }

    private void loadTasks() {
        emptyView.setText(R.string.rs_loading);
        emptyView.setVisibility(tasks.isEmpty() ? View.VISIBLE : View.GONE);
        RequestUtil.Companion.getInstance().get(Apis.INSTANCE.getApiUserInfo("spree_task_list")).start((data, errorCode) -> {
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                tasks.clear();
                try {
                    JSONArray array = new JSONObject(data).optJSONArray("spree_task_list");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.optJSONObject(i);
                            if (item != null) {
                                tasks.add(new Task(item));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
            }
            emptyView.setText(R.string.rs_new_anchor_gift_empty);
            emptyView.setVisibility(tasks.isEmpty() ? View.VISIBLE : View.GONE);
            return null;
        });
    }

    private void receive(Task task) {
        if (receiving || TextUtils.isEmpty(task.taskId)) {
            return;
        }
        receiving = true;
        RequestUtil.Companion.getInstance().get("task-log/create").addParam("task_id", task.taskId).start((data, errorCode) -> {
            receiving = false;
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                ToastUtils.getInstance().showToast(getContext(), getContext().getString(R.string.rs_receive_success));
                loadTasks();
                if (CODE_FIRST_TIME.equals(task.code) && onBeginShowTaskReceiveSuccessListener != null) {
                    onBeginShowTaskReceiveSuccessListener.onReceiveSuccess();
                }
            }
            return null;
        });
    }

    private static class Task {
        final String taskId;
        final String code;
        final String title;
        final String intro;
        final String reward;
        final String status;

        Task(JSONObject json) {
            taskId = json.optString("task_id", "");
            code = json.optString("code", "");
            title = json.optString("title", "");
            intro = json.optString("intro", "");
            reward = json.optString("reward", "");
            status = json.optString("status", "0");
        }
    }

    private class TaskAdapter extends RecyclerView.Adapter<TaskHolder> {

        @NonNull
        @Override
        public TaskHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TaskHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_anchor_task, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TaskHolder holder, int position) {
            Task task = tasks.get(position);
            holder.title.setText(task.title);
            holder.intro.setText(task.intro);
            holder.intro.setVisibility(TextUtils.isEmpty(task.intro) ? View.GONE : View.VISIBLE);
            holder.reward.setText(task.reward);
            holder.reward.setVisibility(TextUtils.isEmpty(task.reward) ? View.GONE : View.VISIBLE);
            if (STATUS_DONE.equals(task.status)) {
                holder.button.setText(R.string.rs_receive);
                holder.button.setBackgroundResource(R.drawable.shape_gradient_primary_secondary_corners_100);
                holder.button.setTextColor(getContext().getResources().getColor(R.color.white));
                holder.button.setOnClickListener(v -> receive(task));
            } else {
                holder.button.setText(STATUS_RECEIVED.equals(task.status) ? R.string.rs_received : R.string.rs_not_done);
                holder.button.setBackgroundResource(R.drawable.btn_white10_corners100_bg);
                holder.button.setTextColor(0xff999999);
                holder.button.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return tasks.size();
        }
    }

    private static class TaskHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView intro;
        final TextView reward;
        final TextView button;

        TaskHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.new_anchor_task_title);
            intro = itemView.findViewById(R.id.new_anchor_task_intro);
            reward = itemView.findViewById(R.id.new_anchor_task_reward);
            button = itemView.findViewById(R.id.new_anchor_task_button);
        }
    }
}
