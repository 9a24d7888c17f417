package com.pelvonor.chat.modules.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.pizidea.imagepicker.bean.ImageItem;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.db.models.UploadFile;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.http.NormalPostRequest;
import com.pelvonor.chat.task.IUploadCallback;
import com.pelvonor.chat.task.UploadFileTask2;
import com.pelvonor.chat.task.UploadTaskManager;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks a frame of a video as its cover, then uploads the video and the cover.
 * <p>
 * Extras: "path" (a video just recorded) or "local_path" (a video picked from the phone), and
 * "EXTRA_DATA_FROM". With "dynamic" (the video of the real-person check) the screen only uploads
 * and returns RESULT_OK with the uploaded names "filename" and "cover_filename"; otherwise the
 * video is also added to the user's private videos ("video/create") and the screen returns
 * RESULT_OK.
 */
public class VideoSetCoverActivity extends BaseActivity {

    private static final String TAG = "VideoSetCoverActivity";
    /** One seek bar step, in milliseconds. */
    private static final int STEP_MILLIS = 100;

    private String videoPath;
    private String from;
    private long videoDuration;
    private MediaMetadataRetriever retriever;
    private ImageView coverView;
    private Bitmap coverBitmap;
    private boolean uploading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_set_cover);

        Intent intent = getIntent();
        videoPath = intent.getStringExtra("path");
        if (videoPath == null) {
            videoPath = intent.getStringExtra("local_path");
        }
        from = intent.getStringExtra("EXTRA_DATA_FROM");

        ((TextView) findViewById(R.id.title)).setText(R.string.video_set_cover_title);
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());
        coverView = findViewById(R.id.cover);
        SeekBar seekBar = findViewById(R.id.coverSeekBar);
        findViewById(R.id.commit).setOnClickListener(v -> upload());

        if (videoPath == null || !new File(videoPath).exists()) {
            ToastUtils.getInstance().showToast(this, getString(R.string.video_set_cover_file_missing));
            finish();
            return;
        }
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            videoDuration = duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            Log.e(TAG, "read video failed: " + e);
            ToastUtils.getInstance().showToast(this, getString(R.string.video_set_cover_file_missing));
            finish();
            return;
        }

        seekBar.setMax((int) (videoDuration / STEP_MILLIS));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                showFrame((long) seekBar.getProgress() * STEP_MILLIS);
            }
        });
        showFrame(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
            retriever = null;
        }
    }

    private void showFrame(long millis) {
        Bitmap frame = null;
        try {
            frame = retriever.getFrameAtTime(millis * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            Log.e(TAG, "read frame failed: " + e);
        }
        if (frame != null) {
            coverBitmap = frame;
            coverView.setImageBitmap(frame);
        }
    }

    /** Writes the chosen frame to a JPEG in the cache directory. */
    private String saveCover() throws IOException {
        File file = new File(getCacheDir(), "cover_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            coverBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    private void upload() {
        if (uploading) return;
        if (coverBitmap == null) {
            ToastUtils.getInstance().showToast(this, getString(R.string.video_set_cover_no_frame));
            return;
        }
        final String coverPath;
        try {
            coverPath = saveCover();
        } catch (IOException e) {
            Log.e(TAG, "save cover failed: " + e);
            ToastUtils.getInstance().showToast(this, getString(R.string.video_set_cover_upload_failed));
            return;
        }
        uploading = true;
        PopLoading.getInstance().setText(getString(R.string.video_set_cover_uploading)).show(this);

        long now = System.currentTimeMillis();
        List<ImageItem> items = new ArrayList<>();
        items.add(new ImageItem(videoPath, new File(videoPath).getName(), now));
        items.add(new ImageItem(coverPath, new File(coverPath).getName(), now));
        UploadTaskManager.getInstance().addTask(new UploadFileTask2(items), new IUploadCallback() {
            @Override
            public void onSuccess(int taskId, ArrayList<UploadFile> files) {
                String filename = uploadedName(files, videoPath, 0);
                String coverFilename = uploadedName(files, coverPath, 1);
                if (filename == null || coverFilename == null) {
                    uploadFailed();
                    return;
                }
                if ("dynamic".equals(from)) {
                    PopLoading.getInstance().hide(VideoSetCoverActivity.this);
                    Intent data = new Intent();
                    data.putExtra("filename", filename);
                    data.putExtra("cover_filename", coverFilename);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                } else {
                    createVideo(filename, coverFilename);
                }
            }

            @Override
            public void onFailure(int taskId, int completeNum, int failureNum) {
                uploadFailed();
            }
        });
    }

    /** The server name of the file uploaded from localPath; by position when paths are not given back. */
    private static String uploadedName(List<UploadFile> files, String localPath, int index) {
        if (files == null) return null;
        for (UploadFile file : files) {
            if (localPath.equals(file.getLocal_path())) {
                return file.getFile_name();
            }
        }
        return files.size() > index && files.get(index).getLocal_path() == null ? files.get(index).getFile_name() : null;
    }

    private void uploadFailed() {
        uploading = false;
        PopLoading.getInstance().hide(this);
        ToastUtils.getInstance().showToast(this, getString(R.string.video_set_cover_upload_failed));
    }

    /** Adds the uploaded video to the user's private videos. */
    private void createVideo(String filename, String coverFilename) {
        Map<String, String> params = new HashMap<>();
        params.put("filename", filename);
        params.put("cover_filename", coverFilename);
        params.put("length", String.valueOf(videoDuration));
        params.put("created_in", CreateInType.VIDEO_LIST_ACTIVITY.getValue());
        String url = ApiUtils.getHost() + "video/create" + ApiUtils.getApiCommon();
        NormalPostRequest request = new NormalPostRequest(url, response -> {
            uploading = false;
            PopLoading.getInstance().hide(VideoSetCoverActivity.this);
            if (!MySingleton.showErrorCode(VideoSetCoverActivity.this, response)) {
                ToastUtils.getInstance().showToast(VideoSetCoverActivity.this, getString(R.string.video_set_cover_upload_success));
                setResult(Activity.RESULT_OK);
                finish();
            }
        }, error -> {
            uploading = false;
            PopLoading.getInstance().hide(VideoSetCoverActivity.this);
            MySingleton.showVolleyError(VideoSetCoverActivity.this, error);
        }, params);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }
}
