package com.pelvonor.chat.thridparty.openqq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvonor.chat.config.Constants;
import com.pelvonor.chat.utils.ToastUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * The QQ SDK session of one activity, used to share to QQ and Qzone (ShareHelper.shareToQQ,
 * shareToQQZoneImg).
 *
 * The SDK answers a share through the activity's onActivityResult, so an activity that shares
 * passes its results on with onActivityResultShare. The outcome is shown in a toast; a completed
 * share is also reported to the share listener with its channel.
 */
public class QQLoginHelper {

    /** Channel of a share to a QQ friend, as reported to the share listener. */
    public static final String CHANNEL_QQ = "qq";
    /** Channel of a share to Qzone, as reported to the share listener. */
    public static final String CHANNEL_QQ_ZONE = "qq_zone";

    /**
     * Told when a share to QQ or Qzone completed.
     */
    public interface QqShareListener {
        /**
         * @param shareChannel CHANNEL_QQ or CHANNEL_QQ_ZONE
         */
        void onShareComplete(String shareChannel);
    }

    private final Activity activity;
    private final Tencent tencent;
    private QqShareListener qqShareListener;
    /** Channel of the share in progress, reported when it completes. */
    private String shareChannel = CHANNEL_QQ;

    public QQLoginHelper(Activity activity) {
        this.activity = activity;
        this.tencent = Tencent.createInstance(Constants._TENCENT_APP_ID_, activity.getApplicationContext());
    }

    public void setQqShareListener(QqShareListener qqShareListener) {
        this.qqShareListener = qqShareListener;
    }

    /**
     * Hands the activity result of a share to the QQ SDK, which then calls the share listener.
     */
    public void onActivityResultShare(int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, shareUiListener);
    }

    /**
     * Shares to a QQ friend. params are the QQ SDK's share fields (req_type, title, targetUrl...).
     */
    public void shareToQQ(Bundle params) {
        shareChannel = CHANNEL_QQ;
        tencent.shareToQQ(activity, params, shareUiListener);
    }

    /**
     * Shares to Qzone. params are the QQ SDK's Qzone fields (req_type, title, imageUrl list...).
     */
    public void shareToQzone(Bundle params) {
        shareChannel = CHANNEL_QQ_ZONE;
        tencent.shareToQzone(activity, params, shareUiListener);
    }

    private final IUiListener shareUiListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            ToastUtils.getInstance().showToast(activity, "分享成功");
            if (qqShareListener != null) {
                qqShareListener.onShareComplete(shareChannel);
            }
        }

        @Override
        public void onError(UiError error) {
            ToastUtils.getInstance().showToast(activity, "分享失败");
        }

        @Override
        public void onCancel() {
            ToastUtils.getInstance().showToast(activity, "你取消了分享");
        }
    };
}
