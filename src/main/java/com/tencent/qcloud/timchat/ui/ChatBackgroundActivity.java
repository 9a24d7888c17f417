package com.tencent.qcloud.timchat.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the background picture of the current voice room (opened with the extra type "speek"
 * from the room's menus): the server's backgrounds (user/info room_background_list, file names)
 * plus "none". The choice is saved with room/set (room_background); the server then tells every
 * client in the room through the room_info message, and this client's room state is updated at
 * once.
 */
public class ChatBackgroundActivity extends BaseActivity {

    private static final String TYPE_VOICE_ROOM = "speek";

    private final List<String> backgrounds = new ArrayList<>();
    private final BackgroundAdapter adapter = new BackgroundAdapter();
    private TextView emptyView;
    private String roomId;
    private boolean saving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_background);
        findViewById(R.id.chat_background_back).setOnClickListener(v -> finish());
        emptyView = findViewById(R.id.chat_background_empty);
        RecyclerView listView = findViewById(R.id.chat_background_list);
        listView.setLayoutManager(new GridLayoutManager(this, 3));
        listView.setAdapter(adapter);

        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        roomId = roomManager == null ? null : roomManager.getRoomId();
        if (!TYPE_VOICE_ROOM.equals(getIntent().getStringExtra("type")) || TextUtils.isEmpty(roomId)) {
            finish();
            return;
        }
        loadBackgrounds();
    }

    private String currentBackground() {
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        RoomStateInfo info = roomManager == null ? null : roomManager.getRoomStateInfo();
        return info == null || info.getRoom_background() == null ? "" : info.getRoom_background();
    }

    private void loadBackgrounds() {
        JsonObjectRequest request = new JsonObjectRequest(ApiUtils.getApiUserInfo("room_background_list&room_id=" + roomId), null, response -> {
            backgrounds.clear();
            // The first entry takes the background off.
            backgrounds.add("");
            if (!MySingleton.showErrorCode(this, response)) {
                JSONArray array = response.optJSONArray("room_background_list");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        String name = array.optString(i, "");
                        if (!TextUtils.isEmpty(name)) {
                            backgrounds.add(name);
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(View.GONE);
        }, error -> {
            emptyView.setText(R.string.rs_load_failed);
            MySingleton.showVolleyError(this, error);
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    private void choose(String background) {
        if (saving) {
            return;
        }
        saving = true;
        String params;
        try {
            params = new JSONObject().put("room_background", background).toString();
        } catch (Exception e) {
            saving = false;
            return;
        }
        RequestUtil.Companion.getInstance().get("room/set")
                .addParam("id", roomId)
                .addParam("params", params)
                .start((data, errorCode) -> {
                    saving = false;
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        RoomManager roomManager = RoomController.getInstance().getRoomManager();
                        RoomStateInfo info = roomManager == null ? null : roomManager.getRoomStateInfo();
                        if (info != null && roomId.equals(roomManager.getRoomId())) {
                            info.setRoom_background(background);
                        }
                        ToastUtils.getInstance().showToast(this, getString(R.string.rs_chat_background_saved));
                        finish();
                    }
                    return null;
                });
    }

    private class BackgroundAdapter extends RecyclerView.Adapter<BackgroundHolder> {

        @NonNull
        @Override
        public BackgroundHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new BackgroundHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_background, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull BackgroundHolder holder, int position) {
            String background = backgrounds.get(position);
            boolean none = background.isEmpty();
            holder.pic.setImageURI(none ? null : OtherUtils.getFileUrl(background));
            holder.label.setText(none ? getString(R.string.rs_chat_background_none) : "");
            holder.label.setVisibility(none ? View.VISIBLE : View.GONE);
            holder.current.setVisibility(background.equals(currentBackground()) ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(v -> choose(background));
        }

        @Override
        public int getItemCount() {
            return backgrounds.size();
        }
    }

    private static class BackgroundHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView pic;
        final TextView label;
        final TextView current;

        BackgroundHolder(View itemView) {
            super(itemView);
            pic = itemView.findViewById(R.id.chat_background_item_pic);
            label = itemView.findViewById(R.id.chat_background_item_label);
            current = itemView.findViewById(R.id.chat_background_item_current);
        }
    }
}
