/*
 * Builds the top bar of a voice room, showing the room id, view count, title, online head count
 * and a lock icon, and lets the room owner rename the room and set, change or clear its numeric
 * password. Room data comes from the shared RoomStateInfo held by RoomController. init() copies it
 * into mRoomStateInfo, and every network helper builds its URL from that copy, so init() must run
 * before any of them. Each server call is a Volley request added to the shared queue. Its callback
 * updates the views, and for password calls also mLockedPassword, which later decides what a tap
 * on the lock does.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.modules.room.VoiceRoomOnlineUserDialog;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.PopMenuView;
import com.pelvonor.chat.http.FastJsonRequest;
import com.pelvonor.chat.http.HttpListenerWithHeaders;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.model.TalkUserList;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.chatroom.module.ChatRoomMemberList;
import com.pelvonor.chat.modules.room.activities.BaseRoomActivity;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.widgets.InputDialog;
import com.pelvonor.chat.modules.widgets.SelectDialog;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.FontsUtil;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;
import com.tencent.qcloud.timchat.ui.ChatBackgroundActivity;

import java.util.Map;

import org.json.JSONObject;

/**
 * Header widget of the voice room. The layout comes from getLayoutId(), and the base class is
 * expected to call initView() to bind the child views before init() fills them with data.
 */
public class VoiceRoomTopView extends CustomBaseViewRelative implements
        View.OnClickListener {
    /**
     * Log tag, used only by the error callback of the online count request.
     */
    private final String TAG = VoiceRoomTopView.class.getSimpleName();
    //房间id
    private TextView tv_room_id;
    /**
     * Shows the room's view_count. init() sets it from the room state, and updateAllOnline() later
     * overwrites it.
     */
    private TextView tv_room_view_count;
    //房间名
    private TextView tv_titlename;
    //重命名
    private ImageView mTvTitleNameEdit;
    /**
     * Snapshot of the room state taken in init(). The request helpers build their URLs from this
     * field, so they cannot run before init() has assigned it.
     */
    private RoomStateInfo mRoomStateInfo;
    //在线人数
    private TextView tv_online;
    //房间上锁按钮
    private ImageButton btn_lock;
    private ChatRoomMemberList mChatRoomMemberList;
    /**
     * Null until getRoomPassword() answers, an empty string when the room has no password, and
     * otherwise the current password. The lock tap branches on this value, and the set and remove
     * calls keep it in step after a successful response.
     */
    private String mLockedPassword;

    /**
     * Programmatic constructor; all binding is left to the base class and initView().
     */
    public VoiceRoomTopView(Context context) {
        super(context);
    }

    /**
     * Constructor used when the view is inflated from XML with attributes.
     */
    public VoiceRoomTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds the child views and wires the close button. Rename and lock clicks are only attached
     * later in init(), and only for the room owner.
     */
    @Override
    protected void initView() {
        // The condensed bold face is applied only to the numeric labels: room id, view count and
        // online count.
        Typeface typeface = FontsUtil.INSTANCE.getDINCondensedBoldWoff();
        TextView tv_room_id_label = findViewById(R.id.tv_room_id_label);
        // The id label text is built from two string resources joined together.
        tv_room_id_label.setText(TextUtils.concat(getResources().getString(R.string.application_name), getResources().getString(R.string.id_label)));
        tv_room_id = findViewById(R.id.tv_room_id);
        tv_room_id.setTypeface(typeface);
        tv_room_view_count = findViewById(R.id.tv_room_view_count);
        tv_room_view_count.setTypeface(typeface);
        tv_titlename = findViewById(R.id.tv_nickname);
        mTvTitleNameEdit = findViewById(R.id.tv_nickname_edit);
        tv_online = findViewById(R.id.tv_online);
        tv_online.setTypeface(typeface);
        ImageView btn_close = findViewById(R.id.imageButton_close);
        btn_lock = findViewById(R.id.imageButton_lock);
        // A tap on the online count area goes through onClick(), which opens the online user
        // dialog.
        findViewById(R.id.onlineCountLayout).setOnClickListener(this);
        btn_close.setOnClickListener(view -> {
            // The anchor check runs at tap time, not at bind time, so it follows the current role.
            // The anchor must confirm before the live ends; anyone else logs out of the room at
            // once.
            if (RoomController.getInstance().isAnchor()) {
                SelectDialog.Builder(context)
                        .setMessage("确定关闭直播间?")
                        .setOnSelectedListener((position, obj) -> {
                            // Position 1 is the confirm choice of the select dialog; any other
                            // choice just closes it.
                            if (position == 1) {
                                RoomController.getInstance().getBaseRoomHelper().endLive( true);
                            }
                        }).build().show();
            } else {
                RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().logout();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.voice_room_top_view;
    }

    /**
     * Fills the bar from the shared room state and starts the network lookups. It does nothing if
     * the state or the context is still null, and in that case mRoomStateInfo stays unset.
     */
    public void init() {
        RoomStateInfo roomStateInfo = getRoomStateInfo();
        if (roomStateInfo == null || context == null) {
            return;
        }
        mRoomStateInfo = roomStateInfo;
        if (tv_room_id != null) {
            tv_room_id.setText(String.valueOf(roomStateInfo.getId()));
        }
        if (tv_room_view_count != null) {
            tv_room_view_count.setText(roomStateInfo.getView_count());
        }
        setTitle();
        // The viewer counts as owner when the room id equals the logged-in user id. For example,
        // room 1024 viewed by user 1024 gets the owner controls.
        boolean isRoomManager = roomStateInfo.getId() == PreferenceManager.getInstance()
                .getUserId();
        if (isRoomManager) {
            // Only the owner gets rename and lock click handlers, and the owner's lock icon comes
            // from the password fetch, which also fills mLockedPassword.
            mTvTitleNameEdit.setOnClickListener(this);
            btn_lock.setOnClickListener(this);
            getRoomPassword();
        } else {
            // Other viewers lose the rename icon, and their lock icon is read from the room's
            // room_lock flag instead.
            mTvTitleNameEdit.setVisibility(GONE);
            roomLockOrOpen();
        }
        refreshOnlineCount();
    }

    /**
     * Reads the title from the shared state, not from the mRoomStateInfo snapshot, and trims it
     * before showing it.
     */
    public void setTitle() {
        if (tv_titlename != null) {
            String name = getRoomStateInfo().getRoom_title().trim();
            tv_titlename.setText(name);
        }
    }

    /**
     * Pushes a new view count into both the shared room state and the label. A null count changes
     * neither.
     */
    public void updateAllOnline(String allOnline) {
        if (allOnline == null) {
            return;
        }
        if (getRoomStateInfo() != null) {
            getRoomStateInfo().setView_count(allOnline);
        }

        if (tv_room_view_count != null) {
            tv_room_view_count.setText(allOnline);
        }
    }


    /**
     * Redraws the lock icon from the shared state's room_lock. A value of "0" shows it open, any
     * other non-null value shows it closed, and null leaves the icon unchanged.
     */
    public void updateLockState() {
        if (btn_lock != null) {
            String room_lock = getRoomStateInfo().getRoom_lock();
            if (room_lock != null) {
                if ("0".equals(room_lock)) {
                    btn_lock.setImageResource(R.drawable.icon_yyl_suo_open);
                } else {
                    btn_lock.setImageResource(R.drawable.icon_yyl_suo_close);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Handles taps on the rename icon, the lock button and the online count area. The first
        // two only receive taps when init() found the viewer to be the owner.
        switch (view.getId()) {
            case R.id.tv_nickname_edit:
                pressedRename();
                break;

            case R.id.imageButton_lock:
                // A null password means the fetch has not answered, so a tap offers to set a
                // password rather than taking the "already locked" path.
                if (mLockedPassword != null && !"".equals(mLockedPassword)) {
                    // A password is present, so the owner picks between entering a new password
                    // and removing the current one.
                    SelectDialog.Builder(getContext())
                            .setTitle("房间已加密")
                            .setMessage("当前房间已加密,你可以:")
                            .setPositiveButtonText(R.string.room_speek_dialog_set_room_unlock)
                            .setNegativeButtonText(R.string.room_speek_dialog_changge_password)
                            .setOnSelectedListener((position, obj) -> {
                                // Position 0 opens the same numeric input as a first-time lock:
                                // one line, at most 6 characters. Any other position clears the
                                // password on the server.
                                if (position == 0) {
                                    InputDialog.Builder(getContext())
                                            .setTitle(R.string.room_speek_dialog_set_room_key)
                                            .setInputHint(R.string.room_speek_dialog_set_room_key_hint)
                                            .setInputType(InputType.TYPE_CLASS_NUMBER)
                                            .setMaxLines(1)
                                            .setMaxLength(6)
                                            .setOnSelectedListener((position1, obj1) -> {
                                                // Position 1 is confirm. An empty entry is refused
                                                // with a toast, and no request is sent.
                                                if (position1 == 1) {
                                                    if (obj1.isEmpty()) {
                                                        ToastUtils.getInstance().showToast(getContext(), "密码不能设置为空");
                                                    } else {
                                                        upDataRoomLockedForNet(obj1);
                                                    }
                                                }
                                            }).build().show();
                                } else {
                                    removeRoomLockedForNet();
                                }
                            }).build().show();
                } else {
                    // No password is known yet, or it is empty, so the tap asks for a new numeric
                    // password of up to 6 characters.
                    InputDialog.Builder(getContext())
                            .setTitle(R.string.room_speek_dialog_set_room_key)
                            .setInputHint(R.string.room_speek_dialog_set_room_key_hint)
                            .setInputType(InputType.TYPE_CLASS_NUMBER)
                            .setMaxLines(1)
                            .setMaxLength(6)
                            .setOnSelectedListener((position, obj) -> {
                                if (position == 1) {
                                    if (obj.isEmpty()) {
                                        ToastUtils.getInstance().showToast(getContext(), "密码不能设置为空");
                                    } else {
                                        upDataRoomLockedForNet(obj);
                                    }
                                }
                            }).build().show();
                }
                break;
            case R.id.onlineCountLayout:
                // Opens the online user list. The room id is narrowed to int, and the count
                // already shown on screen is passed along as text.
                new VoiceRoomOnlineUserDialog(context).show((int) getRoomStateInfo().getId(), tv_online.getText().toString());
                break;
        }
    }

    /**
     * Asks for a new room name of up to 14 characters, prefilled with the current title. Input
     * that is only whitespace is dropped without a message. Otherwise the text is sent untrimmed.
     */
    private void pressedRename() {
        InputDialog.Builder(context)
                .setTitle(R.string.room_speek_dialog_set_room_name)
                .setInputHint(R.string.room_speek_dialog_set_room_name_hint)
                .setText(getRoomStateInfo().getRoom_title())
                .setMaxLines(1)
                .setMaxLength(14)
                .setOnSelectedListener((position, obj) -> {
                    if (position == 1) {
                        if (obj.trim().isEmpty()) {
                            return;
                        }
                        upDataRoomNameForNet(obj);
                    }
                }).build().show();
    }

    /**
     * Fetches the member list for this room and shows its count. A null parsed body shows 0. On a
     * network error it only logs, and the old count stays on screen.
     */
    private void refreshOnlineCount() {

        String url = ApiUtils.getApiRoomUserList("&id=" + mRoomStateInfo.getId());

        FastJsonRequest<ChatRoomMemberList> request = new FastJsonRequest<>(url, ChatRoomMemberList.class, new HttpListenerWithHeaders<ChatRoomMemberList>() {
            @Override
            public void onResponse(ChatRoomMemberList chatRoomMemberList, Map<String, String> responseHeaders) {
                int count =chatRoomMemberList != null ? chatRoomMemberList.getCount() : 0;
                tv_online.setText(String.valueOf(count));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                Log.e(TAG, "-------------refreshOnlineCount--------onErrorResponse------");
            }
        });
        // Each attempt waits 5000 ms, with 3 retries and a backoff multiplier of 1.0, so the
        // timeout stays 5000 ms on every one of up to 4 attempts. The other requests in this class
        // use the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * Lets a non-owner see whether the room is locked by reading room_lock for the uid equal to
     * the room id. "0" shows the open icon, and any other value the closed one.
     */
    private void roomLockOrOpen() {
        String url = ApiUtils.getApiUserInfo("room_lock&uid=" +
                mRoomStateInfo.getId());

        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("room_lock").equals("0")) {
                        btn_lock.setImageResource(R.drawable.icon_yyl_suo_open);
                    } else {
                        btn_lock.setImageResource(R.drawable.icon_yyl_suo_close);
                    }
                } catch (Exception e) {
                    // A reply without room_lock throws here and is only printed, so the icon keeps
                    // its layout default. Network errors are ignored as well.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * Fetches the owner's room_password and records it in mLockedPassword. The icon is shown open
     * when it is empty and closed otherwise.
     */
    private void getRoomPassword() {
        String url = ApiUtils.getApiUserInfo("room_password");

        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String password = response.getString("room_password");
                    mLockedPassword = password;
                    if ("".equals(mLockedPassword)) {
                        btn_lock.setImageResource(R.drawable.icon_yyl_suo_open);
                    } else {
                        btn_lock.setImageResource(R.drawable.icon_yyl_suo_close);
                    }
                } catch (Exception e) {
                    // If the key is missing, mLockedPassword stays null, and a lock tap then
                    // offers to set a password.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    //上锁
    private void upDataRoomLockedForNet(final String lockNumber) {
        // The password goes into the query string as typed. The input dialog limits it to digits,
        // so it needs no encoding.
        String url = ApiUtils.getApiRoomSetPassword("&id=" +
                mRoomStateInfo.getId() + "&password=" + lockNumber);

        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only status "ok" counts as success. It stores the new password, closes the
                    // icon, and shows the server msg if there is one.
                    if (response.has("status") && response.getString("status").equals("ok")) {
                        mLockedPassword = lockNumber;
                        btn_lock.setImageResource(R.drawable.icon_yyl_suo_close);
                        if (response.has("msg")) {
                            ToastUtils.getInstance().showToast(getContext(), response.getString("msg"));
                        }
                    } else {
                        // Any other reply shows err_msg. If that key is missing too, the exception
                        // is caught and printed, and no toast appears.
                        ToastUtils.getInstance().showToast(getContext(), response.getString("err_msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtils.getInstance().showToast(getContext(), "设置密码失败");
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    //取消上锁
    private void removeRoomLockedForNet() {
        // Clears the room password on the server. On success, mLockedPassword becomes an empty
        // string, so the next lock tap goes straight to setting a new password.
        String url = ApiUtils.getApiRoomRemovePassword("&id=" + mRoomStateInfo.getId());

        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.has("status") && response.getString("status").equals("ok")) {
                        mLockedPassword = "";
                        btn_lock.setImageResource(R.drawable.icon_yyl_suo_open);
                        if (response.has("msg")) {
                            ToastUtils.getInstance().showToast(getContext(), response.getString("msg"));
                        }
                    } else {
                        ToastUtils.getInstance().showToast(getContext(), response.getString("err_msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtils.getInstance().showToast(getContext(), "解除密码失败");
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * Sends the new title as room_title for the uid equal to the room id. The title is URL-encoded
     * because, unlike the password, it can hold any characters.
     */
    private void upDataRoomNameForNet(final String name) {
        String url = ApiUtils.getApiUserSet("&uid=" +
                mRoomStateInfo.getId() + "&key=room_title&value=" + Uri.encode(name));

        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // On success, both the snapshot and the label take the untrimmed name. The
                    // shared state is only touched if it is the same object as the snapshot.
                    if (response.has("status") && response.getString("status").equals("ok")) {
                        mRoomStateInfo.setRoom_title(name);
                        tv_titlename.setText(name);
                    } else {
                        ToastUtils.getInstance().showToast(getContext(), response.getString("err_msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtils.getInstance().showToast(getContext(), "修改房间名失败");
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * Decides which menu to show. An owner whose stored gender is 2 gets the go-live item at once.
     * Any other owner waits for the is_show flag and gets the item only when it equals 1. A parse
     * error or network error falls back to the menu without it.
     */
    private void addMenu(long roomid, boolean isOwner) {
        if (isOwner) {
            if (PreferenceManager.getInstance().getUserGender() == 2) {
                showMenu(roomid, true, true);
            } else {
                String url = ApiUtils.getApiUserInfo("is_show");

                JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The whole reply is parsed into a User with fastjson, just to read
                            // is_show.
                            int is_show = JSON.parseObject(response.toString(), User.class)
                                    .getIs_show();
                            showMenu(roomid, true, is_show == 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showMenu(roomid, true, false);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        showMenu(roomid, true, false);
                    }
                });
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                MySingleton.getInstance().getRequestQueue().add(request);
            }
        } else {
            showMenu(roomid, false, false);
        }
    }

    /**
     * Fills the shared PopMenuView singleton in order. Minimize and exit come first. The
     * owner-only items come next: background, go live when isShow is set, fan list, rename, and
     * the queue toggle. Share comes last.
     */
    private void showMenu(long roomid, boolean isOwner, boolean isShow) {
        PopMenuView popMenuView = PopMenuView.getInstance();
        // Minimize finishes the room activity, while exit logs out through the presenter as the
        // close button does.
        popMenuView.addMenu(R.color.pink_1, context.getResources().getString(R.string.room_speek_dialog_setting_minimize), new OnClickListener() {
            @Override
            public void onClick(View view) {
                RoomController.getInstance().getBaseRoomHelper().finishActivity();
            }
        });
        popMenuView.addMenu(R.color.white, context.getResources().getString(R.string.room_speek_dialog_setting_out), new OnClickListener() {
            @Override
            public void onClick(View v) {
                RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().logout();
            }
        });
        if (isOwner) {
            popMenuView
                    .addMenu(R.color.white, "更换房间背景图", v -> {
                        // The background picker is started with type "speek".
                        Intent intent = new Intent(context, ChatBackgroundActivity.class);
                        intent.putExtra("type", "speek");
                        context.startActivity(intent);
                    });
            if (isShow) {
                popMenuView.addMenu(R.color.pink_1, context.getResources().getString(R.string.room_speek_dialog_setting_start), new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RoomController.getInstance().getBaseRoomHelper().changeToLive();
                    }
                });
            }

            popMenuView.addMenu(R.color.white, "粉丝榜", new OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            popMenuView.addMenu(R.color.white, "修改房间名", new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pressedRename();
                }
            });

            if (getRoomStateInfo() != null) {
                // A queue value of 0 offers to open the mic queue, and any other value offers to
                // close it. Without room state, the menu falls back to offering to open it.
                if (getRoomStateInfo().getQueue() == 0) {
                    popMenuView.addMenu(R.color.white, "开启排麦", new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            RoomController.getInstance().getBaseRoomHelper().openQueue();
                        }
                    });
                } else {
                    popMenuView.addMenu(R.color.white, "关闭排麦", new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            RoomController.getInstance().getBaseRoomHelper().closeQueue();
                        }
                    });
                }
            }else {
                popMenuView.addMenu(R.color.white, "开启排麦", new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RoomController.getInstance().getBaseRoomHelper().openQueue();
                    }
                });
            }
        }
        popMenuView.addMenu(R.color.white, context.getResources().getString(R.string.room_speek_dialog_setting_share), new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing needs the hosting BaseRoomActivity, so with any other context the share
                // item does nothing.
                if (context instanceof BaseRoomActivity) {
                    VoiceRoomShareDialog.getInstance().showShareRoomDialog(((BaseRoomActivity) context), roomid);
                }
            }
        });
        // Colors are set last, and show() displays the menu on the given context.
        popMenuView.setBgColor(R.color.voice_room_widget_background_color).setLineColor(R.color.gray_3).show(context);
    }


    /**
     * Shows a pushed online head count in the same label that refreshOnlineCount() fills.
     */
    public void refreshUserList(int allOnline, String msg) {
        tv_online.setText(String.valueOf(allOnline));
    }


    /**
     * Closes the singleton online dialog, whichever screen opened it.
     */
    public void closeRoomVoiceOnlineDialog() {
        VoiceRoomOnlineDialog.getInstance().closeDialog();
    }


    /**
     * Room id as a string, read from the room manager held by RoomController.
     */
    private String getRoomId() {
        return RoomController.getInstance().getRoomManager().getRoomId();
    }

    /**
     * Reads the current room state through RoomController on every call. It can therefore differ
     * from the mRoomStateInfo snapshot and can return null before the room state is loaded.
     */
    private RoomStateInfo getRoomStateInfo() {
        return RoomController.getInstance().getRoomManager().getRoomStateInfo();
    }


    /**
     * Passes the current mic list through from the room helper.
     */
    public TalkUserList getMicList() {
        return RoomController.getInstance().getBaseRoomHelper().getMicList();
    }
}
