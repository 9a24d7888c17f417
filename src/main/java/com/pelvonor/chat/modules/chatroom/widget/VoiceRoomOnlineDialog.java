package com.pelvonor.chat.modules.chatroom.widget;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.RoomAdmin;
import com.pelvonor.chat.model.TalkUserList;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.utils.ApiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The voice room's online panel (online users, admins, users asking for the mic). The top bar now
 * opens VoiceRoomOnlineUserDialog for the online list; this singleton keeps the panel's lists in
 * step with what the room's own actions change (kicks, admin changes, the want-talk queue) and
 * closes the panel when the room changes layout or the user leaves. {@link #getDialog()} is the
 * panel while one is open, null otherwise.
 */
public class VoiceRoomOnlineDialog {

    private static VoiceRoomOnlineDialog instance;

    private Dialog dialog;
    private final List<User> admins = new ArrayList<>();
    private final List<TalkUserList.TalkUser> wantTalkUsers = new ArrayList<>();

    public static synchronized VoiceRoomOnlineDialog getInstance() {
        if (instance == null) {
            instance = new VoiceRoomOnlineDialog();
        }
        return instance;
    }

    private VoiceRoomOnlineDialog() {
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * A kicked user leaves the panel's lists.
     */
    public void kickUserRefresh(long uid) {
        for (Iterator<User> it = admins.iterator(); it.hasNext(); ) {
            if (it.next().getUid() == uid) {
                it.remove();
            }
        }
        for (Iterator<TalkUserList.TalkUser> it = wantTalkUsers.iterator(); it.hasNext(); ) {
            if (it.next().getUid() == uid) {
                it.remove();
            }
        }
        refreshDialog();
    }

    public void removeAdmin(long uid) {
        for (Iterator<User> it = admins.iterator(); it.hasNext(); ) {
            if (it.next().getUid() == uid) {
                it.remove();
            }
        }
        refreshDialog();
    }

    /**
     * An admin was added: the admin list is read again from the server (room_admin).
     */
    public void addAdmin() {
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager == null || TextUtils.isEmpty(roomManager.getRoomId())) {
            return;
        }
        String url = ApiUtils.getApiUserInfo("room_admin&uid=" + roomManager.getRoomId());
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            try {
                RoomAdmin roomAdmin = JSON.parseObject(response.toString(), RoomAdmin.class);
                if (roomAdmin != null && roomAdmin.getRoom_admin() != null) {
                    admins.clear();
                    admins.addAll(roomAdmin.getRoom_admin());
                    refreshDialog();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    /**
     * Replaces the users asking for the mic (after the anchor agreed to one of them).
     */
    public void updateWantTalkUser(List<TalkUserList.TalkUser> users) {
        wantTalkUsers.clear();
        if (users != null) {
            wantTalkUsers.addAll(users);
        }
        refreshDialog();
    }

    /**
     * Closes the panel if it belongs to the given screen.
     */
    public void close(Activity activity) {
        if (dialog == null) {
            return;
        }
        Activity owner = dialog.getOwnerActivity();
        if (activity == null || owner == null || owner == activity) {
            closeDialog();
        }
    }

    public void closeDialog() {
        Dialog open = dialog;
        dialog = null;
        if (open != null && open.isShowing()) {
            Activity owner = open.getOwnerActivity();
            if (owner == null || !owner.isFinishing()) {
                open.dismiss();
            }
        }
    }

    private void refreshDialog() {
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().invalidate();
        }
    }
}
