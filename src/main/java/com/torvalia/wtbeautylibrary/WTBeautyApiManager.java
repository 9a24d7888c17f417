package com.torvalia.wtbeautylibrary;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.view.View;

import com.benqu.demo.wutasdk.WTBeauty;
import com.pelvonor.common.log.Log;
import com.torvalia.wtbeautylibrary.camera.WTCameraController;

import java.lang.ref.WeakReference;

/**
 * Entry point of the beauty camera module: the camera feed that the room and call screens send
 * through the beauty filter instead of the AV engine's own camera.
 * <p>
 * The app asks {@link #wtEnabled(Context)} once at start and uses the module only when it answers
 * true. {@link #start(Context)} prepares the module (it may run on any thread); each time a
 * screen starts its camera preview it calls {@link #resume(Context)}, {@link #setRenderFPS(int)}
 * and {@link #resumeCamera()}, and when it stops the preview {@link #pause()} and
 * {@link #closeCamera()}. {@link #updateDisplayView(View)} names the view the filtered picture is
 * drawn into, {@link #setStickerEnable(boolean)} switches the gift sticker effect, and
 * {@link #destroy()} releases everything when the application ends.
 * <p>
 * The beauty SDK (com.benqu.demo.wutasdk) works on an activity: {@link #resume(Context)} binds it
 * to the activity behind the given context and keeps that binding while the same activity
 * resumes again. A context without an activity (the application) leaves the SDK unbound; the
 * module then only keeps its state.
 */
public final class WTBeautyApiManager {

    private static final String TAG = "WTBeautyApiManager";

    /**
     * Frame rate used until {@link #setRenderFPS(int)} sets another.
     */
    private static final int DEFAULT_RENDER_FPS = 15;

    private static boolean started;
    private static boolean resumed;
    private static int renderFPS = DEFAULT_RENDER_FPS;
    private static boolean stickerEnabled;

    /**
     * The SDK instance and the activity it was set up on.
     */
    private static WTBeauty beauty;
    private static WeakReference<Activity> beautyActivity;

    /**
     * The view the filtered picture is drawn into; held weakly so a closed screen is not kept.
     */
    private static WeakReference<View> displayView;

    private WTBeautyApiManager() {
    }

    /**
     * Whether the beauty camera can run on this device: it needs a camera. A device without one
     * (or a context that cannot tell) answers false, and the app then uses the AV engine's own
     * camera path.
     */
    public static boolean wtEnabled(Context context) {
        if (context == null) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        } catch (RuntimeException e) {
            Log.w(TAG, "wtEnabled: cannot ask the package manager: " + e);
            return false;
        }
    }

    /**
     * Prepares the module. Further calls do nothing until {@link #destroy()}. Safe to call off the
     * main thread. The context is not kept: the SDK is bound to an activity only by
     * {@link #resume(Context)}.
     */
    public static synchronized void start(Context context) {
        if (started) {
            return;
        }
        started = true;
        Log.i(TAG, "start");
    }

    /**
     * Resumes the beauty SDK for the screen behind the given context, starting the module first
     * when needed. The SDK is set up on that screen's activity the first time, and set up anew when
     * the activity changed.
     */
    public static synchronized void resume(Context context) {
        if (!started) {
            start(context);
        }
        Activity activity = findActivity(context);
        if (activity != null) {
            Activity bound = beautyActivity == null ? null : beautyActivity.get();
            if (beauty == null || bound != activity) {
                releaseBeauty();
                WTBeauty newBeauty = new WTBeauty();
                newBeauty.initData(activity);
                beauty = newBeauty;
                beautyActivity = new WeakReference<>(activity);
            }
        }
        if (beauty != null) {
            beauty.onResume();
        }
        resumed = true;
        Log.i(TAG, "resume activity: " + activity);
    }

    /**
     * Pauses the beauty SDK; {@link #resume(Context)} continues it.
     */
    public static synchronized void pause() {
        if (beauty != null) {
            beauty.onPause();
        }
        resumed = false;
        Log.i(TAG, "pause");
    }

    /**
     * Opens the camera that feeds the filter.
     */
    public static synchronized void resumeCamera() {
        WTCameraController.getInstance().open();
        Log.i(TAG, "resumeCamera");
    }

    /**
     * Closes the camera that feeds the filter.
     */
    public static synchronized void closeCamera() {
        WTCameraController.getInstance().close();
        Log.i(TAG, "closeCamera");
    }

    /**
     * Frame rate the filtered picture is rendered at; values below 1 are ignored.
     */
    public static synchronized void setRenderFPS(int fps) {
        if (fps < 1) {
            Log.w(TAG, "setRenderFPS ignored: " + fps);
            return;
        }
        renderFPS = fps;
    }

    /**
     * Switches the sticker (gift effect) drawn over the face on or off.
     */
    public static synchronized void setStickerEnable(boolean enable) {
        stickerEnabled = enable;
    }

    /**
     * The view the filtered picture is drawn into from now on; null draws it nowhere.
     */
    public static synchronized void updateDisplayView(View view) {
        displayView = view == null ? null : new WeakReference<>(view);
    }

    /**
     * Releases the SDK and forgets all state; {@link #start(Context)} begins again.
     */
    public static synchronized void destroy() {
        releaseBeauty();
        WTCameraController.getInstance().close();
        displayView = null;
        resumed = false;
        stickerEnabled = false;
        renderFPS = DEFAULT_RENDER_FPS;
        started = false;
        Log.i(TAG, "destroy");
    }

    /**
     * Whether {@link #start(Context)} ran and {@link #destroy()} has not since.
     */
    public static synchronized boolean isStarted() {
        return started;
    }

    /**
     * Whether the SDK is resumed (between {@link #resume(Context)} and {@link #pause()}).
     */
    public static synchronized boolean isResumed() {
        return resumed;
    }

    public static synchronized int getRenderFPS() {
        return renderFPS;
    }

    public static synchronized boolean isStickerEnabled() {
        return stickerEnabled;
    }

    /**
     * The view set with {@link #updateDisplayView(View)}, or null when none is set or it is gone.
     */
    public static synchronized View getDisplayView() {
        return displayView == null ? null : displayView.get();
    }

    /**
     * The SDK instance currently set up, or null; used by the camera controller.
     */
    public static synchronized WTBeauty getBeauty() {
        return beauty;
    }

    private static void releaseBeauty() {
        if (beauty != null) {
            try {
                beauty.onDestroy();
            } catch (RuntimeException e) {
                Log.w(TAG, "releaseBeauty: " + e);
            }
        }
        beauty = null;
        beautyActivity = null;
    }

    /**
     * The activity behind a context, unwrapping ContextWrappers; null if there is none.
     */
    private static Activity findActivity(Context context) {
        Context c = context;
        while (c != null) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            if (!(c instanceof ContextWrapper)) {
                break;
            }
            Context base = ((ContextWrapper) c).getBaseContext();
            if (base == c) {
                break;
            }
            c = base;
        }
        return null;
    }
}
