/*
 * Records a short video through the WTBeauty engine, with an optional beauty panel, or lets the
 * user pick a saved video, and returns the result to the caller. onCreate reads the extras and
 * views. When RoomController reports a floating or existing room it opens the picker straight
 * away; otherwise it wires the recording controls and starts the engine. A recording runs from
 * startRecorder while a one-second runnable tracks elapsed time and stops at the limit.
 * stopRecorder and sendVideo then finish with the file path and duration, and recorded and picked
 * videos come back under different extra keys.
 */
package com.pelvonor.chat.modules.me;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.benqu.demo.wutasdk.WTBeauty;
import com.pizidea.imagepicker.AndroidImagePicker;
import com.pizidea.imagepicker.bean.ImageItem;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.common.file.AttachmentStore;
import com.pelvonor.chat.model.Photo;
import com.pelvonor.chat.modules.chatroom.fragment.BeautyDialogFragment;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;

import java.util.Date;
import java.util.List;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class BeautyCaptureVideoActivity extends BaseActivity {

    private static final String EXTRA_DATA_FROM_AUTH = "EXTRA_DATA_FROM_AUTH";
    private static final String EXTRA_DATA_FILE_NAME = "EXTRA_DATA_FILE_NAME";

    /**
     * Result code set when constructing or initialising WTBeauty throws, so the caller can tell an
     * engine failure apart from RESULT_CANCELED.
     */
    public static final int RESULT_CODE_INIT_WT_FAILED = -127945;
    private static final String TAG = "video";
    /**
     * Recording limit in seconds; the runnable stops once the whole-second count reaches
     * VIDEO_TIMES + 1, that is 31.
     */
    private static final int VIDEO_TIMES = 30;
    /**
     * Handler created with the activity, used to post the once-per-second timer runnable.
     */
    public Handler handler = new Handler();
    private TextView recordingTimeTextView;
    private ImageView switchCamera;
    private ProgressBar progressBar;
    private ImageView recordBtn;
    /**
     * Stays true until the first updateRecordUI call in the non-recording state, so the initial
     * call from onCreate keeps the delete and confirm buttons hidden.
     */
    private boolean isFirst = true;
    /**
     * Target path for the recording, taken from the launch extras; it is passed to
     * startRecordFile, returned by sendVideo and deleted by cancelRecord.
     */
    private String filename;
    private boolean isFromAuth = false;  //是否从真人认证入口进入  用来判断是否展示选择本地视频相册功能
    /**
     * Only created when not entered from authentication, so it stays null there and
     * showBeautyPanel does nothing.
     */
    private DialogFragment mBeautyDialogFragment;
    /**
     * Launch extra that selects the picker limits; the value dynamic caps picked videos at 30
     * seconds instead of 3 minutes.
     */
    private String from;
    private TextView tv_type_local;
    private TextView tv_type_camera;

    //录制视频所需的权限
    private static final String[] permissionManifest = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private WTBeauty mWTBeauty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the list is already in place for anything the base class
        // does during creation.
        super.permissionManifest = permissionManifest;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_video_activity);
        parseIntent();
        findViews();
        // While a room is floating or exists, no camera is started; the activity only offers the
        // local picker and closes afterwards.
        if (RoomController.getInstance().isNeedFloat() || RoomController.getInstance().isExistZegoRoom()) {
            selectSavedVideo();
        } else {
            initActionBar();
            setViewsListener();
            updateRecordUI();
            // If the engine fails to start, the caller receives RESULT_CODE_INIT_WT_FAILED; finish
            // only schedules closing, so the rest of onCreate still runs.
            try {
                mWTBeauty = new WTBeauty();
                mWTBeauty.initData(this);
            } catch (Throwable why) {
                //美颜初始化失败时返回特定结果码并退出
                setResult(RESULT_CODE_INIT_WT_FAILED);
                finish();
            }
            doGetAudioRecordPermission();
        }
    }

    //获取录音权限
    private void doGetAudioRecordPermission() {
        //我们遍历了择优获取AudioRecord的建造参数中用到的audioSource参数,只要得到任意一个成功创建的AudioRecord实例,我们就可以立刻返回,
        //不必等到把所有组合都尝试完毕。
        //一旦得到一个已经完成初始化的AudioRecord实例,我们就可以成功的开始录制工作。麦克风权限是在你开始录制的时候触发的,也就是在你调用
        //startRecording()和read()的时候才触发的。如果你没有麦克风权限,那么后面这两个方法的调用就会抛出SecurityException。
        int minBufferSize = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
        // Despite its name, this array holds audio source constants tried in order; the sample
        // rate itself is fixed at 44100.
        int[] sampleRates = {MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.DEFAULT,
                MediaRecorder.AudioSource.CAMCORDER,
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                MediaRecorder.AudioSource.VOICE_RECOGNITION};
        AudioRecord mRecordInstance = null;
        for (int sampleRate : sampleRates) {
            try {
                mRecordInstance = new AudioRecord(sampleRate,
                        44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                // A recorder that was constructed but failed to initialise must still be released,
                // or its native resources stay held.
                if (mRecordInstance.getState() != AudioRecord.STATE_INITIALIZED) {
                    mRecordInstance.release();
                    mRecordInstance = null;
                }
            } catch (Exception e) {
                mRecordInstance = null;
                e.printStackTrace();
            }
            if (mRecordInstance != null) {
                break;
            }
        }
        // If no source worked, nothing more happens; otherwise the short start and stop only
        // exercise the microphone and the instance is released at once.
        if (mRecordInstance != null) {
            mRecordInstance.startRecording();
            mRecordInstance.stop();
            mRecordInstance.release();
        }
    }

    //显示美颜面板
    public void showBeautyPanel() {
        // isAdded prevents showing the same fragment twice on repeated taps; the field is null
        // when entered from authentication.
        if (mBeautyDialogFragment != null && !mBeautyDialogFragment.isAdded()) {
            mBeautyDialogFragment.show(getSupportFragmentManager(), "");
        }
    }

    public DialogFragment getBeautyDialogFragment() {
        return mBeautyDialogFragment;
    }

    public WTBeauty getWTBeauty() {
        return mWTBeauty;
    }

    /**
     * All three values keep their defaults when the intent carries no extras, which leaves
     * filename null.
     */
    private void parseIntent() {
        Bundle data = getIntent().getExtras();
        if (data != null) {
            filename = data.getString(EXTRA_DATA_FILE_NAME);
            isFromAuth = data.getBoolean(EXTRA_DATA_FROM_AUTH, false);
            from = data.getString("EXTRA_DATA_FROM");
        }
    }

    private void findViews() {
        recordingTimeTextView = findViewById(R.id.record_times);
        progressBar = findViewById(R.id.progress);

        recordBtn = findViewById(R.id.record_btn);
        switchCamera = findViewById(R.id.switch_cameras);

        findViewById(R.id.videoView).setVisibility(View.GONE);

        tv_type_local = findViewById(R.id.tv_type_local);
        tv_type_local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSavedVideo();
            }
        });
        tv_type_camera = findViewById(R.id.tv_type_camera);
        // The camera tab is highlighted because this screen starts in camera mode; the local tab
        // opens the picker instead.
        tv_type_camera.setTextColor(getResources().getColor(R.color.global_color));

        // Entries from authentication hide both the camera/local switch and the beauty button, so
        // only live recording is possible there.
        if (isFromAuth) {
            findViewById(R.id.linear_type).setVisibility(View.GONE);
            findViewById(R.id.iv_beauty).setVisibility(View.GONE);
        } else {
            findViewById(R.id.iv_beauty).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_beauty).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBeautyPanel();
                }
            });
            mBeautyDialogFragment = new BeautyDialogFragment();
        }
    }

    private void selectSavedVideo() {
        // Only the first picked item is used; the listener checks its duration and size before
        // handing it back.
        AndroidImagePicker.getInstance().pickSingleVideo(this, new AndroidImagePicker.OnImagePickCompleteListener() {
            @Override
            public void onImagePickComplete(List<ImageItem> items, List<Photo> selectedPhotos) {
                try {
                    FFmpegMediaMetadataRetriever metadataRetriever = new FFmpegMediaMetadataRetriever();
                    int duration;
                    long size;
                    try {
                        // Duration is read in milliseconds and size in bytes; a missing value
                        // makes valueOf throw, which the outer catch swallows, so the activity
                        // stays open unless a room is active.
                        metadataRetriever.setDataSource(items.get(0).path);
                        duration = Integer.valueOf(metadataRetriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION));
                        size = Long.valueOf(metadataRetriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_FILESIZE));
                    } finally {
                        // Release runs even when parsing fails, so the native retriever is always
                        // freed.
                        metadataRetriever.release();
                    }
                    // With from equal to dynamic, a picked video must last 5 to 30 seconds; for
                    // example 31000 ms is rejected with a toast and the pick is dropped.
                    if ("dynamic".equals(from)) {
                        if (duration < 5000) {
                            ToastUtils.getInstance().showToast(BeautyCaptureVideoActivity.this, "视频长度不能小于5秒", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (duration > 30000) {
                            ToastUtils.getInstance().showToast(BeautyCaptureVideoActivity.this, "视频长度不能大于30秒", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // 50 * 1024 * 1024 is 52428800 bytes.
                        if (size > 50 * 1024 * 1024) {
                            ToastUtils.getInstance().showToast(BeautyCaptureVideoActivity.this, "视频大小不能大于50M", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else {
                        if (duration < 5000) {
                            ToastUtils.getInstance().showToast(BeautyCaptureVideoActivity.this, "视频长度不能小于5秒", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Other callers allow up to 3 * 60 * 1000 = 180000 ms.
                        if (duration > 3 * 60 * 1000) {
                            ToastUtils.getInstance().showToast(BeautyCaptureVideoActivity.this, "视频长度不能大于3分钟", Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (size > 50 * 1024 * 1024) {
                            ToastUtils.getInstance().showToast(BeautyCaptureVideoActivity.this, "视频大小不能大于50M", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent it = new Intent();
                    // Picked videos come back under local_path, whereas recordings use path, so
                    // the caller can tell the two sources apart.
                    it.putExtra("local_path", items.get(0).path);
                    setResult(Activity.RESULT_OK, it);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // In room mode the activity exists only for the picker, so it closes whatever
                    // the outcome, including rejected or failed picks.
                    if (RoomController.getInstance().isNeedFloat() || RoomController.getInstance().isExistZegoRoom()) {
                        finish();
                    }
                }
            }
        });
    }

    private void initActionBar() {
        checkMultiCamera();
    }

    private void setViewsListener() {

        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recording) {
                    // duration is refreshed only by the timer runnable, so this compares the value
                    // from the last tick; stopping is allowed once more than 6000 ms have been
                    // counted.
                    if (duration > 6000) {
                        stopRecorder();
                    } else {
                        ToastUtils.getInstance().showToast(BeautyCaptureVideoActivity.this, "视频录制时间不足5s");
                    }
                } else {
                    startRecorder();
                }
            }
        });


        // Confirm hands back the recorded file with no further checks.
        findViewById(R.id.yes_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendVideo();
            }
        });

        findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRecord();
            }
        });


        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getWTBeauty().onDestroy();
                finish();
            }
        });

        switchCamera.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switchCamera();
                    }
                });
    }

    private void switchCamera() {
        mWTBeauty.switchCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a pause, an active room makes the screen close on return instead of resuming the
        // camera.
        if (isOnPause && (RoomController.getInstance().isNeedFloat() || RoomController.getInstance().isExistZegoRoom())) {
            finish();
            return;
        }
        // The engine is resumed only when permissionCheck returns true for this permission list.
        if (permissionCheck(permissionManifest, 1)) {
            if (mWTBeauty != null) mWTBeauty.onResume();
        }
        //保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private boolean recording = false;
    /**
     * Wall-clock start of the current recording in milliseconds; the runnable subtracts it to get
     * duration.
     */
    private long start;
    private long end;
    /**
     * 每次录制时间
     */
    private long duration = 0;
    /**
     * Cleared when a recording starts and set again only by cancelRecord, so a second recording
     * needs the first one deleted.
     */
    private boolean canRecord = true;
    /**
     * Set in onPause and never cleared, so any later onResume counts as a return from a pause.
     */
    private boolean isOnPause = false;

    @Override
    public void onPause() {
        super.onPause();
        isOnPause = true;
        //取消屏幕常亮
        getWindow().setFlags(0,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Leaving the screen mid-recording ends the capture and hands back what was recorded
        // rather than discarding it.
        if (recording) {
            stopRecorder();
            sendVideo();
        }
        if (mWTBeauty != null) mWTBeauty.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWTBeauty != null) mWTBeauty.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back always cancels, even when a finished recording is waiting for confirmation.
        if (recording) stopRecorder();
        if (mWTBeauty != null) mWTBeauty.onDestroy();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * 重新录制，恢复页面
     */
    public void recoveryUI() {
        recordBtn.setBackgroundResource(R.drawable.shootvideo_begin);
        findViewById(R.id.delete_btn).setVisibility(View.GONE);
        findViewById(R.id.yes_btn).setVisibility(View.GONE);
        progressBar.setProgress(0);
        if (!isFromAuth) {
            findViewById(R.id.linear_type).setVisibility(View.VISIBLE);
        }
    }

    public void updateRecordUI() {
        // While recording, the pause image shows and delete and confirm are hidden; after stopping
        // both reappear, except on the very first call.
        if (recording) {
            recordBtn.setBackgroundResource(R.drawable.shootvideo_zanting);
            findViewById(R.id.delete_btn).setVisibility(View.GONE);
            findViewById(R.id.yes_btn).setVisibility(View.GONE);
        } else {
            recordBtn.setBackgroundResource(R.drawable.shootvideo_begin);
            if (isFirst) {
                findViewById(R.id.delete_btn).setVisibility(View.GONE);
                findViewById(R.id.yes_btn).setVisibility(View.GONE);
            } else {
                findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);
                findViewById(R.id.yes_btn).setVisibility(View.VISIBLE);
            }
            isFirst = false;
        }
    }

    /**
     * Runs every 1000 ms after startRecorder; time holds whole seconds, so 30999 ms shows 30 and
     * continues, while 31000 ms gives 31, reaches VIDEO_TIMES + 1 and stops and sends.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            end = new Date().getTime();
            duration = end - start;
            int time = (int) (duration / 1000);
            recordingTimeTextView.setText(time + "秒");
            progressBar.setProgress(time);
            if (time >= (VIDEO_TIMES + 1)) {
                stopRecorder();
                sendVideo();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void startRecorder() {
        if (!canRecord) {
            return;
        }
        // The camera switch and mode tabs are hidden before starting so neither can change
        // mid-recording; on failure only a toast is shown and the state flags stay as they were.
        try {
            switchCamera.setVisibility(View.GONE);
            findViewById(R.id.linear_type).setVisibility(View.GONE);
            mWTBeauty.startRecordFile(filename);
        } catch (Exception ex) {
            Log.e(TAG, "start MediaRecord failed: " + ex);
            Toast.makeText(this, R.string.start_camera_to_record_failed,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        recording = true;
        start = new Date().getTime();
        // The first tick comes one second after start, which matches the whole-second display.
        handler.postDelayed(runnable, 1000);
        recordingTimeTextView.setText("");
        updateRecordUI();
        canRecord = false;
    }

    /**
     * Removing the callback stops the timer; duration keeps the last tick's value for sendVideo.
     */
    private void stopRecorder() {
        mWTBeauty.stopRecordFile();
        handler.removeCallbacks(runnable);
        recording = false;
        updateRecordUI();
    }

    /**
     * duration is in milliseconds as of the last timer tick, and path is the filename from the
     * launch extras.
     */
    private void sendVideo() {
        Intent intent = new Intent();
        intent.putExtra("duration", duration);
        intent.putExtra("path", filename);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * 重录的时候，删除已经录制的文件
     */
    private void cancelRecord() {
        // Deleting the file and restoring the camera switch and start button lets the user record
        // again from scratch.
        AttachmentStore.delete(filename);
        recordingTimeTextView.setText("");
        checkMultiCamera();
        recoveryUI();
        canRecord = true;
    }

    @SuppressWarnings("deprecation")
    public void checkMultiCamera() {
        // Get the number of cameras
        if (Build.VERSION.SDK_INT >= 9) {
            int camerasNumber = Camera.getNumberOfCameras();
            if (camerasNumber > 1) {
                switchCamera.setVisibility(View.VISIBLE);
            } else {
                switchCamera.setVisibility(View.GONE);
            }
        } else {
            switchCamera.setVisibility(View.GONE);
        }
    }
}
