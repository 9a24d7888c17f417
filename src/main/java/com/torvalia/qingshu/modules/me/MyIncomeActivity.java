/*
 * Shows an income screen with three tabs, each made of a header page in topViewPager and a
 * fragment page in bottomViewPager that scroll together. Each pager carries a
 * BaseLinkPageChangeListener that mirrors its scroll onto the other pager. On selection that
 * listener resizes the header, recolors the gradient background, moves the tab indicator and
 * restyles the tab labels. The requested tab comes from the "tab" intent extra or a tab tap; both
 * set ExtraPostion and go through mHandler message 1, which switches bottomViewPager. Each
 * onResume fetches the task, invite and mentor overviews into the header views, while a one-time
 * request loads the data used by the invite share dialog.
 */
package com.torvalia.qingshu.modules.me;

import android.animation.ArgbEvaluator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.base.RootActivity;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.model.InviteOverviewModel;
import com.torvalia.qingshu.model.MentorSystemInfo;
import com.torvalia.qingshu.model.TaskOverviewModel;
import com.torvalia.qingshu.widgets.BindMentorDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.appbar.AppBarLayout;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.ShareInfo;
import com.pelvonor.chat.modules.me.ExchargeActivity;
import com.pelvonor.chat.thridparty.ShareHelper;
import com.pelvonor.chat.thridparty.openqq.QQLoginHelper;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.FontsUtil;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.yixin.qingshu.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Also serves as the click listener for the back button, the three detail links, the bind-mentor
 * entry and the bottom action button; onClick dispatches on the view id.
 */
public class MyIncomeActivity extends RootActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView TaskTabView;
    private TextView InviteTabView;
    private TextView MentorTabView;
    private View indicatorView;
    private View bgView;
    /**
     * Width of one tab in pixels; the indicator's X offset is tabSize times the page position, so
     * page 2 puts it at 2 * tabSize.
     */
    private int tabSize = OtherUtils.dpToPx(90);
    private ViewPager topViewPager;
    private ViewPager bottomViewPager;
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Gradient start and end colors per page, indexed like the pages 0..2; blended during swipes
     * and applied whole on selection.
     */
    private int[][] colors =  {{0xFF7397F1, 0xFF8ECDF4}, {0xFFFE5F8F, 0xFFFE98B8}, {0xFF8168FF, 0xFFF784FF}};
    /**
     * Header height per page; topViewPager is resized to heights[position] so each header page
     * gets its own height.
     */
    private int[] heights = {ScreenUtil.dip2px(205), ScreenUtil.dip2px(324), ScreenUtil.dip2px(229)};
    /**
     * Page that last settled, read by the swipe color blend as the starting colors and by onClick
     * to decide what the bottom button does.
     */
    private int pagerIndex = 0;
    /**
     * Tab requested from outside or by a tab tap; it must be 0..2 because it indexes colors and
     * heights directly.
     */
    private int ExtraPostion=0;//由外部传入的position
    /**
     * Created in a field initializer on the main thread, so messages run there after the current
     * callback returns; message 1 applies ExtraPostion to background, header height and bottom
     * pager.
     */
    private Handler mHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    setBgViewColor(colors[ExtraPostion][0], colors[ExtraPostion][1]);
                    ViewGroup.LayoutParams layoutParams = topViewPager.getLayoutParams();
                    layoutParams.height = heights[ExtraPostion];
                    topViewPager.setLayoutParams(layoutParams);
                    // Switching bottomViewPager lets its listener scroll topViewPager along and
                    // run onPageSelected, which finishes restyling tabs and indicator.
                    bottomViewPager.setCurrentItem(ExtraPostion);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取外部的参数去显示当前的tab
        ExtraPostion = getIntent().getIntExtra("tab",0);
        // pagerIndex starts at the requested tab, so the first swipe blends from that tab's colors
        // and the bottom button acts for it; a missing extra gives 0.
        pagerIndex = ExtraPostion;
        setContentView(R.layout.activity_myincome);
        initView();
        initCoordinatorLayout();
        // Posted rather than run inline, so the pager switch happens after onCreate returns, when
        // initView has already set both adapters.
        mHandler.sendEmptyMessage(1);
        // Share data loads once per creation, unlike the overviews, which reload in every
        // onResume.
        getShareData();
    }

    private int statusBarHeight;

    /**
     * Sizes the status-bar spacer and collapsing layout, then ties the toolbar background, back
     * icon, status bar icons, tab text and indicator color to how far the app bar has collapsed.
     */
    private void initCoordinatorLayout(){
        statusBarHeight = ScreenUtil.getStatusBarHeight(this);
        View topLine = findViewById(R.id.topLine);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) topLine.getLayoutParams();
        // The spacer takes exactly the status bar height because the window is laid out
        // fullscreen, so the content below starts under the status bar.
        params.height = ScreenUtil.getStatusBarHeight(this);
        topLine.setLayoutParams(params);
        // Collapsed height is the 44dp bar plus the status bar, so the tab row stays visible below
        // the status bar when fully collapsed.
        findViewById(R.id.collapsingToolbarLayout).setMinimumHeight(ScreenUtil.dip2px(44)+statusBarHeight);
        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        View actionBarLayout = findViewById(R.id.actionBarLayout);
        ArgbEvaluator evaluator = new ArgbEvaluator();
        int[] textColors = {0xFFFFFFFF,0xCC000000};
        appBarLayout.addOnOffsetChangedListener(( AppBarLayout layout,int verticalOffset) -> {
            // verticalOffset is zero or negative, hence abs; percent runs from 0 when expanded to
            // 1 when fully collapsed. Example: offset -150 with a range of 300 gives 0.5.
            float percent = Math.abs((float) verticalOffset / layout.getTotalScrollRange());
            // Blends from fully transparent white to opaque white, so at 0.5 the bar is roughly
            // half opaque.
            int color = (int) evaluator.evaluate(percent, 0xFFFFFF, 0xFFFFFFFF);
            actionBarLayout.setBackgroundColor(color);
            // Past halfway the bar is mostly white, so the back icon and status bar icons switch
            // to the dark variants; at or below it they use the light ones.
            if (percent > 0.5f) {
                backButton.setImageResource(R.drawable.icon_back_hei);
                updateStatusBarIconStyle(true);
            }else{
                backButton.setImageResource(R.drawable.icon_back_bai);
                updateStatusBarIconStyle(false);
            }

            // Tab text fades from white to 0xCC000000 on the same percent.
            int textColor = (int) evaluator.evaluate(percent, textColors[0], textColors[1]);
            TaskTabView.setTextColor(textColor);
            InviteTabView.setTextColor(textColor);
            MentorTabView.setTextColor(textColor);

            // A new pill drawable is made on every offset change so the indicator always matches
            // the tab text color; the 100 px radius rounds its ends.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(textColor);
            drawable.setCornerRadius(100);
            indicatorView.setBackground(drawable);

        });

    }

    /**
     * Binds all views, builds the three header pages from separate layouts and wires both pagers;
     * onCreate calls it before message 1 is handled.
     */
    private void initView() {
        backButton = findViewById(R.id.backButton);
        TaskTabView = findViewById(R.id.taskTab);
        // The first tab starts bold at 16dp because onPageSelected does not fire for the initial
        // page; this mirrors its position 0 styling.
        TaskTabView.setTypeface(Typeface.DEFAULT_BOLD);
        TaskTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, OtherUtils.dpToPx(16));
        // Tab taps only set ExtraPostion and post message 1; the handler moves bottomViewPager and
        // the linked listener brings the header along.
        TaskTabView.setOnClickListener(v -> {
            ExtraPostion = 0;
            mHandler.sendEmptyMessage(1);
        });
        InviteTabView = findViewById(R.id.inviteTab);
        InviteTabView.setOnClickListener(v -> {
            ExtraPostion = 1;
            mHandler.sendEmptyMessage(1);
            // The invite tab also moves topViewPager directly with a smooth scroll, alongside the
            // handler's switch of bottomViewPager.
            topViewPager.setCurrentItem(1,true);

        });
        MentorTabView = findViewById(R.id.mentorTab);
        MentorTabView.setOnClickListener(v -> {
            ExtraPostion = 2;
            mHandler.sendEmptyMessage(1);
        });
        indicatorView = findViewById(R.id.indicator);

        bgView = findViewById(R.id.bg);
        // Starting background only; setBgViewColor replaces it with a left-to-right gradient at
        // the end of this method.
        bgView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF7397F1, 0xFF8ECDF4}));

        backButton.setOnClickListener(this);

        bottomView = findViewById(R.id.bottomView);
        btn_withdrawal = findViewById(R.id.task_income_withdrawal);
        btn_withdrawal.setOnClickListener(this);

        topViewPager = findViewById(R.id.topViewPager);
        bottomViewPager = findViewById(R.id.viewPager);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent so pagerAdapter can add them to topViewPager later; they are
        // kept in fields, and their child views are looked up here once for the fetch methods to
        // fill.
        incomeTaskTopLayout = inflater.inflate(R.layout.layout_income_task_top, null, false);
        incomeInviteTopLayout = inflater.inflate(R.layout.layout_income_invite_top, null, false);
        incomeMentorTopLayout = inflater.inflate(R.layout.layout_income_mentor_top, null, false);

        taskTodayIncome = incomeTaskTopLayout.findViewById(R.id.task_today_income);
        taskTotalIncome = incomeTaskTopLayout.findViewById(R.id.task_income);
        taskIncomeTips = incomeTaskTopLayout.findViewById(R.id.task_income_tips);
        taskIncomeDetail = incomeTaskTopLayout.findViewById(R.id.task_income_detail);
        taskTodayIncome.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        taskTotalIncome.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        taskIncomeDetail.setOnClickListener(this);

        inviteCount = incomeInviteTopLayout.findViewById(R.id.invite_count);
        inviteIncome = incomeInviteTopLayout.findViewById(R.id.invite_income);
        inviteDetail = incomeInviteTopLayout.findViewById(R.id.invite_income_detail);
        inviteCardLeftText = incomeInviteTopLayout.findViewById(R.id.invite_card_left_text);
        inviteCardLeftMoney = incomeInviteTopLayout.findViewById(R.id.invite_card_left_money);
        inviteCardLeftUnit = incomeInviteTopLayout.findViewById(R.id.invite_card_left_unit);
        inviteCardRightText = incomeInviteTopLayout.findViewById(R.id.invite_card_right_text);
        inviteCardRightMoney = incomeInviteTopLayout.findViewById(R.id.invite_card_right_money);
        inviteCardRightUnit = incomeInviteTopLayout.findViewById(R.id.invite_card_right_unit);
        inviteIncomeTips = incomeInviteTopLayout.findViewById(R.id.invite_income_tips);
        inviteCardLay = incomeInviteTopLayout.findViewById(R.id.invite_card_lay);
        inviteCardLeft = incomeInviteTopLayout.findViewById(R.id.invite_card_left);
        inviteCardRight = incomeInviteTopLayout.findViewById(R.id.invite_card_right);
        inviteDetail.setOnClickListener(this);
        inviteCount.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        inviteIncome.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        inviteCardLeftMoney.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        inviteCardRightMoney.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());

        mentorApprenticeCount = incomeMentorTopLayout.findViewById(R.id.mentor_system_apprentice_count);
        mentorTotalIncome = incomeMentorTopLayout.findViewById(R.id.mentor_system_income);
        mentorIncomeDetail = incomeMentorTopLayout.findViewById(R.id.mentor_system_income_detail);
        bindMentor = incomeMentorTopLayout.findViewById(R.id.mentor_system_my_mentor);
        masterImg = incomeMentorTopLayout.findViewById(R.id.mentor_system_master_iv);
        masterNike = incomeMentorTopLayout.findViewById(R.id.mentor_system_master_nike);
        masterComplete = incomeMentorTopLayout.findViewById(R.id.mentor_system_master_complete);
        angelTextView = incomeMentorTopLayout.findViewById(R.id.mentor_system_angel_count);
        bindMentor.setOnClickListener(this);
        mentorIncomeDetail.setOnClickListener(this);
        mentorApprenticeCount.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        mentorTotalIncome.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());

        // A limit of 5 is more than the two neighbours any of three pages can have, so once
        // created, every page stays in memory while swiping.
        topViewPager.setOffscreenPageLimit(5);
        bottomViewPager.setOffscreenPageLimit(5);

        topViewPager.setAdapter(new pagerAdapter());
        ViewGroup.LayoutParams layoutParams = topViewPager.getLayoutParams();
        // Header starts at heights[0]; onPageSelected and message 1 resize it later.
        layoutParams.height = heights[0];
        topViewPager.setLayoutParams(layoutParams);
        // Each pager gets its own listener whose link is the other pager, so a drag on either one
        // scrolls both.
        topViewPager.addOnPageChangeListener(new BaseLinkPageChangeListener(topViewPager, bottomViewPager));

        // Fragment order must match the header pages and the colors and heights arrays, since
        // every one of them is indexed by the same page position.
        fragments.add(new TaskIncomeFragment());
        fragments.add(new InviteIncomeFragment());
        fragments.add(new MentorIncomeFragment());
        MFragmentAdapter adapter = new MFragmentAdapter(getSupportFragmentManager());
        bottomViewPager.setAdapter(adapter);
        bottomViewPager.addOnPageChangeListener(new BaseLinkPageChangeListener(bottomViewPager, topViewPager));

        // Applies page 0's colors; message 1 then switches to the requested tab's colors.
        setBgViewColor(colors[0][0], colors[0][1]);
    }

    /**
     * Replaces the whole background drawable with a new horizontal gradient on each call, which
     * happens on every scroll frame while swiping.
     */
    private void setBgViewColor(int startColor,int endColor){
        bgView.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{startColor,endColor}));

    }
    /**
     * isDark true adds LIGHT_STATUS_BAR for dark icons over the white bar; both branches keep the
     * fullscreen and stable layout flags so content still draws under the status bar. Below API 23
     * that flag does not exist and nothing is changed.
     */
    private void updateStatusBarIconStyle( boolean isDark){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ( isDark){
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }else{
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }

    private ConstraintLayout bottomView;
    private TextView btn_withdrawal;

    private TextView taskTotalIncome;
    private TextView taskIncomeTips;
    private TextView taskIncomeDetail;
    private TextView taskTodayIncome;

    /**
     * Fetches the task overview and fills the task header; on any error code the views keep their
     * earlier text. The callback returns null as its required result.
     */
    private void getTaskData() {
        RequestUtil.Companion.getInstance().get("user/task-overview")
                .start((response, error) -> {
                    if (error == Request.ErrorCode.NO_ERROR) {
                            TaskOverviewModel taskOverviewModel = JSONUtil.fromJSON(response, TaskOverviewModel.class);
                            taskTodayIncome.setText(taskOverviewModel.getData().getToday_income());
                            taskTotalIncome.setText(taskOverviewModel.getData().getTotal_income());
                            taskIncomeTips.setText(taskOverviewModel.getData().getExchange_str());
                    }
                    return null;
                });
    }

    private TextView inviteCount;
    private TextView inviteIncome;
    private TextView inviteDetail;
    private TextView inviteCardLeftText;
    private TextView inviteCardLeftMoney;
    private TextView inviteCardLeftUnit;
    private TextView inviteCardRightText;
    private TextView inviteCardRightMoney;
    private TextView inviteCardRightUnit;
    private TextView inviteIncomeTips;
    private LinearLayout inviteCardLay;
    private RelativeLayout inviteCardLeft;
    private RelativeLayout inviteCardRight;


    /**
     * Fills the invite header and prize cards from prizeList: an empty list hides the card row,
     * one item fills only the left card, and two or more fill the left and right cards from the
     * first two items and ignore the rest.
     */
    private void getInviteData() {
        RequestUtil.Companion.getInstance().get("user/invite-overview")
                .start((response, error) -> {
                    if (error == Request.ErrorCode.NO_ERROR) {
                        InviteOverviewModel inviteOverviewModel = JSONUtil.fromJSON(response, InviteOverviewModel.class);
                            // Concatenation makes the value a String, so the text overload of
                            // setText is used.
                            inviteCount.setText(inviteOverviewModel.getData().getInvite_count()+"");
                            inviteIncome.setText(inviteOverviewModel.getData().getTotal_income());
                            inviteIncomeTips.setText(inviteOverviewModel.getData().getExchange_str());
                            if (inviteOverviewModel.getData().getPrizeList().isEmpty()) {
                                inviteCardLay.setVisibility(View.GONE);
                            }else{
                                inviteCardLay.setVisibility(View.VISIBLE);
                                if (inviteOverviewModel.getData().getPrizeList().size() > 1) {
                                    inviteCardLeft.setVisibility(View.VISIBLE);
                                    inviteCardRight.setVisibility(View.VISIBLE);
                                    inviteCardLeftText.setText(inviteOverviewModel.getData().getPrizeList().get(0).getText());

                                    String priceStr = inviteOverviewModel.getData().getPrizeList().get(0).getMoney();
                                    // Example: money "20" becomes "20元" with color and 10dp size
                                    // spans over indexes 0..2, so only the amount is styled and
                                    // the suffix keeps the TextView's own style.
                                    SpannableString ss = new SpannableString(priceStr+"元");
                                    ss.setSpan(new ForegroundColorSpan(Color.parseColor("#F1531C")), 0, priceStr.length(), Spannable
                                            .SPAN_EXCLUSIVE_EXCLUSIVE);
                                    ss.setSpan(new AbsoluteSizeSpan(10,true), 0, priceStr.length(), Spannable
                                            .SPAN_EXCLUSIVE_EXCLUSIVE);
                                    inviteCardLeftMoney.setText(ss);
                                    inviteCardLeftUnit.setText(inviteOverviewModel.getData().getPrizeList().get(0).getUnit());
                                    inviteCardRightText.setText(inviteOverviewModel.getData().getPrizeList().get(1).getText());

                                    String priceStr1 = inviteOverviewModel.getData().getPrizeList().get(1).getMoney();
                                    SpannableString ss1 = new SpannableString(priceStr1+"元");
                                    ss1.setSpan(new ForegroundColorSpan(Color.parseColor("#F1531C")), 0, priceStr1.length(), Spannable
                                            .SPAN_EXCLUSIVE_EXCLUSIVE);
                                    ss1.setSpan(new AbsoluteSizeSpan(10,true), 0, priceStr1.length(), Spannable
                                            .SPAN_EXCLUSIVE_EXCLUSIVE);
                                    inviteCardRightMoney.setText(ss1);
                                    inviteCardRightUnit.setText(inviteOverviewModel.getData().getPrizeList().get(1).getUnit());
                                } else if (inviteOverviewModel.getData().getPrizeList().size() == 1) {
                                    inviteCardLeft.setVisibility(View.VISIBLE);
                                    // INVISIBLE rather than GONE keeps the right card's space in
                                    // the row, so the single left card stays where it would be
                                    // with two cards.
                                    inviteCardRight.setVisibility(View.INVISIBLE);
                                    inviteCardLeftText.setText(inviteOverviewModel.getData().getPrizeList().get(0).getText());

                                    String priceStr = inviteOverviewModel.getData().getPrizeList().get(0).getMoney();
                                    SpannableString ss = new SpannableString(priceStr+"元");
                                    ss.setSpan(new ForegroundColorSpan(Color.parseColor("#F1531C")), 0, priceStr.length(), Spannable
                                            .SPAN_EXCLUSIVE_EXCLUSIVE);
                                    ss.setSpan(new AbsoluteSizeSpan(10,true), 0, priceStr.length(), Spannable
                                            .SPAN_EXCLUSIVE_EXCLUSIVE);
                                    inviteCardLeftMoney.setText(ss);
                                    inviteCardLeftUnit.setText(inviteOverviewModel.getData().getPrizeList().get(0).getUnit());
                                }
                            }
                        }
                    return null;
                });
    }


    private TextView mentorApprenticeCount;
    private TextView mentorTotalIncome;
    private TextView bindMentor;
    private SimpleDraweeView masterImg;
    private TextView masterNike;
    private TextView mentorIncomeDetail;
    private TextView angelTextView;
    private TextView masterComplete;

    /**
     * Fills the mentor header; the my_master branch decides which of the bind link, the avatar
     * plus nickname, or the complete marker is visible.
     */
    private void getMentorData() {
        RequestUtil.Companion.getInstance().get("master/overview")
                .start((response, error) -> {
                    if (error == Request.ErrorCode.NO_ERROR) {
                            MentorSystemInfo incomeMentorModel = JSONUtil.fromJSON(response, MentorSystemInfo.class);
                            mentorApprenticeCount.setText(incomeMentorModel.getData().getApprentice_count());
                            mentorTotalIncome.setText(incomeMentorModel.getData().getTotal_income());
                            angelTextView.setText(incomeMentorModel.getData().getAngelText());
                            // With no master, only the bind link is shown.
                            if (incomeMentorModel.getData().getMy_master() == null) {
                                bindMentor.setVisibility(View.VISIBLE);
                                masterImg.setVisibility(View.GONE);
                                masterNike.setVisibility(View.GONE);
                                masterComplete.setVisibility(View.GONE);
                            } else if ("1".equals(incomeMentorModel.getData().getMy_master().getStatus())) {
                                masterImg.setImageURI(OtherUtils.getFileUrl(incomeMentorModel.getData().getMy_master().getField_avatar()));
                                masterNike.setText(incomeMentorModel.getData().getMy_master().getNickname());
                                bindMentor.setVisibility(View.GONE);
                                masterImg.setVisibility(View.VISIBLE);
                                masterNike.setVisibility(View.VISIBLE);
                                masterComplete.setVisibility(View.GONE);
                            } else if ("3".equals(incomeMentorModel.getData().getMy_master().getStatus())) {
                                bindMentor.setVisibility(View.GONE);
                                masterImg.setVisibility(View.GONE);
                                masterNike.setVisibility(View.GONE);
                                masterComplete.setVisibility(View.VISIBLE);
                            }
                        }
                    // Runs whether the request succeeded or not, so the loading popup is hidden
                    // once the mentor request returns.
                    PopLoading.getInstance().hide(this);
                    return null;
                });
    }

    /**
     * Hands out the three pre-inflated header views by position instead of creating new ones, so
     * the text set on them by the fetch methods is what the pager shows.
     */
    private class pagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View rootView = null;
            switch (position) {
                case 0:
                    rootView = incomeTaskTopLayout;
                    break;
                case 1:
                    rootView = incomeInviteTopLayout;
                    break;
                case 2:
                    rootView = incomeMentorTopLayout;
                    break;
                default:
                    break;
            }
            // The view must have no parent here; destroyItem removes it from the container before
            // any later re-add.
            container.addView(rootView);
            return rootView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the shared view so instantiateItem can add it again later.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so identity comparison is
            // enough.
            return view == object;
        }
    }

    /**
     * Keeps two pagers in step and drives the header styling. Both pagers carry one of these, so
     * onPageSelected runs for whichever pager changes page, and each instance keeps its own pos.
     */
    public class BaseLinkPageChangeListener implements  ViewPager.OnPageChangeListener{

        /**
         * Last position selected on selfViewPager, pushed onto linkViewPager when scrolling stops.
         */
        private int pos;
        private ViewPager selfViewPager,linkViewPager;
        private ArgbEvaluator argbEvaluator = new ArgbEvaluator();
        private int mSelectTextSize = OtherUtils.dpToPx(16);
        private int mNormalTextSize = OtherUtils.dpToPx(14);
        private int defaultheight = ScreenUtil.dip2px(205);

        public BaseLinkPageChangeListener(ViewPager selfViewPager, ViewPager linkViewPager) {
            this.linkViewPager = linkViewPager;
            this.selfViewPager = selfViewPager;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // 按两个ViewPager的页宽比例同步滚动位置
            int scrollX = ((selfViewPager.getWidth() + selfViewPager.getPageMargin()) * position + positionOffsetPixels) * (linkViewPager.getWidth() + linkViewPager.getPageMargin()) / (selfViewPager.getWidth() + selfViewPager.getPageMargin());
            // Example for scrollX: self width 1080, margin 0, position 1, 540 px into the drag,
            // link width 1080 gives (1080 + 540) * 1080 / 1080 = 1620; a link 540 px wide would
            // get 810. scrollTo is skipped when the linked pager is already there.
            if (linkViewPager.getScrollX() != scrollX) {
                linkViewPager.scrollTo(scrollX, 0);
            }


            // Only mid-drag offsets move the indicator and blend colors; the whole-page values 0
            // and 1 are left to onPageSelected.
            if (positionOffset > 0 && positionOffset < 1) {
                // The indicator follows the finger: with tabSize 270 px, position 0 and offset
                // 0.5, it sits at 135 px.
                indicatorView.setTranslationX(tabSize * position + tabSize * positionOffset);

                // Blends against the settled page's colors. Moving right, position equals
                // pagerIndex and the target is position + 1. Moving left, position is the page to
                // the left, and the blend runs from its colors at offset 0 to the settled colors
                // at offset 1.
                int lastStart = colors[pagerIndex][0], lastEnd = colors[pagerIndex][1];
                // Example: settled on 0 and dragging toward 1 at offset 0.4 takes this branch and
                // is 40% of the way to colors[1]; settled on 1 and dragging toward 0 reports
                // position 0, fails position >= pagerIndex, and at offset 0.9 shows mostly
                // colors[1].
                if (position < colors.length - 1 && position >= pagerIndex) {
                    int start = colors[position + 1][0], end = colors[position + 1][1];
                    int startColor = (int) argbEvaluator.evaluate(positionOffset, lastStart, start);
                    int endColor = (int) argbEvaluator.evaluate(positionOffset, lastEnd, end);
                    setBgViewColor(startColor,endColor);
                } else {
                    int start = colors[position][0], end = colors[position][1];
                    int startColor = (int) argbEvaluator.evaluate(positionOffset, start, lastStart);
                    int endColor = (int) argbEvaluator.evaluate(positionOffset, end, lastEnd);
                    setBgViewColor(startColor,endColor);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Runs on selection in either pager, so header height, pagerIndex, indicator and
            // background follow the chosen page wherever the drag started.
            ViewGroup.LayoutParams layoutParams = topViewPager.getLayoutParams();
            layoutParams.height = heights[position];
            topViewPager.setLayoutParams(layoutParams);
            this.pos = position;
            pagerIndex = position;

            // Snaps indicator and background to exact values, clearing any partial blend left by
            // onPageScrolled.
            indicatorView.setTranslationX(tabSize * position);
            int start = colors[position][0], end = colors[position][1];
            setBgViewColor(start,end);

            // The selected tab is bold at 16dp and the others are normal at 14dp.
            if (position == 0){
                TaskTabView.setTypeface(Typeface.DEFAULT_BOLD);
                TaskTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSelectTextSize);
                InviteTabView.setTypeface(Typeface.DEFAULT);
                InviteTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalTextSize);
                MentorTabView.setTypeface(Typeface.DEFAULT);
                MentorTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalTextSize);

                // The bottom button shows on the first two pages with a label for each and is
                // hidden on the third, matching onClick, which acts only for pagerIndex 0 and 1.
                bottomView.setVisibility(View.VISIBLE);
                btn_withdrawal.setText("去提现");
            } else if (position == 1){
                TaskTabView.setTypeface(Typeface.DEFAULT);
                TaskTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalTextSize);
                InviteTabView.setTypeface(Typeface.DEFAULT_BOLD);
                InviteTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSelectTextSize);
                MentorTabView.setTypeface(Typeface.DEFAULT);
                MentorTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalTextSize);

                bottomView.setVisibility(View.VISIBLE);
                btn_withdrawal.setText("去邀请");
            } else {
                TaskTabView.setTypeface(Typeface.DEFAULT);
                TaskTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalTextSize);
                InviteTabView.setTypeface(Typeface.DEFAULT);
                InviteTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalTextSize);
                MentorTabView.setTypeface(Typeface.DEFAULT_BOLD);
                MentorTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSelectTextSize);

                bottomView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When the drag settles, the linked pager is set to the same page, so the pixel
            // mirroring ends exactly on a whole page.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                linkViewPager.setCurrentItem(pos);
            }
        }
    }



    /**
     * Returns the prebuilt fragments in list order; initView fills the list before this adapter is
     * set.
     */
    private class MFragmentAdapter extends FragmentPagerAdapter {

        public MFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Reloads all three overviews every time the screen comes back to the foreground, for example
     * after returning from the detail or exchange screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getTaskData();
        getInviteData();
        getMentorData();
    }

    /**
     * Header pages inflated in initView and handed out by pagerAdapter.
     */
    View incomeTaskTopLayout;
    View incomeInviteTopLayout;
    View incomeMentorTopLayout;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backButton:
                finish();
                break;
            case R.id.task_income_detail:
                startActivity(new Intent(this, IncomeDetailActivity.class).putExtra("from", "task"));
                break;
            case R.id.invite_income_detail:
                startActivity(new Intent(this, IncomeDetailActivity.class).putExtra("from", "invite"));
                break;
            case R.id.mentor_system_income_detail:
                // The mentor detail link starts the detail screen without a "from" extra.
                startActivity(new Intent(this, IncomeDetailActivity.class));
                break;
            case R.id.mentor_system_my_mentor:
                // Binding opens only when the launching intent carries a non-zero
                // matchmaker_level; a missing extra counts as 0 and shows the toast.
                if (getIntent() == null || getIntent().getIntExtra("matchmaker_level", 0) == 0) {
                    ToastUtils.getInstance().showToast("只有红娘才可以绑定师傅");
                } else {
                    new BindMentorDialog(this).show(0);
                }
                break;
            case R.id.task_income_withdrawal:
                // Acts on the settled page: 0 opens the exchange screen, 1 opens the share dialog,
                // and 2 does nothing because the button is hidden there.
                if ( pagerIndex == 0) {
                    startActivity(new Intent(this, ExchargeActivity.class));
                }else if (pagerIndex == 1){
                    showShare();
                }
                break;
        }
    }

    /**
     * Builds a full-screen dialog from dialog_share; each share row passes its own view id to
     * sendInviteLink, which picks the target.
     */
    private void showShare() {
        final Dialog dialog = new Dialog(this, R.style.Dialog_Fullscreen);

        LayoutInflater inflater = LayoutInflater.from(this);
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.dialog_share, null);

        LinearLayout ll_share_wechat = v.findViewById(R.id.ll_share_wechat);
        LinearLayout ll_share_qq = v.findViewById(R.id.ll_share_qq);
        LinearLayout ll_share_qzone = v.findViewById(R.id.ll_share_qqzone);
        LinearLayout ll_share_moments = v.findViewById(R.id.ll_share_moments);

        // The close control only dismisses; back and an outside touch can also cancel, as set
        // below.
        v.findViewById(R.id.invitateClose).setOnClickListener(v1 -> dialog.dismiss());
        ll_share_wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInviteLink(v.getId());
            }
        });
        ll_share_qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInviteLink(v.getId());
            }
        });
        ll_share_qzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInviteLink(v.getId());
            }
        });
        ll_share_moments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInviteLink(v.getId());
            }
        });


        // A transparent window background leaves only the inflated layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        // Clearing these flags lets the dialog window take focus and work with the input method.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Must come before setContentView, since a window feature cannot be requested after
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.getWindow().setWindowAnimations(R.style.AppBaseTheme);
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Maps the tapped row to a share call with the current user id. The third argument is 0 for
     * the wechat and qq rows and 1 for the moments and qzone rows, and all four use the share data
     * held in the fields.
     */
    private void sendInviteLink(int id) {
        String appName = getResources().getString(com.xg.hw.R.string.app_name);
        switch (id) {
            case R.id.ll_share_wechat:
                ShareHelper.shareToWechat(MyIncomeActivity.this, PreferenceManager.getInstance().getUserId(), 0, getShareInfo(false));
                break;
            case R.id.ll_share_qq:
                ShareHelper.shareToQQ(new QQLoginHelper(MyIncomeActivity.this), PreferenceManager.getInstance().getUserId(), 0, appName, getShareInfo(false));
                break;
            case R.id.ll_share_qqzone:
                ShareHelper.shareToQQ(new QQLoginHelper(MyIncomeActivity.this), PreferenceManager.getInstance().getUserId(), 1, appName, getShareInfo(false));
                break;
            case R.id.ll_share_moments:
                ShareHelper.shareToWechat(MyIncomeActivity.this, PreferenceManager.getInstance().getUserId(), 1, getShareInfo(true));
                break;
        }
    }

    /**
     * Copies the four share fields into a new ShareInfo; if getShareData has not returned yet,
     * they are still null.
     */
    private ShareInfo getShareInfo(boolean isWechatMoments) {
        ShareInfo.ShareInfoBean shareInfo = new ShareInfo.ShareInfoBean();
        shareInfo.setTitle(title);
        shareInfo.setIntro(intro);
        shareInfo.setLink(link);
        shareInfo.setImage(image);
        ShareInfo share = new ShareInfo();
        share.setShare_info(shareInfo);
        return share;
    }

    private String link;
    private String image;
    private String title;
    private String intro;

    /**
     * Requests the inviter share info for the current user and stores link, image, title and intro
     * for later shares. A failed or malformed response only prints the error and leaves the fields
     * as they were.
     */
    private void getShareData() {
        String url = ApiUtils.getApiUserInfo("inviter_share_info" + "&inviter=" + PreferenceManager.getInstance().getUserId());
        JsonObjectRequest shareRequest = new JsonObjectRequest(url, null, response -> {
            try {
                JSONObject share_info = response.getJSONObject("inviter_share_info");
                link = share_info.getString("link");
                image = share_info.getString("image");
                title = share_info.getString("title");
                intro = share_info.getString("intro");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {
            error.printStackTrace();
        });
        // 5000 ms initial timeout and up to 3 retries; Volley grows the timeout by timeout times
        // the multiplier on each retry, so the waits go 5000, 10000, 20000 and 40000 ms.
        shareRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        // Added to the shared Volley queue; Volley delivers the response callback on the main
        // thread, where the fields are also read.
        MySingleton.getInstance().getRequestQueue().add(shareRequest);
    }
}
