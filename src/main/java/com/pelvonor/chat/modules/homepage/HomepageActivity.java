/*
 * Shows one user's profile page, picked by a uid from the launching Intent. It loads that user
 * from the server and fills a collapsing header (photo carousel, nickname, badges), tags, the
 * latest dynamic, a gift wall and follow/chat controls. parseIntent drives each load from both
 * onCreate and onNewIntent. getDataFromServer may start a location fix, refreshData fetches the
 * record, and bindData renders it. The `user` field inherited from BaseActivity holds the loaded
 * record and is read by every click and menu action. A local broadcast receiver, registered in
 * onCreate and removed in onDestroy, reloads the page when the dynamic shown here changes.
 */
package com.pelvonor.chat.modules.homepage;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.base.ActivityList;
import com.torvalia.qingshu.http.Apis;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.model.GiftList;
import com.torvalia.qingshu.modules.me.EditInformationActivity;
import com.torvalia.qingshu.modules.me.EditSpouseInfoActivity;
import com.torvalia.qingshu.modules.room.BlindDateInviteDialog;
import com.torvalia.qingshu.util.GuestChecker;
import com.torvalia.qingshu.util.ResUtil;
import com.torvalia.qingshu.util.RoomInUtil;
import com.torvalia.qingshu.widgets.GenderView;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.selrolix.recyclerviewpager.util.ViewPagerAutoScrollHelper;
import com.selrolix.recyclerviewpager.widget.RecyclerViewPager;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.config.preference.ImageRes;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.customview.PopLockAccountView;
import com.pelvonor.chat.customview.PopReportView;
import com.pelvonor.chat.customview.PopStopLiveView;
import com.pelvonor.chat.customview.flowlayout.FlowLayout;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.Dynamic;
import com.pelvonor.chat.model.Photo;
import com.pelvonor.chat.model.Tag;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.dynamic.DynamicActivity;
import com.pelvonor.chat.modules.gift.GiftListActivity;
import com.pelvonor.chat.modules.homepage.widget.SetRemarksDialog;
import com.pelvonor.chat.modules.index.DynamicAdapter;
import com.pelvonor.chat.modules.widgets.BSheetDialog;
import com.pelvonor.chat.modules.widgets.SelectDialog;
import com.pelvonor.chat.thridparty.BaiduLoc.LocHelper;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.FontsUtil;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.tencent.qcloud.timchat.ui.ChatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HomepageActivity extends BaseActivity {
    /**
     * Request codes matched in onActivityResult to decide whether returning from another screen
     * reloads the profile.
     */
    private static final int TO_EDIT_INFO_ACTIVITY_REQUEST_CODE = 16;
    private static final int TO_SET_BG_ACTIVITY_REQUEST_CODE = 17;
    private static final int TO_PHOTOS_OR_VIDEOS_ACTIVITY_REQUEST_CODE = 18;

    /**
     * True when the shown uid equals the logged-in user's id; set in parseIntent. It picks the
     * edit or the more button and hides the follow/chat bar.
     */
    private boolean isMyHomepage;
    /**
     * Decimal string of the profile owner's id, taken from either an int or a String extra; parsed
     * back with Integer.parseInt wherever another screen needs an int.
     */
    private String uid;
    /**
     * One listener shared by all clickable views in this screen; it dispatches on the clicked
     * view's id.
     */
    private View.OnClickListener onClickListener;
    /**
     * Kept so addOnOffsetChangedListener attaches only once across repeated binds, and so
     * removeOnOffsetChangedListener has the instance to detach.
     */
    private AppBarLayout.OnOffsetChangedListener onOffsetChangedListener;
    private Typeface typeface;
    private Drawable myEditWhiteDrawable;
    private Drawable myEditBlackDrawable;
    private Drawable likeDrawable;
    private Drawable talkDrawable;
    /**
     * Interpolates packed ARGB colors by a 0..1 fraction; the offset listener uses it to fade the
     * toolbar colors as the header collapses.
     */
    private ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    /**
     * Rebuilt on every bind that has dynamics; the broadcast receiver compares its first item's id
     * against incoming ids.
     */
    private DynamicAdapter adapter;
    private ViewPagerAutoScrollHelper pagerAutoScrollHelper;
    /**
     * Photo filenames backing the carousel adapter. The adapter reads this list live, so it is
     * cleared and refilled in place on each bind rather than replaced.
     */
    private List<String> coverListDatas = new ArrayList<>();
    /**
     * Created and added to the carousel once, so repeated binds don't stack duplicate listeners.
     */
    private ViewPager.SimpleOnPageChangeListener coverPageChangeListener;

    /**
     * Set to GONE only at the end of bindData, after a record has been bound.
     */
    private View disableTouchMaskView;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private AppBarLayout appBarLayout;
    private ImageView backButton;
    private ImageView moreButton;
    private TextView editButton;
    private View titleLine;
    private View actionBarLayout;
    private RecyclerViewPager coverList;
    private TextView coverIndicatorView;
    private View contentLayout;
    private ImageView matchmakerFlag;
    private ImageView anchorLevel;
    private ImageView userLevel;
    private TextView nicknameView;
    private SimpleDraweeView coupleAvatar;
    private SimpleDraweeView coupleAvatarFrame;
    private TextView coupleRelationship;
    private TextView favText;
    private LinearLayout favButton;
    private View userChatButton;
    private View homeInfo, homeDynamic;
    private LinearLayout giftWallList;

    /**
     * Request code for the location permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATE_DISTANCE = 101;
    /**
     * Both outcomes of a location fix go on to refreshData, so the profile loads whether or not a
     * position was found. Because getDataFromServer also calls refreshData right away, starting a
     * fix means the profile is requested twice: once at once, and once after the fix, with
     * coordinates if they were stored by then.
     */
    private LocHelper.LocCallBack locCallBack = new LocHelper.LocCallBack() {
        @Override
        public void locComplete() {
            refreshData();
        }

        @Override
        public void locFailed() {
            refreshData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the base class sees false during its own onCreate.
        custom_status_bar = false;
        super.onCreate(savedInstanceState);
        // Looks at the entries at positions size-2 and size-3 of the app's activity list. If both
        // are HomepageActivity, the older one is finished, which stops chains of profile pages
        // (for example, tapping from partner to partner) from growing without limit. Example: four
        // entries where positions 1 and 2 are HomepageActivity, so position 1 is finished.
        List<Activity> activities = ActivityList.INSTANCE.activities();
        if (activities.size() > 2 && this.getClass().equals(activities.get(activities.size() - 2).getClass())
                && this.getClass().equals(activities.get(activities.size() - 3).getClass())) {
            activities.get(activities.size() - 3).finish();
        }
        // Typeface used for the numeric user id in bindData.
        typeface = Typeface.createFromAsset(getAssets(), "DINCondensedBold.woff.ttf");
        myEditWhiteDrawable = ContextCompat.getDrawable(this, R.drawable.my_edit_white);
        // Bounds set to the drawable's minimum size, because setCompoundDrawables in the offset
        // listener draws with the bounds the drawable already has.
        myEditWhiteDrawable.setBounds(0, 0, myEditWhiteDrawable.getMinimumWidth(), myEditWhiteDrawable.getMinimumHeight());
        myEditBlackDrawable = ContextCompat.getDrawable(this, R.drawable.my_edit_black);
        myEditBlackDrawable.setBounds(0, 0, myEditBlackDrawable.getMinimumWidth(), myEditBlackDrawable.getMinimumHeight());
        likeDrawable = ContextCompat.getDrawable(this, R.drawable.zl_love_icon);
        likeDrawable.setBounds(0, 0, likeDrawable.getMinimumWidth(), likeDrawable.getMinimumHeight());
        talkDrawable = ContextCompat.getDrawable(this, R.drawable.zl_sl_icon);
        talkDrawable.setBounds(0, 0, talkDrawable.getMinimumWidth(), talkDrawable.getMinimumHeight());
        setWindowAttributes();
        // White status bar icons to start with, because the header starts expanded over the cover
        // image; the offset listener switches them to dark past half collapse.
        updateStatusBarIconStyle(false);
        setContentView(R.layout.activity_homepage_2);
        // mainView comes from the base class. Turning off fitsSystemWindows lets the cover draw
        // under the status bar; the topLine spacer in initView makes room for it instead.
        mainView.setFitsSystemWindows(false);
        // Must come before initView, because initView hands onClickListener to the views; in the
        // other order they would get null and clicks would do nothing.
        initOnClickListener();
        initView();
        receiveAdDownload();
        // Runs after initView because it starts requests whose callbacks write into the views. It
        // may also back out at once when the uid is missing.
        parseIntent(getIntent());
        // Placed after parseIntent because isMyHomepage is only known once the uid has been read.
        moreButton.setVisibility(isMyHomepage() ? View.GONE : View.VISIBLE);
        editButton.setVisibility(isMyHomepage() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new Intent to this activity re-reads the uid and reloads everything in place instead
        // of stacking another page.
        parseIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so leaving the edit screen by back also reloads.
        switch (requestCode) {
            case TO_EDIT_INFO_ACTIVITY_REQUEST_CODE:
                // Goes through getDataFromServer rather than refreshData, so the location check
                // runs again as well.
                getDataFromServer();
                break;
            case TO_SET_BG_ACTIVITY_REQUEST_CODE:
                if (data != null) {
                    String bg = data.getStringExtra("bg");
                    if (bg != null) {
                        // Only the in-memory model changes here; no view is redrawn with the new
                        // background.
                        user.setBackground(bg);
                    }
                }
                break;
            case TO_PHOTOS_OR_VIDEOS_ACTIVITY_REQUEST_CODE:
                // Photos and videos only change the carousel on one's own page, so other profiles
                // skip the reload.
                if (isMyHomepage()) {
                    getDataFromServer();
                }
                break;
        }
    }

    /**
     * These base-class status bar hooks are left empty so they have no effect here; this screen
     * sets the status bar only through updateStatusBarIconStyle.
     */
    @Override
    public void hideStatusBar() {
    }

    @Override
    public void showStatusBar() {
    }

    @Override
    protected void initStatusBar() {
    }

    @Override
    public void setStatusBarColor(int color) {

    }

    @Override
    public void setStatusBarStyle(int visibility, boolean lightStatusBar, boolean isHideStatusBar) {
    }

    private void addOnOffsetChangedListener() {
        // The null check makes this safe to call from every bindData: only the first call builds
        // and attaches a listener.
        if (onOffsetChangedListener == null) {
            onOffsetChangedListener = (appBarLayout, verticalOffset) -> {
                float alphaFactor = 0.82f;
                // Collapse fraction: 0 when fully expanded, 1 when fully collapsed, since
                // verticalOffset runs from 0 down to -totalScrollRange.
                float offsetF = Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange());
                // Dividing by 0.82 and clamping to 1 finishes the color fade at 82% collapse.
                // Example: offset -205 of a 500 range gives 0.41, so the fade is at 0.5; offset
                // -410 gives 0.82, so the fade is complete.
                float hideHomePageTitleLine = offsetF / alphaFactor;
                if (hideHomePageTitleLine > 1f) {
                    hideHomePageTitleLine = 1f;
                }
                // Title divider fades from fully transparent to black at alpha 0x0f (about 6%).
                titleLine.setBackgroundColor((int) argbEvaluator.evaluate(hideHomePageTitleLine, 0, 0x0f000000));
                // 0xffffff is white with zero alpha. Only the alpha moves toward opaque white, so
                // the bar never passes through gray, as it would when starting from transparent
                // black.
                actionBarLayout.setBackgroundColor((int) argbEvaluator.evaluate(hideHomePageTitleLine, 0xffffff, Color.WHITE));
                // Edit label goes from white over the image to dark gray on the white bar.
                editButton.setTextColor((int) argbEvaluator.evaluate(hideHomePageTitleLine, Color.WHITE, 0xff333333));
                // The icon set flips at half collapse. The back button's tag records which set is
                // showing (0 dark, 1 white, null not yet set), so images and status bar flags
                // change only when the line is crossed, not on every scroll frame.
                if (offsetF > 0.5f) {
                    if (backButton.getTag() == null || (int) backButton.getTag() == 1) {
                        backButton.setImageResource(R.drawable.homepage_back_black);
                        moreButton.setImageResource(R.drawable.homepage_more_black);
                        editButton.setCompoundDrawables(myEditBlackDrawable, null, null, null);
                        updateStatusBarIconStyle(true);
                        backButton.setTag(0);
                    }
                } else {
                    if (backButton.getTag() == null || (int) backButton.getTag() == 0) {
                        backButton.setImageResource(R.drawable.homepage_back_white);
                        moreButton.setImageResource(R.drawable.homepage_more_white);
                        editButton.setCompoundDrawables(myEditWhiteDrawable, null, null, null);
                        updateStatusBarIconStyle(false);
                        backButton.setTag(1);
                    }
                }
                // The nickname animates only over the last 44dp of scroll, which starts at
                // fraction 1 - 44dp/range. Example: range 300px and 44dp = 132px give a start of
                // 0.56. At fraction 0.78, progress is 0.22/0.44 = 0.5, so the text is 18dp and the
                // left margin is 12dp + 16dp.
                float nicknameScaleOffsetChanged = OtherUtils.dpToPx(44);
                float nicknameScaleOffsetChangedStart = 1f - nicknameScaleOffsetChanged / appBarLayout.getTotalScrollRange();
                if (offsetF >= nicknameScaleOffsetChangedStart) {
                    // Tag 1 marks the nickname as scaled, so the else branch knows to restore it
                    // once.
                    nicknameView.setTag(1);
                    float startPercentage = nicknameScaleOffsetChangedStart;
                    float endPercentage = 1f;
                    float nickNameOffset = offsetF - startPercentage;
                    float nickNameTotalOffset = endPercentage - startPercentage;
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) nicknameView.getLayoutParams();
                    nicknameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f - 4f * (nickNameOffset / nickNameTotalOffset));
                    layoutParams.leftMargin = (int) (OtherUtils.dpToPx(12) + OtherUtils.dpToPx(32) * (nickNameOffset / nickNameTotalOffset));
                } else {
                    // Restores the expanded size and margin once on leaving the animation window,
                    // then sets tag 0 so later frames below the window skip the work.
                    if (nicknameView.getTag() == null || (int) nicknameView.getTag() == 1) {
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) nicknameView.getLayoutParams();
                        nicknameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
                        layoutParams.leftMargin = OtherUtils.dpToPx(12);
                        nicknameView.setTag(0);
                    }
                }
            };
            appBarLayout.addOnOffsetChangedListener(onOffsetChangedListener);
        }
    }

    private void removeOnOffsetChangedListener() {
        // Clears the field after detaching, so a later addOnOffsetChangedListener builds and
        // attaches a fresh listener.
        if (onOffsetChangedListener != null) {
            appBarLayout.removeOnOffsetChangedListener(onOffsetChangedListener);
            onOffsetChangedListener = null;
        }
    }

    /**
     * Gives the carousel the given height and places the content block right under it.
     */
    private void setAnimatorViewsViewHeight(int height) {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) coverList.getLayoutParams();
        layoutParams.height = height;
        coverList.setLayoutParams(layoutParams);
        CollapsingToolbarLayout.LayoutParams contentLayoutParams = (CollapsingToolbarLayout.LayoutParams) contentLayout.getLayoutParams();
        // The minus and plus 44dp cancel, so the top margin equals the cover height.
        contentLayoutParams.topMargin = layoutParams.height - OtherUtils.dpToPx(44) + OtherUtils.dpToPx(44);
        contentLayout.setLayoutParams(contentLayoutParams);
    }

    private void updateStatusBarIconStyle(boolean isBlack) {
        // Light status bar icons exist only from Android M, so below it this method does nothing.
        // Both branches keep the layout fullscreen and stable so content stays under the status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isBlack) {
                // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR gives dark icons for the white collapsed bar.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }

    private void initOnClickListener() {
        // Every case reads the `user` set by refreshData, so clicks depend on a profile having
        // loaded.
        onClickListener = v -> {
            switch (v.getId()) {
                case R.id.inRoomLayout:
                    RoomInUtil.INSTANCE.roomIn(this, user.getIn_room());
                    break;
                case R.id.userChatButton:
                    // Chat opens only when checkGuest returns false; the same gate guards edit,
                    // more and follow below.
                    if (!GuestChecker.INSTANCE.checkGuest()) {
                        ChatActivity.navToChat(this, uid, user.getNickname(), user.getAvatar());
                    }
                    break;
                case R.id.editButton:
                    if (GuestChecker.INSTANCE.checkGuest()) {
                        return;
                    }
                    // Started for result with code 16, so returning from the editor reloads the
                    // page.
                    startActivityForResult(new Intent(this, EditInformationActivity.class)
                            .putExtra("uid", Integer.parseInt(uid))
                            .putExtra("showType", "all"), TO_EDIT_INFO_ACTIVITY_REQUEST_CODE);
                    break;
                case R.id.moreButton:
                    if (GuestChecker.INSTANCE.checkGuest()) {
                        return;
                    }
                    showMoreMenu();
                    break;
                case R.id.userId:
                    // Copies the numeric id shown in the userId view and confirms with a toast.
                    OtherUtils.copyToClipboard(this, uid + "");
                    ToastUtils.getInstance().showToast(this, "复制成功");
                    break;
                case R.id.allDynamicButton:
                    // The try catches a failure when parsing uid as an Integer.
                    try {
                        Intent intent = new Intent(this, DynamicActivity.class);
                        intent.putExtra("uid", Integer.valueOf(uid));
                        // The nickname extra is passed only when the profile isn't the logged-in
                        // user's own.
                        if (Integer.valueOf(uid) != PreferenceManager.getInstance().getUserId()) {
                            intent.putExtra("nickname", user.getNickname());
                        }
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.favButton:
                    if (GuestChecker.INSTANCE.checkGuest()) {
                        return;
                    }
                    // The bottom button only follows, never unfollows; unfollowing goes through
                    // item 3 of the more menu, which calls fav() whatever the current state is.
                    if (user.getIs_fav() == 0) {
                        fav();
                    }
                    break;
                case R.id.gift_wall_layout:
                    Intent intent = new Intent(HomepageActivity.this, GiftWallActivity.class)
                            .putExtra("uid", Integer.parseInt(uid))
                            .putExtra("nickname", user.getNickname())
                            .putExtra("avatar", user.getAvatar());
                    startActivity(intent);
                    break;
                case R.id.make_friend_layout:
                    startActivity(new Intent(HomepageActivity.this, EditSpouseInfoActivity.class)
                            .putExtra("uid", Integer.parseInt(uid)));
                    break;
                case R.id.coupleRelationship:
                case R.id.coupleAvatarFrame:
                    if (user == null || user.getCouple_info() == null) {
                        return;
                    }
                    // On one's own page the couple badge starts the unbind flow; on anyone else's
                    // it opens the partner's profile as a new HomepageActivity, whose depth is
                    // limited by the check in onCreate.
                    if (PreferenceManager.getInstance().getUserId() == user.getUid()) {
                        liftCouple();
                    } else {
                        startActivity(new Intent(this, HomepageActivity.class)
                                .putExtra("uid", user.getCouple_info().getUid()));
                    }
                    break;
            }
        };
    }

    /**
     * 检测解绑情侣的操作
     */
    private void liftCouple() {
        // A two-step flow. A GET fetches a status message from data.msg and shows it in a
        // confirmation dialog. Picking option 1 posts the cancel request, and on success the
        // profile reloads so the couple badge goes away. If the first request fails, only the
        // loading popup is hidden.
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this);
        RequestUtil.Companion.getInstance().get("user/check-lock-couple-status")
                .start((data, code) -> {
                    PopLoading.getInstance().hide(this);
                    if (code == Request.ErrorCode.NO_ERROR) {
                        String message = "";
                        try {
                            // Any parse problem leaves the message empty, and the dialog still
                            // opens.
                            message = new JSONObject(data).optJSONObject("data").optString("msg");
                        } catch (Exception ignore) {
                        }

                        SelectDialog.Builder(this)
                                .setTitle(R.string.lift_couple)
                                .setMessage(message)
                                .setPositiveButtonText(R.string.lift_couple)
                                .setOnSelectedListener((selectId, value) -> {
                                    if (selectId == 1) {
                                        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this);
                                        RequestUtil.Companion.getInstance().post("user/cancel-lock-couple")
                                                .start((cancelData, cancelCode) -> {

                                                    if (cancelCode == Request.ErrorCode.NO_ERROR) {
                                                        ToastUtils.getInstance().showToast(this, getString(R.string.lift_couple_success));
                                                        refreshData();
                                                    }

                                                    // The popup is hidden after the success branch runs,
                                                    // whatever the result. The null returns satisfy the
                                                    // callback's return type.
                                                    PopLoading.getInstance().hide(this);
                                                    return null;
                                                });

                                    }
                                }).build().show();
                    }
                    return null;
                });
    }

    /**
     * Sends a date invitation to this profile's uid. Only on success does it open the inviter
     * dialog with the loaded user; the loading popup is hidden either way.
     */
    private void inviteUser() {
        //邀请对方通话
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this);
        RequestUtil.Companion.getInstance().get("user/invite-date")
                .addParam("to_uid", uid)
                .start((data, code) -> {
                    if (code == Request.ErrorCode.NO_ERROR) {
                        BlindDateInviteDialog.Companion.inviterShow(user);
                    }
                    PopLoading.getInstance().hide(this);
                    return null;
                });
    }

    private void initView() {
        // The top spacer is made exactly as tall as the status bar, so the toolbar content sits
        // below the status bar icons.
        View toolBarContentLayout = findViewById(R.id.topLine);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) toolBarContentLayout.getLayoutParams();
        layoutParams.height = OtherUtils.getStatusBarHeight(this);
        toolBarContentLayout.setLayoutParams(layoutParams);
        disableTouchMaskView = findViewById(R.id.disableTouchMask);
        collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        appBarLayout = findViewById(R.id.appBarLayout);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener((v) -> onBackPressed());
        moreButton = findViewById(R.id.moreButton);
        moreButton.setOnClickListener(onClickListener);
        editButton = findViewById(R.id.editButton);
        editButton.setOnClickListener(onClickListener);
        titleLine = findViewById(R.id.titleLine);
        actionBarLayout = findViewById(R.id.actionBarLayout);
        coverList = findViewById(R.id.coverList);
        // Couples an auto-scroll helper to the carousel; bindCoverListData stops and restarts it
        // around each data swap.
        pagerAutoScrollHelper = ViewPagerAutoScrollHelper.Companion.hold(coverList, true);
        coverIndicatorView = findViewById(R.id.coverIndicator);
        coverIndicatorView.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        contentLayout = findViewById(R.id.contentLayout);
        matchmakerFlag = findViewById(R.id.matchmakerFlag);
        anchorLevel = findViewById(R.id.anchorLevel);
        userLevel = findViewById(R.id.userLevel);
        nicknameView = findViewById(R.id.nickname);
        coupleAvatar = findViewById(R.id.coupleAvatar);
        coupleAvatarFrame = findViewById(R.id.coupleAvatarFrame);
        coupleRelationship = findViewById(R.id.coupleRelationship);
        coupleAvatarFrame.setOnClickListener(onClickListener);
        coupleRelationship.setOnClickListener(onClickListener);


        favText = findViewById(R.id.favText);
        favButton = findViewById(R.id.favButton);
        favButton.setOnClickListener(onClickListener);
        userChatButton = findViewById(R.id.userChatButton);
        userChatButton.setOnClickListener(onClickListener);
        homeInfo = findViewById(R.id.homepage_info);
        homeDynamic = findViewById(R.id.homepage_dynamic);
        homeInfo.setVisibility(View.VISIBLE);
        homeDynamic.setVisibility(View.VISIBLE);
        giftWallList = findViewById(R.id.gift_wall);
        findViewById(R.id.make_friend_layout).setOnClickListener(onClickListener);
        findViewById(R.id.gift_wall_layout).setOnClickListener(onClickListener);
        // Sizes the carousel before any data arrives, so the header has its final height from the
        // first frame.
        setLayoutParams();
    }

    private void parseIntent(Intent intent) {
        // The int extra is tried first and 0 counts as missing, so the String extra is the
        // fallback. Example: uid passed as the String "123" makes getIntExtra return the default
        // 0, and getStringExtra then yields "123".
        int uid = 0;
        try {
            uid = intent.getIntExtra("uid", 0);
        } catch (Exception e) {
        }
        if (uid != 0) {
            this.uid = String.valueOf(uid);
        } else {
            this.uid = intent.getStringExtra("uid");
        }
        // A null or empty uid shows "参数错误" and leaves without sending any request.
        if (this.uid == null || this.uid.isEmpty()) {
            ToastUtils.getInstance().showToast(this, "参数错误");
            onBackPressed();
        } else {
            // Plain string comparison with the logged-in id, which is why uid is kept in decimal
            // string form.
            isMyHomepage = this.uid.equals(String.valueOf(PreferenceManager.getInstance().getUserId()));
            getDataFromServer();
            // The gift wall loads separately and in parallel with the profile, and isn't reloaded
            // by refreshData.
            getGiftWall();
        }
    }

    public void getDataFromServer() {
        //获取定位
        String latitude = PreferenceManager.getInstance().getLatitude();
        String longitude = PreferenceManager.getInstance().getLongitude();
        // A stored coordinate equal to "0" means no position is known yet, so a fix is attempted.
        // A null value doesn't equal "0" and skips this step.
        if (TextUtils.equals("0", latitude) || TextUtils.equals("0", longitude)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Both coarse and fine permission must already be granted to locate right away;
                // otherwise the prompt's answer arrives in onRequestPermissionsResult.
                if (PermissionChecker.checkSelfPermission(MyApplication.applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PermissionChecker.PERMISSION_GRANTED &&
                        PermissionChecker.checkSelfPermission(MyApplication.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PermissionChecker.PERMISSION_GRANTED) {
                    MyApplication.locHelper.start(locCallBack);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE_LOCATE_DISTANCE);
                }
            } else {
                MyApplication.locHelper.start(locCallBack);
            }
        }

        // Runs whatever the location branch did, so the page loads at once, without waiting for a
        // fix.
        refreshData();
    }

    private void refreshData() {
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this);
        // Asks only for the listed user fields; bindData, the click handlers and the menu read the
        // User parsed from this response.
        Request request = RequestUtil.Companion.getInstance().get(Apis.INSTANCE.getApiUserInfo(
                "vip_data",
                "background",
                "uid",
                "is_black",
                "nickname",
                "job",
                "gender",
                "avatar",
                "sign",
                "age",
                "province",
                "city",
                "is_fav",
                "state",
                "can_lock",
                "can_stop_live",
                "remark_name",
                "tag_list",
                "detail_height",
                "dynamic_count",
                "dynamic_list",
                "is_friend",
                "is_auth",
                "is_vip",
                "matchmaker_level",
                "photo_list",
                "is_auth_phone",
                "is_auth_video",
                "month_income",
                "education",
                "housing",
                "blood",
                "cohabitation",
                "condition_friend",
                "marriage",
                "add_friend_coin",
                "in_room",
                "in_room_text",
                "couple_info",
                "live_level",
                "wealth_level",
                "distance_text",
                "invite_code",
                "apprentice_count",
                "disciple_count",
                "fav_count",
                "follow_count"))
                .addParam("type", "homepage").addParam("uid", uid);
        String latitude = PreferenceManager.getInstance().getLatitude();
        String longitude = PreferenceManager.getInstance().getLongitude();
        // Coordinates are sent as x = latitude and y = longitude, and only when both are known.
        // The server presumably uses them for distance_text, but that can't be confirmed here.
        if (!TextUtils.equals("0", latitude) && !TextUtils.equals("0", longitude)) {
            request.addParam("x", latitude)
                    .addParam("y", longitude);
        }
        request.start((data, code) -> {
            if (code == Request.ErrorCode.NO_ERROR) {
                try {
                    // bindData runs inside the try, so an exception while binding also hides the
                    // popup and leaves the page, the same as a parse or request error.
                    user = JSON.parseObject(data, User.class);
                    bindData(user);
                    PopLoading.getInstance().hide(this);
                } catch (Exception e) {
                    PopLoading.getInstance().hide(this);
                    onBackPressed();
                }
            } else {
                PopLoading.getInstance().hide(this);
                onBackPressed();
            }
            return null;
        });
    }

    private void getGiftWall() {
        // Shows at most four received gifts as 70dp squares, with an 8dp gap before every square
        // but the first.
        RequestUtil.Companion.getInstance()
                .get("user/receive-gift")
                .addParam("find_uid", uid)
                .start((data, code) -> {
                    if (code == Request.ErrorCode.NO_ERROR) {
                        // If the list has fewer than four entries, get(i) throws once the list
                        // runs out. The catch then returns from the callback and ends the loop, so
                        // only the gifts that exist are shown; a null list leaves the wall empty.
                        GiftList giftList = JSONUtil.fromJSON(data, GiftList.class);
                        // Cleared only on a successful response, so a failed request leaves the
                        // previous wall in place.
                        giftWallList.removeAllViews();
                        for (int i = 0; i < 4; i++) {
                            try {
                                GiftList.Gift gift = giftList.getGiftList().get(i);
                                View view = LayoutInflater.from(this).inflate(R.layout.homepage_gift_wall_item, null);
                                SimpleDraweeView gift_img = view.findViewById(R.id.gift_img);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(OtherUtils.dpToPx(70), OtherUtils.dpToPx(70));
                                if (i > 0) {
                                    params.leftMargin = OtherUtils.dpToPx(8);
                                } else {
                                    params.leftMargin = 0;
                                }
                                view.setLayoutParams(params);

                                // Gifts received zero times are drawn in grayscale (saturation 0).
                                // The filter is reset to null otherwise, because views are
                                // inflated fresh each time.
                                if (gift.getReceive_number() == 0) {
                                    ColorMatrix cm = new ColorMatrix();
                                    cm.setSaturation(0);
                                    ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cm);
                                    gift_img.setColorFilter(colorFilter);
                                } else {
                                    gift_img.setColorFilter(null);
                                }

                                gift_img.setImageURI(OtherUtils.getFileUrl(gift.getFilename()));
                                giftWallList.addView(view);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    }

                    return null;
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location prompt is handled here; other request codes only reach the base class.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_LOCATE_DISTANCE:
                boolean isGranted = true;
                // A single denied permission fails the whole request. If the prompt is
                // interrupted, both arrays are empty, the loop doesn't run, and isGranted stays
                // true.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        isGranted = false;
                        break;
                    }
                }
                if (isGranted) {
                    MyApplication.locHelper.start(locCallBack);
                } else {
                    // Without permission the profile reloads straight away, without coordinates.
                    refreshData();
                }
                break;
            default:
                break;
        }
    }

    private void bindData(User user) {
        // Records a visit on each bind, so every reload of another user's page sends it again.
        lookatMe();
        // A remark name set by the viewer takes precedence over the user's own nickname.
        if (user.getRemark_name() != null && !user.getRemark_name().isEmpty()) {
            nicknameView.setText(user.getRemark_name());
        } else {
            nicknameView.setText(user.getNickname());
        }

        {
            // The couple badge appears only when couple_info is present. The frame is loaded
            // through a controller with autoplay so animated frames play; the plain avatar uses
            // setImageURI.
            if (user.getCouple_info() != null) {
                coupleAvatar.setVisibility(View.VISIBLE);
                coupleAvatarFrame.setVisibility(View.VISIBLE);
                coupleRelationship.setVisibility(View.VISIBLE);
                Uri uri = Uri.parse(OtherUtils.getFileUrl(user.getCouple_info().getAvatar_frame()));
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(uri)
                        .setAutoPlayAnimations(true)
                        .build();
                coupleAvatarFrame.setController(controller);
                coupleAvatar.setImageURI(OtherUtils.getFileUrl(user.getCouple_info().getAvatar()));
                // The relationship label gets a pronoun prefix: "我" on one's own page, "她" when
                // the profile's gender is 2, "他" otherwise, followed by label2.
                if (user.getUid() == PreferenceManager.getInstance().getUserId()) {
                    coupleRelationship.setText("我" + user.getCouple_info().getLabel2());
                } else if (user.getGender() == 2) {
                    coupleRelationship.setText("她" + user.getCouple_info().getLabel2());
                } else {
                    coupleRelationship.setText("他" + user.getCouple_info().getLabel2());
                }
            } else {
                coupleAvatar.setVisibility(View.GONE);
                coupleAvatarFrame.setVisibility(View.GONE);
                coupleRelationship.setVisibility(View.GONE);
            }
        }
        ImageView vipFlag = findViewById(R.id.vipFlag);
        vipFlag.setVisibility(user.getIs_vip() == 0 ? View.GONE : View.VISIBLE);

        anchorLevel.setImageResource(ResUtil.INSTANCE.getLiveLevelResId(user.getLive_level()));
        userLevel.setImageResource(ResUtil.INSTANCE.getUserLevelResId(user.getWealth_level()));
        // Hidden whatever the record contains.
        matchmakerFlag.setVisibility(View.GONE);

        TextView user_fav = findViewById(R.id.user_fav);
        TextView user_fans = findViewById(R.id.user_fans);
        TextView user_pupil = findViewById(R.id.user_pupil);
        TextView user_disciple = findViewById(R.id.user_disciple);
        user_fav.setText(user.getFav_count());
        user_fans.setText(user.getFollow_count());
        user_pupil.setText(user.getApprentice_count());
        user_disciple.setText(user.getDisciple_count());

        {
            TextView userId = findViewById(R.id.userId);
            userId.setTypeface(typeface);
            userId.setText(String.valueOf(user.getUid()));
            userId.setOnClickListener(onClickListener);
            GenderView genderView = findViewById(R.id.gender);
            genderView.setGenderAngAge(user.getGender(), user.getAge());
        }

        {
            TextView userLocationView = findViewById(R.id.userLocation);
            String location = user.getCity();
            if (user.getDistance_text() != null && !user.getDistance_text().isEmpty()) {
                // Builds "city . 距离" plus the distance when the server sent one. Example: city "A"
                // and distance "3km" give "A . 距离3km".
                location += " . " + "距离" + user.getDistance_text();
            }
            userLocationView.setText(location);
        }

        bindCoverListData();

        {
            View inRoomLayout = findViewById(R.id.inRoomLayout);
            // Shown only when in_room is neither empty nor "0". The click then enters that room.
            if (!TextUtils.isEmpty(user.getIn_room()) && !"0".equals(user.getIn_room())) {
                inRoomLayout.setVisibility(View.VISIBLE);
                inRoomLayout.setOnClickListener(onClickListener);

                SimpleDraweeView inRoomAnimation = inRoomLayout.findViewById(R.id.inRoomAnimation);
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(new Uri.Builder().scheme(UriUtil.LOCAL_RESOURCE_SCHEME).path(String.valueOf(R.drawable.zb_1_1s_webp_maker)).build())
                        .setAutoPlayAnimations(true)
                        .setOldController(inRoomAnimation.getController())
                        .build();
                inRoomAnimation.setController(controller);
                ((TextView) inRoomLayout.findViewById(R.id.inRoomText)).setText(user.getIn_room_text());
            } else {
                inRoomLayout.setVisibility(View.GONE);
            }
        }

        {
            TextView dynamicEmpty = findViewById(R.id.dynamicEmpty);
            TextView dynamicTitle = findViewById(R.id.dynamicTitle);
            // The title is built from an HTML string resource with the total dynamic count, so it
            // can carry markup.
            dynamicTitle.setText(Html.fromHtml(getString(R.string.dynamic_count_, String.valueOf(user.getDynamic_count()))));
            View allDynamicButton = findViewById(R.id.allDynamicButton);
            allDynamicButton.setOnClickListener(onClickListener);
            RecyclerView dynamicList = findViewById(R.id.dynamicList);
            if (user.getDynamic_count() != 0) {
                // The horizontal layout manager is set only once; a RecyclerView can hold only
                // one.
                if (dynamicList.getLayoutManager() == null) {
                    dynamicList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                }
                // A new adapter replaces the old one on every bind, and only the first dynamic is
                // shown through subList(0, 1). That first item is what mAdDownLoadReceiver
                // compares against.
                adapter = new DynamicAdapter(this);
                dynamicList.setAdapter(adapter);
                adapter.clear();
                if (user.getDynamic_list() != null && user.getDynamic_list().size() > 0) {
                    List<Dynamic> carryoutList = user.getDynamic_list().subList(0, 1);
                    adapter.addAll(carryoutList);
                }
                homeDynamic.setVisibility(View.VISIBLE);
                dynamicEmpty.setVisibility(View.GONE);
                allDynamicButton.setVisibility(View.VISIBLE);
                dynamicList.setVisibility(View.VISIBLE);
                dynamicEmpty.setVisibility(View.GONE);
            } else {
                dynamicEmpty.setVisibility(View.VISIBLE);
                allDynamicButton.setVisibility(View.GONE);
                dynamicList.setVisibility(View.GONE);
            }
        }

        {
            View signLayout = findViewById(R.id.signLayout);
            String sign = user.getSign();
            if (sign != null && !sign.isEmpty()) {
                TextView signView = findViewById(R.id.sign);
                signView.setText(sign);
                signLayout.setVisibility(View.VISIBLE);
            } else {
                signLayout.setVisibility(View.GONE);
            }
        }

        {
            View tagLayout = findViewById(R.id.tagLayout);
            View natureTitle = findViewById(R.id.natureTitle);
            FlowLayout natureList = findViewById(R.id.natureListView);
            View hobbyTitle = findViewById(R.id.hobbyTitle);
            FlowLayout hobbyList = findViewById(R.id.hobbyListView);
            View contourTitle = findViewById(R.id.contourTitle);
            FlowLayout contourList = findViewById(R.id.contourListView);
            View skillTitle = findViewById(R.id.skillTitle);
            FlowLayout skillList = findViewById(R.id.skillListView);

            List<Tag> tagList = user.getTag_list();
            // All four category groups start hidden, and each is shown only when a tag of its
            // category arrives, so empty groups stay hidden.
            natureTitle.setVisibility(View.GONE);
            natureList.setVisibility(View.GONE);
            hobbyTitle.setVisibility(View.GONE);
            hobbyList.setVisibility(View.GONE);
            contourTitle.setVisibility(View.GONE);
            contourList.setVisibility(View.GONE);
            skillTitle.setVisibility(View.GONE);
            skillList.setVisibility(View.GONE);

            if (tagList == null || tagList.isEmpty()) {
                tagLayout.setVisibility(View.GONE);
            } else {
                tagLayout.setVisibility(View.VISIBLE);
                // Cleared before refilling, so a rebind doesn't duplicate tags.
                natureList.removeAllViews();
                hobbyList.removeAllViews();
                contourList.removeAllViews();
                skillList.removeAllViews();
                for (int i = 0; i < tagList.size(); i++) {
                    Tag tag = tagList.get(i);
                    String text = tag.getName();
                    String category = tag.getCategory();
                    TextView textView;
                    // Tags whose category matches none of the four names are skipped without being
                    // shown.
                    switch (category) {
                        case "性格":
                            textView = (TextView) LayoutInflater.from(this).inflate(R.layout.tv_tag, natureList, false);
                            textView.setText(text);
                            textView.setBackgroundResource(ImageRes.getTagBgColor(category));
                            natureList.addView(textView);
                            natureTitle.setVisibility(View.VISIBLE);
                            natureList.setVisibility(View.VISIBLE);
                            break;
                        case "爱好":
                            textView = (TextView) LayoutInflater.from(this).inflate(R.layout.tv_tag, hobbyList, false);
                            textView.setText(text);
                            textView.setBackgroundResource(ImageRes.getTagBgColor(category));
                            hobbyList.addView(textView);
                            hobbyTitle.setVisibility(View.VISIBLE);
                            hobbyList.setVisibility(View.VISIBLE);
                            break;
                        case "外形":
                            textView = (TextView) LayoutInflater.from(this).inflate(R.layout.tv_tag, contourList, false);
                            textView.setText(text);
                            textView.setBackgroundResource(ImageRes.getTagBgColor(category));
                            contourList.addView(textView);
                            contourTitle.setVisibility(View.VISIBLE);
                            contourList.setVisibility(View.VISIBLE);
                            break;
                        case "技能":
                            textView = (TextView) LayoutInflater.from(this).inflate(R.layout.tv_tag, skillList, false);
                            textView.setText(text);
                            textView.setBackgroundResource(ImageRes.getTagBgColor(category));
                            skillList.addView(textView);
                            skillTitle.setVisibility(View.VISIBLE);
                            skillList.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }

        }

        {
            View controlLayout = findViewById(R.id.controlLayout);
            // The follow/chat bar is hidden on one's own page. Otherwise the follow button is
            // disabled once followed, matching the rule in the click handler.
            if (!isMyHomepage()) {
                if (user.getIs_fav() == 0) {
                    favText.setText(R.string.fav);
                    favButton.setEnabled(true);
                    favButton.setBackgroundResource(R.drawable.bg_homepage_bottom_like);
                } else {
                    favText.setText("已关注");
                    favButton.setEnabled(false);
                    favButton.setBackgroundResource(R.drawable.bg_homepage_bottom_add_friend_gray);
                }

                controlLayout.setVisibility(View.VISIBLE);
            } else {
                controlLayout.setVisibility(View.GONE);
            }
        }

        // State -1 shows an animated stamp placed under the status bar. The 200ms delay lets the
        // view be laid out before its frame animation starts.
        if (user.getState() == -1) {
            {
                ImageView disableUserFlag = findViewById(R.id.disableUserFlag);
                ConstraintLayout.LayoutParams disableUserFlagLayoutParams = (ConstraintLayout.LayoutParams) disableUserFlag.getLayoutParams();
                disableUserFlagLayoutParams.topMargin = OtherUtils.getStatusBarHeight(this);
                disableUserFlag.setLayoutParams(disableUserFlagLayoutParams);
                disableUserFlag.postDelayed(() -> {
                    disableUserFlag.setImageResource(R.drawable.stamp_animation);
                    ((AnimationDrawable) disableUserFlag.getDrawable()).start();
                }, 200);
            }
        }

        // Sizes are re-applied and the offset listener is attached (only once, thanks to its null
        // check). The mask is removed last, once everything is bound.
        setLayoutParams();
        addOnOffsetChangedListener();
        disableTouchMaskView.setVisibility(View.GONE);
    }

    private void lookatMe() {
        // Sent only for other users' profiles. It is fire-and-forget: no callback, and the result
        // is ignored.
        if (!isMyHomepage()) {
            RequestUtil.Companion.getInstance().get("user/lookat-me")
                    .addParam("uid", uid)
                    .start();
        }
    }

    private void bindCoverListData() {
        SimpleDraweeView bg = findViewById(R.id.bg);
        // Auto-scroll stops before the data changes, so the pager doesn't advance over a list
        // being rebuilt.
        pagerAutoScrollHelper.stopAutoScroll();
        coverListDatas.clear();
        List<Photo> photoList = user.getPhoto_list();
        if (photoList != null) {
            for (Photo photo : photoList) {
                coverListDatas.add(photo.getFilename());
            }
        }
        // A fresh adapter per bind; each page is a bare SimpleDraweeView filled from
        // coverListDatas by position.
        coverList.setAdapter(new RecyclerViewPager.Adapter<RecyclerViewPager.ViewHolder>() {
            @Override
            public int getItemCount() {
                return coverListDatas.size();
            }

            @Override
            public RecyclerViewPager.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                SimpleDraweeView simpleDraweeView = new SimpleDraweeView(HomepageActivity.this);
                return new RecyclerViewPager.ViewHolder(simpleDraweeView);
            }

            @Override
            public void onBindViewHolder(RecyclerViewPager.ViewHolder viewHolder, int position) {
                SimpleDraweeView simpleDraweeView = (SimpleDraweeView) viewHolder.getItemView();
                simpleDraweeView.setImageURI(OtherUtils.getFileUrl(coverListDatas.get(position)));
            }
        });
        if (coverPageChangeListener == null) {
            coverPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Indicator is 1-based over the current list size. Example: 3 photos, page
                    // index 1, gives "2/3".
                    coverIndicatorView.setText(String.format("%1$s/%2$s", String.valueOf(position + 1), String.valueOf(coverListDatas.size())));
                }
            };
            coverList.addOnPageChangeListener(coverPageChangeListener);
        }

        // With no photos the indicator is hidden and a static background shows instead: the
        // avatar, unless it is empty or one of the two default avatar paths, in which case a
        // default background picked by gender (2 versus anything else) is used.
        if (coverListDatas.isEmpty()) {
            coverIndicatorView.setVisibility(View.GONE);
            bg.setVisibility(View.VISIBLE);
            if (!user.getAvatar().isEmpty()
                    && !user.getAvatar().contains("assets/avatar-1.png")
                    && !user.getAvatar().contains("assets/avatar-2.png")) {
                bg.setImageURI(OtherUtils.getFileUrl(user.getAvatar()));
            } else {
                bg.setImageResource(user.getGender() == 2 ? R.drawable.default_background_girl : R.drawable.default_background_boy);
            }
        } else {
            bg.setVisibility(View.GONE);
            // Starts the indicator at "1/total", since onPageSelected doesn't fire for the first
            // page.
            coverIndicatorView.setText(String.format("%1$s/%2$s", String.valueOf(1), String.valueOf(coverListDatas.size())));
            pagerAutoScrollHelper.startAutoScroll(3000);
            coverIndicatorView.setVisibility(View.VISIBLE);
        }
    }

    private void setLayoutParams() {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) coverList.getLayoutParams();
        // width / 360 * 360 gives back the width, so the cover is a square as wide as the screen.
        // Example: 1080px wide gives 1080px high.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        layoutParams.height = (int) (layoutParams.width / 360.0f * 360.0f);
        coverList.setLayoutParams(layoutParams);
        setAnimatorViewsViewHeight(layoutParams.height);
        // The collapsed header keeps status bar height plus 44dp, leaving room for the back, more
        // and edit buttons in the toolbar.
        collapsingToolbarLayout.setMinimumHeight(OtherUtils.getStatusBarHeight(this) + OtherUtils.dpToPx(44));
    }

    private boolean isMyHomepage() {
        return isMyHomepage;
    }

    private void showMoreMenu() {
        // Menu labels reflect the flags at the moment the menu opens. Item ids 1 to 7 tie each
        // label to its case in the click handler below.
        boolean hasRemarks = user.getRemark_name() != null && !user.getRemark_name().trim().isEmpty();

        BSheetDialog.Builder builder = BSheetDialog.Builder(this)
                .addItem(1, hasRemarks ? getResources().getString(R.string.remarks_modify) : getResources().getString(R.string.remarks_add));

        // "发送礼物" is offered only when the logged-in user's gender isn't 2.
        if (PreferenceManager.getInstance().getUserGender() != 2) {
            builder.addItem(2, "发送礼物");
        }

        builder.addItem(3, user.getIs_fav() == 0 ? getResources().getString(R.string.fav_add) : getResources().getString(R.string.fav_delete))
                .addItem(4, user.getIs_black() == 0 ? getResources().getString(R.string.blacklist_add) : getResources().getString(R.string.blacklist_delete))
                .addItem(5, "举报");

        // Lock or unlock (id 6) appears only when the server sent can_lock == 1, and the label
        // follows the current state. Stop-live (id 7) needs can_stop_live == 1 and a profile
        // gender of 2.
        if (user.getCan_lock() == 1) {
            builder.addItem(6, user.getState() == -1 ? "解封帐号" : "封停账号");
        }
        if (user.getCan_stop_live() == 1
                && user.getGender() == 2) {
            builder.addItem(7, "停播");
        }

        builder.setOnItemClickListener(itemId -> {
            switch (itemId) {
                case 1:
                    // Re-reads the remark at click time rather than reusing hasRemarks, in case it
                    // changed since the menu opened.
                    boolean hasRemarks2 = user.getRemark_name() != null && !user.getRemark_name().trim().isEmpty();
                    SetRemarksDialog dialog = new SetRemarksDialog(this, uid, R.layout.dialog_common_edit);
                    dialog.setTitle(getResources().getString(hasRemarks2 ? R.string.remarks_modify : R.string.remarks_add));
                    if (hasRemarks2) {
                        dialog.setEditText(user.getRemark_name());
                    }
                    // A successful save updates the model and the header. An empty remark falls
                    // back to the nickname.
                    dialog.setOnRemarksSuccessListener(remarksName -> {
                        user.setRemark_name(remarksName);
                        if (remarksName != null && !remarksName.isEmpty()) {
                            nicknameView.setText(remarksName);
                        } else {
                            nicknameView.setText(user.getNickname());
                        }
                    });
                    dialog.show();
                    break;
                case 2:
                    startActivity(new Intent(this, GiftListActivity.class)
                            .putExtra("uid", Integer.parseInt(uid))
                            .putExtra("from_p2p", false));
                    break;
                case 3:
                    fav();
                    break;
                case 4:
                    black();
                    break;
                case 5:
                    // The profile uid is passed both as the report's type id and as the reported
                    // user.
                    PopReportView.getInstance().setType("homepage").setType_id(uid).setTo_uid(uid).show(this);
                    break;
                case 6://封停/解停
                    if (user.getState() == -1) {
                        // The callbacks only update state in the model; the stamp drawn by
                        // bindData doesn't change until the next load.
                        PopLockAccountView.getInstance().setUid(Integer.parseInt(uid)).setCallback(() -> {
                            user.setState(0);
                        }).unLockRequest(this);
                    } else {
                        PopLockAccountView.getInstance().setUid(Integer.parseInt(uid)).setCallback(() -> {
                            user.setState(-1);
                        }).show(this);
                    }
                    break;
                case 7:
                    // The profile uid is passed as the room id.
                    PopStopLiveView.getInstance().setRoomId(Integer.parseInt(uid)).show(this);
                    break;
            }
        }).build().show();
    }

    private void fav() {
        PopLoading.getInstance().setText("处理中").show(this);

        String extra = "&fuid=" + uid;
        // The endpoint is picked from the current is_fav: create when 0, delete otherwise. The
        // target is sent as fuid.
        String url = user.getIs_fav() == 0 ? ApiUtils.getApiUserFavCreate(extra) : ApiUtils.getApiUserFavDelete(extra);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, (JSONObject response) -> {
            if (!MySingleton.showErrorCode(HomepageActivity.this, response)) {
                // 1 - x flips 0 to 1 and 1 to 0. This runs only when showErrorCode returns false,
                // so the model changes only after a successful reply.
                user.setIs_fav(1 - user.getIs_fav());
                if (user.getIs_fav() == 0) {
                    favText.setText(R.string.fav);
                    favButton.setEnabled(true);
                    favButton.setBackgroundResource(R.drawable.bg_homepage_bottom_like);
                } else {
                    favText.setText("已关注");
                    favButton.setEnabled(false);
                    favButton.setBackgroundResource(R.drawable.bg_homepage_bottom_add_friend_gray);
                }
                //点击关注接口之后立马进行广播更新UI
                updataMessage(user.getIs_fav());
                ToastUtils.getInstance().showToast(HomepageActivity.this, getString(user.getIs_fav() > 0 ? R.string.fav_success : R.string.fav_delete_success));
            }
            PopLoading.getInstance().hide(this);
        }, error -> {
            MySingleton.showVolleyError(HomepageActivity.this, error);
            PopLoading.getInstance().hide(this);
        });
        // Volley's DefaultRetryPolicy with a 5000ms first timeout, 3 retries and backoff
        // multiplier 1. Each retry adds timeout × 1, so the waits are 5, 10, 20 and 40 seconds.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * 用于点击关注接口后立马更新UI相关数据
     */
    private void updataMessage(int fav) {
        // Other screens listening for "homeFavAnchor" get the new follow state and the uid as a
        // string.
        Intent upData = new Intent("homeFavAnchor");
        upData.putExtra("fav", fav);
        upData.putExtra("favUid", uid);
        LocalBroadcastManager.getInstance(HomepageActivity.this).sendBroadcast(upData);
    }

    private void black() {
        PopLoading.getInstance().setText("处理中").show(this);
        String extra = "&uid=" + uid;
        // Same pattern as fav(), with the target sent as uid. No view changes; the new is_black
        // only shows in the menu label next time it opens.
        String url = user.getIs_black() == 0 ? ApiUtils.getApiUserBlacklistCreate(extra) : ApiUtils.getApiUserBlacklistDelete(extra);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, (JSONObject response) -> {
            if (!MySingleton.showErrorCode(HomepageActivity.this, response)) {
                // Flips is_black only after a successful reply; the toast text follows the new
                // value.
                user.setIs_black(1 - user.getIs_black());
                ToastUtils.getInstance().showToast(HomepageActivity.this, getResources().getString(user.getIs_black() == 0 ? R.string.blacklist_delete_success : R.string.blacklist_add_success));
            }
            PopLoading.getInstance().hide(this);
        }, error -> {
            MySingleton.showVolleyError(HomepageActivity.this, error);
            PopLoading.getInstance().hide(this);
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /*********** 广播跟新UI ************/
    private LocalBroadcastManager broadcastManager;

    /**
     * 接收广播，进行ui的更新
     */
    private void receiveAdDownload() {
        // Registered once from onCreate and paired with the unregister call in onDestroy. The
        // action string is a class-name-style name shared with the sender.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelvonor.chat.modules.index.IndexDynamicChildFragment");
        broadcastManager.registerReceiver(mAdDownLoadReceiver, intentFilter);
    }

    // 定义广播接收者
    BroadcastReceiver mAdDownLoadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ids of 0 or less (including a missing extra) are ignored. A positive id reloads the
            // profile only when it equals the first dynamic in the adapter, the one this page
            // shows. Example: id 57 with the first item's id 57 triggers refreshData.
            int id = intent.getIntExtra("id", 0);
            if (id <= 0) {
                return;
            }
            if (adapter != null) {
                int dynamicId = intent.getIntExtra("id", 0);
                if (adapter.getItemCount() > 0 && adapter.getmDatas().get(0).getId() == dynamicId) {
                    refreshData();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in receiveAdDownload so the finished activity no longer gets
        // broadcasts.
        broadcastManager.unregisterReceiver(mAdDownLoadReceiver);
    }
}
