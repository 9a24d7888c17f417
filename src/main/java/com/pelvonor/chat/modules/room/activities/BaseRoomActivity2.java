/*
 * Full-screen room viewer that opens by growing the content from a tapped view's screen rectangle,
 * then lets the user drag vertically to switch to a previous or next room. Rooms are held in
 * roomSlideBeans, with roomSlideIndex marking the one on screen. When a drag starts at either end
 * of that list, getSlideRoom asks the server for another room and inserts it at the front or
 * appends it. The gesture layout reports states: 1 prepares the neighbour covers, 2 moves the
 * content and both covers by the drag offset, and 0 runs sliding to finish or undo the switch.
 * Gestures are disabled during the entry and switch animations and re-enabled once a room is
 * settled. When launched from another task, that task and this one trade places in the recent-apps
 * list, and back moves the caller's task to the front.
 */
package com.pelvonor.chat.modules.room.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.BaseRoomActivityGestureLayout;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.RoomSlideBean;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.common.log.Log;

import java.util.ArrayList;
import java.util.List;

public class BaseRoomActivity2 extends AppCompatActivity {

    /**
     * Rooms the user can slide between, ordered from previous (top) to next (bottom); parseIntent
     * resets it to the single opened room, and getSlideRoom results are inserted at index 0 or
     * appended.
     */
    private List<RoomSlideBean> roomSlideBeans = new ArrayList<>();
    /**
     * Position in roomSlideBeans of the room on screen; an insert at the front shifts it up by one
     * so it still points at the same room.
     */
    private int roomSlideIndex = 0;

    /**
     * Measured cover height, read once after the first layout pass; it is 0 until then.
     */
    private int screenHeight;
    private SimpleDraweeView coverView;
    private SimpleDraweeView prevCoverView;
    private SimpleDraweeView nextCoverView;
    private View contentLayout;
    private BaseRoomActivityGestureLayout gestureLayout;

    /**
     * Task id of the launching activity, stored only when it differs from this activity's task; it
     * stays 0 until an intent names such a task.
     */
    private int fromTaskId;
    private String roomId;
    /**
     * Set while a getSlideRoom request for that end of the list is in flight; the switch
     * animations then leave the index alone and let the response apply the switch.
     */
    private boolean requestingPrevRoomSlideBean;
    private boolean requestingNextRoomSlideBean;
    /**
     * -1 while a drag is in progress, 0 after a switch toward the previous room has finished
     * animating, 1 after one toward the next room; a late getSlideRoom response reads it to decide
     * whether to move onto the room it fetched.
     */
    private int isAnimationEnd;
    private ActivityManager am;

    /**
     * When targetView is given, its on-screen position and size are passed so parseIntent can grow
     * the content from that rectangle; the caller's task id lets back return to that task.
     */
    public static void toBaseRoomActivity(Activity activity, String roomId, String roomCover, String enterCover, View targetView) {
        Intent intent = new Intent(activity, BaseRoomActivity2.class)
                .putExtra("roomId", roomId)
                .putExtra("roomCover", roomCover)
                .putExtra("enterCover", enterCover)
                .putExtra("fromTaskId", activity.getTaskId());
        if (targetView != null) {
            int[] location = new int[2];
            targetView.getLocationOnScreen(location);
            intent.putExtra("tX", location[0])
                    .putExtra("tY", location[1])
                    .putExtra("tW", targetView.getWidth())
                    .putExtra("tH", targetView.getHeight());
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_room2);
        setWindowAttributes();
        am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // initView must run before parseIntent, which uses the views it looks up.
        initView();
        parseIntent(getIntent());
    }

    private void initView() {
        coverView = findViewById(R.id.cover);
        coverView.setOnClickListener(v -> {
            Log.d("BaseRoomActivity","onClick");
        });
        prevCoverView = findViewById(R.id.prevCover);
        nextCoverView = findViewById(R.id.nextCover);
        // Deferred until after layout so the measured height is known; the previous cover is
        // parked one screen above and the next one screen below.
        coverView.post(() -> {
            screenHeight = coverView.getMeasuredHeight();
            prevCoverView.setTranslationY(-screenHeight);
            nextCoverView.setTranslationY(screenHeight);
        });

        contentLayout = findViewById(R.id.contentLayout);
        gestureLayout = findViewById(R.id.gestureLayout);
        // Other state values are ignored.
        gestureLayout.setOnGestureSlidingListener((offset, state) -> {
            switch (state) {
                case 0:
                    sliding();
                    break;
                case 2:
                    // All three views move by the same offset, so a neighbour cover enters from
                    // the edge the content leaves; with offset 300 the previous cover sits at
                    // -screenHeight + 300.
                    contentLayout.setTranslationY(offset);
                    prevCoverView.setTranslationY(-screenHeight + offset);
                    nextCoverView.setTranslationY(+screenHeight + offset);
                    break;
                case 1:
                    // Preload the neighbouring room covers, fetching a new room at either end of the list
                    isAnimationEnd = -1;
                    // With no previous room yet, for example a list [A] at index 0, a fetched B
                    // makes the list [B, A] and the index 1, so A stays current and the previous
                    // cover shows B.
                    if (roomSlideIndex == 0) {
                        requestingPrevRoomSlideBean = true;
                        getSlideRoom(roomSlideBean -> {
                            if (roomSlideBean != null) {
                                roomSlideBeans.add(0, roomSlideBean);
                                roomSlideIndex++;
                                prevCoverView.setImageURI(OtherUtils.getFileUrl(roomSlideBeans.get(roomSlideIndex - 1).getRoom_enter_cover()));
                                // A switch toward the previous room finished while this request
                                // was pending, so step onto the new room now.
                                if (isAnimationEnd == 0) {
                                    roomSlideIndex--;
                                    roomId = roomSlideBean.getId();
                                    getVideoStream();
                                }
                            }
                            // Cleared on every response, including failures, since getSlideRoom
                            // calls its listener on both the success and the error path.
                            requestingPrevRoomSlideBean = false;
                        });
                    } else {
                        prevCoverView.setImageURI(OtherUtils.getFileUrl(roomSlideBeans.get(roomSlideIndex - 1).getRoom_enter_cover()));
                    }
                    // At the bottom of the list, fetch a room to append; with a single room, both
                    // this fetch and the one for the front run.
                    if (roomSlideIndex == roomSlideBeans.size() - 1) {
                        requestingNextRoomSlideBean = true;
                        getSlideRoom(roomSlideBean -> {
                            if (roomSlideBean != null) {
                                roomSlideBeans.add(roomSlideBean);
                                nextCoverView.setImageURI(OtherUtils.getFileUrl(roomSlideBeans.get(roomSlideIndex + 1).getRoom_enter_cover()));
                                // Mirrors the previous-room case: a switch toward the next room
                                // already finished while waiting.
                                if (isAnimationEnd == 1) {
                                    roomSlideIndex++;
                                    roomId = roomSlideBean.getId();
                                    getVideoStream();
                                }
                            }
                            requestingNextRoomSlideBean = false;
                        });
                    } else {
                        nextCoverView.setImageURI(OtherUtils.getFileUrl(roomSlideBeans.get(roomSlideIndex + 1).getRoom_enter_cover()));
                    }
                    break;
            }
        });
    }

    /**
     * Gestures stay disabled until the chosen animation ends.
     */
    private void sliding() {
        gestureLayout.setEnabled(false);
        float translationY = contentLayout.getTranslationY();
        // A drag of a quarter of the screen height or more switches rooms; anything shorter
        // springs back. A positive translation means a drag down, toward the previous room.
        if (Math.abs(translationY) >= screenHeight / 4) {
            if (translationY > 0) {
                contentLayout.animate()
                        .translationY(screenHeight)
                        .setDuration(200)
                        .start();
                // The previous cover slides in to fill the screen while the content leaves through
                // the bottom, both over 200 ms.
                prevCoverView.animate()
                        .translationY(0)
                        .setDuration(200)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                contentLayout.setTranslationY(0);
                                nextCoverView.setTranslationY(screenHeight);
                                gestureLayout.setEnabled(true);
                                // While the request is still pending neither branch runs and the
                                // covers stay put; the fetch callback applies the switch once it
                                // sees isAnimationEnd 0.
                                if (!requestingPrevRoomSlideBean && roomSlideIndex > 0) {
                                    roomSlideIndex--;
                                    RoomSlideBean roomSlideBean = roomSlideBeans.get(roomSlideIndex);
                                    roomId = roomSlideBean.getId();
                                    getVideoStream();
                                } else if (!requestingPrevRoomSlideBean) {
                                    resetCovers();
                                }
                                // Set after the checks so a response that arrives later knows
                                // which way this drag ended.
                                isAnimationEnd = 0;
                            }
                        })
                        .start();
            } else {
                contentLayout.animate()
                        .translationY(-screenHeight)
                        .setDuration(200)
                        .start();
                nextCoverView.animate()
                        .translationY(0)
                        .setDuration(200)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                contentLayout.setTranslationY(0);
                                prevCoverView.setTranslationY(-screenHeight);
                                gestureLayout.setEnabled(true);
                                // Same rule as the downward case, using the next room and
                                // isAnimationEnd 1.
                                if (!requestingNextRoomSlideBean && roomSlideIndex < roomSlideBeans.size() - 1) {
                                    roomSlideIndex++;
                                    RoomSlideBean roomSlideBean = roomSlideBeans.get(roomSlideIndex);
                                    roomId = roomSlideBean.getId();
                                    getVideoStream();
                                } else if (!requestingNextRoomSlideBean) {
                                    resetCovers();
                                }
                                isAnimationEnd = 1;
                            }
                        })
                        .start();
            }
        } else {
            contentLayout.animate()
                    .translationY(0)
                    .setDuration(200)
                    .start();
            // setListener(null) clears the listener left from an earlier switch toward the
            // previous room, since a ViewPropertyAnimator keeps its listener across animations;
            // without it that switch logic would run again here.
            prevCoverView.animate()
                    .translationY(-screenHeight)
                    .setDuration(200)
                    .setListener(null)
                    .start();
            // Re-enabling hangs on this animation, whose listener replaces any left from a switch
            // toward the next room.
            nextCoverView.animate()
                    .translationY(screenHeight)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            gestureLayout.setEnabled(true);
                        }
                    })
                    .start();
        }
    }

    /**
     * Cancels first so a running animation cannot overwrite the rest positions set right after.
     */
    private void resetCovers() {
        contentLayout.animate().cancel();
        prevCoverView.animate().cancel();
        nextCoverView.animate().cancel();
        contentLayout.setTranslationY(0);
        prevCoverView.setTranslationY(-screenHeight);
        nextCoverView.setTranslationY(screenHeight);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch of the running activity replays the whole entry, resetting the room list.
        parseIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // When the launcher ran in another task, this activity is not finished; that task is moved
        // to the front with no transition.
        if (fromTaskId > 0) {
            am.moveTaskToFront(fromTaskId, ActivityManager.MOVE_TASK_WITH_HOME);
            overridePendingTransition(0, 0);
        } else {
            super.onBackPressed();
        }
        // Hides this task from recents and shows the caller's again, the reverse of the call in
        // parseIntent.
        updateRecents(true);
    }

    private void parseIntent(Intent intent) {
        // Defaulting to this task's id means a missing extra, or a launch from within this task,
        // leaves the stored id unchanged.
        int fromTaskId = intent.getIntExtra("fromTaskId", this.getTaskId());
        if (fromTaskId != this.getTaskId()) {
            this.fromTaskId = fromTaskId;
        }

        // Shows this task in recents and hides the caller's while the room is open.
        updateRecents(false);

        overridePendingTransition(0, 0);

        String roomId = intent.getStringExtra("roomId");
        // Without a room id there is nothing to show, so the screen leaves through the back path.
        if (roomId == null) {
            onBackPressed();
            return;
        }
        // Stays disabled until the entry finishes and a room is settled.
        gestureLayout.setEnabled(false);

        String roomCover = intent.getStringExtra("roomCover");
        coverView.setImageURI(OtherUtils.getFileUrl(roomCover));
        coverView.setVisibility(View.VISIBLE);

        roomSlideBeans.clear();
        roomSlideBeans.add(new RoomSlideBean(roomId, roomCover, "ok"));
        roomSlideIndex = 0;

        int startX = intent.getIntExtra("tX", 0);
        int startY = intent.getIntExtra("tY", 0);
        int startWidth = intent.getIntExtra("tW", 0);
        int startHeight = intent.getIntExtra("tH", 0);
        // No source rectangle was passed, so the room loads at once without the grow animation.
        if (startWidth == 0 || startHeight == 0) {
            this.roomId = roomId;
            getVideoStream();
            return;
        }
        int containerWidth = getResources().getDisplayMetrics().widthPixels;
        int containerHeight = getResources().getDisplayMetrics().heightPixels;
        // The start state maps the full-screen content onto the source view, scaling about the
        // default centre pivot: a 1080x2160 screen and a 540x720 view at (40, 400) give scales 0.5
        // and 0.333, translationX 40 - 270 = -230 and translationY 400 - 720 = -320.
        final float finalScaleX = (float) startWidth / containerWidth;
        final float finalScaleY = (float) startHeight / containerHeight;
        final float finalTranslationX = startX - (containerWidth - startWidth) / 2f;
        final float finalTranslationY = startY - (containerHeight - startHeight) / 2f;
        contentLayout.setScaleX(finalScaleX);
        contentLayout.setScaleY(finalScaleY);
        contentLayout.setTranslationX(finalTranslationX);
        contentLayout.setTranslationY(finalTranslationY);

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setDuration(200);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        // Blends linearly from the start state to identity; the decelerate interpolator makes the
        // fraction rise fast at first and slow toward 1.
        valueAnimator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            contentLayout.setScaleX(finalScaleX + fraction * (1 - finalScaleX));
            contentLayout.setScaleY(finalScaleY + fraction * (1 - finalScaleY));
            contentLayout.setTranslationX(finalTranslationX - fraction * finalTranslationX);
            contentLayout.setTranslationY(finalTranslationY - fraction * finalTranslationY);
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                contentLayout.setTranslationX(0);
                contentLayout.setTranslationY(0);
                contentLayout.setScaleX(1);
                contentLayout.setScaleY(1);
                // Compares the room id from this intent with the one already shown; when they
                // match, as when the same room is opened again, only the cover is hidden and
                // gestures are re-enabled.
                if (!roomId.equals(BaseRoomActivity2.this.roomId)) {
                    BaseRoomActivity2.this.roomId = roomId;
                    getVideoStream();
                } else {
                    gestureLayout.setEnabled(true);
                    coverView.setVisibility(View.GONE);
                }
            }
        });
        valueAnimator.start();
    }

    private void getVideoStream() {
        // the room at roomId is shown: its cover goes and the next drag may start
        coverView.setVisibility(View.GONE);
        gestureLayout.setEnabled(true);
    }

    /**
     * Does nothing when listener is null. Otherwise it asks for a room adjacent to the roomId
     * field as read at call time, then calls the listener with the parsed room, or with null when
     * showErrorCode flags the response or the request fails.
     */
    private void getSlideRoom(GetSlideRoomResponseListener listener) {
        if (listener != null) {
            String requestUrl = ApiUtils.getApiRoomNext("&id=" + roomId);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(requestUrl, null, response -> {
                if (!MySingleton.showErrorCode(BaseRoomActivity2.this, response)) {
                    RoomSlideBean slideBean = JSONUtil.fromJSON(response, RoomSlideBean.class);
                    listener.onResponse(slideBean);
                } else {
                    listener.onResponse(null);
                }
            }, error -> {
                MySingleton.showVolleyError(BaseRoomActivity2.this, error);
                listener.onResponse(null);
            });
            // 5000 ms initial timeout, up to 3 retries (at most 4 attempts), backoff multiplier 1.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            MySingleton.getInstance().addToRequestQueue(jsonObjectRequest);
        }
    }

    /**
     * Among this app's tasks, the caller's task gets !exclude and this task gets exclude; any
     * other task is untouched. So true hides this task and shows the caller's, and false does the
     * reverse. Runs only on API 21 and above.
     */
    private void updateRecents(boolean exclude) {
        if (Build.VERSION.SDK_INT >= 21) {
            List<ActivityManager.AppTask> appTasks = am.getAppTasks();
            for (ActivityManager.AppTask appTask : appTasks) {
                int taskId = appTask.getTaskInfo().id;
                if (taskId == fromTaskId) {
                    appTask.setExcludeFromRecents(!exclude);
                } else if (taskId == getTaskId()) {
                    appTask.setExcludeFromRecents(exclude);
                }
            }
        }
    }

    /**
     * Content is laid out behind the status bar: on API 21+ the bar is transparent and drawn by
     * the app, with light-status-bar icons on 23+; on 19 and 20 the bar is translucent.
     */
    private void setWindowAttributes() {
        if (Build.VERSION.SDK_INT >= 19) {
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                if (Build.VERSION.SDK_INT >= 23) {
                    // This call replaces the flags set just above, so the layout flags are
                    // repeated alongside SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    /**
     * Receives the fetched room, or null on any failure.
     */
    private interface GetSlideRoomResponseListener {
        void onResponse(RoomSlideBean roomSlideBean);
    }
}
