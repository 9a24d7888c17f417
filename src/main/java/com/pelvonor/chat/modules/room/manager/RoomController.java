/*
 * Decides how to open the room screen, BaseRoomActivity, for live and voice rooms, and keeps the
 * room state shared across the app in one lazily created instance. That instance holds a
 * RoomManager and a BaseRoomHelper, which only the public five-argument startActivity creates. The
 * private launch step returns without starting anything while either is null. startLiveRoom,
 * startVoiceRoom and reStartActivity first look at isClose, isExistZegoRoom and whether the room
 * activity is alive. From that they either resume the current room with start_type "1", ask before
 * leaving a mic link or voice session, or call logoutBeforeRoom and start fresh. Switching rooms
 * while the room activity is alive goes through restartRoomIn, which waits for the room-in HTTP
 * reply before tearing down the old room and relaunching with start_type "2".
 */
package com.pelvonor.chat.modules.room.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.util.RoomInUtil;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.customview.NoDoubleClickListener;
import com.pelvonor.chat.customview.PopConfirmView;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.modules.chatroom.model.RoomStateType;
import com.pelvonor.chat.modules.chatroom.widget.RoomMessageList;
import com.pelvonor.chat.modules.room.CheckPwdCallBack;
import com.pelvonor.chat.modules.room.Helper.BaseRoomHelper;
import com.pelvonor.chat.modules.room.activities.BaseRoomActivity;
import com.pelvonor.chat.modules.room.widgets.EnterPasswordDialog;
import com.pelvonor.chat.modules.session.gift.GiftPickerView;
import com.pelvonor.chat.modules.widgets.InputDialog;
import com.pelvonor.chat.modules.widgets.SelectDialog;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;

import org.json.JSONObject;

public class RoomController {
    public static final String TAG = RoomController.class.getSimpleName();
    private static final String[] permissionManifest = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Cover URLs copied from the logged-in user each time startLiveRoom or startVoiceRoom runs;
     * room_cover and myRoomCover get the same value there.
     */
    private String room_cover;
    private String room_enter_cover;
    private String myRoomCover;
    /**
     * Starts true, meaning no room session is open; every in-room check (isInRoom, enableAVChat,
     * the start paths) requires it to be false.
     */
    private boolean isClose = true;
    private boolean isExistZegoRoom = false;
    /**
     * Reset to false on every launch of the room activity.
     */
    private boolean needFloat = false;
    private boolean isRoomIn = false;
    /**
     * Written only after the voice-room password check succeeds.
     */
    private String roomInPassword;
    /**
     * Both created lazily by the public startActivity and not set back to null anywhere here, so
     * after the first room entry they stay non-null.
     */
    private RoomManager roomManager;
    private BaseRoomHelper baseRoomHelper;
    private String showFavRoomId = "";
    /**
     * One-shot bundle for the next launch; it is attached only when that launch uses the same
     * Context that was stored with it.
     */
    private Bundle extraInfo;
    private Context extraInfoContext;
    private boolean isAutoMic = false;


    /**
     * Private so the holder class below creates the only instance.
     */
    private RoomController() {

    }

    /**
     * Checks RECORD_AUDIO alone with request code 1, which is distinct from the codes 2 and 5 used
     * by the two checks below; the boolean is whatever the activity's permissionCheck reports.
     */
    public static boolean checkAudioPermissions(BaseActivity context) {
        String permissionManifest[] = {
                Manifest.permission.RECORD_AUDIO,
        };
        return context.permissionCheck(permissionManifest, 1);
    }

    public static boolean checkPushPermissions(BaseActivity context) {
        String permissionManifest[] = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        return context.permissionCheck(permissionManifest, 2);
    }

    /**
     * Same five permissions as checkPushPermissions, but it passes request code 5 instead of 2.
     */
    public static boolean checkPushVoicePermissions(BaseActivity context) {
        String permissionManifest[] = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        return context.permissionCheck(permissionManifest, 5);
    }

    public String getRoom_cover() {
        return room_cover;
    }
    public void setRoom_cover(String room_cover) {
        this.room_cover = room_cover;
    }

    public String getRoom_enter_cover() {
        return room_enter_cover;
    }
    public void setRoom_enter_cover(String room_enter_cover) {
        this.room_enter_cover = room_enter_cover;
    }

    public String getMyRoomCover() {
        return myRoomCover;
    }
    public void setMyRoomCover(String myRoomCover) {
        this.myRoomCover = myRoomCover;
    }

    public boolean isClose() {
        return isClose;
    }
    public void setClose(boolean close) {
        isClose = close;
    }

    public boolean isExistZegoRoom() {
        return isExistZegoRoom;
    }
    public void setExistZegoRoom(boolean existZegoRoom) {
        isExistZegoRoom = existZegoRoom;
    }

    public boolean isNeedFloat() {
        return needFloat;
    }
    public void setNeedFloat(boolean needFloat) {
        this.needFloat = needFloat;
    }

    public boolean isRoomIn() {
        return isRoomIn;
    }
    public void setRoomIn(boolean roomIn) {
        isRoomIn = roomIn;
    }

    public String getRoomInPassword() {
        return roomInPassword;
    }
    public void setRoomInPassword(String password) {
        this.roomInPassword = password;
    }

    public String getShowFavRoomId() {
        return showFavRoomId;
    }

    public void setShowFavRoomId(String showFavRoomId) {
        this.showFavRoomId = showFavRoomId;
    }

    /**
     * Holder idiom: the JVM creates sInstance on the first getInstance call, and class
     * initialisation makes that creation happen once even across threads.
     */
    private static class RoomProviderHolder {
        private static final RoomController sInstance = new RoomController();
    }

    public static RoomController getInstance() {
        return RoomProviderHolder.sInstance;
    }

    /**
     * Starts the user's own live room as anchor, with the user id as the room id. If a session is
     * open and the user is its anchor, the existing room is resumed. If the user is only in
     * someone else's room, a confirmation is shown during a mic link (ROOM_TALK). Otherwise the
     * user leaves that room and starts their own. With no open session the room is started
     * directly.
     */
    public void startLiveRoom(final Context context) {
        RoomController.getInstance().setRoom_cover(UserHelper.getInstance().getUser().getRoom_cover());
        RoomController.getInstance().setRoom_enter_cover(UserHelper.getInstance().getUser().getRoom_enter_cover());
        RoomController.getInstance().setMyRoomCover(UserHelper.getInstance().getUser().getRoom_cover());

        if (isExistZegoRoom() && !isClose()) {
            if (RoomController.getInstance().isAnchor()) {
                this.startActivityFromFloat(context);
            } else {
                // roomManager is dereferenced without a null check, so this branch relies on a
                // manager existing whenever isExistZegoRoom is true and isClose is false.
                if(RoomStateType.ROOM_TALK == roomManager.getRoomStateType()){
                    PopConfirmView.getInstance().setTitle("当前正在连麦中")
                            .setText("确定需要离开？")
                            .setYesClickListener(new NoDoubleClickListener(1000) {
                                @Override
                                public void onNoDoubleClick(View v) {
                                    // The old room is torn down before startActivity calls
                                    // initData, because initData overwrites the shared manager
                                    // with the new room id, type and role.
                                    logoutBeforeRoom();
                                    RoomController.getInstance().startActivity(context, String.valueOf(PreferenceManager.getInstance().getUserId()), "live","anchor", null);
                                }
                            }).show(context);
                }else {
                    logoutBeforeRoom();
                    RoomController.getInstance().startActivity(context, String.valueOf(PreferenceManager.getInstance().getUserId()), "live", "anchor", null);
                }
            }
        } else {
            RoomController.getInstance().startActivity(context, String.valueOf(PreferenceManager.getInstance().getUserId()), "live", "anchor", null);
        }
    }

    /**
     * Tears down the current room in a fixed order: first the manager stops all streams and logs
     * out, then the helper unsubscribes and leaves the room. Each part is skipped if its object
     * has not been created yet. The state is reset to STATE_UNKNOWN last, and afterwards
     * enableAVChat and the ROOM_TALK checks treat the user as not linked.
     */
    public void logoutBeforeRoom(){
        if(roomManager!=null){
            roomManager.stopAllStream();
            roomManager.logoutRoom();
        }
        if(baseRoomHelper!=null){
            baseRoomHelper.unsubscribe();
            baseRoomHelper.roomOut();
        }
        if(roomManager!=null) {
            roomManager.setRoomStateType(RoomStateType.STATE_UNKNOWN);
        }
    }


    /**
     * Opens the user's own voice room as anchor. If no session is open, it starts directly. If the
     * room activity is alive, the decision goes to reStartActivity. Otherwise it resumes when the
     * open room is the user's own, for example user id 1001 with room id "1001". In any other room
     * it confirms first during a mic link, or logs out and starts.
     */
    public void startVoiceRoom(Context context){
        RoomController.getInstance().setRoom_cover(UserHelper.getInstance().getUser().getRoom_cover());
        RoomController.getInstance().setRoom_enter_cover(UserHelper.getInstance().getUser().getRoom_enter_cover());
        RoomController.getInstance().setMyRoomCover(UserHelper.getInstance().getUser().getRoom_cover());
        if (isClose()) {
            RoomController.getInstance().startActivity(context, String.valueOf(PreferenceManager.getInstance().getUserId()), "voice", "anchor", null);
        }else {
            if(MyApplication.getInstance().hasActivity(BaseRoomActivity.class.getSimpleName())){
                // reStartActivity handles both resuming and switching, so returning here keeps the
                // start logic below from also running.
                RoomController.getInstance().reStartActivity(context, String.valueOf(PreferenceManager.getInstance().getUserId()), "voice","anchor", null);
                return;
            }
            if (isExistZegoRoom()) {
                if(String.valueOf(PreferenceManager.getInstance().getUserId()).equalsIgnoreCase(roomManager.getRoomId())){
                    RoomController.getInstance().startActivity(context, "1");
                } else {
                    if(RoomStateType.ROOM_TALK == roomManager.getRoomStateType()){
                        PopConfirmView.getInstance().setTitle("当前正在连麦中")
                                .setText("确定需要离开？")
                                .setYesClickListener(new NoDoubleClickListener(1000) {
                                    @Override
                                    public void onNoDoubleClick(View v) {
                                        logoutBeforeRoom();
                                        RoomController.getInstance().startActivity(context, String.valueOf(PreferenceManager.getInstance().getUserId()), "voice","anchor", null);
                                    }
                                }).show(context);
                    }
                    else{
                        logoutBeforeRoom();
                        RoomController.getInstance().startActivity(context, String.valueOf(PreferenceManager.getInstance().getUserId()), "voice","anchor", null);
                    }
                }
            } else {
                RoomController.getInstance().startActivity(context, String.valueOf(PreferenceManager.getInstance().getUserId()), "voice","anchor", null);
            }
        }
    }

    /**
     * 通过roomId进入房间
     */
    @Deprecated
    public void startVoiceRoom(Context context, String roomId){
        // Hands room entry by id to RoomInUtil.roomIn; none of the state checks in this class run
        // on this path.
        RoomInUtil.INSTANCE.roomIn(context, roomId);
    }

    /**
     * 通过roomId进入房间，已废弃，请勿调用
     */
    @Deprecated
    public void startVoiceRoom(Context context, String roomId, boolean needPassword){

        // Asking for the user's own room id goes to the anchor path instead of entering as
        // audience.
        if(String.valueOf(PreferenceManager.getInstance().getUserId()).equalsIgnoreCase(roomId)){
            startVoiceRoom(context);
            return;
        }
        //主播直播/语聊中时不能进入其他房间
        if(RoomController.getInstance().isAnchor() && RoomController.getInstance().isExistZegoRoom()){
            ToastUtils.getInstance().showToast(context, "当前正在直播/语聊中");
            return;
        }
        // With no open session there is nothing to log out, so inRoom is told not to.
        if (isClose()) {
            inRoom(context, roomId, needPassword, false);
        } else {
            // While the room activity exists, the switch goes through reStartActivity, which
            // enters as audience in a voice room and asks the server for a password if one is
            // needed.
            if(MyApplication.getInstance().hasActivity(BaseRoomActivity.class.getSimpleName())){
                RoomController.getInstance().reStartActivity(context, roomId, "voice", "audience", null);
                return;
            }
            if (isExistZegoRoom()) {
                if(roomId.equalsIgnoreCase(roomManager.getRoomId())){
                    RoomController.getInstance().startActivity(context, "1");
                } else {
                    // An anchor in a voice room must confirm, and only the choice reported as 1
                    // enters the new room, with logout of the current one.
                    if (RoomController.getInstance().isAnchor() && RoomController.getInstance().isVoice()) {
                        SelectDialog.Builder(context)
                                .setTitle("当前正在语聊中")
                                .setMessage("确定要退出离开?")
                                .setOnSelectedListener((which, checked) -> {
                                    if (which == 1) {
                                        inRoom(context, roomId, needPassword, true);
                                    }
                                }).build().show();
                    } else {
                        if(RoomStateType.ROOM_TALK == roomManager.getRoomStateType()){
                            SelectDialog.Builder(context)
                                    .setTitle("当前正在连麦中")
                                    .setMessage("确定要退出离开?")
                                    .setOnSelectedListener((which, checked) -> {
                                        if (which == 1) {
                                            inRoom(context, roomId, needPassword, true);
                                        }
                                    }).build().show();
                        }else{
                            inRoom(context, roomId, needPassword, false);
                        }

                    }
                }
            } else {
                inRoom(context, roomId, needPassword, false);
            }
        }
    }

    /**
     * Enters a voice room as audience. For a protected room it asks for a numeric, single-line
     * password of at most 16 characters. The password is verified by the server first, and the
     * current room is logged out (if requested) only inside the success callback. A rejected
     * password therefore leaves the current room untouched.
     */
    private void inRoom(Context context, String roomId, boolean needPassword, boolean isNeedLogout) {

        if(needPassword) {
            InputDialog.Builder(context)
                    .setTitle("房间已加密")
                    .setInputHint(R.string.room_speek_dialog_set_room_key_hint)
                    .setInputType(InputType.TYPE_CLASS_NUMBER)
                    .setMaxLines(1)
                    .setMaxLength(16)
                    .setOnSelectedListener((which, input) -> {
                        if (which == 1) {
                            apiRoomVoiceCheckPwd(
                                    roomId, input,
                                    () -> {
                                        if (isNeedLogout) {
                                            RoomController.getInstance().logoutBeforeRoom();
                                        }
                                        startActivity(context, roomId, "voice", "audience", null);
                                    }
                            );
                        }
                    })
                    .build().show();
        }else {
            startActivity(context, roomId, "voice", "audience", null);
        }
    }

    //从悬浮窗进入房间
    public void startActivityFromFloat(Context context) {
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if(roomManager == null){
            return;
        }
        if(roomManager.getRoomId() == null){
            return;
        }
        if(roomManager.getRoomId().isEmpty()){
            return;
        }
        startActivity(context, "1");
    }

    /**
     * Creates the manager and helper on first use, points the manager at the given room, id, type
     * and role, and then launches with no start_type extra. The roomInPassword argument is not
     * read here.
     */
    public void startActivity(Context context, String roomId, String roomType, String roomRole, String roomInPassword) {
        if(roomManager == null) {
            roomManager = new RoomManager();
        }
        roomManager.initData(roomId, roomType, roomRole);
        if(baseRoomHelper == null) {
            baseRoomHelper = new BaseRoomHelper();
        }
        startActivity(context, null);
    }

    /**
     * Every launch goes through here. It returns silently unless both the manager and the helper
     * exist.
     */
    private void startActivity(Context context, String startType) {
        if (RoomController.getInstance().getRoomManager() == null || RoomController.getInstance().getBaseRoomHelper() == null) {
            return;
        }
        RoomController.getInstance().setNeedFloat(false);
        Intent notificationIntent = new Intent(context, BaseRoomActivity.class);
        // The Context comparison is by reference. After attaching the bundle it is cleared so it
        // is delivered once; a launch from a different Context leaves it pending.
        if (extraInfo != null && context == extraInfoContext) {
            notificationIntent.putExtra("extraInfo", extraInfo);
            this.extraInfo = null;
            this.extraInfoContext = null;
        }
        // start_type is "1" on the resume paths and "2" after restartRoomIn; a fresh start passes
        // null and adds no extra.
        if (startType != null && !startType.isEmpty()) {
            notificationIntent.putExtra("start_type", startType);
        }
        context.startActivity(notificationIntent);
    }

    public void setExtraInfo(Context context, Bundle extraInfo) {
        this.extraInfoContext = context;
        this.extraInfo = extraInfo;
    }

    /**
     * Used while the room activity is alive. roomManager is dereferenced directly, so it must
     * already exist. If the user is anchor of user id 1001 with an open session, a target "2002"
     * is refused with a toast, while target "1001" resumes. Any other switch confirms first when
     * the user is a voice anchor or in a mic link, then calls restartRoomIn with no password.
     */
    public void reStartActivity(final Context context, final String roomId, final String roomType, final String roomRole, final String roomInPassword) {
        if(RoomController.getInstance().isAnchor() && RoomController.getInstance().isExistZegoRoom()
                && !roomId.equalsIgnoreCase(roomManager.getRoomId())){
            ToastUtils.getInstance().showToast(context, "当前正在直播/语聊中");
            return;
        }

        if(roomId.equalsIgnoreCase(roomManager.getRoomId())){
            RoomController.getInstance().startActivity(context, "1");
        } else {

            if (RoomController.getInstance().isAnchor() && RoomController.getInstance().isVoice()) {
                PopConfirmView.getInstance().setTitle("当前正在语聊中")
                        .setText("确定需要离开？")
                        .setYesClickListener(new NoDoubleClickListener(1000) {
                            @Override
                            public void onNoDoubleClick(View v) {
                                // A null password is passed so the server's need_password answer
                                // drives the password prompt in restartRoomIn.
                                restartRoomIn(context, roomId, roomType, roomRole, null);
                            }
                        }).show(context);

            } else {
                if(RoomStateType.ROOM_TALK == roomManager.getRoomStateType()){
                    PopConfirmView.getInstance().setTitle("当前正在连麦中")
                            .setText("确定需要离开？")
                            .setYesClickListener(new NoDoubleClickListener(1000) {
                                @Override
                                public void onNoDoubleClick(View v) {
                                    restartRoomIn(context, roomId, roomType, roomRole, null);
                                }
                            }).show(context);
                }
                else{
                    restartRoomIn(context, roomId, roomType, roomRole, null);
                }
            }
        }
    }

    /**
     * Calls the room-in API for the new room first and changes local state only on success.
     * Long.valueOf runs before any try block, so a non-numeric roomId throws NumberFormatException
     * to the caller.
     */
    private void restartRoomIn(Context context, String roomId, String roomType, String roomRole, String roomInPassword) {
        roomIn(context, Long.valueOf(roomId), roomInPassword, null, new BaseRoomHelper.RoomInCallback() {
            @Override
            public void onSuccess(RoomStateInfo roomStateInfo) {
                try {

                    // The old room is logged out only after the server accepted entry to the new
                    // one. The helper's seat and video flag are then reset and the gift picker
                    // cleared so nothing carries over from the previous room.
                    RoomController.getInstance().logoutBeforeRoom();
                    BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
                    if (baseRoomHelper != null) {
                        baseRoomHelper.seat = 0;
                        baseRoomHelper.isVideoPlaying = false;
                        GiftPickerView.clear();
                    }

                    // The shared manager is re-pointed to the new room and fed the server's
                    // RoomStateInfo before the activity is relaunched with start_type "2".
                    RoomController.getInstance().roomManager.initData(roomId, roomType, roomRole);
                    RoomController.getInstance().roomManager.roomIn(roomStateInfo);
                    RoomController.getInstance().startActivity(context, "2");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(JSONObject jsonObject) {
                try {
                    // getString throws JSONException when err_code or err_msg is absent; the catch
                    // below swallows it and nothing else happens.
                    String code = jsonObject.getString("err_code");
                    String err_msg = jsonObject.getString("err_msg");
                    // Both need_password and password_error build an EnterPasswordDialog showing
                    // the server's message. Its callback re-runs restartRoomIn with the entered
                    // password, so the cycle repeats until entry succeeds or another error code is
                    // returned. Any other code gets no handling here.
                    if(code.equalsIgnoreCase("need_password")) {
                        EnterPasswordDialog enterPasswordDialog = new EnterPasswordDialog((Activity) context, err_msg, false, new EnterPasswordDialog.IEnterPasswordCallBack() {
                            @Override
                            public void onPassword(String password) {
                                restartRoomIn(context, roomId, roomType, roomRole, password);
                            }
                        });
                    }else if(code.equalsIgnoreCase("password_error")) {
                        EnterPasswordDialog enterPasswordDialog = new EnterPasswordDialog((Activity) context, err_msg, false, new EnterPasswordDialog.IEnterPasswordCallBack() {
                            @Override
                            public void onPassword(String password) {
                                restartRoomIn(context, roomId, roomType, roomRole, password);
                            }
                        });
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public RoomManager getRoomManager() {
        return roomManager;
    }

    public BaseRoomHelper getBaseRoomHelper() {
        return baseRoomHelper;
    }

    /**
     * True only when a manager exists with a room id equal to the user id as a string. For
     * example, user 1001 and room "1001" give true; a null manager or null room id gives false.
     */
    public boolean isAnchor() {
        RoomController roomController = RoomController.getInstance();
        RoomManager roomManager = roomController.getRoomManager();
        return roomManager != null && roomManager.getRoomId() != null && String.valueOf(PreferenceManager.getInstance().getUserId()).equals(roomManager.getRoomId());
    }

    /**
     * Requires the anchor role and a ROOM_LIVE or ROOM_VOICE state; ROOM_TALK and STATE_UNKNOWN
     * return false.
     */
    public boolean isLiving() {
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        return roomManager != null && "anchor".equals(roomManager.getRoomRole()) && (RoomStateType.ROOM_LIVE == roomManager.getRoomStateType() || RoomStateType.ROOM_VOICE == roomManager.getRoomStateType());
    }

    /**
     * Compares the room type with "voice" ignoring case; with no manager it returns false.
     */
    public boolean isVoice() {
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        return roomManager != null && "voice".equalsIgnoreCase(roomManager.getRoomType());
    }

    /**
     * In a room means a manager exists, the room activity is alive or a session exists, and
     * isClose is false.
     */
    public boolean isInRoom() {
        return RoomController.getInstance().getRoomManager() != null
                && (
                MyApplication.getInstance().hasActivity(BaseRoomActivity.class.getSimpleName())
                        || RoomController.getInstance().isExistZegoRoom())
                && !RoomController.getInstance().isClose();
    }

    // 在房间中作为主播或已有房间状态时，不允许音视频聊天
    public boolean enableAVChat() {
        // Uses the same in-room test as isInRoom. Inside a room an anchor is always refused, and
        // an audience member is refused unless the state is STATE_UNKNOWN. Outside a room, or with
        // no manager, the result is true.
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager != null &&
                (MyApplication.getInstance().hasActivity(BaseRoomActivity.class.getSimpleName())
                        || RoomController.getInstance().isExistZegoRoom())
                && !RoomController.getInstance().isClose()) {

            if ("anchor".equals(roomManager.getRoomRole())) {
                return false;
            } else {
                if (RoomStateType.STATE_UNKNOWN != roomManager.getRoomStateType()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * A roomId of 0 ends the call. Any other value is not used further: the flag goes to the
     * message list of the voice presenter and of the live presenter, whichever exist.
     */
    public void updateUread(long roomId, boolean isUnRead) {
        if (roomId == 0) {
            return;
        }
        if (RoomController.getInstance().getBaseRoomHelper() != null) {
            if (RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter() != null) {
                if (RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper() != null) {
                    RoomMessageList roomMessageList = RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper().getRoomMessageList();
                    if (roomMessageList != null) {
                        roomMessageList.setUnReadNum(isUnRead);
                    }
                }
            }
            if (RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter() != null) {
                if (RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper() != null) {
                    RoomMessageList roomMessageList = RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList();
                    if (roomMessageList != null) {
                        roomMessageList.setUnReadNum(isUnRead);
                    }
                }
            }
        }
    }

    /**
     * Builds the query suffix and lets ApiUtils turn it into the room-in URL. For example, room
     * 2002 with password "88" and no type gives "&id=2002&password=88".
     */
    private void roomIn(final Context context, long room_id, String password, String room_type, final BaseRoomHelper.RoomInCallback roomInCallback) {
        String url = "&id=" + room_id;
        if (password != null && !password.isEmpty()) {
            url = url + "&password=" + password;
        }
        if (room_type != null && !room_type.isEmpty()) {
            url = url + "&room_type=" + room_type;
        }
        url = ApiUtils.getApiRoomIn(url);
        Log.w(TAG, "roomIn: "+url);
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    Log.w(TAG, "roomIn: onResponse: "+jsonObject.toString());
                    // showErrorCode returning false is taken as success. The stream ids and uids
                    // are copied into the shared manager before onSuccess runs, so the manager
                    // must already exist.
                    if (!MySingleton.showErrorCode(context, jsonObject)) {
                        UserHelper.getInstance().refreshUserInfo();
                        RoomStateInfo roomStateInfo = JSON.parseObject(jsonObject.toString(), RoomStateInfo.class);
                        RoomController.getInstance().getRoomManager().setMaleStreamId(roomStateInfo.getMale_stream_id());
                        RoomController.getInstance().getRoomManager().setFemaleStreamId(roomStateInfo.getFemale_stream_id());
                        RoomController.getInstance().getRoomManager().setMaleUid(roomStateInfo.getMale_uid());
                        RoomController.getInstance().getRoomManager().setFemaleUid(roomStateInfo.getFemale_uid());
                        if (roomInCallback != null) {
                            roomInCallback.onSuccess(roomStateInfo);
                        }
                    } else {
                        if (roomInCallback != null) {
                            roomInCallback.onFail(jsonObject);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a network failure the loading popup is hidden and the error is shown, but
                // roomInCallback is never called, so neither onSuccess nor onFail runs.
                PopLoading.getInstance().hide(context);
                MySingleton.showVolleyError(context, volleyError);
            }
        });

        // Volley policy: the first timeout is 5000 ms with up to 3 retries. With the default
        // multiplier of 1 each retry doubles the timeout, giving 5, 10, 20 and 40 seconds across
        // at most four attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5 * 1000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * Checks a voice-room password with the server. No Context is passed in, so errors are shown
     * against the current top activity. Only a passing check stores the password and calls
     * onPwdOK; a rejected one shows a toast and the callback is never called.
     */
    private void apiRoomVoiceCheckPwd(String roomId, final String password, final CheckPwdCallBack checkPwdCallBack) {
        String url = "&id=" + roomId + "&password=" + password;
        url = ApiUtils.getApiRoomVoiceCheckPwd(url);
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    if (!MySingleton.showErrorCode(MyApplication.getInstance().getTopActivityStance(), jsonObject)) {
                        setRoomInPassword(password);
                        if (checkPwdCallBack != null) {
                            checkPwdCallBack.onPwdOK();
                        }
                    } else {
                        ToastUtils.getInstance().showToast("密码错误");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                MySingleton.showVolleyError(MyApplication.getInstance().getTopActivityStance(), volleyError);
            }
        });

        // Same timeout and retry schedule as the room-in request.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5 * 1000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.getInstance().addToRequestQueue(request);
    }

    /**
     * Read and written only through this getter and setter; the class itself never uses the flag.
     */
    public boolean isAutoMic() {
        return isAutoMic;
    }

    public void setAutoMic(boolean autoMic) {
        isAutoMic = autoMic;
    }
}
