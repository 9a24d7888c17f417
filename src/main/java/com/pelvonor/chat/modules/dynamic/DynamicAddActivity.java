package com.pelvonor.chat.modules.dynamic;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.AppHelper;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.db.models.UploadFile;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.task.IUploadCallback;
import com.pelvonor.chat.task.UploadFileTask2;
import com.pelvonor.chat.task.UploadTaskManager;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pizidea.imagepicker.bean.ImageItem;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Publishes a post to the moments feed: a text and up to nine photos, optionally in a topic (the
 * int extra "topicId"). The photos are uploaded first, then the post is created; on success the
 * feeds are told to reload and the screen closes with RESULT_OK.
 */
public class DynamicAddActivity extends BaseActivity implements View.OnClickListener {

    private static final int MAX_PHOTOS = 9;
    /**
     * Local broadcast on which the feed lists reload from their first page.
     */
    private static final String ACTION_REFRESH_DYNAMIC = "com.pelvonor.chat.modules.index.IndexDynamicChildFragment";

    private EditText contentView;
    private final List<ImageItem> photos = new ArrayList<>();
    private PhotoAdapter photoAdapter;
    private int topicId;
    private boolean publishing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_add);
        topicId = getIntent().getIntExtra("topicId", 0);

        findViewById(R.id.backBtn).setOnClickListener(this);
        findViewById(R.id.dynamic_add_publish).setOnClickListener(this);
        contentView = findViewById(R.id.dynamic_add_content);

        RecyclerView photoList = findViewById(R.id.dynamic_add_photos);
        photoList.setLayoutManager(new GridLayoutManager(this, 3));
        photoAdapter = new PhotoAdapter();
        photoList.setAdapter(photoAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.dynamic_add_publish:
                publish();
                break;
            default:
                break;
        }
    }

    private void pickPhoto() {
        if (photos.size() >= MAX_PHOTOS) {
            ToastUtils.getInstance().showToast(this, "最多选择" + MAX_PHOTOS + "张图片");
            return;
        }
        AppHelper.pickPhotos(this, MAX_PHOTOS - photos.size(), true, false, (items, reason) -> {
            if (items == null) {
                return;
            }
            for (ImageItem item : items) {
                if (photos.size() < MAX_PHOTOS && item != null && !TextUtils.isEmpty(item.path)) {
                    photos.add(item);
                }
            }
            photoAdapter.notifyDataSetChanged();
        });
    }

    private void publish() {
        if (publishing) {
            return;
        }
        final String content = contentView.getText().toString().trim();
        if (TextUtils.isEmpty(content) && photos.isEmpty()) {
            ToastUtils.getInstance().showToast(this, "写点什么或者选几张图片吧");
            return;
        }
        publishing = true;
        OtherUtils.hideSoftInputFromWindow(contentView);
        PopLoading.getInstance().setText("正在发布").show(this);
        if (photos.isEmpty()) {
            createDynamic(content, "");
            return;
        }
        UploadTaskManager.getInstance().addTask(new UploadFileTask2(new ArrayList<>(photos)), new IUploadCallback() {
            @Override
            public void onSuccess(int taskId, ArrayList<UploadFile> files) {
                if (files == null || files.isEmpty()) {
                    onPublishFailed("上传图片失败");
                    return;
                }
                StringBuilder builder = new StringBuilder();
                for (UploadFile file : files) {
                    builder.append(file.getFile_name()).append("|");
                }
                createDynamic(content, builder.toString());
            }

            @Override
            public void onFailure(int taskId, int completeNum, int failureNum) {
                onPublishFailed("上传图片失败");
            }
        });
    }

    /**
     * Creates the post; photos are the server file names, each followed by "|".
     */
    private void createDynamic(String content, String photoNames) {
        Request request = RequestUtil.Companion.getInstance().post("dynamic/create")
                .addParam("content", content)
                .addParam("photos", photoNames);
        if (topicId > 0) {
            request.addParam("topic_id", topicId);
        }
        request.start(this, (response, errorCode) -> {
            if (isFinishing()) {
                return null;
            }
            if (errorCode != Request.ErrorCode.NO_ERROR) {
                onPublishFailed(getString(R.string.network_is_not_available));
                return null;
            }
            try {
                JSONObject result = new JSONObject(response);
                if (MySingleton.showErrorCode(this, result)) {
                    onPublishFailed(null);
                    return null;
                }
            } catch (Exception e) {
                onPublishFailed("发布失败");
                return null;
            }
            publishing = false;
            PopLoading.getInstance().hide(this);
            ToastUtils.getInstance().showToast(this, "发布成功");
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_REFRESH_DYNAMIC));
            setResult(RESULT_OK);
            finish();
            return null;
        });
    }

    private void onPublishFailed(String message) {
        publishing = false;
        PopLoading.getInstance().hide(this);
        if (message != null) {
            ToastUtils.getInstance().showToast(this, message);
        }
    }

    /**
     * The picked photos, each with a remove button, and a last "+" cell while fewer than nine are
     * picked.
     */
    private class PhotoAdapter extends RecyclerView.Adapter<PhotoViewHolder> {

        @NonNull
        @Override
        public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dynamic_add_photo, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
            if (position >= photos.size()) {
                holder.image.setVisibility(View.INVISIBLE);
                holder.delete.setVisibility(View.GONE);
                holder.add.setVisibility(View.VISIBLE);
                holder.itemView.setOnClickListener(v -> pickPhoto());
                return;
            }
            final ImageItem item = photos.get(position);
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setImageURI(Uri.fromFile(new File(item.path)));
            holder.add.setVisibility(View.GONE);
            holder.delete.setVisibility(View.VISIBLE);
            holder.delete.setOnClickListener(v -> {
                photos.remove(item);
                notifyDataSetChanged();
            });
            holder.itemView.setOnClickListener(null);
        }

        @Override
        public int getItemCount() {
            return photos.size() < MAX_PHOTOS ? photos.size() + 1 : photos.size();
        }
    }

    private static class PhotoViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView image;
        final View add;
        final View delete;

        PhotoViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.dynamic_add_photo_image);
            add = itemView.findViewById(R.id.dynamic_add_photo_add);
            delete = itemView.findViewById(R.id.dynamic_add_photo_delete);
        }
    }
}
