/*
 * Drives the overlay shown during a two-sided live PK match: an opening animation, a vote
 * tug-of-war with animated counters, a countdown, result badges and a punishment phase. State
 * arrives through public methods such as showStartPKAnimation, setVoteNumber, startCountDown,
 * showMatchResultAnimation, updatePunishContent and pkEnd, and resetViewStatus returns every view
 * to its pre-match state. Taps on the come-on button are counted, and a self-repeating handler
 * sends the pending count to the assist API every 500 ms. The countdown runs on a daemon Timer
 * thread and posts text updates and its end callback to the UI thread, while isDestroyed stops
 * posts and ticks once the view is gone.
 */
package com.pelvonor.chat.modules.chatroom.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.modules.chatroom.widget.ChoosePunishmentDialog;
import com.pelvonor.chat.modules.chatroom.widget.DragonBall;
import com.pelvonor.chat.modules.chatroom.widget.DragonBallHelpDialog;
import com.pelvonor.chat.modules.chatroom.widget.DuelVoteView;
import com.pelvonor.chat.modules.chatroom.widget.HeartWaveView;
import com.pelvonor.chat.modules.chatroom.widget.LiveWindowView;
import com.pelvonor.chat.modules.chatroom.widget.MVPListDialog;
import com.pelvonor.chat.modules.chatroom.widget.PKAlertDialog;
import com.pelvonor.chat.modules.chatroom.widget.PKRecommendsDialog;
import com.pelvonor.chat.modules.chatroom.widget.VSAnimationView;
import com.pelvonor.chat.modules.room.Helper.BaseRoomHelper;
import com.pelvonor.chat.modules.room.fragments.BaseRoomFragment;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class PKRoomFragment extends BaseRoomFragment {

    /**
     * Message code for the come-on flush loop; it only has to be unique within comeOnHandler, so
     * sharing the value 200 with matchResultHandler's code is harmless.
     */
    private static final int COME_ON_HANDLER_WHAT = 200;
    /**
     * Batching window: taps made within one 500 ms window go to the server as a single request
     * carrying their total.
     */
    private static final long COME_ON_HANDLER_DELAY_MILLIS = 500;
    /**
     * Seconds handed to the punishment chooser dialog when the winning anchor picks a punishment.
     */
    private static final int PUNISH_COUNTDOWN_TIME = 30;

    private View contentView; //主要视图
    private TextView woFangVoteView;
    /**
     * Last vote count shown for our side; setVoteNumber animates only the difference above this
     * baseline, and resetViewStatus sets it back to 0.
     */
    private long woFangVoteTemp;
    private TextView duiFangVoteView;
    private long duiFangVoteTemp;
    private DuelVoteView duelVoteView;
    private ImageView fireworksView;
    private SimpleDraweeView myUserAvatarView;
    private TextView myUserNicknameView;
    private SimpleDraweeView otherUserAvatarView;
    private TextView otherUserNicknameView;
    TextView timeView;
    /**
     * Backing list for the MVP adapter; it is only replaced on the UI thread, then the adapter is
     * notified.
     */
    private List<MVPUser> mvpListDatas = new ArrayList<>();
    View exitPKButton;
    private PKAlertDialog exitDialog;
    private MVPListDialog mvpListDialog;
    private View comeOnButton;
    private HeartWaveView heartWaveView;
    /**
     * Taps not yet sent; comeOnHandler reads and zeroes it on each 500 ms tick.
     */
    private int comeOnCount;
    /**
     * Set once the server answers with err_code "too_much"; from then on taps only show a toast,
     * until resetViewStatus clears it.
     */
    private boolean isComeOnToMaxCount;
    private PKRecommendsDialog recommendsDialog;
    private ChoosePunishmentDialog choosePunishmentDialog;
    private TextView punishTextView;
    private ImageView woFangMatchResultView;
    private ImageView duiFangMatchResultView;
    /**
     * Set in onDestroyView and cleared in onActivityCreated; posted UI work and timer ticks check
     * it so they do not touch views after teardown.
     */
    private boolean isDestroyed;
    private Timer timer;
    /**
     * Remaining countdown in milliseconds; the Timer thread lowers it and posted runnables read it
     * on the UI thread.
     */
    private long countDownTime;
    /**
     * Formats remaining milliseconds as minutes:seconds; onCreateView pins it to GMT+0 so that,
     * for example, 90000 ms prints as 01:30 instead of being shifted by the local offset.
     */
    private SimpleDateFormat format = new SimpleDateFormat("mm:ss", Locale.getDefault());
    CountDownType countDownType;
    /**
     * Countdown task that is running now, or null; startCountDown replaces it under a lock on the
     * fragment.
     */
    TimerTask currentTask;
    private Typeface typeFace;
    private DragonBall dragonBall;
    View myUserInfoLayout, otherUserInfoLayout, vsSmallView;
    VSAnimationView vSAnimationView;
    /**
     * True from the start of showStartPKAnimation until the slide-out ends; while set,
     * startCountDown keeps the timer hidden so it does not cover the VS animation.
     */
    boolean startVSAnimationIsPlaying;
    private ValueAnimator woFangVoteAnimator, duiFangVoteAnimator;
    /**
     * Vote counts kept when setVoteNumber is called before the views exist; initData shows them
     * once the views are ready.
     */
    private long tempWoFangVote, tempDuiFangVote;
    RecyclerView mvpListView;

    /**
     * Flush loop: each tick sends any taps collected since the last tick, then always schedules
     * itself again 500 ms later, so the loop runs until someone removes COME_ON_HANDLER_WHAT. For
     * example, seven taps inside one window produce a single request with count=7. The count is
     * zeroed before the request is sent, so a request that fails is not resent.
     */
    private Handler comeOnHandler = new Handler(msg -> {
        if (comeOnCount > 0) {
            String url = "&uid=" + RoomController.getInstance().getRoomManager().getRoomId() + "&count=" + comeOnCount;
            comeOnCount = 0;
            String apiLivePKAssistUrl = ApiUtils.getApiLivePKAssist(url);
            JsonObjectRequest getRequest = new JsonObjectRequest(apiLivePKAssistUrl, null, response -> {
                // The "too_much" error code switches the button into toast-only mode; every
                // response is still handed to showErrorCode.
                if ("too_much".equals(response.optString("err_code", ""))) {
                    isComeOnToMaxCount = true;
                }
                MySingleton.showErrorCode(getContext(), response);
            }, error -> {
            });
            // 5 s timeout and no retries, so a slow request cannot be sent twice and count the
            // same taps twice.
            getRequest.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance().addToRequestQueue(getRequest);
        }
        msg.getTarget().sendEmptyMessageDelayed(COME_ON_HANDLER_WHAT, COME_ON_HANDLER_DELAY_MILLIS);
        return true;
    });

    /**
     * PKing Layout fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        contentView = inflater.inflate(R.layout.fragment_pk_room, container, false);
        dragonBall = contentView.findViewById(R.id.pkDragonBall);
        dragonBall.setOnClickListener(view -> {
            DragonBallHelpDialog junLingEntrance = new DragonBallHelpDialog(getContext());
            junLingEntrance.show();
        });
        // The argument true makes a daemon timer; its thread alone runs every countdown task, one
        // after another.
        timer = new Timer(true);
        format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Set before the base class runs its teardown, so a tick or post that is already queued
        // sees the flag and does nothing.
        isDestroyed = true;
        comeOnHandler.removeMessages(COME_ON_HANDLER_WHAT);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isDestroyed = false;
        // Loaded before initView, which applies this typeface to both vote counters.
        typeFace = Typeface.createFromAsset(Objects.requireNonNull(getContext()).getAssets(), "DINCondensedBold.woff.ttf");
        // initView must run first because resetViewStatus and initData use the views it looks up.
        initView();
        resetViewStatus();
        initData();
    }

    private void initData() {
        mvpListDatas.clear();
        // Shows any counts cached before the views existed; resetViewStatus has just zeroed the
        // baselines, so non-zero cached counts animate up from 1.
        setVoteNumber(tempWoFangVote, tempDuiFangVote);
    }

    private void initView() {
        LiveWindowView myLiveWindow = contentView.findViewById(R.id.myLiveWindow);
        LiveWindowView otherLiveWindow = contentView.findViewById(R.id.otherLiveWindow);
        // Example: a 1080 px wide screen gives windows 540 px wide and (int)(540 × 1.6111112) =
        // 870 px tall.
        int viewWidth = OtherUtils.getScreenWidth(Objects.requireNonNull(getContext())) / 2; //PK视频窗口宽度等于屏幕宽度的一半;
        int viewHeight = (int) (viewWidth * 1.6111112f); //窗口高度为宽度的 29/18
        myLiveWindow.getLayoutParams().height = viewHeight;
        otherLiveWindow.getLayoutParams().height = viewHeight;
        otherLiveWindow.setEnableClick(true);
        myUserInfoLayout = contentView.findViewById(R.id.myUserInfoLayout);
        otherUserInfoLayout = contentView.findViewById(R.id.otherUserInfoLayout);
        exitPKButton = contentView.findViewById(R.id.exitPK);
        exitPKButton.setOnClickListener(v -> showExitDialog());
        mvpListView = contentView.findViewById(R.id.mvpListView);
        // Adds a 2 dp gap to the right of each MVP avatar in the horizontal list.
        mvpListView.addItemDecoration(new RecyclerView.ItemDecoration() {
            int padding = OtherUtils.dpToPx(2);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.right = padding;
            }
        });
        mvpListView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        mvpListView.setAdapter(new MVPListAdapter());
        timeView = contentView.findViewById(R.id.timeView);
        duelVoteView = contentView.findViewById(R.id.fightAgainstProgressBar);
        myUserNicknameView = contentView.findViewById(R.id.myUserNickname);
        myUserAvatarView = contentView.findViewById(R.id.myUserAvatar);
        otherUserNicknameView = contentView.findViewById(R.id.otherUserNickname);
        otherUserAvatarView = contentView.findViewById(R.id.otherUserAvatar);
        comeOnButton = contentView.findViewById(R.id.comeOnButton);
        heartWaveView = contentView.findViewById(R.id.waveView);
        comeOnButton.setOnClickListener(v -> {
            // Once the server limit is reached, taps only show a toast and are neither counted nor
            // animated.
            if (isComeOnToMaxCount) {
                ToastUtils.getInstance().showToast(getContext(), "最多助力100次");
            } else {
                // Taps are only counted here; comeOnHandler sends them on its next tick.
                comeOnCount++;
                heartWaveView.addHeart();
            }
        });
        woFangVoteView = contentView.findViewById(R.id.woFangVote);
        woFangVoteView.setTypeface(typeFace);
        duiFangVoteView = contentView.findViewById(R.id.duiFangVote);
        duiFangVoteView.setTypeface(typeFace);
        vSAnimationView = contentView.findViewById(R.id.vsAnimation);
        vsSmallView = contentView.findViewById(R.id.vsSmall);
        woFangMatchResultView = contentView.findViewById(R.id.woFangMatchResult);
        duiFangMatchResultView = contentView.findViewById(R.id.duiFangMatchResult);
        punishTextView = contentView.findViewById(R.id.punishTextView);
        // Opens the recommendations dialog with denyClose false, so this dialog can be closed.
        punishTextView.setOnClickListener(v -> showRecommendsDialog(false));
        fireworksView = contentView.findViewById(R.id.fireworks);
        // Moves the fireworks along with the value passed by the vote bar's update listener: back
        // by half of 28 dp, then forward by 10 dp.
        duelVoteView.setOnUpdateLister(width -> fireworksView.setTranslationX(width - ScreenUtil.dip2px(28f) / 2f + ScreenUtil.dip2px(10f)));
        // On API 19 and above the status bar height is added to the live windows' top margin and
        // to the fireworks' vertical offset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((ConstraintLayout.LayoutParams) myLiveWindow.getLayoutParams()).topMargin = ScreenUtil.dip2px(123f) + ScreenUtil.getStatusBarHeight(getContext());
            ((ConstraintLayout.LayoutParams) otherLiveWindow.getLayoutParams()).topMargin = ScreenUtil.dip2px(123f) + ScreenUtil.getStatusBarHeight(getContext());
            fireworksView.setTranslationY(ScreenUtil.dip2px(95f) + ScreenUtil.getStatusBarHeight(getContext()));
        } else {
            ((ConstraintLayout.LayoutParams) myLiveWindow.getLayoutParams()).topMargin = ScreenUtil.dip2px(123f);
            ((ConstraintLayout.LayoutParams) otherLiveWindow.getLayoutParams()).topMargin = ScreenUtil.dip2px(123f);
            fireworksView.setTranslationY(ScreenUtil.dip2px(95f));
        }
        // The heart wave's draw point is 33 dp below the top of the live windows, with 37 dp
        // passed as its first argument.
        int waveTop = ((ConstraintLayout.LayoutParams) myLiveWindow.getLayoutParams()).topMargin + OtherUtils.dpToPx(33);
        int waveRight = OtherUtils.dpToPx(30 + 7);
        heartWaveView.setDrawCenter(waveRight, waveTop);
    }

    private void showExitDialog() {
        // resetViewStatus sets the button's alpha to 0 and only the anchor's slide-out animation
        // fades it back in, so taps before that, or from viewers, are ignored even when
        // startCountDown has made the button visible.
        if (exitPKButton.getAlpha() != 0) {
            // The dialog is built once and reused on later taps.
            if (exitDialog == null) {
                exitDialog = new PKAlertDialog.Builder(getContext())
                        .setTitle(R.string.pk_exit_dialog_title)
                        .setMessage(R.string.pk_exit_dialog_message)
                        .setPositiveButtonText(R.string.pk_exit_dialog_ok, v -> {
                        })
                        .setNegativeButtonText(R.string.pk_exit_dialog_cancel, v -> {
                            // The quit request is sent from the negative-button callback; the
                            // positive-button callback does nothing.
                            String apiLivePKQuitUrl = ApiUtils.getApiLivePKQuit();
                            JsonObjectRequest getRequest = new JsonObjectRequest(apiLivePKQuitUrl, null, response -> MySingleton.showErrorCode(getContext(), response), error -> MySingleton.showVolleyError(getContext(), error));
                            // 5 s timeout with up to 3 retries.
                            getRequest.setRetryPolicy(new DefaultRetryPolicy(
                                    5000,
                                    3,
                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                            MySingleton.getInstance().getRequestQueue().add(getRequest);
                        })
                        .isShowDoNotRemindAgainCheckBox(false)
                        .build();
            }
            exitDialog.show();
        }
    }

    /**
     * Built on first use and reused on later taps.
     */
    private void showMVPListDialog() {
        if (mvpListDialog == null) {
            mvpListDialog = new MVPListDialog(getContext());
        }
        mvpListDialog.show();
    }

    /**
     * denyClose is passed to the dialog: showStartPKAnimation passes true for the anchor, and the
     * punish text tap passes false. The dialog is skipped once the view is destroyed, and any
     * exception from building or showing it is swallowed.
     */
    final void showRecommendsDialog(boolean denyClose) {
        if (!isDestroyed) {
            try {
                if (recommendsDialog == null) {
                    recommendsDialog = new PKRecommendsDialog(getContext());
                }
                recommendsDialog.show(denyClose);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Puts every view back to its pre-match state; later animations start from here. Both vote
     * baselines become 0, the come-on loop and pending result message are dropped, and
     * countDownType is cleared.
     */
    private void resetViewStatus() {
        woFangVoteTemp = duiFangVoteTemp = 0;
        comeOnHandler.removeMessages(COME_ON_HANDLER_WHAT);
        // The info cards are moved 160 dp off screen on each side so showStartPKAnimation can
        // slide them back to 0.
        int translationX = ScreenUtil.dip2px(160);
        myUserInfoLayout.setTranslationX(-translationX);
        otherUserInfoLayout.setTranslationX(translationX);
        exitPKButton.setAlpha(0);
        exitPKButton.setVisibility(View.GONE);
        mvpListView.setAlpha(0);
        timeView.setVisibility(View.GONE);
        vsSmallView.setVisibility(View.GONE);
        woFangVoteView.setText("0");
        duiFangVoteView.setText("0");
        woFangMatchResultView.setImageBitmap(null);
        duiFangMatchResultView.setImageBitmap(null);
        // 0.5 shows an even split before any votes arrive.
        duelVoteView.setVoteRate(0.5f);
        punishTextView.setText(R.string.pk_recommends);
        setComeOnButtonVisibility(View.GONE);
        comeOnCount = 0;
        matchResultHandler.removeMessages(MATCH_RESULT_HANDLER_WHAT);
        fireworksView.setVisibility(View.GONE);
        isComeOnToMaxCount = false;
        // Clearing the type means showStartPKAnimation treats the match as in progress only if
        // startCountDown(COMPETING_TIME) is called during its 600 ms delay.
        countDownType = null;
    }

    /**
     * The come-on button and its heart wave are always shown or hidden together; the call does
     * nothing after the view is destroyed.
     */
    private void setComeOnButtonVisibility(int visibility) {
        if (!isDestroyed) {
            comeOnButton.setVisibility(visibility);
            heartWaveView.setVisibility(visibility);
        }
    }

    /**
     * Until initView has found all three views, the counts are only cached for initData. After
     * that, a side whose count rose animates the rise, a side whose count stayed the same or fell
     * is set at once, and the new count becomes that side's baseline. The bar always gets both raw
     * counts.
     */
    public void setVoteNumber(long woFangVote, long duiFangVote) {
        if (woFangVoteView != null && duiFangVoteView != null && duelVoteView != null) {
            if (woFangVote > woFangVoteTemp) {
                long number = woFangVote - woFangVoteTemp;
                setWoFangVoteNumberAnimator(woFangVote, number);
            } else {
                woFangVoteView.setText(String.valueOf(woFangVote));
            }
            woFangVoteTemp = woFangVote;
            if (duiFangVote > duiFangVoteTemp) {
                long number = duiFangVote - duiFangVoteTemp;
                setDuiFangVoteNumberAnimator(duiFangVote, number);
            } else {
                duiFangVoteView.setText(String.valueOf(duiFangVote));
            }
            duiFangVoteTemp = duiFangVote;
            duelVoteView.setVoteNumber(woFangVote, duiFangVote);
        } else {
            tempWoFangVote = woFangVote;
            tempDuiFangVote = duiFangVote;
        }
    }

    /**
     * Counts the displayed number up over the rise, from old count + 1 to the new count, in 800 ms
     * with deceleration. Example: baseline 100, new count 130 gives number 30, so the animator
     * runs 1 to 30 and the text goes 101, 102, … 130.
     */
    private void setWoFangVoteNumberAnimator(long woFangVote, long number) {
        int end = 0;
        // ValueAnimator.ofInt takes ints, so a larger rise is clamped; the last frame still shows
        // the exact new count.
        if (number > Integer.MAX_VALUE) {
            end = Integer.MAX_VALUE;
        } else {
            end = (int) number;
        }
        // Cancelling the running animator stops two listeners from writing to the same text view,
        // and the new animator starts from the current baseline.
        if (woFangVoteAnimator != null) {
            woFangVoteAnimator.cancel();
        }
        woFangVoteAnimator = ValueAnimator.ofInt(1, end);
        woFangVoteAnimator.setDuration(800);
        woFangVoteAnimator.setInterpolator(new DecelerateInterpolator());
        int finalEnd = end;
        woFangVoteAnimator.addUpdateListener(animation -> {
            long snum = woFangVote - finalEnd + (Integer) animation.getAnimatedValue();
            woFangVoteView.setText(String.valueOf(snum));
        });
        woFangVoteAnimator.start();
    }

    /**
     * Same count-up as the animator above, for the other side's counter: a rise of 30 from 100
     * shows 101 through 130 over 800 ms.
     */
    private void setDuiFangVoteNumberAnimator(long duiFangVote, long number) {
        int end = 0;
        if (number > Integer.MAX_VALUE) {
            end = Integer.MAX_VALUE;
        } else {
            end = (int) number;
        }
        if (duiFangVoteAnimator != null) {
            duiFangVoteAnimator.cancel();
        }
        duiFangVoteAnimator = ValueAnimator.ofInt(1, end);
        duiFangVoteAnimator.setDuration(800);
        duiFangVoteAnimator.setInterpolator(new DecelerateInterpolator());
        int finalEnd = end;
        duiFangVoteAnimator.addUpdateListener(animation -> {
            long snum = duiFangVote - finalEnd + (Integer) animation.getAnimatedValue();
            duiFangVoteView.setText(String.valueOf(snum));
        });
        duiFangVoteAnimator.start();
    }

    /**
     * 循环播放烟火动画，直到烟火视图不再可见
     */
    private void startFireworksAnimation() {
        // One cycle fades in over 720 ms, waits 480 ms, then fades out over 720 ms, so about 1.9 s
        // in all; setting the view to GONE ends the loop after the current cycle finishes.
        fireworksView.animate().alpha(1).setStartDelay(0).setDuration(720).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                fireworksView.animate().alpha(0).setStartDelay(480).setDuration(720).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (fireworksView.getVisibility() == View.VISIBLE) {
                            startFireworksAnimation();
                        }
                    }
                });
            }
        }).start();
    }


    /**
     * Plays the opening sequence after a 600 ms delay. Both info cards slide in over 200 ms; when
     * the other card lands, a 3000 ms VS animation plays. The cards then slide out by their own
     * width, and the post-animation controls appear. The name views are filled with the uid
     * arguments.
     */
    public void showStartPKAnimation(String myUid, String myAvatar, String otherUid, String otherAvatar, boolean rePK) {
        // Runs at once, so the cards sit off screen and countDownType is null before the delayed
        // block runs.
        resetViewStatus();
        startVSAnimationIsPlaying = true;
        contentView.postDelayed(() -> {
            myUserNicknameView.setText(myUid);
            myUserAvatarView.setImageURI(OtherUtils.getFileUrl(myAvatar));
            otherUserNicknameView.setText(otherUid);
            otherUserAvatarView.setImageURI(OtherUtils.getFileUrl(otherAvatar));
            // True only if startCountDown(COMPETING_TIME) was called during the 600 ms delay.
            // Viewers then get the come-on button and the flush loop, while the anchor's button
            // stays hidden. Fireworks start for everyone.
            if (countDownType == CountDownType.COMPETING_TIME) {
                if (!RoomController.getInstance().isAnchor()) {
                    comeOnHandler.sendEmptyMessageDelayed(COME_ON_HANDLER_WHAT, COME_ON_HANDLER_DELAY_MILLIS);
                    setComeOnButtonVisibility(View.VISIBLE);
                } else {
                    setComeOnButtonVisibility(View.GONE);
                }
                fireworksView.setVisibility(View.VISIBLE);
                startFireworksAnimation();
            } else {
                setComeOnButtonVisibility(View.GONE);
                fireworksView.setVisibility(View.GONE);
            }
            myUserInfoLayout.animate().setDuration(200).translationX(0).setListener(null).start();
            // The listener is set before translationX, but both apply to the same animation, so
            // the VS animation starts only when the other card is back at 0.
            otherUserInfoLayout.animate().setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    vSAnimationView.startVS(3000, () -> {
                        myUserInfoLayout.animate().setDuration(200).translationX(-myUserInfoLayout.getWidth()).setListener(null).start();
                        otherUserInfoLayout.animate().setDuration(200).translationX(otherUserInfoLayout.getWidth()).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Only the anchor gets the exit button fade-in, and the
                                // recommendations dialog is shown without a close option only for
                                // the first PK, not a rematch.
                                if (RoomController.getInstance().isAnchor()) {
                                    exitPKButton.animate().alpha(1).setDuration(200).setListener(null).start();
                                    if (!rePK) {
                                        showRecommendsDialog(true);
                                    }
                                }
                                mvpListView.animate().alpha(1).setDuration(200).setListener(null).start();
                                startVSAnimationIsPlaying = false;
                                // startCountDown hides the timer while this animation plays, so a
                                // countdown that is already running is made visible here.
                                if (currentTask != null) {
                                    timeView.setVisibility(View.VISIBLE);
                                    vsSmallView.setVisibility(countDownType == CountDownType.COMPETING_TIME ? View.VISIBLE : View.GONE);
                                }
                            }
                        }).start();
                    });
                }
            }).translationX(0).start();
        }, 600);
    }


    /**
     * Replaces any running countdown with a new one of length second, in seconds. The first tick
     * comes 1 s after the call and then one each second on the Timer thread, each lowering the
     * time by 1000 ms and posting the new text. Example: 90 shows 01:30 at once, 01:29 after a
     * second, and at 0 the task cancels itself and the listener is posted to run on the UI thread.
     */
    public void startCountDown(final CountDownType cd, final long second, OnCountDownEndListener onCountDownEndListener) {
        if (!isDestroyed) {
            final long countDown = second * 1000;
            countDownType = cd;
            final int hintResId;
            switch (cd) {
                // Punishment time hides the small VS badge and uses an 8 dp padding on both sides.
                case PUNISH_TIME:
                    hintResId = R.string.punish_time_hint_;
                    vsSmallView.setVisibility(View.GONE);
                    int padding = OtherUtils.dpToPx(8);
                    timeView.setPadding(padding, 0, padding, 0);
                    break;
                // Competing time shows the small VS badge and uses 38 dp of left padding.
                case COMPETING_TIME:
                    hintResId = R.string.pk_time_hint_;
                    vsSmallView.setVisibility(View.VISIBLE);
                    int padding1 = OtherUtils.dpToPx(8);
                    int padding2 = OtherUtils.dpToPx(30);
                    timeView.setPadding(padding2 + padding1, 0, padding1, 0);
                    break;
                default:
                    hintResId = 0;
                    break;

            }
            // Locks on the fragment, as the tick does when it clears currentTask, so the old task
            // is cancelled and unlinked before a new one is set.
            synchronized (this) {
                if (currentTask != null) {
                    currentTask.cancel();
                    currentTask = null;
                }
            }
            countDownTime = countDown;
            // Shows the full time right away, since the first tick only arrives a second later;
            // negative values are shown as 00:00.
            timeView.setText(getString(hintResId, format.format(new Date(this.countDownTime < 0 ? 0 : this.countDownTime))));
            // While the opening animation plays, the timer stays hidden; the animation's end
            // handler shows it if a task is still running.
            if (startVSAnimationIsPlaying) {
                timeView.setVisibility(View.GONE);
                vsSmallView.setVisibility(View.GONE);
            } else {
                timeView.setVisibility(View.VISIBLE);
                vsSmallView.setVisibility(countDownType == CountDownType.COMPETING_TIME ? View.VISIBLE : View.GONE);
            }
            currentTask = new TimerTask() {
                @Override
                public void run() {
                    if (!isDestroyed) {
                        countDownTime -= 1000;
                        // Reaching zero or below ends the task.
                        if (countDownTime <= 0) {
                            cancel();
                            synchronized (PKRoomFragment.this) {
                                // The identity check stops a task that finishes late from clearing
                                // a newer task that startCountDown has already set.
                                if (currentTask == this) {
                                    currentTask = null;
                                }
                            }
                            // The end listener is posted before the final text update, so it runs
                            // first on the UI thread.
                            timeView.post(() -> {
                                if (onCountDownEndListener != null) {
                                    onCountDownEndListener.onCountDownEnd();
                                }
                            });
                        }
                        // Text is set on the UI thread, where it reads countDownTime as it is when
                        // the post runs.
                        timeView.post(() -> {
                            if (!isDestroyed) {
                                timeView.setText(getString(hintResId, format.format(new Date(countDownTime < 0 ? 0 : countDownTime))));
                            }
                        });
                    } else {
                        // After teardown the task stops itself on its next tick.
                        cancel();
                        currentTask = null;
                    }
                }
            };
            timer.schedule(currentTask, 1000, 1000);
            // During competing time the exit button is made VISIBLE; it is still not usable until
            // its alpha is raised, as showExitDialog checks.
            exitPKButton.setVisibility(countDownType == CountDownType.COMPETING_TIME ? View.VISIBLE : View.GONE);
        }
    }

    public void startCountDown(final CountDownType cd, long second) {
        startCountDown(cd, second, null);

    }


    /**
     * The list is replaced and the adapter notified inside one UI-thread post, so the adapter
     * never sees a half-filled list.
     */
    public void setMvpListDatas(List<MVPUser> datas) {
        if (!isDestroyed) {
            contentView.post(() -> {
                mvpListDatas.clear();
                mvpListDatas.addAll(datas);
                Objects.requireNonNull(mvpListView.getAdapter()).notifyDataSetChanged();
            });
        }
    }

    private static final int MATCH_RESULT_HANDLER_WHAT = 200;
    /**
     * Runs 4 s after an animated result badge starts and replaces it with the plain victory image:
     * arg1 0 is our side, 1 is the other side, and any other value does nothing.
     */
    private Handler matchResultHandler = new Handler(msg -> {
        int resultType = msg.arg1;
        switch (resultType) {
            case 0:
                woFangMatchResultView.setImageResource(R.drawable.pk_vic);
                break;
            case 1:
                duiFangMatchResultView.setImageResource(R.drawable.pk_vic);
                break;
        }
        return true;
    });

    public void showMatchResultAnimation(MatchResult matchResult, boolean woFang) {
        showMatchResultAnimation(matchResult, woFang, null);
    }

    /**
     * Stops the come-on loop at once on the calling thread, then updates the badges on the UI
     * thread. VICTORY gives the other side the fail image and FAILURE gives our side the fail
     * image. For the winner, woFang true shows the plain victory image, while false plays the
     * animated drawable, swaps it for the plain image after 4 s and shows the punishment hint.
     * Only the DRAW branch calls endListener, 4 s after both draw images are set.
     */
    public void showMatchResultAnimation(MatchResult matchResult, boolean woFang, OnAnimationEndListener endListener) {
        comeOnHandler.removeMessages(COME_ON_HANDLER_WHAT);
        comeOnCount = 0;
        contentView.post(() -> {
            setComeOnButtonVisibility(View.GONE);
            fireworksView.setVisibility(View.GONE);
            switch (matchResult) {
                case VICTORY:
                    duiFangMatchResultView.setImageResource(R.drawable.pk_fail);
                    if (woFang) {
                        woFangMatchResultView.setImageResource(R.drawable.pk_vic);
                    } else {
                        woFangMatchResultView.setImageResource(R.drawable.sl_animation);
                        // The cast relies on R.drawable.sl_animation being an animation list.
                        AnimationDrawable animationDrawable = (AnimationDrawable) woFangMatchResultView.getDrawable();
                        animationDrawable.start();
                        // Dropping a pending swap first means an earlier result cannot overwrite
                        // this badge.
                        matchResultHandler.removeMessages(MATCH_RESULT_HANDLER_WHAT);
                        Message message = matchResultHandler.obtainMessage(MATCH_RESULT_HANDLER_WHAT, 0, 0);
                        matchResultHandler.sendMessageDelayed(message, 4000);
                        showPunishHint(matchResult);
                    }
                    break;
                case FAILURE:
                    woFangMatchResultView.setImageResource(R.drawable.pk_fail);
                    if (woFang) {
                        duiFangMatchResultView.setImageResource(R.drawable.pk_vic);
                    } else {
                        duiFangMatchResultView.setImageResource(R.drawable.sl_animation);
                        AnimationDrawable animationDrawable = (AnimationDrawable) duiFangMatchResultView.getDrawable();
                        animationDrawable.start();
                        matchResultHandler.removeMessages(MATCH_RESULT_HANDLER_WHAT);
                        Message message = matchResultHandler.obtainMessage(MATCH_RESULT_HANDLER_WHAT, 1, 0);
                        matchResultHandler.sendMessageDelayed(message, 4000);
                        showPunishHint(matchResult);
                    }
                    break;
                case DRAW:
                    woFangMatchResultView.setImageResource(R.drawable.pk_pj);
                    duiFangMatchResultView.setImageResource(R.drawable.pk_pj);
                    duiFangMatchResultView.postDelayed(() -> {
                        if (endListener != null) {
                            endListener.onAnimationEnd();
                        }
                    }, 4000);
                    break;
            }
        });
    }

    /**
     * Stops the come-on loop and fireworks. Only an anchor whose result is VICTORY gets the
     * punishment chooser, with its 30 s countdown; everyone else, including an anchor on FAILURE,
     * sees the waiting-for-winner text.
     */
    private void showPunishHint(MatchResult matchResult) {
        if (!isDestroyed) {
            contentView.post(() -> {
                setComeOnButtonVisibility(View.GONE);
                comeOnHandler.removeMessages(COME_ON_HANDLER_WHAT);
                comeOnCount = 0;
                fireworksView.setVisibility(View.GONE);
                if (RoomController.getInstance().isAnchor() && matchResult == MatchResult.VICTORY) {
                    if (choosePunishmentDialog == null) {
                        choosePunishmentDialog = new ChoosePunishmentDialog(getActivity());
                    }
                    choosePunishmentDialog.show(PUNISH_COUNTDOWN_TIME, true);
                    punishTextView.setText(R.string.pk_recommends);
                } else {
                    punishTextView.setText(R.string.waiting_winner_select_punish);
                }
            });
        }
    }

    /**
     * Shows the chosen punishment through the punish_ format string and stops the come-on loop and
     * fireworks.
     */
    public void updatePunishContent(String content) {
        if (!isDestroyed) {
            contentView.post(() -> {
                setComeOnButtonVisibility(View.GONE);
                comeOnHandler.removeMessages(COME_ON_HANDLER_WHAT);
                comeOnCount = 0;
                punishTextView.setText(getString(R.string.punish_, content));
                fireworksView.setVisibility(View.GONE);
            });
        }
    }

    /**
     * Empties the MVP list and resets all views on the UI thread; the null checks cover a call
     * that arrives before initView has set up the list.
     */
    public void pkEnd() {
        if (!isDestroyed) {
            contentView.post(() -> {
                mvpListDatas.clear();
                if (mvpListView != null && mvpListView.getAdapter() != null) {
                    mvpListView.getAdapter().notifyDataSetChanged();
                }
                resetViewStatus();
            });
        }
    }

    public DragonBall getDragonBall() {
        return dragonBall;
    }

    /**
     * MVP 列表适配器
     */
    private class MVPListAdapter extends RecyclerView.Adapter<MVPListViewHolder> {

        private LayoutInflater inflater = LayoutInflater.from(getContext());

        @Override
        public MVPListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.pk_ing_mvp_list_item, parent, false);
            return new MVPListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MVPListViewHolder holder, int position) {
            // Skips positions past the end of the list, which can happen briefly while the list is
            // being replaced.
            if (getItemCount() > position) {

                MVPUser anchorAdapter = mvpListDatas.get(position);
                // The first three places get rank badges.
                if (position == 0) {
                    holder.mIvRank.setImageResource(R.drawable.zhibojian_fans_first);
                }else if(position == 1){
                    holder.mIvRank.setImageResource(R.drawable.zhibojian_fans_second);
                }else if(position == 2){
                    holder.mIvRank.setImageResource(R.drawable.zhibojian_fans_third);
                }else{
                    // Clearing the badge matters because holders are reused; without it a holder
                    // that showed a top-three badge would keep it at a later position.
                    holder.mIvRank.setImageDrawable(null);
                }

                holder.avatarView.setImageURI(OtherUtils.getFileUrl(anchorAdapter.avatar));
            }
        }

        @Override
        public int getItemCount() {
            return mvpListDatas.size();
        }
    }

    /* 粉丝榜 */
    private class MVPListViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView avatarView;
        private ImageView mIvRank;

        private MVPListViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatar);
            mIvRank = itemView.findViewById(R.id.iv_rank);
            avatarView.setOnClickListener(view -> showMVPListDialog());
        }
    }

    /**
     * Chooses the timer's hint text, padding and VS badge, and whether the exit button and come-on
     * button are shown.
     */
    public enum CountDownType {
        COMPETING_TIME, PUNISH_TIME
    }

    /**
     * One entry of the MVP strip; only the avatar path is used, passed through
     * OtherUtils.getFileUrl when bound.
     */
    public static class MVPUser {
        public String avatar;

        public MVPUser(String avatar) {
            this.avatar = avatar;
        }
    }

    /**
     * Result from our side's point of view: VICTORY means our side won, FAILURE means the other
     * side won.
     */
    public enum MatchResult {
        VICTORY, FAILURE, DRAW
    }

    /**
     * Called by showMatchResultAnimation only in the DRAW branch, 4 s after the draw images are
     * set.
     */
    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    /**
     * Posted to the UI thread once a countdown reaches zero; it is not called when a countdown is
     * replaced or stopped by teardown.
     */
    public interface OnCountDownEndListener {
        void onCountDownEnd();
    }

    /**
     * Gives the helper a reference to this fragment through setPkRoomFragment; the helper must not
     * be null.
     */
    public void setBaseRoomHelper(BaseRoomHelper baseRoomHelper) {
        baseRoomHelper.setPkRoomFragment(this);
    }
}
