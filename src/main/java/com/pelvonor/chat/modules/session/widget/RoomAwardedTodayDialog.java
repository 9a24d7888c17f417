package com.pelvonor.chat.modules.session.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Today's lucky-gift wins in the current room, opened from the gift panel: who won, with which
 * gift, how many coins (user/info room_awarded_today for the room).
 */
public class RoomAwardedTodayDialog {

    private final List<Award> awards = new ArrayList<>();

    public void showRoomAwardedDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Dialog dialog = new Dialog(activity, R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_room_awarded_today);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.getAttributes().windowAnimations = R.style.giftDialogAnim;
        }
        RecyclerView listView = dialog.findViewById(R.id.awarded_today_list);
        TextView emptyView = dialog.findViewById(R.id.awarded_today_empty);
        AwardAdapter adapter = new AwardAdapter();
        listView.setLayoutManager(new LinearLayoutManager(activity));
        listView.setAdapter(adapter);
        dialog.show();

        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        String roomId = roomManager == null ? null : roomManager.getRoomId();
        JsonObjectRequest request = new JsonObjectRequest(ApiUtils.getApiUserInfo("room_awarded_today&room_id=" + roomId), null, response -> {
            awards.clear();
            if (!MySingleton.showErrorCode(activity, response)) {
                JSONArray array = response.optJSONArray("room_awarded_today");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item != null) {
                            awards.add(new Award(item));
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
            emptyView.setText(R.string.rs_awarded_today_empty);
            emptyView.setVisibility(awards.isEmpty() ? View.VISIBLE : View.GONE);
        }, error -> {
            emptyView.setText(R.string.rs_awarded_today_empty);
            MySingleton.showVolleyError(activity, error);
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    private static class Award {
        final String nickname;
        final String avatar;
        final String giftName;
        final long coins;

        Award(JSONObject json) {
            nickname = json.optString("nickname", "");
            avatar = json.optString("avatar", "");
            giftName = json.optString("gift_name", "");
            coins = json.optLong("coins", 0);
        }
    }

    private class AwardAdapter extends RecyclerView.Adapter<AwardHolder> {

        @NonNull
        @Override
        public AwardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AwardHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_room_awarded, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull AwardHolder holder, int position) {
            Award award = awards.get(position);
            holder.avatar.setImageURI(OtherUtils.getFileUrl(award.avatar));
            holder.nickname.setText(award.nickname);
            holder.gift.setText(award.giftName);
            holder.coins.setText(holder.itemView.getContext().getString(R.string.rs_awarded_coins_, OtherUtils.format3Num(award.coins)));
        }

        @Override
        public int getItemCount() {
            return awards.size();
        }
    }

    private static class AwardHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView avatar;
        final TextView nickname;
        final TextView gift;
        final TextView coins;

        AwardHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.awarded_avatar);
            nickname = itemView.findViewById(R.id.awarded_nickname);
            gift = itemView.findViewById(R.id.awarded_gift);
            coins = itemView.findViewById(R.id.awarded_coins);
        }
    }
}
