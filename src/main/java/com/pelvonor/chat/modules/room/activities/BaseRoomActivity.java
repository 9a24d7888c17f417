/*
 * Runs the room screen. onCreate takes the room helper held by RoomController, stacks the room
 * fragments in one container and then either enters the room through baseRoomHelper.roomIn or,
 * when start_type is "1" or "2", reports an entry that has already been made. Outside callers then
 * switch between the live layout and the voice layout, and show or hide the PK layer. Local
 * broadcasts carry anchor-login success, favourite changes and permission results between this
 * activity and other screens. A back press first closes the message panel, then lets the helper
 * keep the room open, and may then prompt for floating-window permission. Share callbacks report
 * the share channel to the server.
 */
package com.pelvonor.chat.modules.room.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.base.ActivityList;
import com.torvalia.qingshu.modules.room.BlindDateRoomFragment;
import com.torvalia.qingshu.modules.room.RoomAnimationFragment;
import com.torvalia.qingshu.util.FloatPermissionChecker;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.base.RootActivity;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.modules.chatroom.fragment.PKRoomFragment;
import com.pelvonor.chat.modules.chatroom.fragment.RoomMessageFragment;
import com.pelvonor.chat.modules.chatroom.helper.RoomGiftsManager;
import com.pelvonor.chat.modules.room.Helper.BaseRoomHelper;
import com.pelvonor.chat.modules.room.fragments.LiveRoomFragment;
import com.pelvonor.chat.modules.room.fragments.VoiceRoomFragment;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.modules.widgets.AlertDialog;
import com.pelvonor.chat.modules.widgets.SelectDialog;
import com.pelvonor.chat.thridparty.ShareHelper;
import com.pelvonor.chat.thridparty.openqq.QQLoginHelper;
import com.pelvonor.chat.utils.ApiUtils;

public class BaseRoomActivity extends BaseActivity {


    /**
     * Results for this code carry an "is_fav" extra; onActivityResult handles them and returns
     * early, so they never reach qqLoginHelper.
     */
    public static final int REQUEST_CODE_REFRESH_HOST_INFO = 100;
    /**
     * After this code the voice room's online dialog is closed, and processing then continues on
     * to qqLoginHelper.
     */
    public static final int INTNET_ONLINE_BACK_REQUIRE_CODE = 300;

    /**
     * Taken from RoomController in onCreate; if the controller has none, onCreate finishes at once
     * and onParseIntent does nothing.
     */
    private BaseRoomHelper baseRoomHelper;
    /**
     * Set in onCreate; the show/hide methods check it for null and do nothing until it is set.
     */
    private FragmentManager fm;

    private LiveRoomFragment liveRoomFragment;
    private VoiceRoomFragment voiceRoomFragment;
    private RoomAnimationFragment roomAnimationFragment;
    private BlindDateRoomFragment blindDateRoomFragment;
    private RoomMessageFragment roomMessageFragment;
    private PKRoomFragment pkRoomFragment;

    private BroadcastReceiver anchorRoomInSuccessReceiver;
    /**
     * Set in onStop and cleared in onResume, so onResume can tell a return from the background
     * (calls roomManager.onResume) from the first resume after creation.
     */
    private boolean isStop = false;

    private QQLoginHelper qqLoginHelper;
    /**
     * Kept so that onDestroy clears the static ShareHelper.wxShareListener only while it still
     * points at this instance's lambda, leaving a newer room screen's listener in place.
     */
    private ShareHelper.WxShareListener wxShareListener;

    /**
     * Passes the room id, both cover values and the caller's task id as extras; with a
     * transitionView, a scene transition named "baseRoomTransitionAnimation" animates from that
     * view.
     */
    public static void show(Activity mContext, String roomId, String roomCover, String enterCover, View transitionView) {
        Intent intent = new Intent(mContext, BaseRoomActivity.class)
                .putExtra("roomId", roomId)
                .putExtra("roomCover", roomCover)
                .putExtra("enterCover", enterCover)
                .putExtra("fromTaskId", mContext.getTaskId());
        if (transitionView != null) {
            ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat
                    .makeSceneTransitionAnimation(mContext,transitionView,"baseRoomTransitionAnimation");

            mContext.startActivity(intent,activityOptionsCompat.toBundle());
        }else {

            mContext.startActivity(intent);
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().onBaseRoomActivityCreated();
        if (baseRoomHelper == null) {
            baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
            // Finishing before setContentView skips all later setup; the finish override also
            // removes this activity from ActivityList.
            if (baseRoomHelper == null) {
                finish();
                return;
            }
            baseRoomHelper.setActivity(this);
            // Fresh fragment instances on every create; the message and blind-date fragments get
            // no helper.
            pkRoomFragment = new PKRoomFragment();
            pkRoomFragment.setBaseRoomHelper(baseRoomHelper);
            liveRoomFragment = new LiveRoomFragment();
            liveRoomFragment.setBaseRoomHelper(baseRoomHelper);
            voiceRoomFragment = new VoiceRoomFragment();
            voiceRoomFragment.setBaseRoomHelper(baseRoomHelper);
            roomMessageFragment = new RoomMessageFragment();
            blindDateRoomFragment = new BlindDateRoomFragment();
            roomAnimationFragment = new RoomAnimationFragment();
            roomAnimationFragment.setBaseRoomHelper(baseRoomHelper);
        }
        setSwipeBackEnable(false);
        hideStatusBar();
        // The layout must be set before initViews, which looks up R.id.liveLayout.
        setContentView(R.layout.activity_base_room);
        initViews();
        // One-shot receiver: on anchor login success it starts the live only when the room role is
        // "anchor", passing whether start_type was "1", then unregisters itself.
        anchorRoomInSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean hasShowCoverDialog = TextUtils.equals("1", getIntent().getStringExtra("start_type"));
                RoomManager roomManager = RoomController.getInstance().getRoomManager();
                if ("anchor".equals(roomManager.getRoomRole())) {
                    RoomController.getInstance().getBaseRoomHelper().startLive(hasShowCoverDialog, roomManager.getRoomType());
                }
                LocalBroadcastManager.getInstance(BaseRoomActivity.this).unregisterReceiver(this);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(anchorRoomInSuccessReceiver, new IntentFilter("com.yixin.qingshu.action.anchorAnchorLoginRoomSuccess"));

        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        roomManager.setActivity(this);

        fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // After a restore the fragment manager brings back fragments under these tags; removing
        // them first keeps the restored copies from stacking under the new instances added below
        // in R.id.container.
        for (String tag : new String[]{"PKRoomFragment", "BlindDateRoomFragment", "LiveRoomFragment", "VoiceRoomFragment", "RoomAnimationFragment"}) {
            Fragment restored = fm.findFragmentByTag(tag);
            if (restored != null) {
                fragmentTransaction.remove(restored);
            }
        }
        // Fragments added later draw on top, so the animation fragment sits above the rest; every
        // other fragment starts hidden until showLiveRoom, showVoiceRoom or showPKRoomFragment
        // reveals it.
        fragmentTransaction.add(R.id.container, pkRoomFragment, "PKRoomFragment");
        fragmentTransaction.hide(pkRoomFragment);

        fragmentTransaction.add(R.id.container, blindDateRoomFragment, "BlindDateRoomFragment");
        fragmentTransaction.hide(blindDateRoomFragment);

        fragmentTransaction.add(R.id.container, liveRoomFragment, "LiveRoomFragment");
        fragmentTransaction.hide(liveRoomFragment);

        fragmentTransaction.add(R.id.container, voiceRoomFragment, "VoiceRoomFragment");
        fragmentTransaction.hide(voiceRoomFragment);

        fragmentTransaction.add(R.id.container, roomAnimationFragment, "RoomAnimationFragment");

        fragmentTransaction.show(roomAnimationFragment);
        // commitAllowingStateLoss commits even after state has been saved; the loss on restore is
        // covered by the removal loop above.
        fragmentTransaction.commitAllowingStateLoss();
        // Long.valueOf needs a numeric id such as "10086", which becomes 10086L; a null or empty
        // id skips the gift manager update.
        if (!TextUtils.isEmpty(roomManager.getRoomId())) {
            RoomGiftsManager.getInstance().setRoomId(Long.valueOf(roomManager.getRoomId()));
        }

        // Both share paths end in reportShareInfo; the wx listener reads the channel from static
        // ShareHelper.type when the callback fires, not when it is set.
        qqLoginHelper = new QQLoginHelper(this);
        qqLoginHelper.setQqShareListener(shareChannel -> reportShareInfo(shareChannel));
        ShareHelper.wxShareListener = wxShareListener = () -> reportShareInfo(ShareHelper.type);
        // Runs after the helper, fragments and room manager have this activity attached, so
        // entering the room finds them ready.
        onParseIntent();
        setStatusBarIconAndTextStyle(RootActivity.StatusBarIconAndTextStyle.LIGHT);
        receiveFavUser();

    }

    /**
     * Matches favUid against the room id, so a favourite change for this room's host updates its
     * state. fav 0 means not followed: is_fav becomes false and the follow button shows. fav 1
     * sets is_fav to true and hides the button. Nothing changes while the room state info is null.
     */
    private BroadcastReceiver favAnchorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("favUid");
            int fav = intent.getIntExtra("fav", 0);
            String room_id = RoomController.getInstance().getRoomManager().getRoomId();
            if (id.equals(room_id)) {
                if (RoomController.getInstance().getRoomManager().getRoomStateInfo() != null) {
                    RoomController.getInstance().getRoomManager().getRoomStateInfo().setIs_fav(fav != 0);
                    RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView().getVoiceHostFav().setVisibility(fav == 0 ? View.VISIBLE : View.GONE);
                }
            }
        }
    };

    /**
     * Registered at the end of onCreate; onDestroy unregisters it.
     */
    private void receiveFavUser() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("homeFavAnchor");
        LocalBroadcastManager.getInstance(this).registerReceiver(favAnchorReceiver, filter);
    }

    /**
     * Rebroadcasts permission results locally with their request code, so room components that
     * asked for permissions can react without holding this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.yixin.qingshu.action.roomRequestPermissionResult").putExtra("permissions", permissions)
                .putExtra("grantResults", grantResults)
                .putExtra("requestCode", requestCode));
    }

    /**
     * Called from onCreate and onNewIntent, and always reads the current getIntent().
     */
    private void onParseIntent() {

        if (baseRoomHelper == null) {
            return;
        }
        //获取额外信息
        Bundle bundle = getIntent().getBundleExtra("extraInfo");
        // Without "extraInfo" the counts reset to 0 and 0, so values from an earlier intent do not
        // carry over.
        if (bundle != null) {
            baseRoomHelper.setChosenAndLiveCount(bundle.getInt("chosen", 0), bundle.getInt("liveCount", 0));
        } else {
            baseRoomHelper.setChosenAndLiveCount(0, 0);
        }
        String start_type = getIntent().getStringExtra("start_type");
        // For "1" or "2" the room was entered before launch; the helper is told after 200 ms on
        // the looper of this thread. Any other value, null included, enters through roomIn with
        // the stored password.
        if ("1".equalsIgnoreCase(start_type)) {
            new Handler().postDelayed(() -> baseRoomHelper.roomInSuc("1"), 200);
        } else if ("2".equalsIgnoreCase(start_type)) {
            new Handler().postDelayed(() -> baseRoomHelper.roomInSuc("2"), 200);
        } else {
            RoomController.getInstance().getRoomManager().setActivity(this);
            baseRoomHelper.roomIn(RoomController.getInstance().getRoomInPassword(), null);
            // The stored password is cleared once used, so a later entry does not reuse it.
            RoomController.getInstance().setRoomInPassword(null);
        }
    }

    private void initViews() {
        // The helper's widgets are set up first, then the live layout is pushed below a 40dp bar
        // plus the status bar.
        baseRoomHelper.getBaseRoomPresenter().getWidgetsHelper().initViews();
        View liveLayout = findViewById(R.id.liveLayout);
        // The cast needs liveLayout's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) liveLayout.getLayoutParams();
        // Example: if dip2px(40) gives 120 px and the status bar is 72 px, topMargin becomes 192
        // px.
        params.topMargin = ScreenUtil.dip2px(40) + ScreenUtil.getStatusBarHeight(this);
        liveLayout.setLayoutParams(params);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before onParseIntent, which reads getIntent() for the extras.
        setIntent(intent);
        onParseIntent();
    }


    @Override
    protected void onResume() {
        super.onResume();
        acquireWakeLock();
        // resumeCamera runs on every resume; roomManager.onResume runs only when an onStop came
        // before it.
        RoomController.getInstance().getRoomManager().resumeCamera();
        if (isStop) {
            RoomManager roomManager = RoomController.getInstance().getRoomManager();
            if (roomManager != null) {
                roomManager.onResume();
            }
        }
        isStop = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStop = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseWakeLock();
        MyApplication.getInstance().onBaseRoomActivityDestroyed();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(anchorRoomInSuccessReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(favAnchorReceiver);
        if (ShareHelper.wxShareListener == wxShareListener) {
            ShareHelper.wxShareListener = null;
        }
    }

    public void onViewStreamLoadSuccess() {
    }

    public boolean isStop() {
        return isStop;
    }


    /**
     * The live layout shows the blind-date fragment together with the live fragment; the PK
     * fragment is left as it is and has its own show and hide methods.
     */
    public void showLiveRoom() {
        if (fm != null) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.hide(voiceRoomFragment);
            fragmentTransaction.show(blindDateRoomFragment);
            fragmentTransaction.show(liveRoomFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }

    }

    public void showVoiceRoom() {
        if (fm != null) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.hide(liveRoomFragment);
            fragmentTransaction.hide(blindDateRoomFragment);
            fragmentTransaction.show(voiceRoomFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public void showPKRoomFragment() {
        if (fm != null) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.show(pkRoomFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public void hidePKRoomFragment() {
        if (fm != null) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.hide(pkRoomFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public QQLoginHelper getQqLoginHelper() {
        return qqLoginHelper;
    }

    /**
     * The order is: close the message panel; else let the helper consume the press; else close the
     * room.
     */
    @Override
    public void onBackPressed() {
        if (hideRoomMessageView()) {
            return;
        }
        // Reads the current helper from RoomController rather than the field.
        BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
        if (baseRoomHelper != null) {
            // false from the helper means it did not consume the press. The room then closes:
            // onClose, finish, then detach the activity from the helper.
            if (!baseRoomHelper.onBackPressed()) {
                super.onBackPressed();
                baseRoomHelper.onClose();
                finish();
                baseRoomHelper.setActivity(null);
            }
        } else {
            super.onBackPressed();
            finish();
        }
        // Runs whether or not the room closed, and only when a floating window is wanted, room
        // state exists and overlay permission is missing.
        if (RoomController.getInstance().isNeedFloat() && RoomController.getInstance().getRoomManager().getRoomStateInfo() != null && !FloatPermissionChecker.INSTANCE.hasFloatPermission(this)) {
            SharedPreferences sharedPreferences = getSharedPreferences("room_floating_window", MODE_PRIVATE);
            boolean doNotRemindAgain = sharedPreferences.getBoolean("do_not_remind_again", false);
            // A ticked "no longer remind" box is kept under do_not_remind_again in the
            // "room_floating_window" preferences and stops every later prompt.
            if (doNotRemindAgain) return;
            // From Android M onward the dialog can open the overlay-permission settings; below M
            // it only shows a notice.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                SelectDialog.Builder(ActivityList.INSTANCE.top())
                        .setTitle("使用系统悬浮窗")
                        .setMessage("使用系统类型的悬浮窗，以获得更高的流畅度和更好的体验。")
                        .setMessageGravity(Gravity.START)
                        .setNoLongerCheckBoxStatus(true, true)
                        .setPositiveButtonText("去开启")
                        .setCancelable(false)
                        .setOnSelectedListener((position, checked) -> {
                            // The checkbox choice is saved whichever button was pressed.
                            if (checked) {
                                sharedPreferences.edit().putBoolean("do_not_remind_again", true).apply();
                            }
                            // Position 1 opens the system overlay-permission screen for this
                            // package; any other position with the box ticked shows where the
                            // setting can be turned on later.
                            if (position == 1) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            } else if (checked) {
                                //不再提醒
                                AlertDialog.Builder(ActivityList.INSTANCE.top())
                                        .setTitle("开启悬浮窗")
                                        .setMessage("未开启系统类型悬浮窗, 你可以在\"App->我->设置->隐私设置\"中开启")
                                        .setMessageGravity(Gravity.START)
                                        .setButtonText(R.string.iknow)
                                        .setCancelable(false)
                                        .build().show();
                            }
                        })
                        .build().show();
            } else {
                // Notice only; its sole action is saving the "no longer remind" choice.
                AlertDialog.Builder(ActivityList.INSTANCE.top())
                        .setTitle("开启悬浮窗")
                        .setMessage("开启App外悬房间浮窗功能，可以让你从任意App中快速返回2131689586房间，以获得更好的体验。")
                        .setCancelable(false)
                        .setNoLongerCheckBoxStatus(true, true)
                        .setMessageGravity(Gravity.START)
                        .setButtonText(R.string.iknow)
                        .setOnSelectedListener(checked -> {
                            if (checked) {
                                sharedPreferences.edit().putBoolean("do_not_remind_again", true).apply();
                            }
                        })
                        .build()
                        .show();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, including the early one in onCreate.
        ActivityList.INSTANCE.remove(this);
    }

    @Override
    protected void loadFinish() {
        super.loadFinish();

        if (roomMessageFragment != null) {
            // The message fragment exists only after a full onCreate, hence the null check.
            roomMessageFragment.loadFinish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // baseRoomHelper is the field set in onCreate; the voice presenter may be null, and then
        // there is no dialog to close.
        if (requestCode == INTNET_ONLINE_BACK_REQUIRE_CODE && baseRoomHelper.getVoiceRoomPresenter() != null) {
            baseRoomHelper.getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomTopView().closeRoomVoiceOnlineDialog();
        }

        if (requestCode == REQUEST_CODE_REFRESH_HOST_INFO) {
            if (data != null && data.hasExtra("is_fav")) {
                RoomManager roomManager = RoomController.getInstance().getRoomManager();
                if (roomManager != null) {
                    RoomStateInfo roomStateInfo = roomManager.getRoomStateInfo();
                    if (roomStateInfo != null) {
                        // The current value is the default, so only a real change is applied. A
                        // change to followed also removes the pending prompt to follow the host.
                        boolean isFav = data.getBooleanExtra("is_fav", roomStateInfo.is_fav());
                        if (isFav != roomStateInfo.is_fav()) {
                            roomStateInfo.setIs_fav(isFav);
                            if (isFav) {
                                RoomController.getInstance().getBaseRoomHelper().removeShowFavAnchorDialogMsg();
                            }
                        }

                    }
                }


            }
            // This code is fully handled here and never reaches qqLoginHelper.
            return;
        }

        // Every other request code goes to qqLoginHelper so it can finish a share flow.
        if (qqLoginHelper != null) {
            qqLoginHelper.onActivityResultShare(requestCode, resultCode, data);
        }
    }

    public void toggleRoomMessageView() {
        if (roomMessageFragment == null) return;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace attaches the fragment to its own container on first use; visibility then decides
        // whether this call hides or shows it.
        fragmentTransaction.replace(R.id.room_message_fragment_container, roomMessageFragment);
        if (roomMessageFragment.isVisible()) {
            fragmentTransaction.hide(roomMessageFragment).commitAllowingStateLoss();
        } else {
            // Data is refreshed before showing, so the panel opens with current content.
            roomMessageFragment.refreshData();
            fragmentTransaction.show(roomMessageFragment).commitAllowingStateLoss();
        }
    }

    /**
     * true means the panel was open and is now hidden, and onBackPressed treats the press as
     * consumed.
     */
    public boolean hideRoomMessageView() {
        if (roomMessageFragment == null) return false;
        if (roomMessageFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().hide(roomMessageFragment).commitAllowingStateLoss();
            return true;
        } else {
            return false;
        }
    }

    private void reportShareInfo(String channel) {
        // The query is "&id=<roomId>&type=<channel>", so room 10086 shared on channel "2" sends
        // "&id=10086&type=2".
        String url = ApiUtils.getApiRoomShared("&id=" + RoomController.getInstance().getRoomManager().getRoomId() + "&type=" + channel);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, response -> {
            try {
                // showErrorCode gets every response; exceptions it throws are printed and dropped.
                MySingleton.showErrorCode(this, response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> MySingleton.showVolleyError(this, error));
        // Volley's policy adds timeout times multiplier after each failure, so with 1.0 the
        // timeouts run 5 s, 10 s, 20 s, 40 s over up to four attempts.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().addToRequestQueue(jsonObjectRequest);
    }
}
