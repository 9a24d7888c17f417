/*
 * Runs a chat room's gift panel. The user picks an item from one of four tabs (store gifts, limo
 * gifts, bag items, actions), chooses a count and a recipient, and the choice is sent to the
 * gift-log endpoints with Volley. Tab taps go through onClick into selectStore, selectLimo,
 * selectBag or selectAction. Each records the mode in selectFrom and builds a fresh GiftView,
 * BagGiftView or GiftActionView on the shared pagers, and the send buttons later dispatch on that
 * mode to sendStoreGift, sendBagGift or sendAllMicGift. The recipient lives in static fields
 * shared by every instance until clear() resets them. Server responses feed back into the cached
 * coin balance, room money, seat ranks and message-list gift effects through the presenter's
 * widgets helper, so setRoomPresenter must run before any tab is opened or gift sent.
 */
package com.pelvonor.chat.modules.session.gift;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.BagItemList;
import com.pelvonor.chat.model.GiftList;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.model.TalkUserList;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.chatroom.fragment.GiftPickerDialogFragment;
import com.pelvonor.chat.modules.chatroom.model.GiftModel;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.CommonChatEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.GiftChatEntity;
import com.pelvonor.chat.modules.me.RechargeActivity;
import com.pelvonor.chat.modules.room.Helper.VoiceWidgetsHelper;
import com.pelvonor.chat.modules.room.Helper.WidgetsHelper;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.modules.room.presenters.ARoomPresenter;
import com.pelvonor.chat.modules.session.gift.action.GiftActionView;
import com.pelvonor.chat.modules.session.gift.bag.BagGiftItemAdapter;
import com.pelvonor.chat.modules.session.gift.bag.BagGiftView;
import com.pelvonor.chat.modules.session.widget.RoomAwardedTodayDialog;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the click listener for every tappable child and as the check listener for the send-all
 * box; setupGiftView registers this instance on each of them.
 */
public class GiftPickerView extends LinearLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Horizontal step for the tab indicator, set in init from dpToPx(54); onClick multiplies it by
     * the tab position and adds a small per-tab extra.
     */
    private int indicatorTx;
    private RelativeLayout mGiftLayoutRoot;
    private RadioButton mGift, mBag, mLimo, mAction;
    private View indicatorView;
    private RelativeLayout mGiftActionLayout;
    private RelativeLayout mGiftLayout;
    private CheckBox mSendAllBtn;

    private RecyclerView mGiftRecycler;
    private RecyclerView mSendUserGiftList;

    private GiftUserAdapter mGiftUserAdapter;
    private RelativeLayout mSendeGiftLayout;

    /**
     * Backing list handed to GiftNumberAdapter. setupGiftView clears it before the adapter is
     * built, and new count options later arrive through setGiftViewReset or setbagGiftViewReset,
     * which replace the adapter's data.
     */
    private List<Integer> mGiftNumberList = new ArrayList<Integer>();
    private GiftNumberAdapter mGiftAdapter;

    /**
     * Public and static like the recipient fields, so it outlives any one panel; clear() swaps in
     * a new empty list.
     */
    public static List<TalkUserList.TalkUser> mSendHistoryList = new ArrayList<>();

    private TextView mNewGiftTip;
    /**
     * Static recipient avatar and nickname, written together with to_uid by show, updateUserInfo
     * and the recipient strip's click callback, and read when a user is added to the
     * recent-recipient strip after a send.
     */
    public static String avator;
    public static String nick_name;
    public static int selectednumber;
    /**
     * -1 means no recipient has been chosen; show(0, ...) then fills in the room id and clear()
     * restores -1. When it equals the room id, the send responses may push room money and onClick
     * skips adding it to the recipient strip.
     */
    public static long to_uid = -1L;
    private TextView mNumberText;
    private ViewPager currentGiftPage;
    private LinearLayout pageNumberLayout;
    /**
     * Set on the first show() so the store tab is opened only once; later shows keep whichever tab
     * was last picked.
     */
    private boolean loaded = false;

    private TextView textView_money;
    private TextView textView_nickname;
    private TextView textView_intro;
    private TextView textView_my_award;

    private LinearLayout top_linear;
    private TextView mRoomGiftToday;

    private View mGiftNumLayout;

    /**
     * Compared case-insensitively by the send paths and the select methods. Each selectXxx returns
     * early when the mode already matches, so forcing a rebuild of the same tab needs this emptied
     * first, as the bag-open response does.
     */
    private String selectFrom = "";//礼物：store  礼物包：bag  座驾：limo  动作：action
    private Handler uiHandler;
    /**
     * Remaining combo ticks, set by startCountDown and decremented by countRunable on the UI
     * thread.
     */
    private int count;
    private TextView button_count_down;
    private Button button_send;
    private GiftActionView mGiftActionView;
    private BagGiftView bagGiftView;
    private ViewPager actionViewPager;
    private GiftView gifView;
    private PopupWindow popupWindow_bag;
    private ListView mBagGiftList;
    private TextView mBagTitle;
    private View mOpen;

    /**
     * Restores the header row that showMyAwardInfo hid. It is posted 3000 ms after an award and
     * removed again whenever a new award arrives, so the latest award always gets its full three
     * seconds.
     */
    private Runnable myawardRunnable = new Runnable() {
        @Override
        public void run() {
            top_linear.setVisibility(View.VISIBLE);
            textView_my_award.setVisibility(GONE);
        }
    };

    //礼物连击
    private static final int COUNT_DOWN_NUM = 10;
    /**
     * A combo window is COUNT_DOWN_NUM ticks of COUNT_DOWN_DURATION ms each: 10 x 400 = 4000 ms
     * before the normal send button comes back.
     */
    private static final int COUNT_DOWN_DURATION = 400;

    /**
     * One combo tick. Starting from 10 the label reads 9, 8, ... 1; when count reaches 0 the label
     * is set to 0 and clearCountDown at once swaps the send button back in. A tap during the
     * window calls startCountDown for combo gifts, which restarts at 10.
     */
    private Runnable countRunable = new Runnable() {
        @Override
        public void run() {
            count--;
            button_count_down.setText("" + count);
            if (count > 0)
                uiHandler.postDelayed(this, COUNT_DOWN_DURATION);
            else
                clearCountDown();
        }
    };

    private Activity activity;
    /**
     * Source of every widgets-helper call at the bottom of the class; null until setRoomPresenter
     * runs.
     */
    private ARoomPresenter roomPresenter;

    public void setRoomPresenter(ARoomPresenter roomPresenter) {
        this.roomPresenter = roomPresenter;
    }

    public GiftPickerView(Context context) {
        super(context);
        init(context);
    }

    public GiftPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GiftPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by all three constructors. The handler is bound to the main looper so the combo and
     * award timers run on the UI thread. Children are inflated directly into this LinearLayout,
     * and setupGiftView looks them up.
     */
    private void init(Context context) {
        this.context = context;
        // Several click and response paths check this for null and for isFinishing before touching
        // dialogs or popups, since the context may not lead to an activity.
        activity = OtherUtils.scanForActivity(context);
        uiHandler = new Handler(context.getMainLooper());

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.room_message_activity_gift_layout, this);
        indicatorTx = OtherUtils.dpToPx(54);

    }

    /**
     * Returns true when the panel was open and has now been hidden, so the caller can stop its own
     * back handling; false leaves the back press to the caller.
     */
    public boolean onBackPressed() {
        if (getVisibility() == VISIBLE) {
            setVisibility(GONE);
            return true;
        }
        return false;
    }

    /**
     * uid 0 means no explicit recipient: an existing one is kept, and only when none is set (-1)
     * does the room become the target, taking nickname and avatar from the room state. Any
     * non-zero uid replaces the target. setVisibility already refreshes the coin label on every
     * show; the store tab and the extra coin refresh happen only on the first call.
     */
    public void show(long uid, String name, String av) {
        if (uid == 0) {
            if (to_uid == -1L) {
                to_uid = getRoomId();
                nick_name = getRoomStateInfo().getNickname();
                avator = getRoomStateInfo().getAvatar();
            }
        } else {
            to_uid = uid;
            nick_name = name;
            avator = av;
        }
        setVisibility(VISIBLE);
        textView_nickname.setText(nick_name);
        if (loaded)
            return;
        loaded = true;
        selectStore();

        textView_money.setText(OtherUtils.format3Num(UserHelper.getInstance().getUser().getCoins()));
    }

    /**
     * Same recipient rule as show, but without touching visibility or tabs; uid 0 keeps the
     * current target and just refreshes the nickname and coin labels.
     */
    public void updateUserInfo(long uid, String name, String av) {
        if (uid != 0) {
            to_uid = uid;
            nick_name = name;
            avator = av;
        }
        textView_nickname.setText(nick_name);
        textView_money.setText(OtherUtils.format3Num(UserHelper.getInstance().getUser().getCoins()));
    }

    /**
     * Index 1 to 4 checks the gift, limo, bag or action radio; any other value does nothing.
     * setChecked does not fire the OnClickListener, so this moves only the radio state, not the
     * tab content or indicator. These indices also differ from the states onClick passes to
     * showGiftBag (1, 5, 2, 3).
     */
    public void setRadioBtnChecked(int index) {
        if (index == 1 && mGift != null) {
            mGift.setChecked(true);
        }
        if (index == 2 && mLimo != null) {
            mLimo.setChecked(true);
        }
        if (index == 3 && mBag != null) {
            mBag.setChecked(true);
        }
        if (index == 4 && mAction != null) {
            mAction.setChecked(true);
        }
    }

    /**
     * Slides the award text in and hides the header row with INVISIBLE so the layout keeps its
     * space. Removing the pending restore first means a second award within three seconds extends
     * the display instead of being cut short by the older timer.
     */
    public void showMyAwardInfo(long point) {
        uiHandler.removeCallbacks(myawardRunnable);
        Animation inAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_left);
        textView_my_award.setAnimation(inAnimation);
        inAnimation.start();
        textView_my_award.setVisibility(VISIBLE);
        // The fixed label is drawn white and the amount, formatted by format3Num, yellow through
        // Html.fromHtml font tags.
        textView_my_award.setText(Html.fromHtml("<font color='#ffffff'>金币x </font><font color='#ffff00'>" + OtherUtils.format3Num(point) + "</font>"));
        top_linear.setVisibility(INVISIBLE);
        uiHandler.postDelayed(myawardRunnable, 3000);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupGiftView();
    }

    /**
     * Runs from onFinishInflate and binds every child; the click and check listeners set here are
     * the only entry points for tabs, sending, recharge and the recipient strip.
     */
    protected void setupGiftView() {
        mGiftLayoutRoot = findViewById(R.id.giftLayoutRoot);
        mGiftLayoutRoot.setOnClickListener(this);
        mGift = findViewById(R.id.gift_layout_radio_gift);
        mLimo = findViewById(R.id.gift_layout_radio_limo);
        mBag = findViewById(R.id.gift_layout_radio_bag);
        mAction = findViewById(R.id.gift_layout_radio_action);
        mGiftActionLayout = findViewById(R.id.gift_layout_action);
        mGiftLayout = findViewById(R.id.gift_layou);
        mSendAllBtn = findViewById(R.id.gift_layout_send_all);
        mSendAllBtn.setOnCheckedChangeListener(this);
        // First pass at send-all visibility: voice rooms only. showSendUserPopwin later narrows it
        // to voice rooms with more than one user on mic.
        mSendAllBtn.setVisibility(RoomController.getInstance().isVoice() ? VISIBLE : GONE);
        mGift.setOnClickListener(this);
        mLimo.setOnClickListener(this);
        mBag.setOnClickListener(this);
        mAction.setOnClickListener(this);
        indicatorView = findViewById(R.id.indicator);
        mGiftRecycler = findViewById(R.id.gift_layout_recycler);
        // Empties the shared list before the number adapter wraps it, so the count strip starts
        // blank until a gift view supplies counts.
        mGiftNumberList.clear();
        mSendUserGiftList = findViewById(R.id.gift_layout_send_to_ry);
        mSendeGiftLayout = findViewById(R.id.gift_layout_send_to_ll);

        mGiftAdapter = new GiftNumberAdapter(context, mGiftNumberList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mGiftRecycler.setLayoutManager(layoutManager);
        mGiftRecycler.setAdapter(mGiftAdapter);

        // Both strips use horizontal LinearLayoutManagers; the user adapter holds the mic list and
        // selection used by send-all.
        mGiftUserAdapter = new GiftUserAdapter(context);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(context);
        layoutManager1.setOrientation(RecyclerView.HORIZONTAL);
        mSendUserGiftList.setLayoutManager(layoutManager1);
        mSendUserGiftList.setAdapter(mGiftUserAdapter);
        mNewGiftTip = findViewById(R.id.new_gift_tip);
        mGiftNumLayout = findViewById(R.id.gift_layout_ll);
        mNumberText = findViewById(R.id.gift_layout_number_text);
        currentGiftPage = findViewById(R.id.scrPlugin);
        actionViewPager = findViewById(R.id.gift_layout_action_viewpager);

        pageNumberLayout = findViewById(R.id.layout_scr_bottom);

        textView_money = findViewById(R.id.textView_money);
        // createFromAsset throws when the named asset is missing, so the font file must ship in
        // the app's assets for setup to finish.
        textView_money.setTypeface(Typeface.createFromAsset(context.getAssets(), "DINCondensedBold.woff.ttf"));
        textView_my_award = findViewById(R.id.textView_my_award);
        top_linear = findViewById(R.id.top_linear);
        mRoomGiftToday = findViewById(R.id.room_gift_today_tv);

        textView_sendto = findViewById(R.id.textView_sendto);

        button_send = findViewById(R.id.button_send_gift);
        button_count_down = findViewById(R.id.button_count_down);
        button_send.setOnClickListener(this);
        button_count_down.setOnClickListener(this);

        findViewById(R.id.rechargeLayout).setOnClickListener(this);
        mRoomGiftToday.setOnClickListener(this);

        // Shows the cached balance at once; initCoins below replaces it when the server answers.
        textView_money.setText(OtherUtils.format3Num(UserHelper.getInstance().getUser().getCoins()));
        textView_nickname = findViewById(R.id.textView_nickname);
        textView_nickname.setOnClickListener(this);

        textView_intro = findViewById(R.id.textView_intro);

        initCoins();

        // Picking a user in the recipient strip makes it the static target and pushes it to the
        // dialog fragment. It also restores the nickname's trailing icon to the drawable
        // hideSendUserPopwin uses and shows the new name.
        mGiftUserAdapter.setOnClickItemListener(new GiftUserAdapter.IOnClickItemListener() {
            @Override
            public void onDistoryView(long uid, String uname, String uavater) {
                to_uid = uid;
                nick_name = uname;
                avator = uavater;
                getGiftPickerDialogFragment().setData(to_uid, nick_name, avator);
                Drawable drawable = context.getResources().getDrawable(R.drawable.con_xialahui);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                textView_nickname.setCompoundDrawables(null, null, drawable, null);
                textView_nickname.setText(uname);
                // Unchecking send-all here fires onCheckedChanged, which restores the
                // single-recipient label and deselects every user in the strip.
                mSendAllBtn.setChecked(false);
            }
        });

    }

    /**
     * Fetches the user's coin balance, stores it on the cached User and updates the money label.
     * Errors are ignored, so the label keeps the cached value.
     */
    private void initCoins() {
        String Url = ApiUtils.getApiUserInfo("coins");
        JsonObjectRequest datareq = new JsonObjectRequest(Url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A parse failure or a null User is printed and dropped, leaving the
                            // cached balance unchanged.
                            User user = JSON.parseObject(response.toString(), User.class);
                            UserHelper.getInstance().getUser().setCoins(user.getCoins());
                            textView_money.setText(OtherUtils.format3Num(UserHelper.getInstance().getUser().getCoins()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Each attempt gets 5000 ms with 3 retries and backoff multiplier 1, so up to four
        // attempts of 5000 ms each before the silent error listener runs.
        datareq.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().getRequestQueue().add(datareq);
    }

    /**
     * If the action tab's layout is showing, swaps back to the gift layout first so the pager is
     * visible.
     */
    private void showGiftView() {
        if (mGiftActionLayout != null && mGiftActionLayout.getVisibility() == VISIBLE) {
            mGiftActionLayout.setVisibility(GONE);
            mGiftLayout.setVisibility(VISIBLE);
        }
        // A new GiftView is built on every call and takes over the shared pager and page dots. The
        // final argument is false here and true in showLimoGiftView. Any exception while fetching
        // items, including an unset presenter, is printed and swallowed.
        gifView = new GiftView(activity, currentGiftPage, pageNumberLayout, this, false);
        try {
            List<GiftList.GiftItem> items = getGiftPickerDialogFragment().getGiftItemList();
            gifView.showGiftGridView(items);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until the limo tab is first opened; sendStoreGift and sendAllMicGift read it when
     * selectFrom is limo.
     */
    private GiftView limoGiftView;

    private void showLimoGiftView() {
        if (mGiftActionLayout != null && mGiftActionLayout.getVisibility() == VISIBLE) {
            mGiftActionLayout.setVisibility(GONE);
            mGiftLayout.setVisibility(VISIBLE);
        }
        // Shares currentGiftPage and pageNumberLayout with the store view, so whichever tab was
        // built last owns the pager.
        limoGiftView = new GiftView(activity, currentGiftPage, pageNumberLayout, this, true);
        try {
            List<GiftList.GiftItem> items = getGiftPickerDialogFragment().getLimoGiftItemList();
            limoGiftView.showGiftGridView(items);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same swap-back from the action layout as the gift tabs, then a fresh BagGiftView on the
     * shared pager; sendBagGift and refreshBagGiftData read the new instance.
     */
    public void showBagGiftView() {
        if (mGiftActionLayout != null && mGiftActionLayout.getVisibility() == VISIBLE) {
            mGiftActionLayout.setVisibility(GONE);
            mGiftLayout.setVisibility(VISIBLE);
        }
        bagGiftView = new BagGiftView(activity, currentGiftPage, pageNumberLayout, this);
        bagGiftView.showGifts();
    }

    @Override
    public void onClick(View v) {
        // Single dispatcher for every child that setupGiftView registered.
        switch (v.getId()) {
            case R.id.rechargeLayout:
                Intent intent = new Intent(context, RechargeActivity.class);
                intent.putExtra("from", CreateInType.ROOM.getValue());
                context.startActivity(intent);
                break;
            // Tapping the backdrop root closes the whole picker through the presenter, but only
            // while the activity is still alive.
            case R.id.giftLayoutRoot:
                if (activity != null && !activity.isFinishing()) {
                    hideGiftPickerView();
                }
                break;
            case R.id.button_send_gift:
            case R.id.button_count_down:
                // The send button and the combo countdown button share one path, so tapping during
                // a combo sends again with the currently selected count.
                int num = mGiftAdapter.getGiftNumber();
                // Send-all needs the box checked and more than one user on mic; with one user or
                // none, the tap falls through to a single-recipient send even when the box is
                // checked.
                if (mSendAllBtn.isChecked() && mGiftUserAdapter.getAllUserOnMicList() != null && mGiftUserAdapter.getAllUserOnMicList().size() > 1) {
                    sendAllMicGift(num);
                } else {
                    // In action mode neither branch runs and nothing is sent.
                    if (selectFrom.equalsIgnoreCase("store") || selectFrom.equalsIgnoreCase("limo")) {
                        sendStoreGift(num);
                    } else if (selectFrom.equalsIgnoreCase("bag")) {
                        sendBagGift(num);
                    }
                    // The target joins the recent-recipient strip whenever it is neither the room
                    // nor the current user. This runs right after the send method returns and does
                    // not wait for the server's answer.
                    if (to_uid != getRoomId() && to_uid != PreferenceManager.getInstance().getUserId()) {
                        TalkUserList.TalkUser talkUser = mGiftUserAdapter.addUser(avator, nick_name, to_uid);
                        mGiftUserAdapter.addTalkUser(talkUser);
                    }
                }
                break;
            case R.id.textView_nickname:
                if (mSendeGiftLayout.getVisibility() == VISIBLE) {
                    hideSendUserPopwin();
                } else {
                    showSendUserPopwin();
                }
                break;
            case R.id.gift_layout_radio_gift:
                // Gift tab: the fragment is told state 1 and the indicator slides back to 0 over
                // 200 ms.
                selectStore();
                if (activity != null && !activity.isFinishing()) {
                    showGiftBag(1);
                }
                indicatorView.animate().translationX(0).setDuration(200).start();
                break;
            case R.id.gift_layout_radio_limo:
                // Indicator offsets, in dp before conversion: limo 54 + 14 = 68, bag 2 x 54 + 29 =
                // 137, action 3 x 54 + 30 = 192, each animated over 200 ms. The fragment gets
                // state 5 for limo, 2 for bag and 3 for action.
                indicatorView.animate().translationX(indicatorTx + OtherUtils.dpToPx(14)).setDuration(200).start();
                selectLimo();
                if (activity != null && !activity.isFinishing()) {
                    showGiftBag(5);
                }
                break;
            case R.id.gift_layout_radio_bag:
                selectBag();
                if (activity != null && !activity.isFinishing()) {
                    showGiftBag(2);
                }
                indicatorView.animate().translationX(2 * indicatorTx + OtherUtils.dpToPx(29)).setDuration(200).start();
                break;
            case R.id.gift_layout_radio_action:
                selectAction();
                if (activity != null && !activity.isFinishing()) {
                    showGiftBag(3);
                }
                indicatorView.animate().translationX(3 * indicatorTx + OtherUtils.dpToPx(30)).setDuration(200).start();
                break;
            case R.id.room_gift_today_tv:
                // Opens a separate dialog listing today's room awards, anchored to the host
                // activity.
                RoomAwardedTodayDialog dialog = new RoomAwardedTodayDialog();
                dialog.showRoomAwardedDialog(activity);
                break;
            default:
                break;
        }
    }

    /**
     * A repeat tap on the store tab returns here and keeps the current selection. Otherwise it
     * clears the intro, builds the store view and re-syncs the bag's new-item dot from the stored
     * flag.
     */
    private void selectStore() {
        if (selectFrom.equalsIgnoreCase("store"))
            return;
        setGiftIntro("");
        selectFrom = "store";
        showGiftView();
        getBagMd5();
    }

    /**
     * Mirrors selectStore for the limo list.
     */
    private void selectLimo() {
        if (selectFrom.equalsIgnoreCase("limo"))
            return;
        setGiftIntro("");
        selectFrom = "limo";
        showLimoGiftView();
        getBagMd5();
    }

    /**
     * Builds a fresh bag view and clears the stored new-bag flag. The dot itself stays as it is
     * until getBagMd5 next runs from the store or limo tab.
     */
    public void selectBag() {
        if (selectFrom.equalsIgnoreCase("bag"))
            return;
        // INVISIBLE, not GONE, keeps the space of the page dots and count strip while the bag view
        // loads.
        setGiftNumVisibility(View.INVISIBLE);
        setGiftIntro("");
        selectFrom = "bag";
        showBagGiftView();
        PreferenceManager.getInstance().setBagNewTip("");
    }

    /**
     * Unlike the other select methods this leaves the intro text as it was.
     */
    public void selectAction() {
        if (selectFrom.equalsIgnoreCase("action"))
            return;
        if (mGiftLayout != null && mGiftLayout.getVisibility() == VISIBLE) {
            // Copies the gift layout's measured height onto the action layout so the panel keeps
            // its size when the two swap. A height of 0, as before the first layout pass, leaves
            // the action layout at its own height. The swap only runs when the gift layout is
            // visible.
            int height = mGiftLayout.getHeight();
            if (height > 0) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mGiftActionLayout.getLayoutParams();
                params.height = height;
                mGiftActionLayout.setLayoutParams(params);
            }
            mGiftLayout.setVisibility(GONE);
            mGiftActionLayout.setVisibility(VISIBLE);
        }
        selectFrom = "action";
        // A new GiftActionView is built on the action pager each time the tab is entered.
        mGiftActionView = new GiftActionView(activity, actionViewPager);
        mGiftActionView.showGifts();
    }

    /**
     * Only the bag tab has data to refresh; in any other mode, or before a bag view exists, the
     * call does nothing.
     */
    public void refreshBagGiftData() {
        if (selectFrom.equalsIgnoreCase("bag")) {
            if (bagGiftView != null) {
                bagGiftView.refreshData();
            }
        }
    }

    /**
     * Null until the store tab has been opened once.
     */
    public GiftView getGiftView() {
        return gifView;
    }

    public GiftView getLimoGiftView() {
        return limoGiftView;
    }

    private TextView textView_sendto;
    private Context context;

    /**
     * Fills the recipient strip from the base room helper's mic list, passing the current target
     * along, or with the target alone when there is no mic list. Without a base room helper the
     * strip stays hidden, but the nickname icon still flips.
     */
    private void showSendUserPopwin() {
        if (RoomController.getInstance().getBaseRoomHelper() != null) {
            mSendeGiftLayout.setVisibility(VISIBLE);
            if (RoomController.getInstance().getBaseRoomHelper().getMicList() != null) {
                mGiftUserAdapter.setData(RoomController.getInstance().getBaseRoomHelper().getMicList().getTalk_user(), to_uid);
            } else {
                mGiftUserAdapter.setData(to_uid);
            }
            // Recomputed on every open: send-all is visible only in voice rooms with more than one
            // user on mic.
            mSendAllBtn.setVisibility(RoomController.getInstance().isVoice() && mGiftUserAdapter.getAllUserOnMicList().size() > 1 ? VISIBLE : GONE);
            mGiftUserAdapter.notifyDataSetChanged();
        }
        Drawable drawable = context.getResources().getDrawable(R.drawable.icon_shanglahui);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        textView_nickname.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * Collapses the strip and restores the nickname's trailing icon, undoing showSendUserPopwin's
     * swap.
     */
    public void hideSendUserPopwin() {
        mSendeGiftLayout.setVisibility(GONE);
        Drawable drawable = context.getResources().getDrawable(R.drawable.con_xialahui);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        textView_nickname.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * Unchecking fires onCheckedChanged, which restores the single-recipient label and deselects
     * all users.
     */
    public void hideSendAllMic() {
        mSendAllBtn.setChecked(false);
    }

    /**
     * Sends the selected store or limo gift to one recipient. Sending to oneself or with no gift
     * selected is refused with a toast. The gift's pack flag picks the route: "1" sends to_uid=0
     * with the room id, "0" sends the static to_uid, and any other value sends nothing.
     */
    private void sendStoreGift(int num) {
        if (to_uid == PreferenceManager.getInstance().getUserId()) {
            ToastUtils.getInstance().showToast(activity, context.getResources().getString(R.string.send_gift_to_own_tips));
            return;
        }
        // With selectFrom other than store this is the limo view; onClick only calls here in store
        // or limo mode.
        GiftView view = "store".equals(selectFrom) ? gifView : limoGiftView;
        GiftList.GiftItem gift = view.getSelectedGift();
        if (gift == null) {
            ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.send_gift_select_limit));
            return;
        }
        // The countdown starts before the id check below, so a combo gift can start it even when
        // no request follows.
        if (gift.isCombo())
            startCountDown(COUNT_DOWN_NUM);
        final String gift_id = ("store".equals(selectFrom)) ? gifView.getSelectedGiftId() : limoGiftView.getSelectedGiftId();
        // An id of -1 from the view means nothing valid is selected.
        if ("-1".equals(gift_id))
            return;
        //send gift
        if ("1".equalsIgnoreCase(gift.getPack())) {//送给房间
            final String url = ApiUtils.getApiGiftLogCreate("&gift_id=" + gift_id + "&to_uid=0&roomid=" + getRoomId() + "&number=" + num + "&created_in=" + CreateInType.ROOM.getValue() + "&created_in_id=" + getRoomId());
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // When showErrorCode returns true the handler stops without
                                // touching coins, effects or ranks.
                                if (MySingleton.showErrorCode(activity, response))
                                    return;
                                // getJSONObject throws when coin_log is absent, and the catch
                                // below then skips the effect and rank updates for this response.
                                JSONObject coin_log = response.getJSONObject("coin_log");
                                if (coin_log != null && coin_log.get("has_coins") != null) {
                                    long coins = coin_log.getLong("has_coins");
                                    UserHelper.getInstance().getUser().setCoins(coins);
                                    if (textView_money != null && textView_money.getContext() != null) {
                                        // updateMycoins drops the value when updated_at is older
                                        // than the last one applied, so a slow earlier response
                                        // cannot overwrite a newer balance on screen.
                                        updateMycoins(coins, coin_log.getLong("updated_at"));
                                    }
                                }
                                // The chat entity is parsed from the whole response, typed audio
                                // in voice rooms and video otherwise, and carries the GiftModel
                                // used for effects.
                                GiftChatEntity giftChatEntity = new GiftChatEntity(isVoice() ? CommonChatEntity.UIType.AUDIO : CommonChatEntity.UIType.VIDEO, String.valueOf(getRoomId()), response.toString());
                                if (giftChatEntity.getGiftModel() != null) {

                                    GiftModel giftModel = giftChatEntity.getGiftModel();

                                    if (giftModel != null) {
                                        // A model with pack "1" stores the new-bag flag and shows
                                        // the dot at once through getBagMd5, then shows the
                                        // server's msg when it is non-empty.
                                        if (giftModel.getPack() != null && "1".equalsIgnoreCase(giftModel.getPack())) {
                                            PreferenceManager.getInstance().setBagNewTip("new_bag");
                                            getBagMd5();
                                            if (!coin_log.optString("msg").isEmpty())
                                                ToastUtils.getInstance().showToast(activity, coin_log.getString("msg"));
                                        }

                                        // Room money is pushed only when the target is the room,
                                        // the effect is non-null but empty, and room_money is
                                        // non-zero. For example, effect "" with room_money 500
                                        // sends 500 to the room user list, while any effect text
                                        // skips it.
                                        if (to_uid == getRoomId() && giftModel.getEffect() != null && giftModel.getEffect().isEmpty() && giftModel.getRoom_money() != 0) {
                                            updateRoomMoney(giftModel.getRoom_money());
                                        }

                                        // The local effect plays first; the rank update that
                                        // follows only does anything with a voice widgets helper.
                                        showLocalGiftEffect(giftChatEntity);

                                        updateRoomRankAndIntegral(giftModel);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    MySingleton.showVolleyError(getContext(), error);
                }
            });
            // Zero retries with a 5000 ms timeout, so a timed-out send goes to showVolleyError and
            // is not sent again.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
            MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
        } else if ("0".equalsIgnoreCase(gift.getPack())) {
            // Personal route: the same response handling as the room route, plus closing the
            // picker for showy gifts.
            final String url = ApiUtils.getApiGiftLogCreate("&gift_id=" + gift_id + "&to_uid=" + to_uid + "&roomid=" + getRoomId() + "&number=" + num + "&created_in=" + CreateInType.ROOM.getValue() + "&created_in_id=" + getRoomId());
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (MySingleton.showErrorCode(activity, response))
                                    return;
                                JSONObject coin_log = response.getJSONObject("coin_log");
                                if (coin_log != null && coin_log.get("has_coins") != null) {
                                    long coins = coin_log.getLong("has_coins");
                                    UserHelper.getInstance().getUser().setCoins(coins);
                                    if (textView_money != null && textView_money.getContext() != null) {
                                        updateMycoins(coins, coin_log.getLong("updated_at"));
                                    }
                                }
                                GiftChatEntity giftChatEntity = new GiftChatEntity(isVoice() ? CommonChatEntity.UIType.AUDIO : CommonChatEntity.UIType.VIDEO, String.valueOf(getRoomId()), response.toString());
                                if (giftChatEntity.getGiftModel() != null) {

                                    GiftModel giftModel = giftChatEntity.getGiftModel();

                                    if (giftModel != null) {
                                        if (giftModel.getPack() != null && "1".equalsIgnoreCase(giftModel.getPack())) {
                                            PreferenceManager.getInstance().setBagNewTip("new_bag");
                                            getBagMd5();
                                            if (!coin_log.optString("msg").isEmpty())
                                                ToastUtils.getInstance().showToast(activity, coin_log.getString("msg"));
                                        }

                                        if (to_uid == getRoomId() && giftModel.getEffect() != null && giftModel.getEffect().isEmpty() && giftModel.getRoom_money() != 0) {
                                            updateRoomMoney(giftModel.getRoom_money());
                                        }

                                        showLocalGiftEffect(giftChatEntity);

                                        updateRoomRankAndIntegral(giftModel);

                                        // The picker closes when the gift has a non-blank effect,
                                        // is luxury 1, or is non-combo with a non-blank effect
                                        // picture, and the activity is alive. For example, a
                                        // combo-1 gift with only an effect picture keeps the
                                        // picker open for the next tap.
                                        if (((giftModel.getEffect() != null && !giftModel.getEffect().trim().isEmpty()) || (giftModel.getLuxury() == 1) || (giftModel.getCombo() != 1 && (giftModel.getEffect_pic() != null && !giftModel.getEffect_pic().trim().isEmpty()))) && activity != null && !activity.isFinishing()) {
                                            hideGiftPickerView();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    MySingleton.showVolleyError(getContext(), error);
                }
            });
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
            MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
        }
    }

    /**
     * Sends or uses the selected bag item; onClick only calls this in bag mode, after selectBag
     * has built bagGiftView. Type "gift" items either open the input window for the three bullet
     * effects or are sent to to_uid with created_from=bag. Type "pack" items open the bag-opening
     * popup, and other types do nothing.
     */
    private void sendBagGift(int num) {
        BagItemList.BagItem gift = bagGiftView.getSelectedGift();
        if (gift == null) {
            ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.send_gift_select_limit));
            return;
        }
        final String gift_id = bagGiftView.getSelectedGiftId();
        if ("-1".equalsIgnoreCase(gift_id))
            return;
        //send gift
        if ("gift".equalsIgnoreCase(gift.getType())) {
            // The three bullet effects are not sent as gifts. In voice rooms they are refused with
            // a toast; otherwise the message input opens with fly-screen button 0, 1 or 2 for
            // room_bullet, broadcast_bullet and speaker.
            if ("room_bullet".equalsIgnoreCase(gift.getItem().getEffect())) {
                if (isVoice()) {
                    ToastUtils.getInstance().showToast(activity, "请在直播间使用");
                    return;
                }
                if (activity != null && !activity.isFinishing()) {
                    showInputWindow("", "", "");
                    showFlyScreenButton(0);
                }
                return;
            } else if ("broadcast_bullet".equalsIgnoreCase(gift.getItem().getEffect())) {
                if (isVoice()) {
                    ToastUtils.getInstance().showToast(activity, "请在直播间使用");
                    return;
                }
                if (activity != null && !activity.isFinishing()) {
                    showInputWindow("", "", "");
                    showFlyScreenButton(1);
                }
                return;
            } else if ("speaker".equalsIgnoreCase(gift.getItem().getEffect())) {
                if (isVoice()) {
                    ToastUtils.getInstance().showToast(activity, "请在直播间使用");
                    return;
                }
                if (activity != null && !activity.isFinishing()) {
                    showInputWindow("", "", "");
                    showFlyScreenButton(2);
                }
                return;
            }
            // The self-target check comes after the bullet effects, so those items still open the
            // input window when the user is their own target.
            if (to_uid == PreferenceManager.getInstance().getUserId()) {
                ToastUtils.getInstance().showToast(activity, context.getResources().getString(R.string.send_gift_to_own_tips));
                return;
            }
            if (gift.getItem().getCombo().equalsIgnoreCase("1"))
                startCountDown(COUNT_DOWN_NUM);
            // The request carries the bag item's type id as gift_id, while the -1 check above and
            // refreshBagItem below use the id reported by the bag view.
            final String url = ApiUtils.getApiGiftLogCreate("&gift_id=" + gift.getType_id() + "&to_uid=" + to_uid + "&roomid=" + getRoomId() + "&number=" + num + "&created_in=" + CreateInType.ROOM.getValue() + "&created_in_id=" + getRoomId() + "&created_from=bag");
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (MySingleton.showErrorCode(activity, response))
                                    return;
                                // The bag view's refresh runs before the chat entity is parsed, so
                                // it still happens if the later parsing throws. Unlike the store
                                // path, this handler does not update coins.
                                bagGiftView.refreshBagItem(gift_id, num);
                                GiftChatEntity giftChatEntity = new GiftChatEntity(isVoice() ? CommonChatEntity.UIType.AUDIO : CommonChatEntity.UIType.VIDEO, String.valueOf(getRoomId()), response.toString());
                                if (giftChatEntity.getGiftModel() != null) {

                                    GiftModel giftModel = giftChatEntity.getGiftModel();
                                    if (giftModel != null) {
                                        if (to_uid == getRoomId() && giftModel.getEffect() != null && giftModel.getEffect().isEmpty() && giftModel.getRoom_money() != 0) {
                                            updateRoomMoney(giftModel.getRoom_money());
                                        }

                                        showLocalGiftEffect(giftChatEntity);

                                        updateRoomRankAndIntegral(giftModel);

                                        if (((giftModel.getEffect() != null && !giftModel.getEffect().trim().isEmpty()) || (giftModel.getLuxury() == 1) || (giftModel.getCombo() != 1 && (giftModel.getEffect_pic() != null && !giftModel.getEffect_pic().trim().isEmpty()))) && activity != null && !activity.isFinishing()) {
                                            hideGiftPickerView();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    MySingleton.showVolleyError(getContext(), error);
                }
            });
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
            MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
        } else if ("pack".equalsIgnoreCase(gift.getType())) {
            // A pack without an item or inner item list returns without a toast; otherwise the
            // popup is opened with number "1", which is what the open button sends.
            if (gift.getItem() == null) return;
            if (gift.getItem().getItem() == null) return;
            openGiftBag(gift_id, "1", gift.getItem().getName(), gift.getItem().getItem());
        }

    }

    /**
     * Sends one gift to every user the recipient adapter lists on mic, through the group endpoint.
     * Store and limo use the view's selected id. Bag items use their type id and add
     * created_from=bag, while bag packs and bullet effects are handled as in sendBagGift. Action
     * mode and unknown bag types return without sending.
     */
    private void sendAllMicGift(int num) {
        final String gift_id;
        String bag = "";
        if (selectFrom.equalsIgnoreCase("store") || selectFrom.equalsIgnoreCase("limo")) {
            GiftView view = "store".equals(selectFrom) ? gifView : limoGiftView;
            GiftList.GiftItem gift = view.getSelectedGift();
            if (gift == null) {
                ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.send_gift_select_limit));
                return;
            }
            if (gift.isCombo())
                startCountDown(COUNT_DOWN_NUM);
            gift_id = ("store".equals(selectFrom)) ? gifView.getSelectedGiftId() : limoGiftView.getSelectedGiftId();
        } else if (selectFrom.equalsIgnoreCase("bag")) {
            BagItemList.BagItem gift = bagGiftView.getSelectedGift();
            if (gift == null) {
                ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.send_gift_select_limit));
                return;
            }
            // gift_id is fixed before the type checks, but only the "gift" type reaches the
            // request below.
            gift_id = gift.getType_id();
            //send gift
            if ("gift".equalsIgnoreCase(gift.getType())) {
                if ("room_bullet".equalsIgnoreCase(gift.getItem().getEffect())) {
                    if (isVoice()) {
                        ToastUtils.getInstance().showToast(activity, "请在直播间使用");
                        return;
                    }
                    if (activity != null && !activity.isFinishing()) {
                        showInputWindow("", "", "");
                        showFlyScreenButton(0);
                    }
                    return;
                } else if ("broadcast_bullet".equalsIgnoreCase(gift.getItem().getEffect())) {
                    if (isVoice()) {
                        ToastUtils.getInstance().showToast(activity, "请在直播间使用");
                        return;
                    }
                    if (activity != null && !activity.isFinishing()) {
                        showInputWindow("", "", "");
                        showFlyScreenButton(1);
                    }
                    return;
                } else if ("speaker".equalsIgnoreCase(gift.getItem().getEffect())) {
                    if (isVoice()) {
                        ToastUtils.getInstance().showToast(activity, "请在直播间使用");
                        return;
                    }
                    if (activity != null && !activity.isFinishing()) {
                        showInputWindow("", "", "");
                        showFlyScreenButton(2);
                    }
                    return;
                }
                if (to_uid == PreferenceManager.getInstance().getUserId()) {
                    ToastUtils.getInstance().showToast(activity, context.getResources().getString(R.string.send_gift_to_own_tips));
                    return;
                }
                if (gift.getItem().getCombo().equalsIgnoreCase("1"))
                    startCountDown(COUNT_DOWN_NUM);
                // Appended to the query so the server can tell bag sends apart; it stays empty for
                // store and limo.
                bag = "&created_from=bag";
            } else if ("pack".equalsIgnoreCase(gift.getType())) {
                if (gift.getItem() == null) return;
                if (gift.getItem().getItem() == null) return;
                // Packs open the popup with the view's selected id rather than the type id used
                // for sends.
                openGiftBag(bagGiftView.getSelectedGiftId(), "1", gift.getItem().getName(), gift.getItem().getItem());
                return;
            } else
                return;
        } else
            return;
        // The to_uid query value is whatever getUserOnMicList returns, not the static target.
        final String url = ApiUtils.getApiGiftLogGroup("&gift_id=" + gift_id + "&to_uid=" + mGiftUserAdapter.getUserOnMicList() + "&roomid=" + getRoomId() + "&number=" + num + "&created_in=" + CreateInType.ROOM.getValue() + "&created_in_id=" + getRoomId() + bag);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (MySingleton.showErrorCode(activity, response))
                                return;
                            // Group responses report the balance as user.coins with timestamp
                            // gift_log.at instead of coin_log; either object missing makes
                            // getJSONObject throw, and the catch skips the effect.
                            JSONObject userObject = response.getJSONObject("user");
                            JSONObject giftLogObject = response.getJSONObject("gift_log");
                            if (userObject != null && userObject.get("coins") != null && giftLogObject != null && giftLogObject.get("at") != null) {
                                long coins = userObject.getLong("coins");
                                UserHelper.getInstance().getUser().setCoins(coins);
                                if (textView_money != null && textView_money.getContext() != null) {
                                    updateMycoins(coins, giftLogObject.getLong("at"));
                                }
                            }

                            // Built with an extra true argument, unlike the single sends, and
                            // played through showAllMicGiftEffect. This path never closes the
                            // picker.
                            GiftChatEntity giftChatEntity = new GiftChatEntity(isVoice() ? CommonChatEntity.UIType.AUDIO : CommonChatEntity.UIType.VIDEO, String.valueOf(getRoomId()), response.toString(), true);
                            if (giftChatEntity.getGiftModel() != null) {

                                GiftModel giftModel = giftChatEntity.getGiftModel();

                                if (giftModel != null) {
                                    // The room-money check still compares the static to_uid, which
                                    // is not part of the group request.
                                    if (to_uid == getRoomId() && giftModel.getEffect() != null && giftModel.getEffect().isEmpty() && giftModel.getRoom_money() != 0) {
                                        updateRoomMoney(giftModel.getRoom_money());
                                    }

                                    showAllMicGiftEffect(giftChatEntity);

                                    updateRoomRankAndIntegral(giftModel);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(getContext(), error);
            }
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Cancels any pending tick first so overlapping combos never run two timers, then resets the
     * count and schedules the first tick 400 ms later.
     */
    private void startCountDown(int count) {
        uiHandler.removeCallbacks(countRunable);
        this.count = count;
        button_count_down.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the send button's space, so the countdown button can take its place
        // without the row shifting.
        button_send.setVisibility(View.INVISIBLE);
        button_count_down.setText("" + this.count);
        uiHandler.postDelayed(countRunable, COUNT_DOWN_DURATION);
    }

    /**
     * Also cancels a pending tick, so calling it directly ends a combo early.
     */
    private void clearCountDown() {
        uiHandler.removeCallbacks(countRunable);
        button_count_down.setVisibility(GONE);
        button_send.setVisibility(View.VISIBLE);
    }

    /**
     * Timestamp of the last balance shown by updateMycoins; starting at 0 lets the first
     * timestamped update apply.
     */
    private long updated_at_coin = 0;

    /**
     * Equal timestamps are accepted, so the later arrival wins a tie. Example: after an update at
     * 200, one at 150 is ignored and another at 200 replaces the text. The cached User's coins are
     * set by the callers, not here.
     */
    public void updateMycoins(long coins, long updated_at) {
        if (null != textView_money && updated_at >= updated_at_coin) {
            updated_at_coin = updated_at;
            textView_money.setText(OtherUtils.format3Num(coins));
        }
    }

    /**
     * Every show refreshes the coin label from the cached user before the view appears, so
     * textView_money must already be bound by setupGiftView.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility == VISIBLE) {
            textView_money.setText(OtherUtils.format3Num(UserHelper.getInstance().getUser().getCoins()));
        }
        super.setVisibility(visibility);
    }

    /**
     * Null-safe toggle of the new-item dot on the bag tab.
     */
    public void setBagTip(int visibility) {
        if (null != mNewGiftTip)
            mNewGiftTip.setVisibility(visibility);
    }

    /**
     * Changes only the send button's caption; the countdown button keeps its numeric text.
     */
    public void setSendTitle(String title) {
        button_send.setText(title);
    }

    /**
     * Replaces the count options. An empty list hides the count label, count strip and page dots,
     * and a null list changes nothing. The body matches setGiftViewReset.
     */
    public void setbagGiftViewReset(List<Integer> mGiftNumberLists) {
        if (mGiftNumberLists != null) {
            mGiftAdapter.setData(mGiftNumberLists);
            mGiftAdapter.notifyDataSetChanged();
            mNumberText.setVisibility(mGiftNumberLists.size() == 0 ? GONE : VISIBLE);
            setGiftNumVisibility(mGiftNumberLists.size() == 0 ? GONE : VISIBLE);
        }
    }

    public void setGiftViewReset(List<Integer> mGiftNumberLists) {
        if (mGiftNumberLists != null) {
            mGiftAdapter.setData(mGiftNumberLists);
            mGiftAdapter.notifyDataSetChanged();
            mNumberText.setVisibility(mGiftNumberLists.size() == 0 ? GONE : VISIBLE);
            setGiftNumVisibility(mGiftNumberLists.size() == 0 ? GONE : VISIBLE);
        }
    }

    /**
     * Drives the page dots and the count strip together, skipping whichever is not bound.
     */
    public void setGiftNumVisibility(int visibility) {
        if (pageNumberLayout != null) {
            pageNumberLayout.setVisibility(visibility);
        }
        if (mGiftNumLayout != null) {
            mGiftNumLayout.setVisibility(visibility);
        }
    }

    /**
     * A null or blank intro hides the line, which is how the select methods clear it by passing an
     * empty string.
     */
    public void setGiftIntro(String intro) {
        if (intro == null || intro.trim().isEmpty()) {
            textView_intro.setVisibility(View.GONE);
        } else {
            textView_intro.setVisibility(View.VISIBLE);
            textView_intro.setText(intro);
        }
    }

    /**
     * Shows a full-screen popup listing a pack's contents with an open button. The title, list
     * adapter and open listener are rebound on every call, so the open button always acts on the
     * latest id and number.
     */
    private void openGiftBag(final String id, final String number, String title, List<BagItemList.BagItem.Item.GiftBagItem> gift_bag_item) {
        // The popup is built once and reused. The close button and a refresh response dismiss it
        // and null this field, so the next call inflates a new one; an outside tap dismisses it
        // but keeps the field, so that same popup is reused.
        if (popupWindow_bag == null) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.room_gift_bag_open, null);

            contentView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activity != null && !activity.isFinishing()) {
                        popupWindow_bag.dismiss();
                        popupWindow_bag = null;
                    }
                }
            });

            mBagTitle = contentView.findViewById(R.id.tv_title);
            mOpen = contentView.findViewById(R.id.tv_open);
            mBagGiftList = contentView.findViewById(R.id.lv_gift_list);

            popupWindow_bag = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow_bag.setOutsideTouchable(true);
            // A background drawable is set alongside outside-touchable so touches outside the
            // content can dismiss the popup.
            popupWindow_bag.setBackgroundDrawable(new BitmapDrawable());
        }

        mBagTitle.setText(title);
        // Each call wraps the given inner item list in a new adapter, replacing the previous
        // pack's contents.
        mBagGiftList.setAdapter(new BagGiftItemAdapter(context, R.layout.item_room_gift_bag_open, gift_bag_item));
        mOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the item with the id and number captured when this popup was last opened.
                String url = ApiUtils.getApiUserBagUse("&id=" + id + "&number=" + number);
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    if (MySingleton.showErrorCode(activity, response))
                                        return;
                                    // A user object updates the cached coins and the label
                                    // directly, without updateMycoins' timestamp check.
                                    if (response.has("user")) {
                                        JSONObject user = response.getJSONObject("user");
                                        long coins = user.getLong("coins");
                                        UserHelper.getInstance().getUser().setCoins(coins);
                                        if (textView_money != null && textView_money.getContext() != null) {
                                            textView_money.setText(OtherUtils.format3Num(coins));
                                        }
                                        // When the viewer owns the room (room id equals user id),
                                        // the user's income is pushed as the room money.
                                        if (activity != null && !activity.isFinishing() && getRoomId() == PreferenceManager.getInstance().getUserId()) {
                                            long income = user.getLong("income");
                                            updateRoomMoney(income);
                                        }
                                    }
                                    // An action of "refresh" empties selectFrom so selectBag does
                                    // not return early, rebuilds the bag list, then closes the
                                    // popup if the activity is alive.
                                    if (response.has("action") && "refresh".equalsIgnoreCase(response.getString("action"))) {
                                        selectFrom = "";
                                        selectBag();
                                        if (activity != null && !activity.isFinishing()) {
                                            popupWindow_bag.dismiss();
                                            popupWindow_bag = null;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MySingleton.showVolleyError(getContext(), error);
                    }
                });
                // Zero retries, as for the gift sends: each accepted request uses the item once.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
                MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
            }
        });
        // Shown centred on this view's root view, and only while the activity is alive.
        if (activity != null && !activity.isFinishing()) {
            popupWindow_bag.showAtLocation(getRootView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Syncs the new-item dot with the stored flag: visible only when it holds "new_bag" in any
     * case, hidden otherwise.
     */
    private void getBagMd5() {
        if (PreferenceManager.getInstance().getBagNewTip().equalsIgnoreCase("new_bag")) {
            setBagTip(View.VISIBLE);
        } else {
            setBagTip(View.GONE);
        }
    }

    /**
     * Room id from the room manager as a long; every send URL and the room-target checks go
     * through here, so a room manager must exist.
     */
    private long getRoomId() {
        return Long.valueOf(RoomController.getInstance().getRoomManager().getRoomId());
    }

    private RoomStateInfo getRoomStateInfo() {
        return RoomController.getInstance().getRoomManager().getRoomStateInfo();
    }

    /**
     * This and the delegates below all go through roomPresenter's widgets helper, and fail when
     * setRoomPresenter has not run.
     */
    public GiftPickerDialogFragment getGiftPickerDialogFragment() {
        return roomPresenter.getWidgetsHelper().getGiftPickerDialogFragment();
    }

    public void hideGiftPickerView() {
        roomPresenter.getWidgetsHelper().hideGiftPickerView();
    }

    public void showGiftBag(int giftState) {
        roomPresenter.getWidgetsHelper().getGiftPickerDialogFragment().showGiftBag(giftState);
    }

    /**
     * Only a WidgetsHelper has its room user list updated; any other helper type ignores the call.
     */
    public void updateRoomMoney(long roomMoney) {
        if (roomPresenter.getWidgetsHelper() instanceof WidgetsHelper)
            ((WidgetsHelper)roomPresenter.getWidgetsHelper()).getRoomUserList().updateRoomMoney(roomMoney);
    }

    public void showLocalGiftEffect(GiftChatEntity giftChatEntity) {
        roomPresenter.getWidgetsHelper().getRoomMessageList().showLocalGiftEffect(giftChatEntity);
    }

    public void showAllMicGiftEffect(GiftChatEntity giftChatEntity) {
        roomPresenter.getWidgetsHelper().getRoomMessageList().showAllMicGiftEffect(giftChatEntity);
    }

    /**
     * Rank and integral updates apply only with a VoiceWidgetsHelper, so with any other helper
     * this does nothing.
     */
    private void updateRoomRankAndIntegral(GiftModel giftModel) {
        if (roomPresenter.getWidgetsHelper() instanceof VoiceWidgetsHelper) {
            ((VoiceWidgetsHelper) roomPresenter.getWidgetsHelper()).getVoiceRoomSeatView().updateRankAndIntegral(giftModel);
        }
    }

    /**
     * The bag bullet branches call this with three empty strings, and initBulletPrice runs on the
     * message list before its input window opens.
     */
    public void showInputWindow(final String text, String num, final String type) {
        roomPresenter.getWidgetsHelper().getRoomMessageList().initBulletPrice();
        roomPresenter.getWidgetsHelper().getRoomMessageList().showInputWindow(text, num, type);
    }

    /**
     * effect 0, 1 or 2 comes from the room_bullet, broadcast_bullet and speaker branches of the
     * bag send paths.
     */
    public void showFlyScreenButton(int effect) {
        roomPresenter.getWidgetsHelper().getInputTextMsgDialog().showFlyScreenButton(effect);
    }

    /**
     * False when there is no room manager, so chat entities then default to the video type and
     * bullet items are not refused.
     */
    private boolean isVoice() {
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        return roomManager != null
                ? "voice".equalsIgnoreCase(roomManager.getRoomType())
                : false;
    }

    /**
     * Resets all static recipient state. With to_uid back at -1, the next show(0, ...) targets the
     * room again. Instance state such as selectFrom, loaded and the built views is not touched.
     */
    public static void clear() {
        avator = null;
        nick_name = null;
        selectednumber = 0;
        to_uid = -1L;
        mSendHistoryList = null;
        mSendHistoryList = new ArrayList<>();
    }

    /**
     * Checked switches the label to the send-to-all text and hides the single nickname; unchecked
     * restores both.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            textView_sendto.setText(context.getResources().getString(R.string.room_gift_send_to_all));
            textView_nickname.setVisibility(GONE);
        } else {
            textView_sendto.setText(context.getResources().getString(R.string.room_gift_send_to));
            textView_nickname.setVisibility(VISIBLE);
        }
        // Both directions also select or deselect every user in the strip. onClick still sends
        // singly while fewer than two users are on mic, even with the box checked.
        if (mGiftUserAdapter != null)
            mGiftUserAdapter.selectAll(isChecked);
    }
}
