/*
 * Shows a user's photos in a three-column, paged grid. It can also return one approved photo to
 * the caller when started with a "type" extra. getDataFromServer fills the shared datas list and
 * the User record, and the adapter binds datas, blurring and locking photos that are neither the
 * viewer's own nor paid for. Taps either return the photo or go through viewPhoto, which may check
 * the price and call buyPhoto, and then toPhotoViewerActivity. Upload, set-avatar and delete each
 * finish by reloading page 1 or by editing datas in place. The viewer's like counts come back
 * through onActivityResult.
 */
package com.pelvonor.chat.modules.me;

import android.content.Intent;
import android.graphics.Bitmap;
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
import com.pelvonor.chat.db.models.UploadFile;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.http.NormalPostRequest;
import com.pelvonor.chat.model.Coin_log;
import com.pelvonor.chat.model.Photo;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.widgets.BSheetDialog;
import com.pelvonor.chat.task.IUploadCallback;
import com.pelvonor.chat.task.UploadFileTask2;
import com.pelvonor.chat.task.UploadTaskManager;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoListActivity extends BaseActivity {
    private static final int TO_PHOTO_VIEWER_ACTIVITY_REQUEST_CODE = 512;
    /**
     * Page requested by the next getDataFromServer call; pull-to-refresh and each edit reset it to
     * 1, load-more raises it, and a failed request lowers it again so the same page is retried.
     */
    int pageIndex = 1;
    LoadMoreRecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    /**
     * Every loaded page in order; adapter positions, view tags and the "position" extra sent to
     * the viewer all index into this list.
     */
    private List<Photo> datas = new ArrayList<Photo>();
    private PrivatePhotoAdapter adapter;
    private RecyclerView.LayoutParams itemParams;
    private String blurSuffix;
    private String noBlurSuffix;
    private String uid;
    /**
     * Non-null only when the caller passed a "type" extra, which turns a tap into picking a photo,
     * and hides the add button.
     */
    private String type;
    private boolean isMyPhotoList;
    /**
     * Last parsed server response; viewPhoto compares its coins to a photo's price and buyPhoto
     * updates them after a purchase.
     */
    private User user;
    private Typeface typeface;
    private View addButton;
    /**
     * Read once when the activity is built; setHeadImage replaces it locally, and it decides the
     * avatar label and whether "set as avatar" is offered.
     */
    private String userAvatar = PreferenceManager.getInstance().getUserAvatar();

    /**
     * The status-bar hooks here are empty, so the base class's status-bar calls do nothing in this
     * screen.
     */
    @Override
    public void hideStatusBar() {
    }

    @Override
    public void showStatusBar() {
    }

    @Override
    public void setStatusBarColor(int color) {
    }

    @Override
    public void setStatusBarStyle(int color, boolean light_bar, boolean light_text) {
    }

    @Override
    protected void initStatusBar() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class sees it while it builds the window.
        custom_status_bar = false;
        super.onCreate(savedInstanceState);
        // 防止截屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setWindowAttributes();
        setContentView(R.layout.activity_photo_list2);
        mainView.setFitsSystemWindows(false);
        // Loaded once and shared by every view holder's like and dislike counters.
        typeface = Typeface.createFromAsset(getAssets(), "DINCondensedBold.woff.ttf");
        initView();
        Intent intent = getIntent();
        // The uid extra may arrive as a long, an int or a String; each typed read falls back to 0
        // when the extra has another type, so, for example, a String "123" yields 0 twice and is
        // then read by getStringExtra.
        long uid = 0;
        try {
            uid = intent.getLongExtra("uid", 0);
        } catch (Exception e) {
        }
        if (uid == 0) {
            try {
                uid = intent.getIntExtra("uid", 0);
            } catch (Exception e) {
            }
        }
        if (uid != 0) {
            this.uid = String.valueOf(uid);
        } else {
            this.uid = intent.getStringExtra("uid");
        }

        // Without a uid there is nothing to load, so the screen closes at once.
        if (this.uid == null || "".equals(this.uid)) {
            supportFinishAfterTransition();
        } else {
            // Decides ownership by comparing the uid text with the signed-in user's id, so "42"
            // matches id 42.
            isMyPhotoList = this.uid.equals(String.valueOf(PreferenceManager.getInstance().getUserId()));
            type = getIntent().getStringExtra("type");
            addButton.setVisibility(isMyPhotoList && type == null ? View.VISIBLE : View.GONE);
            ((TextView) findViewById(R.id.title)).setText(R.string.my_photos);
            // Shows the spinner before the first load; the response or error handler turns it off.
            refreshLayout.setRefreshing(true);
            recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE);
            getDataFromServer();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Copies back only the like state the viewer may have changed, and only when the returned
        // position still exists in datas.
        if (requestCode == TO_PHOTO_VIEWER_ACTIVITY_REQUEST_CODE && data != null) {
            Photo photo = (Photo) data.getSerializableExtra("photo");
            if (photo != null) {
                int position = data.getIntExtra("position", -1);
                if (position >= 0 && position < datas.size()) {
                    Photo p = datas.get(position);
                    p.like = photo.like;
                    p.like_count = photo.like_count;
                    p.dislike_count = photo.dislike_count;
                    adapter.notifyItemChanged(position);
                }
            }
        }
    }

    final void getDataFromServer() {
        // Builds a query such as "gender|coins|photo_list&page=2&uid=42" and passes it to
        // ApiUtils.getApiUserInfo for the full URL.
        String url = "gender|coins|photo_list" + "&page=" + pageIndex;
        if (this.uid != null && !this.uid.isEmpty()) url += "&uid=" + this.uid;
        url = ApiUtils.getApiUserInfo(url);
        JsonObjectRequest request = new JsonObjectRequest(url,
                null, response -> {
            // showErrorCode returning true means the server reported an error; that branch, like
            // the network error branch, just stops the spinners and undoes a load-more page step.
            if (!MySingleton.showErrorCode(PhotoListActivity.this, response)) {
                user = JSON.parseObject(response.toString(), User.class);
                // Only a request for page 1 replaces the list; any other page appends. The first
                // load from onCreate sends page=1, because pageIndex starts at one.
                if (pageIndex == 1) datas.clear();
                LoadMoreRecyclerView.Status status = LoadMoreRecyclerView.Status.STATUS_NORMAL;
                List<Photo> photos = user.getPhoto_list();
                if (photos != null) {
                    datas.addAll(photos);
                    // A page of fewer than 20 photos ends paging; for example, page 3 with 7
                    // photos sets STATUS_NO_MORE_DATA, and a missing list does the same.
                    if (photos.size() < 20) status = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                } else {
                    status = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                }
                recyclerView.setStatus(status);
                refreshLayout.setRefreshing(false);
                recyclerView.loadingComplete();
                adapter.notifyDataSetChanged();
            } else {
                if (pageIndex > 1) pageIndex = pageIndex - 1;
                refreshLayout.setRefreshing(false);
                recyclerView.loadingComplete();
            }
        }, error -> {
            if (pageIndex > 1) pageIndex = pageIndex - 1;
            refreshLayout.setRefreshing(false);
            recyclerView.loadingComplete();
        });
        // Volley waits 5 seconds first and retries up to 3 times; a backoff multiplier of 1
        // doubles the timeout each retry.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * The tapped cell's position comes from the tag set in onBindViewHolder.
     */
    private View.OnClickListener onItemClickListener = view -> {
        int position = (int) view.getTag();
        // In picking mode only an approved photo, with public_at above zero, is returned, as its
        // id in an int array plus its file name.
        if (type != null) {
            Photo photo = datas.get(position);
            if (photo.getPublic_at() > 0) {
                int[] ids = {photo.getId()};
                Intent intent = new Intent();
                intent.putExtra("ids", ids);
                intent.putExtra("path", photo.getFilename());
                setResult(RESULT_OK, intent);
                supportFinishAfterTransition();
            } else {
                ToastUtils.getInstance().showToast(this, "请选择已审核通过的照片");
            }
        } else {
            viewPhoto(position);
        }
    };

    /**
     * Only the owner gets the action sheet; for others the long press is still consumed by
     * returning true.
     */
    private View.OnLongClickListener onItemLongClickListener = view -> {
        if (!isMyPhotoList) {
            return true;
        }
        final int position = (int) view.getTag();
        BSheetDialog dialog = BSheetDialog.Builder(PhotoListActivity.this).build();
        dialog.addItem(1, R.string.delete);
        Photo photo = datas.get(position);

        // "Set as avatar" is offered only for an approved photo whose file name is not already
        // part of the avatar URL.
        if (!userAvatar.contains(photo.filename)) {
            if (photo.getPublic_at() > 0) {
                dialog.addItem(2, R.string.setting_head_image);
            }
        }
        dialog.setOnItemClickListener(item -> {
            if (item == 1) {
                // Position 0 cannot be deleted and shows a toast instead.
                if (position > 0) deletePhoto(position);
                else ToastUtils.getInstance().showToast("当前照片为头像，不可删除");
            } else if (item == 2) {
                Photo p = datas.get(position);
                // GIF files, by either case of extension, are refused as avatars.
                if (p.getFilename().endsWith(".gif") || p.getFilename().endsWith(".GIF")) {
                    ToastUtils.getInstance().showToast("头像不允许使用动态图片");
                } else {
                    setHeadImage(position);
                }
            }
        });
        dialog.show();
        return true;
    };

    /**
     * The viewer's own photos and photos already paid for open straight away; others first ask the
     * server whether this user has a coin record for the photo.
     */
    private void viewPhoto(int position) {
        Photo photo = datas.get(position);
        if (isMyPhotoList || photo.getPay() != 0) {
            toPhotoViewerActivity(position);
            return;
        }

        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(PhotoListActivity.this);
        String url = ApiUtils.getApiPhotoView("&expand=price&id=" + photo.getId());
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            if (!MySingleton.showErrorCode(PhotoListActivity.this, response)) {
                String jobj = response.optString("coin_log", null);
                // No coin_log, or the literal text "null", means the photo is unpaid, so the price
                // from the response is checked against the cached coin balance.
                if (jobj == null || "null".equalsIgnoreCase(jobj)) {
                    Photo photo1 = JSON.parseObject(response.optString("photo"), Photo.class);
                    // For example, 30 coins against a price of 50 opens the recharge view and
                    // stops.
                    if (user.getCoins() < photo1.getPrice()) {
                        PopLoading.getInstance().hide(PhotoListActivity.this);
                        OnekeyRechargeView.getInstance().setTitle("查看私照需要" + photo1.getPrice() + "金币").show(this, CreateInType.HOME_PAGE.getValue());
                        return;
                    }

                    // When the saved preference is set the purchase starts without asking;
                    // otherwise the pay prompt saves its checkbox state into that preference and
                    // then buys.
                    if (PreferenceManager.getInstance().getPhotoPromptPay()) {
                        buyPhoto(position);
                    } else {
                        PopLoading.getInstance().hide(PhotoListActivity.this);
                        PromptPayView payView = new PromptPayView(this);
                        payView.setText("解锁私照需要" + photo1.getPrice() + "金币");
                        payView.setYesClickListener(view -> {
                            PreferenceManager.getInstance().setPhotoPromptPay(payView.getSelect());
                            buyPhoto(position);
                        });
                        payView.show();
                        payView.showDialog();
                    }
                    return;
                }
                // A coin_log in the response means the photo was already bought, so it opens
                // directly.
                toPhotoViewerActivity(position);
            } else {
                PopLoading.getInstance().hide(PhotoListActivity.this);
            }
        }, error -> {
            MySingleton.showVolleyError(PhotoListActivity.this, error);
            PopLoading.getInstance().hide(PhotoListActivity.this);
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * The loading popup stays up on success because toPhotoViewerActivity shows it again and hides
     * it when the image is ready.
     */
    private void buyPhoto(int position) {
        Photo photo = datas.get(position);
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(PhotoListActivity.this);
        String url = ApiUtils.getApiPhotoPay("&id=" + photo.getId());
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            if (!MySingleton.showErrorCode(PhotoListActivity.this, response)) {
                Coin_log coin_log = JSON.parseObject(response.opt("coin_log").toString(), Coin_log.class);
                if (coin_log == null) return;
                // The balance from the coin log replaces the cached coins; the photo is marked
                // paid and its cell is rebound, which removes the blur and lock.
                user.setCoins(coin_log.getHas_coins());
                photo.setPay(1);
                adapter.notifyItemChanged(position);
                toPhotoViewerActivity(position);
            } else {
                PopLoading.getInstance().hide(PhotoListActivity.this);
            }
        }, error -> {
            MySingleton.showVolleyError(PhotoListActivity.this, error);
            PopLoading.getInstance().hide(PhotoListActivity.this);
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * Loads the full image first and starts the viewer only after it finishes, so the viewer opens
     * with the image already fetched; a failed load shows a toast and opens nothing.
     */
    private void toPhotoViewerActivity(int position) {
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(PhotoListActivity.this);
        Photo photo = datas.get(position);
        ImageLoader.getInstance().loadImage(OtherUtils.getFileUrl(photo.getFilename()), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {//图片加载失败
                PopLoading.getInstance().hide(PhotoListActivity.this);
                ToastUtils.getInstance().showToast(PhotoListActivity.this, "图片加载失败");
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {//图片加载完成
                PopLoading.getInstance().hide(PhotoListActivity.this);

                // The tapped cell's thumbnail, if still on screen, is the shared element, under the
                // transition name "thumb", for the animation into the viewer.
                PrivatePhotoViewHolder holder = (PrivatePhotoViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                Bundle options = null;
                if (holder != null) {
                    SimpleDraweeView thumbView = holder.thumbView;
                    options = ActivityOptionsCompat.makeSceneTransitionAnimation(PhotoListActivity.this, thumbView, "thumb").toBundle();
                }
                Intent intent = new Intent(PhotoListActivity.this, PrivatePhotoViewerActivity.class);
                intent.putExtra("photo", photo);
                intent.putExtra("position", position);
                // The like bar is shown only when viewing someone else's photos.
                intent.putExtra("showLikeLayout", !isMyPhotoList);
                startActivityForResult(intent, TO_PHOTO_VIEWER_ACTIVITY_REQUEST_CODE, options);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });
    }

    /**
     * Holds one grid cell's views; each holder uses the shared click listeners, which read the
     * position from the thumbnail's tag.
     */
    private class PrivatePhotoViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView thumbView;
        TextView likeCountView;
        TextView dislikeCountView;
        View checkingFlagView;
        View view_bg;
        View lockView;
        View headImgLabel;

        PrivatePhotoViewHolder(View itemView) {
            super(itemView);

            thumbView = itemView.findViewById(R.id.thumb);
            thumbView.setOnClickListener(onItemClickListener);
            thumbView.setOnLongClickListener(onItemLongClickListener);

            likeCountView = itemView.findViewById(R.id.likeCount);
            likeCountView.setTypeface(typeface);

            dislikeCountView = itemView.findViewById(R.id.dislikeCount);
            dislikeCountView.setTypeface(typeface);

            checkingFlagView = itemView.findViewById(R.id.checkingFlag);
            view_bg = itemView.findViewById(R.id.view_bg);
            lockView = itemView.findViewById(R.id.lock);
            headImgLabel = itemView.findViewById(R.id.headImgLabel);
            // Every cell gets the same square size, one third of the screen width, set in
            // initView.
            itemView.setLayoutParams(itemParams);
        }
    }

    private class PrivatePhotoAdapter extends RecyclerView.Adapter<PrivatePhotoViewHolder> {

        private LayoutInflater inflater = LayoutInflater.from(PhotoListActivity.this);
        /**
         * One dp in pixels, rounded; at density 3.0 this is 3 * 1 + 0.5 = 3.5, cast to 3.
         */
        private int itemPadding = (int) (getResources().getDisplayMetrics().density * 1f + 0.5f);
        private Drawable likeDrawableNormal = ContextCompat.getDrawable(PhotoListActivity.this, R.drawable.good_mini_normal);
        private Drawable likeDrawablePressed;
        private Drawable dislikeDrawableNormal;
        private Drawable dislikeDrawablePressed;

        PrivatePhotoAdapter() {
            // Each drawable's bounds are set to its minimum width and height.
            likeDrawableNormal.setBounds(0, 0, likeDrawableNormal.getMinimumWidth(), likeDrawableNormal.getMinimumHeight());
            likeDrawablePressed = ContextCompat.getDrawable(PhotoListActivity.this, R.drawable.good_mini_press);
            likeDrawablePressed.setBounds(0, 0, likeDrawablePressed.getMinimumWidth(), likeDrawablePressed.getMinimumHeight());

            dislikeDrawableNormal = ContextCompat.getDrawable(PhotoListActivity.this, R.drawable.dislike_normal);
            dislikeDrawableNormal.setBounds(0, 0, dislikeDrawableNormal.getMinimumWidth(), dislikeDrawableNormal.getMinimumHeight());
            dislikeDrawablePressed = ContextCompat.getDrawable(PhotoListActivity.this, R.drawable.dislike_press);
            dislikeDrawablePressed.setBounds(0, 0, dislikeDrawablePressed.getMinimumWidth(), dislikeDrawablePressed.getMinimumHeight());
        }

        @Override
        public PrivatePhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PrivatePhotoViewHolder(inflater.inflate(R.layout.private_photo_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(PrivatePhotoViewHolder holder, final int position) {
            // Column padding: the left column has no left padding and the right column has no
            // right padding; for example, position 5 gives 5 % 3 = 2, the right column.
            int tmp = position % 3;
            if (tmp == 0) {
                holder.itemView.setPadding(0, itemPadding, itemPadding, itemPadding);
            } else if (tmp == 2) {
                holder.itemView.setPadding(itemPadding, itemPadding, 0, itemPadding);
            } else {
                holder.itemView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
            }

            Photo photo = datas.get(position);

            // The owner or a payer sees the unblurred resized image; anyone else sees the blurred
            // one with the lock icon.
            if (isMyPhotoList || photo.getPay() != 0) {
                holder.thumbView.setImageURI(OtherUtils.getFileUrl(photo.getFilename() + noBlurSuffix));
                holder.lockView.setVisibility(View.GONE);
            } else {
                holder.thumbView.setImageURI(OtherUtils.getFileUrl(photo.getFilename() + blurSuffix));
                holder.lockView.setVisibility(View.VISIBLE);
            }
            // The avatar label appears only on the first cell, and only when its file name is part
            // of the avatar URL.
            if (position == 0 && userAvatar.contains(photo.filename)) {
                holder.headImgLabel.setVisibility(View.VISIBLE);
            } else {
                holder.headImgLabel.setVisibility(View.GONE);
            }
            // A photo with no public_at time is still awaiting approval, so the checking flag and
            // its background show.
            if (photo.public_at > 0) {
                holder.checkingFlagView.setVisibility(View.GONE);
                holder.view_bg.setVisibility(View.GONE);
            } else {
                holder.checkingFlagView.setVisibility(View.VISIBLE);
                holder.view_bg.setVisibility(View.VISIBLE);
            }

            // Set on every bind so a recycled view always reports its current position to the
            // click listeners.
            holder.thumbView.setTag(position);
        }

        @Override
        public int getItemViewType(int position) {
            // A single view type 0, matching the pool in initView that keeps up to 32 recycled
            // cells of type 0.
            return 0;
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }
    }

    private void initView() {
        // On API 19 and later the top line is sized to the status bar's height.
        if (Build.VERSION.SDK_INT >= 19) {
            View v = findViewById(R.id.topLine);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) v.getLayoutParams();
            params.height = OtherUtils.getStatusBarHeight(this);
            v.setLayoutParams(params);
        }
        findViewById(R.id.backButton).setOnClickListener(v -> onBackPressed());
        addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(v -> {
            // Upload starts only while MyApplication.SpeedDatingState is 0; otherwise the tap does
            // nothing.
            if (MyApplication.SpeedDatingState == 0) {
                uploadPhoto();
            }
        });

        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(0xFFFF4D81, 0xFFFFA940, 0xFF00FFFF, 0xFF0000FF);
        refreshLayout.setOnRefreshListener(() -> {
            // A refresh goes back to page 1, which clears datas when the response arrives.
            pageIndex = 1;
            recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE);
            getDataFromServer();
        });

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
        recycledViewPool.setMaxRecycledViews(0, 32);
        recyclerView.setRecycledViewPool(recycledViewPool);

        // Cell width is a third of the screen, such as 360 on a 1080-pixel screen, and both image
        // suffixes ask the server for that width; the blurred one adds blur, JPEG format and
        // interlacing.
        int width = getResources().getDisplayMetrics().widthPixels / 3;
        itemParams = new RecyclerView.LayoutParams(width, width);
        blurSuffix = "?x-oss-process=image/resize,w_" + itemParams.width + "/blur,r_50,s_24/format,jpg/interlace,1";
        noBlurSuffix = "?x-oss-process=image/resize,w_" + itemParams.width;
        adapter = new PrivatePhotoAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoaMoreListener(() -> {
            // Asks for the next page; getDataFromServer lowers pageIndex again if that request
            // fails.
            pageIndex = pageIndex + 1;
            getDataFromServer();
        });
    }

    private void uploadPhoto() {
        // Files that are picked go to UploadTaskManager; when the upload succeeds, their server
        // file names are sent to the photo-create API.
        AppHelper.pickPhotos(PhotoListActivity.this, 10, true, false, (photos, reason) -> {
            if (photos != null && !photos.isEmpty()) {
                PopLoading.getInstance().setText("正在上传").show(PhotoListActivity.this);
                IUploadCallback uploadCallback = new IUploadCallback() {
                    @Override
                    public void onSuccess(int taskId, ArrayList<UploadFile> files) {
                        if (files == null || files.isEmpty()) {
                            PopLoading.getInstance().hide(PhotoListActivity.this);
                            ToastUtils.getInstance().showToast(PhotoListActivity.this, "上传文件失败");
                            return;
                        }
                        Map<String, String> params = new HashMap<>();
                        StringBuilder builder = new StringBuilder();
                        // Names are joined with a trailing bar, for example "a.jpg|b.jpg|".
                        for (UploadFile file : files) builder.append(file.getFile_name()).append("|");
                        params.put("photos", builder.toString());
                        params.put("created_in", CreateInType.PHOTO_LIST_ACTIVITY.getValue());
                        String url = ApiUtils.getApiPhotoCreate();
                        NormalPostRequest request = new NormalPostRequest(url, response -> {
                            PopLoading.getInstance().hide(PhotoListActivity.this);
                            if (!MySingleton.showErrorCode(PhotoListActivity.this, response)) {
                                // After a successful create the grid reloads from page 1 so the
                                // new photos appear.
                                refreshLayout.setRefreshing(true);
                                recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE);
                                pageIndex = 1;
                                getDataFromServer();
                                ToastUtils.getInstance().showToast(PhotoListActivity.this, "上传成功");
                            }
                        }, error -> {
                            PopLoading.getInstance().hide(PhotoListActivity.this);
                            MySingleton.showVolleyError(PhotoListActivity.this, error);
                        }, params);
                        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                        MySingleton.getInstance().getRequestQueue().add(request);
                    }

                    @Override
                    public void onFailure(int taskId, int completeNum, int failureNum) {
                        PopLoading.getInstance().hide(PhotoListActivity.this);
                        ToastUtils.getInstance().showToast(PhotoListActivity.this, "未知错误，上传失败");
                    }
                };
                UploadFileTask2 task = new UploadFileTask2(photos);
                UploadTaskManager.getInstance().addTask(task, uploadCallback);
            }
        });
    }

    /**
     * On success the local avatar name is updated before reloading page 1, so the label and menu
     * checks follow the new avatar.
     */
    private void setHeadImage(final int position) {
        Photo photo = datas.get(position);
        PopLoading.getInstance().setText("正在设置").show(PhotoListActivity.this);
        String url = ApiUtils.getApiSetHeadImage("&photo_id=" + photo.id);
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            PopLoading.getInstance().hide(PhotoListActivity.this);
            if (!MySingleton.showErrorCode(PhotoListActivity.this, response)) {
                pageIndex = 1;
                recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE);
                userAvatar = photo.filename;
                getDataFromServer();
                ToastUtils.getInstance().showToast(PhotoListActivity.this, "设置成功");
            }
        }, error -> {
            MySingleton.showVolleyError(PhotoListActivity.this, error);
            PopLoading.getInstance().hide(PhotoListActivity.this);
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    private void deletePhoto(final int position) {
        Photo photo = datas.get(position);
        PopLoading.getInstance().setText("正在删除").show(PhotoListActivity.this);
        String url = ApiUtils.getApiPhotoDelete("&id=" + photo.id);
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            PopLoading.getInstance().hide(PhotoListActivity.this);
            if (!MySingleton.showErrorCode(PhotoListActivity.this, response)) {
                // Later cells are rebound as well, because their tags still hold the old indexes;
                // deleting position 2 of 5 rebinds positions 2 and 3.
                datas.remove(position);
                adapter.notifyItemRemoved(position);
                adapter.notifyItemRangeChanged(position, datas.size() - position);
                ToastUtils.getInstance().showToast(PhotoListActivity.this, "删除成功");
            }
        }, error -> {
            MySingleton.showVolleyError(PhotoListActivity.this, error);
            PopLoading.getInstance().hide(PhotoListActivity.this);
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().getRequestQueue().add(request);
    }
}
