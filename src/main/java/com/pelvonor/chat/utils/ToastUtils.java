/*
 * Shows toasts through a lazily created singleton that keeps the most recent Toast in mToast. Each
 * build call first cancels the previous toast, then inflates the transient_notification layout
 * with the application context, sets the text and centers the toast. On API 25 and above, for one
 * manufacturer, the toast's window params are fetched by reflection and its window type is raised
 * before it is shown. resumeCancelToast cancels whatever toast is current three seconds later.
 */
package com.pelvonor.chat.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.R;

public class ToastUtils {

    private static ToastUtils instance;
    /**
     * new Handler() binds to the Looper of the thread that first calls getInstance.
     */
    private Handler handler = new Handler();
    public static final String TAG = ToastUtils.class.getSimpleName();

    private ToastUtils() {
    }

    /**
     * Lazy creation with no synchronization; the first thread to call this creates the instance.
     */
    public static ToastUtils getInstance() {
        if (instance == null) {
            instance = new ToastUtils();
        }
        return instance;
    }

    public void showToast(String msg) {
        showToast(null, msg);
    }
    private Toast mToast;
    @SuppressLint("ShowToast")
    public void showToast(Context context, String msg) {
        // The reflective path applies only on API 25 and above for a matching manufacturer; every
        // other case takes the plain show path.
        if (android.os.Build.VERSION.SDK_INT >= 25) {
            String manufacturer = Build.MANUFACTURER;
            if ("smartisan".equalsIgnoreCase(manufacturer)) {
                try {
                    // If the reflective lookup or cast fails, the exception is caught and printed
                    // and this toast is not shown.
                    Toast toast = showToast(MyApplication.applicationContext, msg, Toast.LENGTH_SHORT);
                    // Raise the toast window type via the hidden getWindowParams()
                    WindowManager.LayoutParams p = (WindowManager.LayoutParams) Class.forName("android.widget.Toast")
                            .getMethod("getWindowParams").invoke(toast);
                    p.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast toast = showToast(msg, Toast.LENGTH_SHORT);
                toast.show();
            }
        } else {
            Toast toast = showToast(msg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Returns the toast without showing it, so callers must call show().
     */
    public Toast showToast(String msg, int duration) {
        cancelToast();
        mToast = new Toast(MyApplication.applicationContext);
        View contentView = LayoutInflater.from(MyApplication.applicationContext).inflate(R.layout.transient_notification, null);
        TextView tv = contentView.findViewById(R.id.message);
        tv.setText(msg);
        mToast.setView(contentView);
        // Any duration other than LENGTH_SHORT becomes LENGTH_LONG; passing 3000, for example,
        // gives LENGTH_LONG.
        mToast.setDuration(duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        return mToast;
    }
    /**
     * Builds the toast exactly as the two-argument overload does, from the application context.
     */
    public Toast showToast(Context context, String msg, int duration) {
        cancelToast();
        mToast = new Toast(MyApplication.applicationContext);
        View contentView = LayoutInflater.from(MyApplication.applicationContext).inflate(R.layout.transient_notification, null);
        TextView tv = contentView.findViewById(R.id.message);
        tv.setText(msg);
        mToast.setView(contentView);
        mToast.setDuration(duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        return mToast;
    }

    public void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
            // Clearing the reference keeps a later call from cancelling the same toast again.
            mToast = null;
        }
    }

    public void resumeCancelToast() {
        // The cancel runs on the singleton's handler after 3 s and acts on whichever toast is
        // current then, which may be newer than the one shown when this was called.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mToast != null) {
                    mToast.cancel();
                    mToast = null;
                }
            }
        }, 3000);
    }
}
