package com.pelvonor.chat.modules.chatroom.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.R;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.ShareInfo;
import com.pelvonor.chat.modules.room.activities.BaseRoomActivity;
import com.pelvonor.chat.thridparty.ShareHelper;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.ToastUtils;

/**
 * The share sheet of a voice room (owner menu "share"): WeChat chat or moments, QQ or Qzone. The
 * room's share content comes from user/info share_xpp; a finished share is reported by the room
 * activity's share listeners. One sheet at a time; leaving the voice layout closes it.
 */
public class VoiceRoomShareDialog {

    private static final int WECHAT = 0;
    private static final int MOMENTS = 1;
    private static final int QQ = 2;
    private static final int QZONE = 3;

    private static VoiceRoomShareDialog instance;

    private Dialog dialog;

    public static synchronized VoiceRoomShareDialog getInstance() {
        if (instance == null) {
            instance = new VoiceRoomShareDialog();
        }
        return instance;
    }

    private VoiceRoomShareDialog() {
    }

    public void showShareRoomDialog(BaseRoomActivity activity, long roomId) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        close(activity);
        Dialog sheet = new Dialog(activity, R.style.BottomDialog);
        sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sheet.setContentView(R.layout.dialog_voice_room_share);
        sheet.setCanceledOnTouchOutside(true);
        Window window = sheet.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(R.color.transparent);
        }
        sheet.findViewById(R.id.voice_share_wechat).setOnClickListener(v -> share(activity, roomId, WECHAT));
        sheet.findViewById(R.id.voice_share_moments).setOnClickListener(v -> share(activity, roomId, MOMENTS));
        sheet.findViewById(R.id.voice_share_qq).setOnClickListener(v -> share(activity, roomId, QQ));
        sheet.findViewById(R.id.voice_share_qzone).setOnClickListener(v -> share(activity, roomId, QZONE));
        sheet.findViewById(R.id.voice_share_cancel).setOnClickListener(v -> close(activity));
        sheet.setOnDismissListener(d -> {
            if (dialog == d) {
                dialog = null;
            }
        });
        dialog = sheet;
        sheet.show();
    }

    /**
     * Closes the sheet if it is open over the given screen (any screen for null).
     */
    public void close(Activity activity) {
        if (dialog == null) {
            return;
        }
        Activity owner = dialog.getOwnerActivity();
        if (activity == null || owner == null || owner == activity) {
            Dialog open = dialog;
            dialog = null;
            if (open.isShowing() && (owner == null || !owner.isFinishing())) {
                open.dismiss();
            }
        }
    }

    private void share(BaseRoomActivity activity, long roomId, int target) {
        close(activity);
        String url = ApiUtils.getApiUserInfo("share_xpp&room_id=" + roomId);
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            if (MySingleton.showErrorCode(activity, response)) {
                return;
            }
            ShareInfo shareInfo = JSONUtil.fromJSON(response, ShareInfo.class);
            if (shareInfo == null || shareInfo.getShare_info() == null) {
                ToastUtils.getInstance().showToast(activity, activity.getString(R.string.rs_share_failed));
                return;
            }
            String appName = activity.getString(R.string.app_name);
            switch (target) {
                case WECHAT:
                    ShareHelper.shareToWechat(activity, roomId, 0, shareInfo);
                    break;
                case MOMENTS:
                    ShareHelper.shareToWechat(activity, roomId, 1, shareInfo);
                    break;
                case QQ:
                    ShareHelper.shareToQQ(activity.getQqLoginHelper(), (int) roomId, 0, appName, shareInfo);
                    break;
                case QZONE:
                    ShareHelper.shareToQQ(activity.getQqLoginHelper(), (int) roomId, 1, appName, shareInfo);
                    break;
                default:
                    break;
            }
        }, error -> MySingleton.showVolleyError(activity, error));
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().addToRequestQueue(request);
    }
}
