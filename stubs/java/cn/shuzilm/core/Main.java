/* Stand-in for the Shuzilm device-ID SDK (not served): no-op. */
package cn.shuzilm.core;

import android.content.Context;

public class Main {
    public static void initService(Context context, String appKey) {
    }
}
