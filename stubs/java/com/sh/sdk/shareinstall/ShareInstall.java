/* Stand-in for ShareInstall attribution SDK (not served): no-op. */
package com.sh.sdk.shareinstall;

import android.content.Context;

public class ShareInstall {
    private static final ShareInstall INSTANCE = new ShareInstall();

    public static ShareInstall getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }
}
