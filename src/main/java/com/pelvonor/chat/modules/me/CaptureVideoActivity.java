package com.pelvonor.chat.modules.me;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;

import java.io.File;

/**
 * Video recording. {@link #start} opens the beauty camera ({@link BeautyCaptureVideoActivity});
 * when that cannot set up its beauty plugin it returns
 * {@link BeautyCaptureVideoActivity#RESULT_CODE_INIT_WT_FAILED}, and the caller starts again with
 * withoutBeauty = true, which opens this screen: a plain recorder on the system camera
 * (Camera + MediaRecorder) writing to the given file.
 * <p>
 * Result, as the beauty camera gives it: RESULT_OK with "path" (the recorded file) and
 * "duration" (long, milliseconds), or RESULT_CANCELED.
 */
public class CaptureVideoActivity extends BaseActivity implements SurfaceHolder.Callback {

    private static final String TAG = "video";
    /** Extras read by both recorders. */
    private static final String EXTRA_DATA_FILE_NAME = "EXTRA_DATA_FILE_NAME";
    private static final String EXTRA_DATA_FROM = "EXTRA_DATA_FROM";

    /** Recordings shorter than this are not accepted (milliseconds). */
    private static final long MIN_DURATION = 5000;
    /** Recording stops by itself after this many seconds, as in the beauty camera. */
    private static final int VIDEO_TIMES = 30;

    private static final String[] permissionManifest = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Opens a video recorder for a result.
     *
     * @param activity      the activity that gets the result under requestCode
     * @param filename      file the video is written to
     * @param requestCode   request code of the result
     * @param from          where the recorder is opened from ("dynamic" limits a picked local video
     *                      to 30 s); passed on as "EXTRA_DATA_FROM"
     * @param withoutBeauty true opens this plain recorder, false the beauty camera
     */
    public static void start(Activity activity, String filename, int requestCode, String from, boolean withoutBeauty) {
        Intent intent = new Intent(activity, withoutBeauty ? CaptureVideoActivity.class : BeautyCaptureVideoActivity.class);
        intent.putExtra(EXTRA_DATA_FILE_NAME, filename);
        intent.putExtra(EXTRA_DATA_FROM, from);
        activity.startActivityForResult(intent, requestCode);
    }

    private final Handler handler = new Handler();
    private SurfaceHolder surfaceHolder;
    private TextView recordingTimeTextView;
    private ProgressBar progressBar;
    private View recordBtn;
    private View switchCamera;
    private View yesBtn;
    private View deleteBtn;

    private String filename;
    private Camera camera;
    private MediaRecorder mediaRecorder;
    private int cameraIndex = -1;
    private boolean frontFacing = false;
    private boolean recording = false;
    /** A finished recording is waiting to be confirmed or recorded again. */
    private boolean recorded = false;
    private long start;
    /** Length of the last recording, in milliseconds. */
    private long duration = 0;

    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            duration = SystemClock.elapsedRealtime() - start;
            int time = (int) (duration / 1000);
            recordingTimeTextView.setText(getString(R.string.capture_video_seconds, time));
            progressBar.setProgress(time);
            if (time >= VIDEO_TIMES) {
                stopRecorder();
                sendVideo();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.permissionManifest = permissionManifest;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_video);
        filename = getIntent().getStringExtra(EXTRA_DATA_FILE_NAME);
        if (filename == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        SurfaceView surfaceView = findViewById(R.id.videoView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        recordingTimeTextView = findViewById(R.id.record_times);
        progressBar = findViewById(R.id.progress);
        progressBar.setMax(VIDEO_TIMES);
        recordBtn = findViewById(R.id.record_btn);
        switchCamera = findViewById(R.id.switch_cameras);
        yesBtn = findViewById(R.id.yes_btn);
        deleteBtn = findViewById(R.id.delete_btn);

        recordBtn.setOnClickListener(v -> {
            if (recording) {
                if (SystemClock.elapsedRealtime() - start >= MIN_DURATION) {
                    stopRecorder();
                } else {
                    ToastUtils.getInstance().showToast(this, getString(R.string.capture_video_too_short));
                }
            } else if (!recorded) {
                startRecorder();
            }
        });
        yesBtn.setOnClickListener(v -> sendVideo());
        deleteBtn.setOnClickListener(v -> cancelRecord());
        switchCamera.setOnClickListener(v -> {
            if (!recording && !recorded) {
                frontFacing = !frontFacing;
                releaseCamera();
                openCamera();
            }
        });
        findViewById(R.id.backBtn).setOnClickListener(v -> onBackPressed());

        switchCamera.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
        updateRecordUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Leaving while recording keeps what was recorded so far, as the beauty camera does.
        if (recording) {
            stopRecorder();
            sendVideo();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(timer);
        releaseRecorder();
        releaseCamera();
    }

    @Override
    public void onBackPressed() {
        if (recording) {
            stopRecorder();
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (recording) {
            stopRecorder();
        }
        releaseCamera();
    }

    private void openCamera() {
        if (camera != null || surfaceHolder == null || surfaceHolder.getSurface() == null
                || !surfaceHolder.getSurface().isValid()) {
            return;
        }
        cameraIndex = findCamera(frontFacing);
        if (cameraIndex < 0) {
            Toast.makeText(this, R.string.start_camera_to_record_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            camera = Camera.open(cameraIndex);
            camera.setDisplayOrientation(displayOrientation());
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "open camera failed: " + e);
            releaseCamera();
            Toast.makeText(this, R.string.start_camera_to_record_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException ignore) {
            }
            camera.release();
            camera = null;
        }
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private static int findCamera(boolean front) {
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return Camera.getNumberOfCameras() > 0 ? 0 : -1;
    }

    private int displayRotationDegrees() {
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /** Preview rotation; the front camera's preview is mirrored, hence the extra turn. */
    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, info);
        int degrees = displayRotationDegrees();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /** Rotation written into the file so players show it upright. */
    private int orientationHint() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, info);
        int degrees = displayRotationDegrees();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + degrees) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private void startRecorder() {
        if (camera == null) {
            openCamera();
            if (camera == null) {
                return;
            }
        }
        try {
            new File(filename).delete();
            mediaRecorder = new MediaRecorder();
            camera.unlock();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            int quality = CamcorderProfile.hasProfile(cameraIndex, CamcorderProfile.QUALITY_480P)
                    ? CamcorderProfile.QUALITY_480P : CamcorderProfile.QUALITY_LOW;
            mediaRecorder.setProfile(CamcorderProfile.get(cameraIndex, quality));
            mediaRecorder.setOrientationHint(orientationHint());
            mediaRecorder.setOutputFile(filename);
            mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception ex) {
            Log.e(TAG, "start MediaRecord failed: " + ex);
            releaseRecorder();
            try {
                camera.lock();
            } catch (RuntimeException ignore) {
            }
            Toast.makeText(this, R.string.start_camera_to_record_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        recording = true;
        start = SystemClock.elapsedRealtime();
        duration = 0;
        recordingTimeTextView.setText("");
        progressBar.setProgress(0);
        handler.postDelayed(timer, 1000);
        updateRecordUI();
    }

    private void stopRecorder() {
        handler.removeCallbacks(timer);
        duration = SystemClock.elapsedRealtime() - start;
        boolean stopped = true;
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when nothing valid was recorded
                Log.e(TAG, "stop MediaRecord failed: " + e);
                stopped = false;
                new File(filename).delete();
                duration = 0;
            }
        }
        releaseRecorder();
        if (camera != null) {
            try {
                camera.lock();
            } catch (RuntimeException ignore) {
            }
        }
        recording = false;
        recorded = stopped;
        updateRecordUI();
    }

    /** Drops the recording so a new one can be made. */
    private void cancelRecord() {
        new File(filename).delete();
        recorded = false;
        duration = 0;
        recordingTimeTextView.setText("");
        progressBar.setProgress(0);
        updateRecordUI();
    }

    private void sendVideo() {
        if (!recorded) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("duration", duration);
        intent.putExtra("path", filename);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void updateRecordUI() {
        recordBtn.setBackgroundResource(recording ? R.drawable.shootvideo_zanting : R.drawable.shootvideo_begin);
        recordBtn.setVisibility(recorded ? View.INVISIBLE : View.VISIBLE);
        yesBtn.setVisibility(recorded ? View.VISIBLE : View.GONE);
        deleteBtn.setVisibility(recorded ? View.VISIBLE : View.GONE);
        switchCamera.setVisibility(!recording && !recorded && Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
    }
}
