package com.pelvonor.chat.modules.room.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.R;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

/**
 * Asks an audience member who has stayed a while in a room without following its host to follow
 * the host. Following uses the current room's id, which is the host's user id.
 */
public class FavAnchorDialog extends Dialog {

    private final Activity activity;
    private final SimpleDraweeView avatarView;
    private final TextView nicknameView;

    public FavAnchorDialog(Activity activity) {
        super(activity, R.style.dialog);
        this.activity = activity;
        setContentView(R.layout.dialog_fav_anchor);
        setCanceledOnTouchOutside(true);
        avatarView = findViewById(R.id.fav_anchor_avatar);
        nicknameView = findViewById(R.id.fav_anchor_nickname);
        findViewById(R.id.fav_anchor_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.fav_anchor_ok).setOnClickListener(v -> doFav());
    }

    /**
     * Shows the host's avatar and nickname; nothing is shown over a finishing screen.
     */
    public void show(String avatar, String nickname) {
        avatarView.setImageURI(OtherUtils.getFileUrl(avatar));
        nicknameView.setText(nickname);
        if (!activity.isFinishing()) {
            show();
        }
    }

    private void doFav() {
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager == null) {
            dismiss();
            return;
        }
        final String roomId = roomManager.getRoomId();
        String url = ApiUtils.getApiUserFavCreate("&fuid=" + roomId + "&roomid=" + roomId
                + "&created_in=" + CreateInType.ROOM.getValue() + "&created_in_id=" + roomId);
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            if (MySingleton.showErrorCode(activity, response)) {
                return;
            }
            RoomManager current = RoomController.getInstance().getRoomManager();
            // The state is updated only while the user is still in the same room.
            if (current != null && roomId != null && roomId.equals(current.getRoomId())) {
                RoomStateInfo info = current.getRoomStateInfo();
                if (info != null) {
                    info.setIs_fav(true);
                }
            }
            ToastUtils.getInstance().showToast(activity, activity.getString(R.string.rs_fav_success));
            dismiss();
        }, error -> MySingleton.showVolleyError(activity, error));
        // A follow is sent once; a timeout is not retried.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
        MySingleton.getInstance().addToRequestQueue(request);
    }
}
