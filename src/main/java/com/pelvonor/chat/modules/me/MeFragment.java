/*
 * Builds the "me" profile tab: it inflates one layout, wires nearly every tappable view to a
 * single click switch, and fills the views from two user-info requests that run each time the
 * fragment resumes. The first request's result is parsed into the shared user field, which setData
 * turns into text, images and visibility, and which most click branches later read for uid,
 * gender, level or auth flags. The second request fills only the "viewed me" counter and up to
 * three avatars. The couple block and the invite-code dialog send their own requests and update
 * the screen or trigger a refresh when those succeed.
 */
package com.pelvonor.chat.modules.me;

import android.animation.ArgbEvaluator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.http.Apis;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.modules.index.ContactsChildAcitivity;
import com.torvalia.qingshu.modules.index.HasSeenMeActivity;
import com.torvalia.qingshu.modules.index.RecordOfBlindDataActivity;
import com.torvalia.qingshu.modules.main.MakeMoneyGuideDialog;
import com.torvalia.qingshu.modules.main.MengxinGuideDialog;
import com.torvalia.qingshu.modules.me.AuthActivity;
import com.torvalia.qingshu.modules.me.MatchMakerCenterActivity;
import com.torvalia.qingshu.modules.me.MatchmakerLevelActivity;
import com.torvalia.qingshu.modules.me.MentorSystemActivity;
import com.torvalia.qingshu.modules.me.MyIncomeActivity;
import com.torvalia.qingshu.modules.me.MyIncomeMaleActivity;
import com.torvalia.qingshu.modules.me.NewTaskActivity;
import com.torvalia.qingshu.modules.me.TradeUnionActivity;
import com.torvalia.qingshu.modules.me.TradeUnionGetActivity;
import com.torvalia.qingshu.modules.me.VideoTutorialActivity;
import com.torvalia.qingshu.modules.room.AnchorSalaryActivity;
import com.torvalia.qingshu.util.ResUtil;
import com.torvalia.qingshu.widgets.GenderView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.appbar.AppBarLayout;
import com.pelvonor.chat.CheckUpdateVersionHelper;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.customview.BaseFragment;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.customview.webview.MyWebView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.model.ViewNewDataBean;
import com.pelvonor.chat.modules.dynamic.DynamicActivity;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.me.level.LevelActivity;
import com.pelvonor.chat.modules.widgets.SelectDialog;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.FontsUtil;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;
import com.tencent.qcloud.timchat.ui.ChatActivity;

import org.json.JSONObject;

/**
 * Keeps its inflated view across view re-creation and acts as the click listener for every wired
 * view, so onClick is the single place where taps are routed to activities, dialogs or requests.
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Inflated once and reused; onCreateView only inflates when this is still null, so initView
     * and all its listener wiring run at most once per fragment instance.
     */
    private View rootView;
    private TextView tv_nickname;
    private GenderView genderView;
    private ImageView matchmakerFlagView;
    private TextView jinbiNum, jifenNum;
    private SimpleDraweeView sdv_avatar;
    private RelativeLayout scoreMale;
    /**
     * Null until the first successful full user-info response; click branches that read its fields
     * return early while it is null.
     */
    private User user;
    private ImageView vipUser;
    private TextView openVip, singlemenum, detailsmenum;
    private TextView shouhuView;
    private ImageView anchorLevel;
    private ImageView userLevel;
    private TextView userIdView;
    private View coupleLayout;
    private SimpleDraweeView coupleAvatar;
    private SimpleDraweeView coupleAvatarFrame;
    private TextView coupleRelationship;
    private TextView coupleSurplus;
    private TextView lookedmenum;
    private SimpleDraweeView lookme1;
    private SimpleDraweeView lookme2;
    private SimpleDraweeView lookme3;
    private TextView invite_code;
    private TextView titleIntegral;
    private ConstraintLayout womanIntegralView;
    private TextView todayTask;
    private TextView todayGift;
    private TextView weekOnwer;
    private View invite, inviteMatchmakerView, collegeView, matchmakerLevelView, mentorSystemView, taskView;
    private TextView userFav, userFans, userPupil, userDisciple;
    /**
     * Lets only the first initData call show the loading popup, so later refreshes from onResume
     * update the screen without the modal.
     */
    private boolean isFirstLoad = true;
    /**
     * Last scroll fraction seen by the app-bar listener, so the header color is recomputed only
     * when the fraction actually changes.
     */
    private float prevRange;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the cached view keeps the values already shown and avoids wiring every listener
        // again when the fragment's view is re-created.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_me_new, container, false);
            initView();
        }
        // A cached view may still be attached to the container from the previous creation;
        // detaching it first is needed because a view that already has a parent cannot be added to
        // a new one.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Looks up every view once, stores the ones setData or onClick touch again in fields, sets
     * this fragment as the click listener, and gives the number labels one shared typeface from
     * FontsUtil.
     */
    private void initView() {
        rootView.findViewById(R.id.me_edit).setOnClickListener(this);
        sdv_avatar = rootView.findViewById(R.id.sdv_avatar);
        sdv_avatar.setOnClickListener(this);
        tv_nickname = rootView.findViewById(R.id.tv_nickname);
        genderView = rootView.findViewById(R.id.gender);
        matchmakerFlagView = rootView.findViewById(R.id.matchmakerFlag);
        matchmakerFlagView.setOnClickListener(this);
        anchorLevel = rootView.findViewById(R.id.anchorLevel);
        userLevel = rootView.findViewById(R.id.userLevel);
        openVip = rootView.findViewById(R.id.openVip);
        vipUser = rootView.findViewById(R.id.vipUser);
        openVip.setOnClickListener(this);
        vipUser.setOnClickListener(this);
        shouhuView = rootView.findViewById(R.id.shuohu);
        shouhuView.setOnClickListener(this);
        userIdView = rootView.findViewById(R.id.userId);
        userIdView.setOnClickListener(this);
        detailsmenum = rootView.findViewById(R.id.detailsmenum);
        singlemenum = rootView.findViewById(R.id.singlemenum);
        rootView.findViewById(R.id.photoList).setOnClickListener(this);
        rootView.findViewById(R.id.dynamic).setOnClickListener(this);
        rootView.findViewById(R.id.auth).setOnClickListener(this);
        rootView.findViewById(R.id.myLevel).setOnClickListener(this);
        coupleLayout = rootView.findViewById(R.id.coupleLayout);
        coupleLayout.setOnClickListener(this);
        coupleAvatar = rootView.findViewById(R.id.coupleAvatar);
        coupleAvatarFrame = rootView.findViewById(R.id.coupleAvatarFrame);
        coupleRelationship = rootView.findViewById(R.id.coupleRelationship);
        coupleSurplus = rootView.findViewById(R.id.coupleSurplus);
        lookme1 = rootView.findViewById(R.id.lookme1);
        lookme2 = rootView.findViewById(R.id.lookme2);
        lookme3 = rootView.findViewById(R.id.lookme3);
        invite_code = rootView.findViewById(R.id.invite_code);
        lookedmenum = rootView.findViewById(R.id.lookedmenum);
        titleIntegral = rootView.findViewById(R.id.titleIntegral);
        titleIntegral.setOnClickListener(this);
        rootView.findViewById(R.id.expect_income).setOnClickListener(this);
        womanIntegralView = rootView.findViewById(R.id.womanIntegralView);
        todayTask = rootView.findViewById(R.id.today_task);
        todayGift = rootView.findViewById(R.id.today_gift);
        weekOnwer = rootView.findViewById(R.id.week_owner);

        jinbiNum = rootView.findViewById(R.id.tv_jinbi_num);
        jifenNum = rootView.findViewById(R.id.tv_jifen_num);
        ((TextView) rootView.findViewById(R.id.titleWithdraw)).setOnClickListener(this);
        jinbiNum.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        jifenNum.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        titleIntegral.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        todayTask.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        todayGift.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        weekOnwer.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        rootView.findViewById(R.id.rl_coins).setOnClickListener(this);
        scoreMale = rootView.findViewById(R.id.rl_jifen_male);
        scoreMale.setOnClickListener(this);
        rootView.findViewById(R.id.tv_jinbi_recharge).setOnClickListener(this);
        rootView.findViewById(R.id.tv_jinfen_excharge).setOnClickListener(this);
        rootView.findViewById(R.id.vip).setOnClickListener(this);
        rootView.findViewById(R.id.settings).setOnClickListener(this);
        rootView.findViewById(R.id.feedback).setOnClickListener(this);
        rootView.findViewById(R.id.version).setOnClickListener(this);
        rootView.findViewById(R.id.look).setOnClickListener(this);
        rootView.findViewById(R.id.gonghui).setOnClickListener(this);
        rootView.findViewById(R.id.gonghuiz).setOnClickListener(this);
        rootView.findViewById(R.id.details).setOnClickListener(this);
        rootView.findViewById(R.id.single).setOnClickListener(this);
        rootView.findViewById(R.id.novice).setOnClickListener(this);
        rootView.findViewById(R.id.copy).setOnClickListener(this);
        rootView.findViewById(R.id.renwu).setOnClickListener(this);
        rootView.findViewById(R.id.today_gift_layout).setOnClickListener(this);
        rootView.findViewById(R.id.today_task_layout).setOnClickListener(this);
        rootView.findViewById(R.id.week_mentor_layout).setOnClickListener(this);
        rootView.findViewById(R.id.user_pupil_title).setOnClickListener(this);
        rootView.findViewById(R.id.user_pupil).setOnClickListener(this);
        rootView.findViewById(R.id.user_disciple_title).setOnClickListener(this);
        rootView.findViewById(R.id.user_disciple).setOnClickListener(this);
        rootView.findViewById(R.id.user_fans_title).setOnClickListener(this);
        rootView.findViewById(R.id.user_fans).setOnClickListener(this);
        rootView.findViewById(R.id.user_fav_title).setOnClickListener(this);
        rootView.findViewById(R.id.user_fav).setOnClickListener(this);

        invite = rootView.findViewById(R.id.invite);
        invite.setOnClickListener(this);
        collegeView = rootView.findViewById(R.id.college);
        collegeView.setOnClickListener(this);
        matchmakerLevelView = rootView.findViewById(R.id.matchmakerLevel);
        matchmakerLevelView.setOnClickListener(this);
        mentorSystemView = rootView.findViewById(R.id.mentorSystem);
        mentorSystemView.setOnClickListener(this);
        taskView = rootView.findViewById(R.id.matchmaker_task);
        taskView.setOnClickListener(this);
        inviteMatchmakerView = rootView.findViewById(R.id.inviteMatchmaker);
        inviteMatchmakerView.setOnClickListener(this);
        rootView.findViewById(R.id.invite_code).setOnClickListener(this);
        // Wires the remaining views that need only a click target and no field; their ids are
        // handled by cases in onClick.
        for (int id : new int[]{R.id.hoursLlClick, R.id.increase, R.id.dynamic, R.id.makerCenter, R.id.problem, R.id.record}) {
            rootView.findViewById(id).setOnClickListener(this);
        }

        userFav = rootView.findViewById(R.id.user_fav);
        userFans = rootView.findViewById(R.id.user_fans);
        userPupil = rootView.findViewById(R.id.user_pupil);
        userDisciple = rootView.findViewById(R.id.user_disciple);

        userFav.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        userFans.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        userPupil.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        userDisciple.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());

        userPupil.setOnClickListener(this);
        rootView.findViewById(R.id.user_pupil_title).setOnClickListener(this);

        ((TextView) rootView.findViewById(R.id.versionLabel)).setText(OtherUtils.getVersionName(MyApplication.applicationContext));

        // Fade the header background as the app bar collapses
        ArgbEvaluator evaluator = new ArgbEvaluator();
        // The header sits inside the collapsing app bar and is recolored from the app bar's offset
        // rather than from any scroll view.
        ConstraintLayout header = rootView.findViewById(R.id.me_header);
        AppBarLayout appBarLayout = rootView.findViewById(R.id.appbar);
        // verticalOffset runs from 0 when fully expanded down to minus the total scroll range when
        // fully collapsed, so its absolute value over that range is a fraction from 0 to 1.
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout1, verticalOffset) -> {
            // Example: a total scroll range of 300 and an offset of -150 give 0.5, so the header
            // gets the color halfway between the two ARGB values below; at -300 it is fully the
            // second color.
            float fraction = Math.abs((float) verticalOffset / appBarLayout1.getTotalScrollRange());
            if (fraction != prevRange) {
                // Only fractions up to 1 are blended; a larger value leaves the last color in
                // place but is still stored in prevRange.
                if (fraction <= 1) {
                    header.setBackgroundColor((int) evaluator.evaluate(fraction, 0xfff7f7f7, 0xffffffff));
                }
                prevRange = fraction;
            }
        });
    }

    /**
     * Refreshes on every resume, so values changed in the screens this fragment opens show up when
     * the user returns here.
     */
    @Override
    public void onResume() {
        super.onResume();
        initData();
    }

    /**
     * Sends two independent requests, the full profile fields and the view_new data, and each
     * callback renders its own part, so their order of arrival does not matter.
     */
    public void initData() {
        if (isFirstLoad) {
            // The popup is hidden by both callbacks below, so it disappears when the first of the
            // two responses arrives, whether that response succeeded or not.
            PopLoading.getInstance().setText("加载中").show(getActivity());
            isFirstLoad = false;
        }
        // The listed names select which user-info fields the server returns; setData reads from
        // this set, so a field it starts using must also be added here.
        RequestUtil.Companion.getInstance().post(Apis.INSTANCE.getApiUserInfo(
                "uid",
                "state",
                "is_vip",
                "avatar",
                "coins",
                "money",
                "nickname",
                "gender",
                "age",
                "staff_uid",
                "is_auth_phone",
                "is_edit_friend",
                "is_edit_info",
                "is_auth_video",
                "user_setting",
                "is_auth",
                "province",
                "city",
                "couple_info",
                "is_couple",
                "matchmaker_level",
                "money",
                "inviter_data",
                "today_blind_date_money",
                "task_total_money",
                "is_answer",
                "income_stat",
                "live_level",
                "wealth_level",
                "invite_code",
                "apprentice_count",
                "disciple_count",
                "fav_count",
                "follow_count"
        )).start((result, errorCode) -> {
            // On any error the previous user object and the views stay as they were, and only the
            // loading popup is dismissed.
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                // The whole user field is replaced on each success, so click handlers afterwards
                // read the latest server values.
                user = JSON.parseObject(result, User.class);
                setData();
                // Also asks UserHelper to reload its own copy of the user info, separately from
                // the parse above.
                UserHelper.getInstance().refreshUserInfo();
            }
            PopLoading.getInstance().hide(getActivity());
            return null;
        });

        // view_new is requested separately and handed to setViewNewData; on failure the counter
        // and the viewer avatars keep their old state.
        RequestUtil.Companion.getInstance().post(Apis.INSTANCE.getApiUserInfo("view_new")).start((result, errorCode) -> {
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                ViewNewDataBean bean = JSON.parseObject(result, ViewNewDataBean.class);
                setViewNewData(bean);
            }
            PopLoading.getInstance().hide(getActivity());
            return null;
        });
    }

    /**
     * Renders the freshly parsed user; it must run only after user is set, since it dereferences
     * user and, when is_couple is non-zero, also couple_info without checks.
     */
    private void setData() {
        // A state of -1 replaces the user's own avatar with a fixed image from the asset host
        // instead of the user's uploaded file.
        if (user.getState() == -1) {
            sdv_avatar.setImageURI(ApiUtils.getAssetHost() + "/img/title_mark.png");
        } else {
            Log.e("tag", user.getAvatar());
            sdv_avatar.setImageURI(OtherUtils.getFileUrl(user.getAvatar()));
        }
        // Coin and money totals go through OtherUtils.format3Num before the suffix is appended;
        // the money label shown under the integral title at 365 uses the raw value instead.
        jinbiNum.setText(OtherUtils.format3Num(user.getCoins()) + " ·");
        jifenNum.setText(OtherUtils.format3Num(user.getMoney()) + " ·");
        tv_nickname.setText(user.getNickname());
        genderView.setGenderAngAge(user.getGender(), user.getAge());
        userIdView.setText(String.valueOf(user.getUid()));
        // The couple card is shown only when is_couple is non-zero; its label, remaining time,
        // avatar and animated frame all come from couple_info.
        if (user.getIs_couple() != 0) {
            coupleRelationship.setText("我" + user.getCouple_info().getLabel2());
            // A null or empty surplus_time hides the remaining-time label entirely instead of
            // showing the prefix with nothing after it.
            if (user.getCouple_info().getSurplus_time() == null || user.getCouple_info().getSurplus_time().isEmpty()) {
                coupleSurplus.setVisibility(View.GONE);
            } else {
                coupleSurplus.setVisibility(View.VISIBLE);
                coupleSurplus.setText("剩余" + user.getCouple_info().getSurplus_time());
            }
            coupleAvatar.setImageURI(OtherUtils.getFileUrl(user.getCouple_info().getAvatar()));
            Uri imageUri = Uri.parse(OtherUtils.getFileUrl(user.getCouple_info().getAvatar_frame()));
            // The frame goes through a Fresco controller rather than setImageURI so that an
            // animated frame image plays automatically once loaded.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(imageUri)
                    .setAutoPlayAnimations(true)
                    .build();
            coupleAvatarFrame.setController(controller);
            coupleLayout.setVisibility(View.VISIBLE);
        } else {
            coupleLayout.setVisibility(View.GONE);
        }

        // Users with gender 2 or any matchmaker level above 0 see the matchmaker entries; everyone
        // else has four of them hidden, while inviteMatchmakerView is only switched to visible
        // here and never hidden by setData.
        if (user.getGender() == 2 || user.getMatchmaker_level() > 0) {
            inviteMatchmakerView.setVisibility(View.VISIBLE);
            taskView.setVisibility(View.VISIBLE);
            collegeView.setVisibility(View.VISIBLE);
            matchmakerLevelView.setVisibility(View.VISIBLE);
            mentorSystemView.setVisibility(View.VISIBLE);
        } else {
            taskView.setVisibility(View.GONE);
            collegeView.setVisibility(View.GONE);
            matchmakerLevelView.setVisibility(View.GONE);
            mentorSystemView.setVisibility(View.GONE);
        }

        titleIntegral.setText(String.valueOf(user.getMoney()));
        // The four income texts and the fav, follow, apprentice and disciple counts are all
        // updated only when income_stat is present; without it they keep their previous text.
        if (user.getIncome_stat() != null) {
            todayTask.setText(user.getIncome_stat().getToday_task());
            todayGift.setText(user.getIncome_stat().getToday_gift());
            weekOnwer.setText(user.getIncome_stat().getMaster_apprentice());
            userFav.setText(user.getFav_count());
            userFans.setText(user.getFollow_count());
            userPupil.setText(user.getApprentice_count());
            userDisciple.setText(user.getDisciple_count());
        }

        // The matchmaker flag is hidden on every render regardless of the user's data, so its
        // click case in onClick has no visible target after the first response.
        matchmakerFlagView.setVisibility(View.GONE);

        // ResUtil maps the live and wealth levels to badge drawables, so the badges follow the
        // server's level numbers directly.
        anchorLevel.setImageResource(ResUtil.INSTANCE.getLiveLevelResId(user.getLive_level()));
        userLevel.setImageResource(ResUtil.INSTANCE.getUserLevelResId(user.getWealth_level()));

        // Exactly one of the VIP badge and the open-VIP button is visible: is_vip non-zero shows
        // the badge, zero shows the button.
        if (user.getIs_vip() != 0) {
            vipUser.setVisibility(View.VISIBLE);
            openVip.setVisibility(View.GONE);
        } else {
            vipUser.setVisibility(View.GONE);
            openVip.setVisibility(View.VISIBLE);
        }

        // The two small hint labels stay visible until the server reports the matching section as
        // edited, with is_edit_info or is_edit_friend equal to 1.
        if (user.getIs_edit_info() == 1) {
            detailsmenum.setVisibility(View.GONE);
        } else {
            detailsmenum.setVisibility(View.VISIBLE);
        }
        if (user.getIs_edit_friend() == 1) {
            singlemenum.setVisibility(View.GONE);
        } else {
            singlemenum.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the "viewed me" block; count arrives as a string and is parsed here, so a non-numeric
     * value throws NumberFormatException out of the callback.
     */
    private void setViewNewData(ViewNewDataBean bean) {
        // A zero count hides the badge, but its text is still set just below, so it is already
        // current when a later response shows it.
        if (Integer.valueOf(bean.view_new.count) == 0) {
            lookedmenum.setVisibility(View.GONE);
        } else {
            lookedmenum.setVisibility(View.VISIBLE);
        }
        lookedmenum.setText("+" + bean.view_new.count);
        // Avatars fill the slots from the right: one viewer uses lookme3, two use lookme3 and
        // lookme2, three or more use all three slots, and entries after the third are ignored.
        int size = bean.view_new.view_list.size();
        if (size == 0) {
            lookme1.setVisibility(View.GONE);
            lookme2.setVisibility(View.GONE);
            lookme3.setVisibility(View.GONE);
        } else if (size == 1) {
            lookme1.setVisibility(View.GONE);
            lookme2.setVisibility(View.GONE);
            lookme3.setVisibility(View.VISIBLE);
            lookme3.setImageURI(OtherUtils.getFileUrl(bean.view_new.view_list.get(0).avatar));
        } else if (size == 2) {
            lookme1.setVisibility(View.GONE);
            lookme2.setVisibility(View.VISIBLE);
            lookme3.setVisibility(View.VISIBLE);
            lookme3.setImageURI(OtherUtils.getFileUrl(bean.view_new.view_list.get(0).avatar));
            lookme2.setImageURI(OtherUtils.getFileUrl(bean.view_new.view_list.get(1).avatar));
        } else {
            lookme1.setVisibility(View.VISIBLE);
            lookme2.setVisibility(View.VISIBLE);
            lookme3.setVisibility(View.VISIBLE);
            lookme1.setImageURI(OtherUtils.getFileUrl(bean.view_new.view_list.get(0).avatar));
            lookme2.setImageURI(OtherUtils.getFileUrl(bean.view_new.view_list.get(1).avatar));
            lookme3.setImageURI(OtherUtils.getFileUrl(bean.view_new.view_list.get(2).avatar));
        }
    }

    /**
     * Routes each wired view id to its target; cases that read fields of user return early while
     * it is null, while cases that need only the own uid take it from PreferenceManager, so those
     * work before the first response arrives.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.me_edit:
                if (user == null) return;
                startActivity(new Intent(getActivity(), com.torvalia.qingshu.modules.me.EditInformationActivity.class)
                        .putExtra("uid", user.getUid()));
                break;
            // The three VIP entry points open the recharge screen on pager position 1; the coin
            // recharge button at tv_jinbi_recharge opens the same screen on position 0 and also
            // passes the MAIN origin value.
            case R.id.vip:
            case R.id.vipUser:
            case R.id.openVip:
                startActivity(new Intent(getContext(), RechargeActivity.class)
                        .putExtra("pagerPosition", 1));
                break;
            case R.id.sdv_avatar:
                Intent mIntent = new Intent(getContext(), HomepageActivity.class);
                mIntent.putExtra("uid", PreferenceManager.getInstance().getUserId());
                startActivity(mIntent);
                break;
            // The coin row and the income rows open the same wallet screen, with CURRENT_ITEM 0
            // for coins and 1 for the money side.
            case R.id.rl_coins:
                startActivity(new Intent(getContext(), WalletActivity.class).putExtra("CURRENT_ITEM", 0));
                break;
            case R.id.invite:
            case R.id.inviteMatchmaker:
                if (user == null) {
                    return;
                }
                // Uses the same gender 2 or matchmaker-level rule as setData: matching users get
                // MyIncomeActivity on tab 1 with their level, all others get MyIncomeMaleActivity.
                if (user.getGender() == 2 || user.getMatchmaker_level() > 0) {
                    startActivity(new Intent(getContext(), MyIncomeActivity.class)
                            .putExtra("matchmaker_level", user.getMatchmaker_level())
                            .putExtra("tab", 1));
                } else {
                    startActivity(new Intent(getContext(), MyIncomeMaleActivity.class));
                }
                break;
            case R.id.photoList:
                startActivity(new Intent(getContext(), PhotoListActivity.class)
                        .putExtra("uid", PreferenceManager.getInstance().getUserId()));
                break;
            case R.id.titleWithdraw:
            case R.id.tv_jinfen_excharge:
                startActivity(new Intent(getActivity(), ExchargeActivity.class));
                break;
            case R.id.hoursLlClick:
            case R.id.increase:
                startActivity(new Intent(getActivity(), MatchmakerLevelActivity.class));
                break;
            case R.id.shuohu:
                startActivity(new Intent(getContext(), MyWardActivity.class));
                break;
            case R.id.auth:
                if (user == null) return;
                // Passes the three auth flags from the last response so the auth screen can show
                // each verification state without its own request.
                startActivity(new Intent(getContext(), AuthActivity.class)
                        .putExtra("isAuth", user.getIs_auth())
                        .putExtra("isAuthPhone", user.getIs_auth_phone())
                        .putExtra("isAuthVideo", user.getIs_auth_video()));
                break;
            case R.id.copy:
            case R.id.userId:
                // Copies whatever uid text setData last wrote, and does nothing while the label is
                // empty or only whitespace.
                if (userIdView != null && userIdView.getText().toString().trim().length() > 0) {
                    OtherUtils.copyToClipboard(getContext(), userIdView.getText().toString());
                    ToastUtils.getInstance().showToast("复制成功");
                }
                break;
            // A tap on the couple card does not open a screen; it starts the status check and
            // confirmation flow in liftCouple.
            case R.id.coupleLayout:
                liftCouple();
                break;
            case R.id.expect_income:
            case R.id.today_gift_layout:
            case R.id.titleIntegral:
            case R.id.rl_jifen_male:
                startActivity(new Intent(getContext(), WalletActivity.class).putExtra("CURRENT_ITEM", 1));
                break;
            case R.id.dynamic:
                Intent intent = new Intent(getContext(), DynamicActivity.class);
                intent.putExtra("uid", PreferenceManager.getInstance().getUserId());
                startActivity(intent);
                break;
            case R.id.myLevel:
                startActivity(new Intent(getContext(), LevelActivity.class));
                break;
            case R.id.makerCenter:
                if (user == null) return;
                startActivity(new Intent(getContext(), MatchMakerCenterActivity.class));
                break;
            case R.id.mentorSystem:
                if (user == null) return;
                startActivity(new Intent(getContext(), MentorSystemActivity.class)
                        .putExtra("matchmaker_level", user.getMatchmaker_level()));
                break;
            case R.id.matchmakerLevel:
                startActivity(new Intent(getContext(), MatchmakerLevelActivity.class));
                break;
            case R.id.college:
                startActivity(new Intent(getContext(), VideoTutorialActivity.class));
                break;
            case R.id.matchmaker_task:
                startActivity(new Intent(getContext(), NewTaskActivity.class));
                break;
            case R.id.tv_jinbi_recharge:
                startActivity(new Intent(getContext(), RechargeActivity.class)
                        .putExtra("from", CreateInType.MAIN.getValue())
                        .putExtra("pagerPosition", 0));
                break;
            case R.id.settings:
                startActivity(new Intent(getContext(), SettingActivity.class));
                break;
            case R.id.feedback:
                // Needs a non-empty staff_uid from the response; ids shorter than 9 characters
                // open an in-app chat with that id, longer ones are passed to OtherUtils.openQQ
                // instead.
                if (user != null && user.getStaff_uid() != null && !user.getStaff_uid().isEmpty()) {
                    if (user.getStaff_uid().length() < 9) {
                        ChatActivity.navToChat(getContext(), user.getStaff_uid(), getString(R.string.customer), ApiUtils.getAssetHost() + "assets/logo/128.png"); // 跳转到客服
                    } else {
                        OtherUtils.openQQ(getContext(), user.getStaff_uid());
                    }
                }
                break;
            case R.id.version:
                // The popup is only shown here; hiding it is left to CheckUpdateVersionHelper's
                // manual check.
                PopLoading.getInstance().setText(getString(R.string.check_tips)).show(getActivity());
                CheckUpdateVersionHelper.checkUpdateManual(getActivity());
                break;
            case R.id.problem:
                MyWebView.getInstance().setTitle("常见问题").setUrl(ApiUtils.getApiHelpIndex("&type=qaa")).show(getActivity());
                break;
            case R.id.look:
                HasSeenMeActivity.Companion.to(getContext());
                break;
            case R.id.record:
                RecordOfBlindDataActivity.Companion.to(getContext());
                break;
            case R.id.gonghui:
            case R.id.week_mentor_layout:
                startActivity(new Intent(getActivity(), TradeUnionActivity.class));
                break;
            case R.id.gonghuiz:
                startActivity(new Intent(getActivity(), TradeUnionGetActivity.class));
                break;
            case R.id.details:
                if (user == null) return;
                // The details and single entries open the same edit screen as me_edit, adding a
                // showType so it opens on that section.
                startActivity(new Intent(getContext(), com.torvalia.qingshu.modules.me.EditInformationActivity.class)
                        .putExtra("uid", user.getUid())
                        .putExtra("showType", "details"));
                break;
            case R.id.single:
                if (user == null) return;
                startActivity(new Intent(getContext(), com.torvalia.qingshu.modules.me.EditInformationActivity.class)
                        .putExtra("uid", user.getUid())
                        .putExtra("showType", "single"));
                break;
            case R.id.novice:
                // The guide dialog is chosen by the gender cached in PreferenceManager, not by the
                // user field, so it works before any response has arrived.
                if (PreferenceManager.getInstance().getUserGender() == 2) {
                    MengxinGuideDialog mengxinGuideDialog = new MengxinGuideDialog(getActivity());
                    mengxinGuideDialog.show();
                } else {
                    MakeMoneyGuideDialog moneyGuideDialog = new MakeMoneyGuideDialog(getContext());
                    moneyGuideDialog.show();
                }
                break;
            case R.id.renwu:
            case R.id.today_task_layout:
                startActivity(new Intent(getContext(), AnchorSalaryActivity.class).putExtra("tab", 1));
                break;
            case R.id.invite_code:
                showInvite();
                break;
            case R.id.user_fav:
            case R.id.user_fav_title:
                // The contacts list is opened with 2 for the favorites count and 3 for the follow
                // count, and blank values for its two string arguments.
                ContactsChildAcitivity.Companion.to(getActivity(), 2, "", "");
                break;
            case R.id.user_fans:
            case R.id.user_fans_title:
                ContactsChildAcitivity.Companion.to(getActivity(), 3, "", "");
                break;
            case R.id.user_pupil:
            case R.id.user_pupil_title:
                // Both apprentice and disciple entries open TradeUnionActivity, told apart only by
                // type 1 or type 2; the gonghui entries open it with no type.
                startActivity(new Intent(getActivity(), TradeUnionActivity.class).putExtra("type", 1));
                break;
            case R.id.user_disciple:
            case R.id.user_disciple_title:
                startActivity(new Intent(getActivity(), TradeUnionActivity.class).putExtra("type", 2));
                break;
            default:
                break;
        }
    }

    /**
     * Runs two requests in order: a GET of the couple lock status whose data.msg becomes the
     * dialog text, then, only if the user confirms, a POST that cancels the lock.
     */
    private void liftCouple() {
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(getActivity());
        RequestUtil.Companion.getInstance().get("user/check-lock-couple-status").start((result, errorCode) -> {
            // Hidden before checking the result, so a failed status request just closes the popup
            // and shows no dialog.
            PopLoading.getInstance().hide(getActivity());
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                String msg = "";
                // A missing data object or a parse failure leaves msg empty, and the dialog still
                // opens with an empty message.
                try {
                    msg = new JSONObject(result).optJSONObject("data").optString("msg");
                } catch (Exception e) {
                }
                SelectDialog.Builder(getContext())
                        .setTitle(R.string.lift_couple)
                        .setMessage(msg)
                        .setPositiveButtonText(R.string.lift_couple)
                        .setOnSelectedListener((which, checked) -> {
                            // 1 = positive button
                            if (which == 1) {
                                PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(getActivity());
                                // On success the local user and the card are updated directly
                                // instead of refetching, so the card stays hidden until a later
                                // initData reports a couple again; on failure nothing changes
                                // apart from the popup closing.
                                RequestUtil.Companion.getInstance().post("user/cancel-lock-couple").start((liftResult, liftCode) -> {
                                    if (liftCode == Request.ErrorCode.NO_ERROR) {
                                        ToastUtils.getInstance().showToast(getContext(), getString(R.string.lift_couple_success));
                                        user.setIs_couple(0);
                                        coupleLayout.setVisibility(View.GONE);
                                    }
                                    PopLoading.getInstance().hide(getActivity());
                                    return null;
                                });
                            }
                        }).build().show();
            }
            return null;
        });

    }

    /**
     * Shows a full-screen dialog with one text field for an inviter code; the finish button saves
     * a non-blank trimmed entry through saveInvite, and every path closes the dialog.
     */
    private void showInvite() {
        final Dialog invateDialog = new Dialog(getContext(), R.style.Dialog_Fullscreen);
        ViewGroup view = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.set_invite_num, null);
        EditText invitate_peoulenum = view.findViewById(R.id.invitateEt);
        Button mBtnFinish = view.findViewById(R.id.btn_invite_finish);
        // Tapping the dialog's root area or the close icon dismisses without saving; the same
        // happens when finish is pressed with blank or whitespace-only text.
        view.findViewById(R.id.root).setOnClickListener(v -> invateDialog.dismiss());
        view.findViewById(R.id.invitateClose).setOnClickListener(v -> invateDialog.dismiss());
        mBtnFinish.setOnClickListener(v -> {
            if (TextUtils.isEmpty(invitate_peoulenum.getText().toString().trim())) {
                invateDialog.dismiss();
            } else {
                saveInvite(invitate_peoulenum.getText().toString().trim());
                invateDialog.dismiss();
            }
        });
        invateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        // Clearing these two flags lets the dialog window take focus and receive input-method
        // input, which the text field needs for typing.
        invateDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // requestWindowFeature has to come before setContentView on the next line, since window
        // features must be requested before the content is installed.
        invateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        invateDialog.setContentView(view);
        invateDialog.getWindow().setWindowAnimations(R.style.AppBaseTheme);
        // The keyboard starts hidden and the window resizes when it appears; the show listener
        // then opens it for the field and the dismiss listener closes it, so it does not stay up
        // after the dialog goes.
        invateDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        invateDialog.setOnDismissListener(dialog -> {
            OtherUtils.hideSoftInputFromWindow(invitate_peoulenum);
        });
        invateDialog.setOnShowListener(dialog -> {
            OtherUtils.showSoftInputFromWindow(invitate_peoulenum);
        });
        invateDialog.setCancelable(true);
        invateDialog.setCanceledOnTouchOutside(true);
        invateDialog.show();
    }

    /**
     * Saves the inviter code with a Volley request, then calls initData so the profile reflects
     * the change.
     */
    private void saveInvite(String invite) {
        PopLoading.getInstance().setText("保存中").show(getActivity());
        // The code is appended to the query string exactly as typed after trimming, without URL
        // encoding, so characters that have meaning in a URL become part of the query itself.
        String url = ApiUtils.getApiUserSet("&key=inviter&value=" + invite);
        // Built with a null body, so Volley sends it as a GET; the response is a JSON object
        // checked by MySingleton.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, null, response -> {
            try {
                PopLoading.getInstance().hide(getActivity());
                // The success toast appears only when MySingleton.showErrorCode returns false for
                // the response, but initData runs either way, so the screen is refreshed even
                // after a reported error.
                if (!MySingleton.showErrorCode(getActivity(), response))
                    OtherUtils.showToastwithPic(getActivity(), R.drawable.jiaohu_tips_chenggong_icon, getResources().getString(R.string.setting_success));
                initData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> PopLoading.getInstance().hide(getActivity()));
        // Initial timeout of 5000 ms with up to 3 retries; with a backoff multiplier of 1 Volley
        // doubles the timeout on each retry, giving attempts of 5000, 10000, 20000 and 40000 ms.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().getRequestQueue().add(jsonObjReq);
    }
}
