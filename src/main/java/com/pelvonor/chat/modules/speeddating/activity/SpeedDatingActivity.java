package com.pelvonor.chat.modules.speeddating.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.speeddating.fragment.SpeedDatingPullFragment;
import com.pelvonor.chat.modules.speeddating.fragment.SpeedDatingPushFragment;
import com.pelvonor.chat.utils.ToastUtils;

/**
 * Speed dating: women (gender 2) publish their camera and wait for a match
 * ({@link SpeedDatingPushFragment}), everybody else is matched with a woman and watches her
 * ({@link SpeedDatingPullFragment}).
 */
public class SpeedDatingActivity extends BaseActivity {

    private static final String TAG_FRAGMENT = "speed_dating";

    private boolean isPublisher;

    /**
     * Opens speed dating, unless a room is still open (it has to be left first).
     */
    public static void start(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (RoomController.getInstance().isNeedFloat() || RoomController.getInstance().isExistZegoRoom()) {
            ToastUtils.getInstance().showToast(activity, activity.getString(R.string.out_room_ann));
            return;
        }
        activity.startActivity(new Intent(activity, SpeedDatingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isPublisher = PreferenceManager.getInstance().getUserGender() == 2;
        // The publisher needs the camera and the mic; asked for in the base class's onCreate.
        if (isPublisher) {
            permissionManifest = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        }
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        hideStatusBar();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_speed_dating);

        if (getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT) == null) {
            Fragment fragment = isPublisher ? new SpeedDatingPushFragment() : new SpeedDatingPullFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.speed_dating_container, fragment, TAG_FRAGMENT)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        if (fragment instanceof SpeedDatingPullFragment) {
            ((SpeedDatingPullFragment) fragment).backPressed();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (isPublisher) {
            MyApplication.SpeedDatingState = 0;
        }
    }
}
