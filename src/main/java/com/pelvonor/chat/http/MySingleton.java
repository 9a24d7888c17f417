/*
 * Holds one shared Volley request queue that sends its traffic through OkHttp, and provides static
 * helpers that turn network failures and server error JSON into user-facing reactions. getInstance
 * hands out the single object, and getRequestQueue builds the queue on first use, so
 * addToRequestQueue and cancelPendingRequests both act on that one queue. showErrorCode reads a
 * response's status and err_code and then opens a dialog, a toast, a logout or a recharge or
 * verification screen. Its need_captcha branch calls showTCaptchaDialog, whose verify callback
 * passes the resulting ticket to a CaptchaListener or to UserHelper.needCaptcha. The dialog field
 * keeps at most one captcha dialog per instance.
 */
package com.pelvonor.chat.http;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.torvalia.qingshu.base.ActivityList;
import com.torvalia.qingshu.widgets.UploadAvatarDialog;
import com.pelvonor.chat.CheckUpdateVersionHelper;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.customview.OnekeyRechargeView;
import com.pelvonor.chat.customview.PopConfirmView;
import com.pelvonor.chat.modules.captcha.CaptchaListener;
import com.pelvonor.chat.modules.me.AuthNameActivity2;
import com.pelvonor.chat.modules.me.RechargeActivity;
import com.pelvonor.chat.modules.room.Helper.BaseRoomHelper;
import com.pelvonor.chat.modules.room.activities.BaseRoomActivity;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.widgets.AuthDialog;
import com.pelvonor.chat.modules.widgets.SelectDialog;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;
import com.tencent.captchasdk.TCaptchaDialog;
import com.tencent.captchasdk.TCaptchaVerifyListener;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class MySingleton {

    /**
     * The JVM initialises this holder only when getInstance first reads INSTANCE, so the singleton
     * is created lazily and exactly once, with class initialisation doing the locking.
     */
    private static class SingletonHolder {
        private static final MySingleton INSTANCE = new MySingleton();
    }

    public static final MySingleton getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Stays null until getRequestQueue is first called; cancelPendingRequests relies on that null
     * to skip cancelling when nothing was ever queued.
     */
    private RequestQueue mRequestQueue;
    private MySingleton() {}

    /**
     * Builds the queue with the application context rather than a caller's context, so the queue
     * outlives any single activity. Every later call returns the same queue.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(MyApplication.applicationContext, new OkHttp3Stack(MyApplication.applicationContext, new OkHttpClient()));
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Cancels every queued or running request carrying this tag. If no request was ever added, the
     * queue is null and the call does nothing, rather than creating a queue just to cancel it.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * A null networkResponse means no HTTP reply came back at all (for example no connectivity or
     * a timeout), so the no-network tip is shown. Any reply, even an error status, gets the
     * server-error tip instead.
     */
    public static void showVolleyError(Context context, VolleyError error) {
        error.printStackTrace();
        if (error.networkResponse == null) {
            ToastUtils.getInstance().showToast(MyApplication.applicationContext.getString(R.string.no_network_tips));
        } else {
            ToastUtils.getInstance().showToast(MyApplication.applicationContext.getString(R.string.server_error_tips));
        }
    }

    /**
     * Same as the three-argument form with an empty send_param; only the no_coin branch uses that
     * value.
     */
    public static boolean showErrorCode(Context context, JSONObject jsonObject) {
        return showErrorCode(context, jsonObject, "");
    }

    /**
     * Returns true only when status exists and is not "ok" and err_code exists. For example,
     * {"status":"fail","err_code":"no_coin","err_msg":"x"} opens the recharge view and returns
     * true, while {"status":"ok"} returns false. A JSONException raised while handling is caught
     * and makes the result false, for example need_captcha without err_msg_detail or no_coin
     * without err_msg.
     */
    public static boolean showErrorCode(Context context, JSONObject jsonObject, final String send_param) {
        try {
            if (jsonObject.has("status") && !jsonObject.getString("status").equals("ok") && jsonObject.has("err_code")) {
                String err_code = jsonObject.getString("err_code");
                // Defaults to empty so that, when err_msg is absent, the final fallback branch
                // shows no toast.
                String err_msg = "";
                if (jsonObject.has("err_msg")) {
                    err_msg = jsonObject.getString("err_msg");
                }
                // Codes are compared case-insensitively and the branches are exclusive, so only
                // the first match acts. Unlisted codes fall through to the generic err_msg toast.
                if (err_code.equalsIgnoreCase("no_avatar")) {  //没有头像
                    // Shows the dialog on the topmost activity from ActivityList, not on the
                    // passed context, so it appears wherever the user currently is.
                    new UploadAvatarDialog(ActivityList.INSTANCE.top()).show(PreferenceManager.getInstance().getUserGender(), "上传本人真实头像后，\n你才能开始视频相亲", () -> {
                        ToastUtils.getInstance().showToast(ActivityList.INSTANCE.top(), "上传成功");
                        return null;
                    });
                } else if (err_code.equalsIgnoreCase("uid_or_token_err")) {  //过期
                    UserHelper.getInstance().handleLoginExpired();
                } else if (err_code.equalsIgnoreCase("no_coin")) {   //充值
                    // The caller's send_param is forwarded to the recharge view unchanged.
                    OnekeyRechargeView.getInstance().setTitle(jsonObject.getString("err_msg")).show(context,send_param);
                } else if ("stop".equalsIgnoreCase(err_code)) {
                    // "stop" only clears the avchat-info flag and logs it; no UI is shown.
                    PreferenceManager.getInstance().setNeedQueryAvchatInfo(false);
                    Log.w("MySingleton","showErrorCode: setNeedQueryAvchatInfo(false)");
                }  else if ("inviter_error".equalsIgnoreCase(err_code)) {
                    ToastUtils.getInstance().showToast(context, jsonObject.getString("err_msg"));
                } else if ("user_block".equalsIgnoreCase(err_code)) {
                    ToastUtils.getInstance().showToast(context, jsonObject.getString("err_msg"));
                    // The user's own mic is closed only when the caller is a room activity and
                    // RoomController currently has a room helper; elsewhere only the toast
                    // appears.
                    if (context instanceof BaseRoomActivity) {
                        BaseRoomHelper roomHelper = RoomController.getInstance().getBaseRoomHelper();
                        if (roomHelper != null) {
                            roomHelper.closeUserMic(PreferenceManager.getInstance().getUserId());
                        }
                    }
                } else if (err_code.equalsIgnoreCase("need_vip")) {  //升级vip
                    PopConfirmView.getInstance().setText(err_msg).setYesClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, RechargeActivity.class);
                            intent.putExtra("pagerPosition", 1);
                            context.startActivity(intent);
                        }
                    }).setYesText("升级VIP")
                        .show(context);
                } else if (err_code.equalsIgnoreCase("no_auth")) {
                    // show_phone is optional: 1 passes true, and a missing field or any other
                    // number passes false.
                    new AuthDialog(context).show(jsonObject.optInt("show_phone", 0) == 1);
                } else if ("no_full_auth".equalsIgnoreCase(err_code)) {
                    SelectDialog.Builder(context)
                            .setTitle("实名认证")
                            .setMessage("实名认证完成后才能速配")
                            .setPositiveButtonText("去实名")
                            .setOnSelectedListener((which, isChecked) -> {
                                if (which == 1) {
                                    context.startActivity(new Intent(context, AuthNameActivity2.class));
                                }
                            })
                            .build()
                            .show();
                } else if ("need_captcha".equalsIgnoreCase(err_code)) {
                    // need_captcha and update act only for an Activity context; for any other
                    // context nothing is shown, yet the method still returns true.
                    if (context instanceof Activity) {
                        // err_msg_detail must hold id, route and key. id goes to the captcha
                        // dialog, and route and key are carried through to UserHelper.needCaptcha
                        // after a successful verification.
                        JSONObject err_msg_detail = jsonObject.getJSONObject("err_msg_detail");
                        String id = err_msg_detail.getString("id");
                        final String route = err_msg_detail.getString("route");
                        final String key = err_msg_detail.getString("key");
                        getInstance().showTCaptchaDialog(context, id, route, key);
                    }
                } else if("update".equalsIgnoreCase(err_code)){
                    if(context instanceof Activity){
                        CheckUpdateVersionHelper.checkUpdateByNet((Activity)context);
                    }
                } else if (err_msg != null && !err_msg.trim().isEmpty()) {
                    ToastUtils.getInstance().showToast(context, err_msg, Toast.LENGTH_SHORT).show();
                }
                // True means the error was recognised, even when a branch showed nothing.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * With no listener, a successful verification is passed to UserHelper.needCaptcha using this
     * route and key.
     */
    public void showTCaptchaDialog(Context context, String id, String route, String key) {
        showTCaptchaDialog(context, id, route, key, null);
    }

    /**
     * A single static listener is shared by every captcha dialog; it shows a toast when the user
     * cancels.
     */
    private static DialogInterface.OnCancelListener cancelListener= new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            ToastUtils.getInstance().showToast(MyApplication.applicationContext, "安全验证未通过，或被取消");
        }
    };
    /**
     * The most recent captcha dialog, kept so that a new request can dismiss the old one before
     * opening another.
     */
    private TCaptchaDialog dialog;
    public void showTCaptchaDialog(final Context context, String id, final String route, final String key, final CaptchaListener listener) {
        try {
            // A failure while dismissing the old dialog is logged and ignored, so the new dialog
            // is still created.
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Built with the shared cancel listener, the id from the server, and a verify
            // callback. The last constructor argument is null.
            dialog = new TCaptchaDialog(context, true, cancelListener, id,
                    new TCaptchaVerifyListener() {

                        @Override
                        public void onVerifyCallback(JSONObject jsonObject) {
                            try {
                                // A ret of 0 means success: appid, ticket and randstr are read and
                                // sent to the listener if one was given, otherwise to
                                // UserHelper.needCaptcha. A ret of -1001 shows a load-error toast.
                                // Every other value is treated as failed or closed. The msg
                                // strings are built for the log only.
                                int ret = jsonObject.getInt("ret");
                                if (ret == 0) {
                                    String msg = String.format("验证成功:%s", jsonObject.toString());
                                    String appid = jsonObject.getString("appid");
                                    String ticket = jsonObject.getString("ticket");
                                    String randStr = jsonObject.getString("randstr");
                                    if (listener != null) {
                                        listener.onSuccess(appid, ticket, randStr);
                                    } else {
                                        UserHelper.getInstance().needCaptcha(context, appid, route, key, ticket, randStr);
                                    }
                                } else if (ret == -1001) {
                                    String msg = String.format(
                                            "验证码加载错误:%s", jsonObject.toString());
                                    ToastUtils.getInstance().showToast(MyApplication.applicationContext, "安全验证发生意外，请重试一下");
                                } else {
                                    String msg = String.format(
                                            "用戶(可能)关闭验证码未验证成功:%s", jsonObject
                                                    .toString());
                                    ToastUtils.getInstance().showToast(MyApplication.applicationContext, "安全验证未通过，或被取消，请重试");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, null);
            // Any exception from building or showing the dialog is logged and swallowed, so the
            // caller gets no signal that nothing appeared.
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
