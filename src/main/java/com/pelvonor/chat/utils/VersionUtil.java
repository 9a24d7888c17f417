package com.pelvonor.chat.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelvonor.chat.MyApplication;

/**
 * The installed app's version code, read from the package manager once and then cached.
 */
public class VersionUtil {

    private static int appVersionCode = -1;

    private VersionUtil() {
    }

    /**
     * Version code of this app, or 0 when it cannot be read (no application context yet, or the
     * package is unknown).
     */
    public static int getAppVersionCode() {
        if (appVersionCode >= 0) {
            return appVersionCode;
        }
        Context context = MyApplication.applicationContext;
        if (context == null) {
            return 0;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appVersionCode = (int) info.getLongVersionCode();
            } else {
                appVersionCode = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
        return appVersionCode;
    }
}
