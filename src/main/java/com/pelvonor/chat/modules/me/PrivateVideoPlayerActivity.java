/*
 * Plays a single Video full screen in a looping PLDroid texture view, with a seek bar, a
 * play/pause toggle and optional like/dislike controls. onCreate reads the video, its list
 * position and the showLikeLayout flag from the Intent. initView then wires the views and player
 * listeners, and initData loads the cover image and only after that starts playback. The player's
 * info listener keeps the time labels and seek bar up to date. dispatchTouchEvent and
 * autoHideControllerHandler share message code 200: a touch shows the top bar and controller, and
 * they fade out two seconds later. like() and dislike() send Volley requests and write the
 * returned counts into the shared video object, which onBackPressed hands back to the caller as
 * the result.
 */
package com.pelvonor.chat.modules.me;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.pelvonor.chat.AppHelper;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.base.RootActivity;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.Video;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

import java.io.File;
import java.util.Locale;

/**
 * 视频播放页面
 **/
public class PrivateVideoPlayerActivity extends BaseActivity {
    /**
     * Taken from the Intent. like() and dislike() update its like, like_count and dislike_count
     * fields in place, and onBackPressed returns it in the result.
     */
    private Video video;
    /**
     * Passed back unchanged in the result Intent.
     */
    private int position;
    private PLVideoTextureView videoView;
    private SeekBar seekBar;
    /**
     * True while the user drags the seek bar; the info listener skips its label and progress
     * updates during that time so they do not move the thumb under the finger.
     */
    private boolean startTrackingTouch;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageView playPauseButton;

    private View topBar;
    private View controller;
    /**
     * Handles message 200, which is posted two seconds after the last touch or after the first
     * playback event. Each bar's running animation is cancelled, the bar fades to alpha 0 over 200
     * ms, and it is set GONE when the fade ends, so dispatchTouchEvent's visibility check will
     * fade it back in.
     */
    private Handler autoHideControllerHandler = new Handler(msg -> {
        topBar.animate().cancel();
        topBar.animate().alpha(0).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                topBar.setVisibility(View.GONE);
            }
        }).start();
        controller.animate().cancel();
        controller.animate().alpha(0).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                controller.setVisibility(View.GONE);
            }
        }).start();
        // Returning true marks the message as handled, so the Handler does nothing further with
        // it.
        return true;
    });

    private ImageView coverView;

    //赞操作
    private SimpleDraweeView likeStatusView; //赞图标
    private TextView likeCountView; //赞数
    //踩操作
    private ImageView dislikeStatusView; //踩
    private TextView dislikeCountView; //踩
    private Typeface typeface;
    /**
     * Comes from the Intent; when false, initData hides the whole like layout and never fills the
     * counts.
     */
    private boolean showLikeLayout;
    /**
     * Set only when onPause stopped a video that was playing, so onResume restarts playback only
     * in that case and leaves a video the user paused still paused.
     */
    private boolean pausedInBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        custom_status_bar = false;
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        Intent intent = getIntent();
        video = (Video) intent.getSerializableExtra("video");
        position = intent.getIntExtra("position", 0);
        showLikeLayout = intent.getBooleanExtra("showLikeLayout", false);
        // Without a video there is nothing to play, so the activity finishes before any layout or
        // player exists; the null checks on videoView in onPause and onDestroy cover this path.
        if (video == null) {
            supportFinishAfterTransition();
            return;
        }
        setWindowAttributes();
        setStatusBarIconAndTextStyle(RootActivity.StatusBarIconAndTextStyle.LIGHT);
        setContentView(R.layout.activity_private_video_player);
        mainView.setFitsSystemWindows(false);

        // Loaded before initView, which applies it to the two count views.
        typeface = Typeface.createFromAsset(getAssets(), "DINCondensedBold.woff.ttf");

        initView();
        initData();
    }

    @Override
    public void onBackPressed() {
        // Returns the video, including any like changes made on this screen, and the position it
        // arrived with.
        Intent data = new Intent();
        data.putExtra("video", video);
        data.putExtra("position", position);
        setResult(RESULT_OK, data);

        // Playback is stopped and the cover image shown again before the activity closes.
        videoView.stopPlayback();
        coverView.setVisibility(View.VISIBLE);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            pausedInBackground = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null && pausedInBackground) {
            pausedInBackground = false;
            videoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    /**
     * These status bar overrides are empty, so any calls made through them have no effect here;
     * onCreate styles the window through setWindowAttributes and setStatusBarIconAndTextStyle
     * instead.
     */
    @Override
    public void hideStatusBar() {

    }

    @Override
    public void showStatusBar() {

    }

    @Override
    public void setStatusBarStyle(int themeMode, boolean padding, boolean immersive) {

    }

    @Override
    protected void initStatusBar() {

    }

    @Override
    public void setStatusBarColor(int color) {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch anywhere on the screen cancels the pending hide, fades in any hidden bar and
        // re-arms the two-second hide; the event is still passed on to the views.
        autoHideControllerHandler.removeMessages(200);

        if (topBar.getVisibility() != View.VISIBLE) {
            topBar.animate().cancel();
            topBar.setVisibility(View.VISIBLE);
            // setListener(null) drops the hide listener left over from the fade-out, so the end of
            // this fade-in does not set the bar GONE again.
            topBar.animate().alpha(1.0f).setDuration(200).setInterpolator(new DecelerateInterpolator()).setListener(null).start();
        }
        if (controller.getVisibility() != View.VISIBLE) {
            controller.animate().cancel();
            controller.setVisibility(View.VISIBLE);
            controller.animate().alpha(1.0f).setDuration(200).setInterpolator(new DecelerateInterpolator()).setListener(null).start();
        }

        autoHideControllerHandler.sendEmptyMessageDelayed(200, 2 * 1000);
        return super.dispatchTouchEvent(ev);
    }

    private void initData() {
        // Playback starts only after the cover load ends, whether it succeeds or fails, so a
        // loaded cover is already in coverView when the video begins; a cancelled load starts
        // nothing.
        ImageLoader.getInstance().loadImage(OtherUtils.getFileUrl(video.getCover_filename()), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                videoView.setVideoPath(getFullUri(video.filename));
                videoView.start();
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                coverView.setImageBitmap(bitmap);
                videoView.setVideoPath(getFullUri(video.filename));
                videoView.start();
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });

        if (!showLikeLayout) {
            findViewById(R.id.likeLayout).setVisibility(View.GONE);
        } else {
            likeCountView.setText(String.valueOf(video.like_count));
            dislikeCountView.setText(String.valueOf(video.dislike_count));
            // Any other value shows both icons unselected. The Fresco controller is cleared in
            // each case so that a static drawable replaces any running like animation.
            switch (video.like) {     //用户点赞值 1:赞 2:踩
                case 1:  //赞
                    likeStatusView.setController(null);
                    likeStatusView.setImageResource(R.drawable.fabulous_press);
                    dislikeStatusView.setImageResource(R.drawable.tread_noraml);
                    break;
                case 2:   //踩
                    likeStatusView.setController(null);
                    likeStatusView.setImageResource(R.drawable.fabulous_normal);
                    dislikeStatusView.setImageResource(R.drawable.tread_press);
                    break;
                default:
                    likeStatusView.setController(null);
                    likeStatusView.setImageResource(R.drawable.fabulous_normal);
                    dislikeStatusView.setImageResource(R.drawable.tread_noraml);
                    break;
            }
        }
    }

    private void initView() {
        // On API 19 and up, the topLine spacer is given the status bar's height so the top bar
        // sits below it.
        if (Build.VERSION.SDK_INT >= 19) {
            View topLine = findViewById(R.id.topLine);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) topLine.getLayoutParams();
            params.height = OtherUtils.getStatusBarHeight(this);
            topLine.setLayoutParams(params);
        }
        findViewById(R.id.backButton).setOnClickListener(v -> onBackPressed());

        coverView = findViewById(R.id.cover);

        likeCountView = findViewById(R.id.likeCount);
        likeCountView.setTypeface(typeface);
        likeStatusView = findViewById(R.id.likeStatusView);
        dislikeCountView = findViewById(R.id.dislikeCount);
        dislikeCountView.setTypeface(typeface);
        dislikeStatusView = findViewById(R.id.dislikeStatusView);

        findViewById(R.id.likeClickView).setOnClickListener(v -> like());
        findViewById(R.id.dislikeClickView).setOnClickListener(v -> dislike());

        topBar = findViewById(R.id.topBar);
        controller = findViewById(R.id.controllerLayout);

        // On API 21 and up, getRealSize gives the full physical display height; older versions
        // fall back to heightPixels. The video view is then sized to that height and the display
        // width, set to fill its parent, looped, and given loadingView as its buffering indicator.
        int height;
        if (Build.VERSION.SDK_INT >= 21) {
            Point point = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(point);
            height = point.y;
        } else {
            height = getResources().getDisplayMetrics().heightPixels;
        }
        videoView = findViewById(R.id.videoView);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) videoView.getLayoutParams();
        params.width = getResources().getDisplayMetrics().widthPixels;
        params.height = height;
        videoView.setLayoutParams(params);
        videoView.setAVOptions(createAVOptions());
        videoView.setDisplayAspectRatio(PLVideoTextureView.ASPECT_RATIO_PAVED_PARENT);
        videoView.setLooping(true);
        videoView.setBufferingIndicator(findViewById(R.id.loadingView));

        // Only event 10004 is handled. The first time it arrives while the cover is showing, the
        // cover is hidden, the button switches to sm_zt and the auto-hide timer starts. After
        // that, each event refreshes the labels and seek bar unless the user is dragging.
        videoView.setOnInfoListener((what, extra) -> {
            switch (what) {
                case 10004:
                    if (coverView.getVisibility() == View.VISIBLE) {
                        playPauseButton.setImageResource(R.drawable.sm_zt);
                        coverView.setVisibility(View.GONE);
                        autoHideControllerHandler.removeMessages(200);
                        autoHideControllerHandler.sendEmptyMessageDelayed(200, 2 * 1000);
                    }

                    if (!startTrackingTouch) {
                        long duration = videoView.getDuration();
                        // The total time is written only once the player reports a positive
                        // duration.
                        if (duration > 0) {
                            totalTimeView.setText(generateTime(duration));
                        }

                        long currentPosition = videoView.getCurrentPosition();
                        currentTimeView.setText(generateTime(currentPosition));

                        // Progress is a percentage, raised by 5 when above 90 and capped at 100.
                        // For example, 30,000 of 60,000 ms gives 50; 46,000 of 50,000 gives 92,
                        // shown as 97; and 49,000 of 50,000 gives 98, shown as 100.
                        int progress = (int) ((currentPosition / (float) duration) * 100);
                        if (progress > 90) {
                            progress += 5;
                            if (progress > 100) {
                                progress = 100;
                            }
                        }
                        seekBar.setProgress(progress);
                    }
                    break;
            }
        });
        // Any player error stops playback and leaves through onBackPressed, so the caller still
        // receives the video and position result.
        videoView.setOnErrorListener(what -> {
            videoView.stopPlayback();
            onBackPressed();
            return true;
        });
        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging pauses the video; onStopTrackingTouch starts it again.
                startTrackingTouch = true;
                videoView.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                startTrackingTouch = false;

                // Maps the 0-100 progress back to milliseconds, so progress 25 of a 200,000 ms
                // video seeks to 50,000 ms. The time label is updated at once rather than waiting
                // for the next info event.
                long seekTo = (long) (videoView.getDuration() * (seekBar.getProgress() / 100f));
                currentTimeView.setText(generateTime(seekTo));

                videoView.start();
                videoView.seekTo(seekTo);
            }
        });
        currentTimeView = findViewById(R.id.currentTime);
        totalTimeView = findViewById(R.id.totalTime);
        playPauseButton = findViewById(R.id.playPauseButton);
        // sm_bf is shown while paused and sm_zt while playing, the same icon the info listener
        // sets when playback first appears.
        playPauseButton.setOnClickListener(v -> {
            if (videoView.isPlaying()) {
                playPauseButton.setImageResource(R.drawable.sm_bf);
                videoView.pause();
            } else {
                playPauseButton.setImageResource(R.drawable.sm_zt);
                videoView.start();
            }
        });
    }

    /**
     * Converts milliseconds to MM:SS, or to HH:MM:SS from one hour up. time / 1000 is integer
     * division, so 125,000 ms gives 125 s and "02:05", and 3,725,000 ms gives "01:02:05".
     * Locale.US keeps the digits ASCII.
     */
    private static String generateTime(long time) {
        int totalSeconds = (int) (time / 1000 + 0.5f);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.US, "%02d:%02d", minutes, seconds);
        }
    }

    private AVOptions createAVOptions() {
        AVOptions options = new AVOptions();

        // The player gives up preparing after 10,000 ms; the other keys are handed to the player
        // as plain integer settings.
        options.setInteger(AVOptions.KEY_PREPARE_TIMEOUT, 10 * 1000);
        options.setInteger(AVOptions.KEY_LIVE_STREAMING, 0);
        options.setInteger(AVOptions.KEY_MEDIACODEC, 0);
        options.setInteger(AVOptions.KEY_PREFER_FORMAT, 2);
        options.setInteger(AVOptions.KEY_LOG_LEVEL, 5);

        return options;
    }

    private String getFullUri(String filename) {
        String fullPath = AppHelper.getLBVideoCachePathDir() + File.separator + filename;
        File file = new File(fullPath);
        if (file.exists()) {
            return "file://" + fullPath;
        } else {
            return ApiUtils.getFileDomain() + filename;
        }
    }

    //发起喜欢请求
    private void like() {
        // The loading popup shown here is hidden by both the response callback and the error
        // callback.
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this);
        String url = "&id=" + video.id;
        url = ApiUtils.getApiVideoLike(url);
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                response -> {
                    // The response is applied only when showErrorCode returns false. optInt keeps
                    // the video's current value for any field the response lacks.
                    if (!MySingleton.showErrorCode(this, response)) {
                        video.like_count = response.optInt("like_count", video.like_count);
                        video.dislike_count = response.optInt("dislike_count", video.dislike_count);
                        video.like = response.optInt("like", video.like);
                        // A like value of 1 plays like_animation in likeStatusView, and any other
                        // value plays cancel_like_animation; both are addressed as res URIs built
                        // from the drawable id, and setOldController lets Fresco reuse the current
                        // controller.
                        if (video.like == 1) {
                            AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder()
                                    .setUri(new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.like_animation)).build())
                                    .setAutoPlayAnimations(true)
                                    .setOldController(likeStatusView.getController())
                                    .build();
                            likeStatusView.setController(draweeController);
                        } else {
                            AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder()
                                    .setUri(new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.cancel_like_animation)).build())
                                    .setAutoPlayAnimations(true)
                                    .setOldController(likeStatusView.getController())
                                    .build();
                            likeStatusView.setController(draweeController);
                        }
                        // After a like response, the dislike icon is always drawn unselected.
                        dislikeStatusView.setImageResource(R.drawable.tread_noraml);
                        likeCountView.setText(String.valueOf(video.like_count));
                        dislikeCountView.setText(String.valueOf(video.dislike_count));
                    }
                    PopLoading.getInstance().hide(this);
                },
                error -> {
                    PopLoading.getInstance().hide(this);
                    MySingleton.showVolleyError(this, error);
                });

        // The timeout is 5,000 ms with up to 3 retries, and Volley's backoff multiplier of 1.0
        // doubles the timeout on each retry: 5,000, 10,000, 20,000, then 40,000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, (float) 1.0));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    //发起踩请求
    private void dislike() {
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this);
        String url = "&id=" + video.id;
        url = ApiUtils.getApiVideoDislike(url);
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                response -> {
                    if (!MySingleton.showErrorCode(this, response)) {
                        video.like_count = response.optInt("like_count", video.like_count);
                        video.dislike_count = response.optInt("dislike_count", video.dislike_count);
                        video.like = response.optInt("like", video.like);
                        // The dislike icon follows the returned like value, pressed for 2 and
                        // normal for anything else. The like icon is always reset to its static
                        // unselected drawable.
                        if (video.like == 2) {
                            dislikeStatusView.setImageResource(R.drawable.tread_press);
                        } else {
                            dislikeStatusView.setImageResource(R.drawable.tread_noraml);
                        }
                        likeStatusView.setController(null);
                        likeStatusView.setImageResource(R.drawable.fabulous_normal);
                        likeCountView.setText(String.valueOf(video.like_count));
                        dislikeCountView.setText(String.valueOf(video.dislike_count));
                    }
                    PopLoading.getInstance().hide(this);
                },
                error -> {
                    PopLoading.getInstance().hide(this);
                    MySingleton.showVolleyError(this, error);
                });

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, (float) 1.0));
        MySingleton.getInstance().getRequestQueue().add(request);
    }
}
