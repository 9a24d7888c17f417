/* Stand-in for Tencent Beacon analytics (not served): no-ops. */
package com.tencent.beacon.event;

import android.content.Context;

public class UserAction {
    public static void setAppkey(String appKey) {
    }

    public static void initUserAction(Context context) {
    }

    public static void setChannelID(String channelId) {
    }

    public static void setLogAble(boolean logAble, boolean detail) {
    }

    public static void setUserID(String userId) {
    }
}
