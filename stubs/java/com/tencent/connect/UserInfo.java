/* Stand-in for QQ Open SDK (not served): user-info request answers a minimal profile (ret 0) on the main thread. */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(IUiListener listener) {
        JSONObject info = new JSONObject();
        try {
            info.put("ret", 0);
            info.put("msg", "");
            info.put("nickname", "QQ user");
            info.put("gender", "男");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(info));
        }
    }
}
