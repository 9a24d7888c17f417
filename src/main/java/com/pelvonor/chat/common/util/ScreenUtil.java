package com.pelvonor.chat.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

/**
 * Screen sizes and dp conversion. Conversions use the system display metrics, so they work
 * without a Context (for example in field initialisers).
 */
public class ScreenUtil {

    /** Screen width in pixels, read once when the class loads. */
    public static int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

    /** Screen height in pixels, read once when the class loads. */
    public static int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

    private ScreenUtil() {
    }

    /** dp to px, rounded to the nearest pixel. For example 10dp at density 3 gives 30. */
    public static int dip2px(float dpValue) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }

    /** Current display width in pixels (changes with rotation, unlike screenWidth). */
    public static int getDisplayWidth() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * Height of the status bar from the framework dimen "status_bar_height". A null context reads
     * the system resources; 0 when the dimen is absent.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Height of the on-screen navigation bar, or 0 when the device has none (the framework's
     * config_showNavigationBar is false, or there is a hardware menu key and no such flag).
     */
    public static int getNavBarHeight(Context context) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        if (!hasNavigationBar(context, resources)) {
            return 0;
        }
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    private static boolean hasNavigationBar(Context context, Resources resources) {
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return resources.getBoolean(id);
        }
        if (context != null) {
            return !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
        return true;
    }
}
