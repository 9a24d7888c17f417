/*
 * Shows one user's private videos in a three-column grid, loaded page by page from the user-info
 * endpoint, and lets the owner record, upload and delete videos. A tap goes through viewVideo,
 * which may check the price and call buyVideo, and then toVideoViewerActivity, which preloads the
 * cover and opens the player. The player's result patches the like counts back into the shared
 * datas list. When started with a "type" extra, the grid becomes a picker that returns the id of
 * an approved video. The adapter reads datas, isMyVideoList and the URL suffixes built in
 * initView, so onCreate runs initView before the first fetch.
 */
package com.pelvonor.chat.modules.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pelvonor.chat.AppHelper;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.customview.LoadMoreRecyclerView;
import com.pelvonor.chat.customview.OnekeyRechargeView;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.customview.PromptPayView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.http.NormalPostRequest;
import com.pelvonor.chat.model.Coin_log;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.model.Video;
import com.pelvonor.chat.modules.widgets.BSheetDialog;
import com.pelvonor.chat.task.UploadFileTask2;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VideoListActivity extends BaseActivity {
    /**
     * Request code for CaptureVideoActivity; onActivityResult uses its result to pick either the
     * upload check or the cover screen.
     */
    public static final int VIDEO_RECORDER = 110;
    /**
     * Request code for VideoSetCoverActivity; any result for it reloads page 1.
     */
    public static final int SET_COVER_REQ_CODE = 111;
    /**
     * Request code for the player, whose result carries the updated video and its list position.
     */
    private static final int TO_VIDEO_PLAYER_ACTIVITY_REQUEST_CODE = 512;
    /**
     * Owner of the listed videos, resolved in onCreate from a long, int or string extra and sent
     * as the uid query parameter.
     */
    private String uid;
    /**
     * True when uid is the logged-in user's id; it unblurs covers, skips payment and enables the
     * add button and deletion.
     */
    private boolean isMyVideoList;
    /**
     * Last response parsed by getDataFromServer; viewVideo compares its coins with a price and
     * buyVideo overwrites them.
     */
    private User user;
    /**
     * 1-based page to request: reset to 1 on refresh, raised by load-more and lowered again when a
     * later page fails.
     */
    private int pageIndex;
    /**
     * Non-null puts the screen in selection mode: tapping returns a video id instead of playing
     * it.
     */
    private String type;

    private SwipeRefreshLayout refreshLayout;
    private LoadMoreRecyclerView recyclerView;
    private PrivateVideoAdapter adapter;
    /**
     * Backing list of the adapter; view tags hold indexes into it, so removals must rebind the
     * later items.
     */
    private List<Video> datas = new ArrayList<>();

    private View addButton;
    /**
     * Square layout params one third of the screen width wide, shared by every item view.
     */
    private RecyclerView.LayoutParams itemParams;
    /**
     * Query suffixes appended to cover file names; both are built in initView from the item width.
     */
    private String blurSuffix;
    private String noBlurSuffix;

    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so it is already false when the base onCreate runs.
        custom_status_bar = false;
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setWindowAttributes();
        setContentView(R.layout.activity_video_list);
        mainView.setFitsSystemWindows(false);

        // Loaded here because each view holder constructor applies it to the like and dislike
        // counts.
        typeface = Typeface.createFromAsset(getAssets(), "DINCondensedBold.woff.ttf");

        // Must come before the fetch, because the response handlers use refreshLayout,
        // recyclerView and adapter.
        initView();
        Intent intent = getIntent();
        long num = 0;
        // The uid extra may have been stored as a long, int or string. Bundle returns the default
        // on a type mismatch, so an int 42 gives 0 from getLongExtra, then 42 from getIntExtra,
        // and uid becomes "42".
        try {
            num = intent.getLongExtra("uid", 0);
        } catch (Exception e) {
        }
        if (num == 0) {
            try {
                num = intent.getIntExtra("uid", 0);
            } catch (Exception e) {
            }
        }
        if (num != 0) {
            uid = String.valueOf(num);
        } else {
            uid = intent.getStringExtra("uid");
        }
        // Without a usable uid there is nothing to list, so the screen closes.
        if (uid == null || "".equals(uid)) {
            supportFinishAfterTransition();
        } else {
            isMyVideoList = uid.equals(String.valueOf(PreferenceManager.getInstance().getUserId()));
            type = getIntent().getStringExtra("type");
            // The add button shows only on one's own list and never in selection mode.
            addButton.setVisibility(isMyVideoList && type == null ? View.VISIBLE : View.GONE);
            ((TextView) findViewById(R.id.title)).setText(type == null ? R.string.private_video : R.string.select_private_video);
            // First load: the spinner is shown by hand because setRefreshing does not fire the
            // refresh listener.
            pageIndex = 1;
            refreshLayout.setRefreshing(true);
            recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE);
            getDataFromServer();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == -127945) {//检测WTBeauty插件的结果
            Log.w("AuthVideoActivity", "WTBeauty加载失败。。。");
            // On that result code capture is restarted into a new temp file, with the last
            // argument true where uploadVideo passes false. The return skips the request-code
            // checks below.
            try {
                CaptureVideoActivity.start(this, File.createTempFile("recording", ".mp4", new File(AppHelper.getLBVideoCachePathDir())).getAbsolutePath(), VIDEO_RECORDER,"",true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        // Only like, like_count and dislike_count are copied back. A position of -1 (missing) or
        // one outside the current list is ignored.
        if (requestCode == TO_VIDEO_PLAYER_ACTIVITY_REQUEST_CODE) {
            if (data != null) {
                Video video = (Video) data.getSerializableExtra("video");
                if (video != null) {
                    int position = data.getIntExtra("position", -1);
                    if (position >= 0 && position < datas.size()) {
                        Video video1 = datas.get(position);
                        video1.like = video.like;
                        video1.like_count = video.like_count;
                        video1.dislike_count = video.dislike_count;
                        adapter.notifyItemChanged(position);
                    }
                }
            }
        } else if (requestCode == VIDEO_RECORDER && resultCode == RESULT_OK) {
            // A local path goes through the duplicate check in uploadFile first; a recorded path
            // goes straight to cover selection.
            if (data.getExtras().getString("local_path") != null) {//如果是本地文件
                uploadFile(data.getExtras().getString("local_path"));
            } else {
                Intent intent = new Intent(this, VideoSetCoverActivity.class);
                intent.putExtra("path", data.getExtras().getString("path"));
                startActivityForResult(intent, SET_COVER_REQ_CODE);
            }
        } else if (requestCode == SET_COVER_REQ_CODE) {
            // Runs for any result of the cover screen, reloading page 1 so a new video appears.
            pageIndex = 1;
            refreshLayout.setRefreshing(true);
            recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE);
            getDataFromServer();
        }
    }

    //上传录制的视频
    private void uploadFile(String local_path) {
        File imgFile = new File(local_path);
        if (!imgFile.exists()) {
            ToastUtils.getInstance().showToast(VideoListActivity.this, "文件不存在或已被损坏");
            return;
        }
        // The derived file name is sent as fileinfos to the sign endpoint. The response's data
        // object maps that name to an int: 0 opens the cover screen with the local path, any other
        // value shows the duplicate-upload toast, and a missing key does nothing. Network errors
        // are ignored.
        final String fileName = UploadFileTask2.getFileName("user", local_path);
        String url = ApiUtils.getApiFileSign();
        Map<String, String> params = new HashMap<>();
        params.put("fileinfos", fileName);
        NormalPostRequest getRequest = new NormalPostRequest(url,
                response -> {
                    if (!MySingleton.showErrorCode(VideoListActivity.this, response)) {
                        JSONObject fileObject = response.optJSONObject("data");
                        if (fileObject != null && fileObject.has(fileName)) {
                            if (fileObject.optInt(fileName, 0) == 0) {
                                Intent intent = new Intent(this, VideoSetCoverActivity.class);
                                intent.putExtra("local_path", local_path);
                                startActivityForResult(intent, SET_COVER_REQ_CODE);
                            } else {
                                ToastUtils.getInstance().showToast(VideoListActivity.this, "已经上传过了，请勿重复上传");
                            }
                        }
                    }
                }, error -> {
        }, params);
        // Volley grows the timeout by timeout times the multiplier on each retry, so the four
        // attempts wait 5, 10, 20 and 40 seconds.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(getRequest);
    }

    private void getDataFromServer() {
        // For page 2 and uid 42 the query becomes "gender|coins|video_list&page=2&uid=42", which
        // ApiUtils turns into the URL.
        String params = "gender|coins|video_list&page=" + pageIndex;
        if (uid != null && !uid.isEmpty()) {
            params = params + "&uid=" + uid;
        }
        String url = ApiUtils.getApiUserInfo(params);
        JsonObjectRequest getRequest = new JsonObjectRequest(url, null,
                response -> {
                    if (!MySingleton.showErrorCode(VideoListActivity.this, response)) {
                        // The whole response is parsed as a User; its video list is this page's
                        // items.
                        user = JSON.parseObject(response.toString(), User.class);
                        // Page 1 replaces the list, and later pages append to it.
                        if (pageIndex == 1) {
                            datas.clear();
                        }
                        LoadMoreRecyclerView.Status status = LoadMoreRecyclerView.Status.STATUS_NORMAL;
                        List<Video> temps = user.getVideo_list();
                        if (temps != null) {
                            datas.addAll(temps);
                            // A page shorter than 20 is taken as the last one: 7 items stop
                            // load-more, 20 allow another request. A final page of exactly 20
                            // therefore costs one more request, which comes back shorter and stops
                            // paging.
                            if (temps.size() < 20) {
                                status = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                            }
                        } else {
                            status = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                        }
                        recyclerView.setStatus(status);
                        refreshLayout.setRefreshing(false);
                        recyclerView.loadingComplete();
                        adapter.notifyDataSetChanged();
                    } else {
                        // Rolling the page back makes the next load-more ask for the same page
                        // again; page 1 is never lowered.
                        if (pageIndex > 1) {
                            pageIndex--;
                        }
                        refreshLayout.setRefreshing(false);
                        recyclerView.loadingComplete();
                    }
                }, error -> {
            if (pageIndex > 1) {
                pageIndex--;
            }
            refreshLayout.setRefreshing(false);
            recyclerView.loadingComplete();
        });
        getRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(getRequest);
    }

    private Typeface typeface;
    private View.OnClickListener onItemClickListener = v -> {
        // The tag is the adapter position stored by onBindViewHolder.
        int position = (Integer) v.getTag();
        if (type != null) {
            Video video = datas.get(position);
            // Only videos with public_at above 0 can be picked; the id goes back as a one-element
            // int array under "ids".
            if (video.getPublic_at() > 0) {
                int[] ids = {video.getId()};
                Intent data = new Intent();
                data.putExtra("ids", ids);
                setResult(RESULT_OK, data);
                supportFinishAfterTransition();
            } else {
                ToastUtils.getInstance().showToast(VideoListActivity.this, "请选择已审核通过的私密视频");
            }
        } else {
            viewVideo(position);
        }
    };

    private void viewVideo(int position) {
        Video video = datas.get(position);
        // Owners and buyers open the player at once; everyone else first asks the view endpoint
        // with the price expanded.
        if (isMyVideoList || video.getPay() != 0) {
            toVideoViewerActivity(position);
            return;
        }
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(VideoListActivity.this);
        String params = "&expand=price&id=" + video.getId();
        String url = ApiUtils.getApiVideoView(params);
        JsonObjectRequest getRequest = new JsonObjectRequest(url, null,
                response -> {
                    if (!MySingleton.showErrorCode(VideoListActivity.this, response)) {
                        // optString returns the fallback for a missing key and the text "null" for
                        // a JSON null. Both mean no coin log, so the price decides. Any other
                        // value opens the player directly.
                        String logStr = response.optString("coin_log", null);
                        if (logStr == null || "null".equalsIgnoreCase(logStr)) {
                            Video lockVideo = JSON.parseObject(response.optString("video"), Video.class);
                            // With 30 coins and a price of 50 the recharge view opens with the
                            // price in its title, and nothing is bought.
                            if (user.getCoins() < lockVideo.getPrice()) {
                                PopLoading.getInstance().hide(VideoListActivity.this);
                                OnekeyRechargeView.getInstance().setTitle("查看视频需要" + lockVideo.getPrice() + "金币").show(VideoListActivity.this, CreateInType.HOME_PAGE.getValue());
                            } else if (!PreferenceManager.getInstance().getVideoPromptPay()) {
                                PopLoading.getInstance().hide(VideoListActivity.this);
                                PromptPayView promptPayView = new PromptPayView(VideoListActivity.this);
                                promptPayView.setText("解锁视频需要" + lockVideo.getPrice() + "金币");
                                promptPayView.setYesClickListener(view -> {
                                    PreferenceManager.getInstance().setVideoPromptPay(promptPayView.getSelect());
                                    buyVideo(position);
                                });
                                promptPayView.show();
                                promptPayView.showDialog();
                            } else {
                                buyVideo(position);
                            }
                        } else {
                            toVideoViewerActivity(position);
                        }
                    } else {
                        PopLoading.getInstance().hide(VideoListActivity.this);
                    }
                }, error -> {
            MySingleton.showVolleyError(VideoListActivity.this, error);
            PopLoading.getInstance().hide(VideoListActivity.this);
        });
        getRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(getRequest);
    }

    private void buyVideo(final int position) {
        Video video = datas.get(position);
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(VideoListActivity.this);
        String params = "&id=" + video.getId();
        String url = ApiUtils.getApiVideoPay(params);
        JsonObjectRequest getRequest = new JsonObjectRequest(url, null,
                response -> {
                    if (!MySingleton.showErrorCode(VideoListActivity.this, response)) {
                        // On success the returned has_coins becomes the user's balance and the
                        // video is marked paid. Rebinding then loads the unblurred cover, and
                        // toVideoViewerActivity hides the loading popup when the cover loads.
                        Coin_log coin_log = JSON.parseObject(response.opt("coin_log").toString(), Coin_log.class);
                        if (coin_log == null) return;
                        user.setCoins(coin_log.getHas_coins());
                        video.setPay(1);
                        adapter.notifyItemChanged(position);
                        toVideoViewerActivity(position);
                    } else {
                        PopLoading.getInstance().hide(VideoListActivity.this);
                    }
                }, error -> {
            MySingleton.showVolleyError(VideoListActivity.this, error);
            PopLoading.getInstance().hide(VideoListActivity.this);
        });
        getRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(getRequest);
    }

    private void toVideoViewerActivity(final int position) {
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(VideoListActivity.this);
        final Video video = datas.get(position);
        //预加载视频封面
        ImageLoader.getInstance().loadImage(OtherUtils.getFileUrl(video.getCover_filename()), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                PopLoading.getInstance().hide(VideoListActivity.this);
                ToastUtils.getInstance().showToast(VideoListActivity.this, "图片加载失败");
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                PopLoading.getInstance().hide(VideoListActivity.this);
                // The holder is null when the item is off screen; the player then starts with no
                // shared-element transition on the "cover" view.
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                Bundle options = holder == null ? null : ActivityOptionsCompat.makeSceneTransitionAnimation(VideoListActivity.this, ((PrivateVideoViewHolder) holder).thumbView, "cover").toBundle();
                Intent videoIntent = new Intent(VideoListActivity.this, PrivateVideoPlayerActivity.class);
                videoIntent.putExtra("video", video);
                videoIntent.putExtra("position", position);
                // The like controls are shown only to viewers who are not the owner.
                videoIntent.putExtra("showLikeLayout", !isMyVideoList);
                startActivityForResult(videoIntent, TO_VIDEO_PLAYER_ACTIVITY_REQUEST_CODE, options);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    private void initView() {
        // onCreate turns off fitsSystemWindows, so topLine is given the status bar height in place
        // of that inset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View topLine = findViewById(R.id.topLine);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) topLine.getLayoutParams();
            layoutParams.height = OtherUtils.getStatusBarHeight(this);
            topLine.setLayoutParams(layoutParams);
        }
        findViewById(R.id.backButton).setOnClickListener(v -> onBackPressed());
        addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(v -> {
            // The recorder opens only while MyApplication.SpeedDatingState is 0; otherwise the
            // click does nothing.
            if (MyApplication.SpeedDatingState == 0) {
                uploadVideo();
            }
        });

        //SwipeRefreshLayout
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(0xFFFF4D81, 0xFFFFA940, Color.CYAN, Color.BLUE);
        // Pull-to-refresh restarts at page 1 and resets the load-more footer before fetching.
        refreshLayout.setOnRefreshListener(() -> {
            pageIndex = 1;
            recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE);
            getDataFromServer();
        });

        //LoadMoreRecyclerView
        recyclerView = findViewById(R.id.recyclerView);
        // Three columns, matching the width divided by 3 here and the position % 3 in
        // onBindViewHolder.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        RecyclerView.RecycledViewPool pool = new RecyclerView.RecycledViewPool();
        // View type 0 is the only type getItemViewType returns, so this pool keeps up to 32 spare
        // holders for all items.
        pool.setMaxRecycledViews(0, 32);
        recyclerView.setRecycledViewPool(pool);

        // On a 1080 px wide screen each item is 360 px, and noBlurSuffix becomes
        // "?x-oss-process=image/resize,w_360". blurSuffix adds blur, jpg format and interlace
        // parameters at the same width.
        int width = getResources().getDisplayMetrics().widthPixels / 3;
        itemParams = new RecyclerView.LayoutParams(width, width);
        blurSuffix = "?x-oss-process=image/resize,w_" + itemParams.width + "/blur,r_50,s_24/format,jpg/interlace,1";
        noBlurSuffix = "?x-oss-process=image/resize,w_" + itemParams.width;
        adapter = new PrivateVideoAdapter();
        recyclerView.setAdapter(adapter);
        // The page is raised before the request; the failure handlers in getDataFromServer lower
        // it again.
        recyclerView.setOnLoaMoreListener(() -> {
            pageIndex++;
            getDataFromServer();
        });
    }

    private void uploadVideo(){
        // Each recording gets a new temp file in the video cache directory, and the result returns
        // with VIDEO_RECORDER. If the file cannot be created, the stack trace is printed and no
        // recorder opens.
        try {
            CaptureVideoActivity.start(this, File.createTempFile("recording", ".mp4", new File(AppHelper.getLBVideoCachePathDir())).getAbsolutePath(), VIDEO_RECORDER,"",false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void deleteVideo(final int position) {
        Video video = datas.get(position);
        // position is the index captured by the long-press handler; the popup is hidden before
        // checking the response.
        PopLoading.getInstance().setText("正在删除").show(VideoListActivity.this);
        String params = "&id=" + video.id;
        String url = ApiUtils.getApiVideoDelete(params);
        JsonObjectRequest getRequest = new JsonObjectRequest(url, null, response -> {
            PopLoading.getInstance().hide(VideoListActivity.this);
            if (!MySingleton.showErrorCode(VideoListActivity.this, response)) {
                // The item is removed by the position captured when the menu opened. The later
                // holders are rebound too, as each one keeps its position as a tag.
                datas.remove(position);
                adapter.notifyItemRemoved(position);
                // Deleting index 3 of 10 leaves 9 items, so 9 - 3 = 6 items, indexes 3 to 8, are
                // rebound with their new tags.
                adapter.notifyItemRangeChanged(position, datas.size() - position);
                ToastUtils.getInstance().showToast(VideoListActivity.this, "删除成功");
            }
        }, error -> {
            MySingleton.showVolleyError(VideoListActivity.this, error);
            PopLoading.getInstance().hide(VideoListActivity.this);
        });
        getRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(getRequest);
    }

    /**
     * Only the owner gets the sheet, and its single delete entry ignores the tag. Returning true
     * consumes every long press, so no click follows it, even on other users' lists.
     */
    private View.OnLongClickListener onItemLongClickListener = v -> {
        if (isMyVideoList) {
            final int position = (Integer) v.getTag();
            BSheetDialog.Builder(this)
                    .addItem(1, R.string.delete)
                    .setOnItemClickListener(tag -> deleteVideo(position))
                    .build()
                    .show();
        }
        return true;
    };

    /**
     * These empty overrides turn off the base class's status bar handling; topLine in initView
     * covers the status bar area instead.
     */
    @Override
    protected void initStatusBar() {
    }

    @Override
    public void setStatusBarColor(int color) {
    }

    @Override
    public void showStatusBar() {
    }

    @Override
    public void hideStatusBar() {
    }

    @Override
    public void setStatusBarStyle(int styleSystem, boolean isDarkMode, boolean isFullscreen) {
    }

    /**
     * Binds datas into grid cells, choosing the blurred or unblurred cover and the like state for
     * each video.
     */
    private class PrivateVideoAdapter extends RecyclerView.Adapter<PrivateVideoViewHolder> {
        private LayoutInflater inflater;
        private int itemPadding;
        private Drawable likeDrawableNormal;
        private Drawable likeDrawablePressed;
        private Drawable dislikeDrawableNormal;
        private Drawable dislikeDrawablePressed;

        PrivateVideoAdapter() {
            this.inflater = LayoutInflater.from(VideoListActivity.this);
            // One dp rounded to pixels: a density of 3.0 gives (int)(3.0 + 0.5) = 3 px, and 2.625
            // gives 3 px.
            itemPadding = (int) (VideoListActivity.this.getResources().getDisplayMetrics().density * 1 + 0.5f);
            likeDrawableNormal = ContextCompat.getDrawable(VideoListActivity.this, R.drawable.good_mini_normal);
            // setCompoundDrawables draws a drawable at its own bounds, so each one gets bounds
            // here, set once, from its minimum size.
            likeDrawableNormal.setBounds(0, 0, likeDrawableNormal.getMinimumWidth(), likeDrawableNormal.getMinimumHeight());
            likeDrawablePressed = ContextCompat.getDrawable(VideoListActivity.this, R.drawable.good_mini_press);
            likeDrawablePressed.setBounds(0, 0, likeDrawablePressed.getMinimumWidth(), likeDrawablePressed.getMinimumHeight());
            dislikeDrawableNormal = ContextCompat.getDrawable(VideoListActivity.this, R.drawable.dislike_normal);
            dislikeDrawableNormal.setBounds(0, 0, dislikeDrawableNormal.getMinimumWidth(), dislikeDrawableNormal.getMinimumHeight());
            dislikeDrawablePressed = ContextCompat.getDrawable(VideoListActivity.this, R.drawable.dislike_press);
            dislikeDrawablePressed.setBounds(0, 0, dislikeDrawablePressed.getMinimumWidth(), dislikeDrawablePressed.getMinimumHeight());
        }

        @Override
        public PrivateVideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PrivateVideoViewHolder(inflater.inflate(R.layout.private_video_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(PrivateVideoViewHolder holder, int position) {
            // Cells at the screen edges get no outer padding: position 3 (column 0) loses left, 5
            // (column 2) loses right, and 4 is padded on all sides.
            int columnIndex = position % 3;
            if (columnIndex == 0) {
                holder.itemView.setPadding(0, itemPadding, itemPadding, itemPadding);
            } else if (columnIndex == 2) {
                holder.itemView.setPadding(itemPadding, itemPadding, 0, itemPadding);
            } else {
                holder.itemView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
            }
            Video video = datas.get(position);
            // Unblurred covers go to the owner and to paid videos; all others get the blurred
            // suffix.
            if (isMyVideoList || video.getPay() != 0) {
                holder.thumbView.setImageURI(OtherUtils.getFileUrl(video.getCover_filename() + noBlurSuffix));
            } else {
                holder.thumbView.setImageURI(OtherUtils.getFileUrl(video.getCover_filename() + blurSuffix));
            }
            // The length is divided by 1000 before formatting; zero or less shows "00:00".
            holder.timeView.setText(video.getLength() > 0 ? OtherUtils.getTimeStr2(video.getLength() / 1000) : "00:00");

            // A public_at above 0 shows the counts. like 0 highlights neither icon, 1 highlights
            // like, and any other value highlights dislike. Otherwise the counts become INVISIBLE,
            // keeping their space, and the checking flag shows.
            if (video.public_at > 0) {
                holder.likeCountView.setText(String.valueOf(video.like_count));
                holder.dislikeCountView.setText(String.valueOf(video.dislike_count));
                if (video.like == 0) {
                    holder.likeCountView.setCompoundDrawables(likeDrawableNormal, null, null, null);
                    holder.dislikeCountView.setCompoundDrawables(dislikeDrawableNormal, null, null, null);
                } else if (video.like == 1) {
                    holder.likeCountView.setCompoundDrawables(likeDrawablePressed, null, null, null);
                    holder.dislikeCountView.setCompoundDrawables(dislikeDrawableNormal, null, null, null);
                } else {
                    holder.likeCountView.setCompoundDrawables(likeDrawableNormal, null, null, null);
                    holder.dislikeCountView.setCompoundDrawables(dislikeDrawablePressed, null, null, null);
                }
                holder.likeCountView.setVisibility(View.VISIBLE);
                holder.dislikeCountView.setVisibility(View.VISIBLE);
                holder.checkingFlagView.setVisibility(View.GONE);
            } else {
                holder.likeCountView.setVisibility(View.INVISIBLE);
                holder.dislikeCountView.setVisibility(View.INVISIBLE);
                holder.checkingFlagView.setVisibility(View.VISIBLE);
            }
            // Holders are reused, so the tag must be reset on every bind for the click handlers to
            // read the right index.
            holder.thumbView.setTag(position);
        }

        @Override
        public int getItemViewType(int position) {
            // The one type uses the 32-holder pool set up in initView.
            return 0;
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }
    }

    /**
     * Click and long-click listeners are attached once per holder and read the current position
     * from the thumb's tag.
     */
    private class PrivateVideoViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView thumbView;
        TextView timeView;
        TextView likeCountView;
        TextView dislikeCountView;
        View checkingFlagView;

        PrivateVideoViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.thumb);
            thumbView.setOnClickListener(onItemClickListener);
            thumbView.setOnLongClickListener(onItemLongClickListener);
            timeView = itemView.findViewById(R.id.time);
            likeCountView = itemView.findViewById(R.id.likeCount);
            // typeface is already loaded, because onCreate sets it before any holder can be
            // created.
            likeCountView.setTypeface(typeface);
            dislikeCountView = itemView.findViewById(R.id.dislikeCount);
            dislikeCountView.setTypeface(typeface);
            checkingFlagView = itemView.findViewById(R.id.checkingFlag);
            // Every item shares the one square params object built in initView.
            itemView.setLayoutParams(VideoListActivity.this.itemParams);
        }
    }

}
