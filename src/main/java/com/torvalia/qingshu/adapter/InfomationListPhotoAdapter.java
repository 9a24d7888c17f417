/*
 * Binds a list of Photo items to a RecyclerView where an item with id -1 acts as an add tile and
 * every other item shows a thumbnail loaded through ImageLoaderUtil. Each ViewHolder stores the
 * position it was last bound to, and its click handler reads the shared data list at that
 * position. Tapping the add tile opens a photo picker and then an upload chain; tapping a photo
 * opens a viewer over all non-add photos. The upload chain runs picker, then UploadTaskManager
 * upload, then a Volley POST, and on success calls the hosting EditInformationActivity to reload,
 * so the context must be that activity.
 */
package com.torvalia.qingshu.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.torvalia.qingshu.modules.me.EditInformationActivity;
import com.hitomi.tilibrary.style.index.NumberIndexIndicator;
import com.hitomi.tilibrary.style.progress.ProgressPieIndicator;
import com.hitomi.tilibrary.transfer.TransferConfig;
import com.hitomi.tilibrary.transfer.Transferee;
import com.pelvonor.chat.AppHelper;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.customview.PopMenuView;
import com.pelvonor.chat.db.models.UploadFile;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.http.NormalPostRequest;
import com.pelvonor.chat.model.Photo;
import com.pelvonor.chat.modules.me.PhotoViewerActivity;
import com.pelvonor.chat.task.IUploadCallback;
import com.pelvonor.chat.task.UploadFileTask2;
import com.pelvonor.chat.task.UploadTaskManager;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.image.ImageLoader;
import com.pelvonor.common.image.ImageLoaderUtil;
import com.pelvonor.common.image.LoadImgListener;
import com.yixin.qingshu.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InfomationListPhotoAdapter extends RecyclerView.Adapter {
    private InfomationListPhotoAdapter adapter;
    private ArrayList<Photo> data;
    Context context;
    private RecyclerView recyclerView;
    private Transferee transferee;
    private int topMargin;//图片查看器的标题距离顶部的距离 单位px

    public InfomationListPhotoAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
        // One Transferee instance is created per adapter and reused every time a non-gif viewer is
        // opened.
        transferee = Transferee.getDefault(context);
        // The viewer's number indicator sits 30 px below the status bar; for example, a 72 px
        // status bar gives a topMargin of 102.
        topMargin = OtherUtils.getStatusBarHeight(context) + 30;
        adapter = this;
    }

    /**
     * The caller's list is stored as given, so later edits to it by the caller appear on the next
     * refresh; every row is rebound here.
     */
    public void setData(ArrayList<Photo> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public ArrayList<Photo> getData() {
        return data;
    }

    @Override
    public int getItemCount() {
        // A null or empty list reports zero rows, so no binding or click handling runs before
        // setData supplies items.
        return data == null || data.size() == 0 ? 0 : data.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the item root's layout params are not resolved
        // against the RecyclerView.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.edit_info_list_photo_item, null));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // The click listener set in the holder's constructor looks up the item by this stored
        // bind-time position.
        viewHolder.setPosition(position);
        Photo photo = getItem(position);

        // Id -1 marks the add placeholder, which shows a local drawable and triggers no network
        // load.
        if (photo.getId() == -1) {
            viewHolder.img.setVisibility(View.VISIBLE);
            viewHolder.img.setImageResource(R.drawable.zl_xc_add);
        } else {
            // The thumbnail stays hidden until loading completes or fails; the click handler
            // ignores taps while it is GONE, so the viewer never opens from an unloaded tile.
            viewHolder.img.setVisibility(View.GONE);
            // Rows show the thumbnail variant of the filename, while the viewer below uses
            // full-size URLs from getFileUrl.
            String url = OtherUtils.getThumbFilename(photo.getFilename());
            ImageLoader mLoader = new ImageLoader.Builder().url(url).loadImgListener(new LoadImgListener() {
                @Override
                public void onLoadingStarted(String url, View view) {

                }

                @Override
                public void onLoadingFailed(String url, View view) {
                    // On failure the default image is shown and made visible, which also makes the
                    // tile respond to taps.
                    viewHolder.img.setImageResource(R.drawable.image_default);
                    viewHolder.img.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String url, View view, Bitmap loadedImage) {
                    viewHolder.img.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String url, View view) {

                }
            }).imgView(viewHolder.img).build();
            ImageLoaderUtil.getInstance().loadImage(context, mLoader);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView img;
        private int position;
        LinearLayout item_layout;

        public void setPosition(int position) {
            this.position = position;
        }

        public ViewHolder(View itemView) {
            super(itemView);
            img = itemView.findViewById(R.id.img);
            item_layout = itemView.findViewById(R.id.item_layout);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The add tile starts an upload only when MyApplication.SpeedDatingState is 0;
                    // otherwise the tap does nothing.
                    if (data.get(position).getId() == -1) {
                        if (MyApplication.SpeedDatingState == 0) {
                            uploadPhoto();
                        }
                    } else {
                        if (img.getVisibility() == View.GONE) {
                            return;
                        }
                        boolean is_gif = false;
                        // Collects full-size URLs for every non-add photo in list order, and these
                        // become the viewer's image list.
                        ArrayList<String> images = new ArrayList<>();
                        for (int i = 0; i < data.size(); i++) {
                            if (data.get(i).getId() != -1) {
                                images.add(OtherUtils.getFileUrl(data.get(i).getFilename()));
                                // A single filename containing ".gif" or "gif_" sends the whole
                                // list to PhotoViewerActivity instead of Transferee.
                                if (data.get(i).getFilename().contains(".gif") || data.get(i).getFilename().contains("gif_")) {
                                    is_gif = true;
                                }
                            }
                        }
                        if (is_gif) {
                            Intent intent = new Intent(context, PhotoViewerActivity.class);
                            // The tapped adapter position is passed as "id", together with the
                            // current user id and the "dynamiclist" flag.
                            intent.putExtra("id", position);
                            intent.putExtra("uid", PreferenceManager.getInstance().getUserId());
                            intent.putExtra("flag", "dynamiclist");
                            intent.putStringArrayListExtra("photo_list", images);
                            context.startActivity(intent);
                        } else {
                            // setRecyclerView and setImageId give Transferee the list and the
                            // thumbnail view id R.id.img; the pie indicator shows loading
                            // progress, and both placeholders fall back to image_default.
                            TransferConfig config = TransferConfig.build()
                                    .setSourceImageList(images)
                                    .setMissPlaceHolder(R.drawable.image_default)
                                    .setErrorPlaceHolder(R.drawable.image_default)
                                    .setProgressIndicator(new ProgressPieIndicator())
                                    .setIndexIndicator(new NumberIndexIndicator().setTopMargin(topMargin))
                                    .setJustLoadHitImage(true)
                                    .setRecyclerView(recyclerView)
                                    .setImageId(R.id.img)
                                    .setOnLongClcikListener(new Transferee.OnTransfereeLongClickListener() {
                                        @Override
                                        public void onLongClick(ImageView imageView, int pos) {
                                            PopMenuView.getInstance().addMenu("保存图片", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The cast requires the viewer's drawable to be a
                                                    // BitmapDrawable; the toast reports whether
                                                    // saveImageToGallery returned true.
                                                    if (OtherUtils.saveImageToGallery(context, ((BitmapDrawable) imageView.getDrawable()).getBitmap())) {
                                                        ToastUtils.getInstance().showToast(context, context.getString(R.string.save_succ));
                                                    } else {
                                                        ToastUtils.getInstance().showToast(context, context.getString(R.string.save_fail));
                                                    }
                                                }
                                            }).addMenu("取消", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                }
                                            }).show(context);
                                        }
                                    })
                                    .create();
                            // Opens the viewer on the tapped position rather than the first image.
                            config.setNowThumbnailIndex(position);
                            transferee.apply(config)
                                    .show();
                        }
                    }
                }
            });
        }
    }

    /**
     * There is no bounds check, so an out-of-range position throws IndexOutOfBoundsException, and
     * a null list throws NullPointerException.
     */
    public Photo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so an id follows the slot, not the photo, when the list
        // changes.
        return position;
    }

    private void uploadPhoto() {
        // A null or empty selection is treated as cancelled: the method returns before any loading
        // popup or upload.
        AppHelper.pickPhotos(context, 10, true, false, (list, extra) -> {
            if (list == null || list.isEmpty()) {
                return;
            }
            // Every outcome below hides this popup: an empty upload result, the POST response, a
            // POST error and an upload failure.
            PopLoading.getInstance().setText("正在上传").show(context);
            UploadTaskManager.getInstance().addTask(new UploadFileTask2(list), new IUploadCallback() {
                @Override
                public void onSuccess(int taskId, ArrayList<UploadFile> fileUploadedList) {
                    if (fileUploadedList == null || fileUploadedList.isEmpty()) {
                        PopLoading.getInstance().hide(context);
                        ToastUtils.getInstance().showToast(context, "上传文件失败");
                        return;
                    }
                    String url = ApiUtils.getApiPhotoCreate();
                    Map<String, String> map = new HashMap<>();
                    // Each uploaded file name is followed by "|"; for example, a.jpg and b.jpg
                    // give "a.jpg|b.jpg|", trailing separator included.
                    StringBuilder photosName = new StringBuilder();
                    for (UploadFile file : fileUploadedList) {
                        photosName.append(file.getFile_name()).append("|");
                    }
                    map.put("photos", photosName.toString());
                    map.put("created_in", CreateInType.PHOTO_LIST_ACTIVITY.getValue());
                    NormalPostRequest mPostRequest = new NormalPostRequest(url, response -> {
                        PopLoading.getInstance().hide(context);
                        // The page reloads and the success toast shows only when showErrorCode
                        // returns false for the response.
                        if (!MySingleton.showErrorCode(context, response)) {
                            ((EditInformationActivity)context).getDataFromServer();
                            ToastUtils.getInstance().showToast(context, "上传成功");
                        }
                    }, error -> {
                        PopLoading.getInstance().hide(context);
                        MySingleton.showVolleyError(context, error);
                    }, map);
                    // Volley adds timeout × multiplier after each retry, so a multiplier of 1
                    // doubles the timeout: up to 4 attempts with 5 s, 10 s, 20 s and 40 s
                    // timeouts.
                    mPostRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1f));
                    MySingleton.getInstance().getRequestQueue().add(mPostRequest);
                }

                @Override
                public void onFailure(int taskId, int completeNum, int failureNum) {
                    // The completed and failed counts are ignored, and any failure shows the same
                    // generic message.
                    PopLoading.getInstance().hide(context);
                    ToastUtils.getInstance().showToast(context, "未知错误，上传失败");
                }
            });
        });
    }
}
