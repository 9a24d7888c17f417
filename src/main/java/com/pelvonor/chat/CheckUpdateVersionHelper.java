/*
 * Checks the server for a newer app version and, when one exists, shows an update dialog that is
 * either forced or optional. The public entry points set the shared static flags and then funnel
 * into one private checkUpdate. That method sends a Volley JSON request, parses the body with
 * fastjson into SoftVersion and compares its version numbers with the installed version code.
 * Automatic checks run at most once while the class stays loaded because of the checked flag,
 * while manual checks always run. checkBeautyVersion asks the same endpoint with extra parameters
 * and offers a download that startDownload fetches with OkHttp and opens.
 */
package com.pelvonor.chat;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.SoftVersion;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;

import okhttp3.Call;
import okhttp3.Request;

public class CheckUpdateVersionHelper {

    /**
     * Read only inside the response callback, so a later call can change it before an earlier
     * request answers; the "no new version" toast appears only when it is true.
     */
    private static boolean isManualUpdate = false;//用以标志手动检测的新版本更新，自动检测更新不弹toast

    /**
     * Set by the first automatic check and never reset in this class, so the two automatic entry
     * points together run once.
     */
    private static boolean checked = false;

    /**
     * 自动检测新版本
     */
    public static void checkVersionUpdate(final Activity activity) {
        // Also returns early when the other automatic entry point already ran, since both share
        // this flag.
        if (checked) return;
        isManualUpdate = false;
        checked = true;
        checkUpdate(activity, true);
    }

    /**
     * 自动检测新版本
     */
    public static void checkVersionUpdateNotHidePopLoading(final Activity activity) {
        if (checked) return;
        isManualUpdate = false;
        checked = true;
        // Same as checkVersionUpdate except that the loading popup stays visible when the response
        // arrives.
        checkUpdate(activity, true, false);
    }

    public static void checkUpdateManual(Activity activity) {
        isManualUpdate = true;
        checkUpdate(activity, true);
    }

    public static void checkUpdateByNet(Activity activity) {
        isManualUpdate = true;
        // Passes false, so the URL omits manual=1, while isManualUpdate is still true and the
        // no-update toast can appear.
        checkUpdate(activity, false);
    }

    private static void checkUpdate(Activity activity, boolean manual) {
        checkUpdate(activity, manual, true);
    }

    private static void checkUpdate(Activity activity, boolean manual, boolean hidePopLoading) {

        String url;
        // A manual check appends the manual=1 query parameter to the soft_version API path.
        if (manual)
            url = ApiUtils.getApiUserInfo("soft_version" + "&manual=1");
        else
            url = ApiUtils.getApiUserInfo("soft_version");

        JsonObjectRequest myReq = new JsonObjectRequest(url, null,
                response -> {
                    try {
                        if (hidePopLoading)
                            PopLoading.getInstance().hide(activity);
                        // A body without soft_version counts as failure: the uid_or_token_err code
                        // triggers login-expired handling, and any other body shows the
                        // check-failed toast.
                        if (!response.has("soft_version")) {
                            if (response.has("err_code") && "uid_or_token_err".equals(response.get("err_code"))) {
                                UserHelper.getInstance().handleLoginExpired();
                            } else
                                ToastUtils.getInstance().showToast(activity, activity.getResources().getString(R.string.update_check_faild));
                            return;
                        }
                        // A forced upgrade wins over an optional one. With installed code 40,
                        // support_number 42 gives a forced dialog; support_number 38 with number
                        // 41 gives an optional one; number 40 shows nothing, or the toast on a
                        // manual check. Both branches also need a non-empty filename.
                        SoftVersion softVersion = JSON.parseObject(response.toString(), SoftVersion.class);
//                        如果有新强制升级的版本，弹框提示升级
                        if (softVersion.getSoft_version() != null && softVersion.getSoft_version().getSupport_number() > OtherUtils.getVersionCode(activity)
                                && !TextUtils.isEmpty(softVersion.getSoft_version().getFilename())) {

                            newUpdate(activity, softVersion.getSoft_version().getIntro(), softVersion.getSoft_version().getFilename(),
                                    softVersion.getSoft_version().getName(), true);
//                        如果有新版本，弹框提示升级
                        } else if (softVersion.getSoft_version() != null && softVersion.getSoft_version().getNumber() > OtherUtils.getVersionCode(activity)
                                && !TextUtils.isEmpty(softVersion.getSoft_version().getFilename())) {

                            newUpdate(activity, softVersion.getSoft_version().getIntro(), softVersion.getSoft_version().getFilename()
                                    , softVersion.getSoft_version().getName(), false);
                        } else if (isManualUpdate) {
                            ToastUtils.getInstance().showToast(activity, activity.getResources().getString(R.string.update_no_new), 0).show();
                        }

                    } catch (Exception e) {
                        // A parse or lookup exception is only printed, so a malformed body shows
                        // no toast and no dialog.
                        e.printStackTrace();
                    }
                },
                error -> {
                    // A network failure after all retries only hides the popup; the user sees no
                    // failure message.
                    if (hidePopLoading)
                        PopLoading.getInstance().hide(activity);
                }
        );

        // Each attempt times out after 5000 ms, with up to 3 retries and a backoff multiplier of
        // 1.0 in Volley's policy.
        myReq.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        // The shared queue runs the request asynchronously, so this method returns before either
        // callback runs.
        MySingleton.getInstance().getRequestQueue().add(myReq);
    }

    private static void newUpdate(Activity activity, String intro, String filename, String name, boolean isForce) {
        com.torvalia.qingshu.modules.version.NewVersionDialog newVersionDialog = new com.torvalia.qingshu.modules.version.NewVersionDialog(activity);
        newVersionDialog.show(name, intro, filename, isForce);
    }

    /**
     * Downloads the file into the app's APK cache directory as name + ".apk", shows progress in a
     * dialog, then opens the saved file.
     */
    private static void startDownload(Activity activity, String filename, String name) {
        DownloadNewVersionDialog downloadNewVersionDialog = new DownloadNewVersionDialog(activity);
        downloadNewVersionDialog.show();
        OkHttpUtils
                .get()
                .url(OtherUtils.getFileUrl(filename))
                .build()
                .execute(new FileCallBack(AppHelper.getLBApkCachePathDir(), name + ".apk")
                {
                    @Override
                    public void onBefore(Request request, int id) {

                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {
                        // Progress arrives as a fraction, so 0.375 becomes 37 after the int cast
                        // truncates.
                        downloadNewVersionDialog.setProgress((int) (progress * 100));
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        downloadNewVersionDialog.dismiss();
                        ToastUtils.getInstance().showToast(activity, activity.getResources().getString(R.string.update_failed), 0).show();
                    }

                    @Override
                    public void onResponse(File file, int id) {
                        // The downloaded file is opened first, and the progress dialog is
                        // dismissed afterwards.
                        OtherUtils.openFile(activity, file);
                        downloadNewVersionDialog.dismiss();
                    }
                });
    }

//    切换美颜
    public static void checkBeautyVersion(Activity activity) {
        // This method shows the loading popup itself, so both callbacks hide it.
        PopLoading.getInstance().setText(activity.getString(R.string.pop_loading)).show(activity);
        // Adds to_full=1 alongside manual=1 on the same soft_version endpoint.
        String url = ApiUtils.getApiUserInfo("soft_version" + "&manual=1&to_full=1");
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                response -> {
                    try {
                        PopLoading.getInstance().hide(activity);
                        // Goes on only when MySingleton.showErrorCode returns false and the body
                        // has soft_version.
                        if (!MySingleton.showErrorCode(activity, response) && response.has("soft_version")) {
                            SoftVersion softVersion = JSON.parseObject(response.toString(), SoftVersion.class);
                            if (softVersion != null) {
                                String filename = softVersion.getSoft_version().getFilename();
                                String name = softVersion.getSoft_version().getName();
                                NewVersionDialog dialog = new NewVersionDialog(activity);
                                dialog.setOnSelectedListener(selectId -> {
                                    if (selectId == NewVersionDialog.OnSelectedListener.SELECT_ID_POSITIVE) {
                                        startDownload(activity, filename, name);
                                    }
                                });
                                // The load variant hides the version name and relabels the button;
                                // only the positive choice starts the download.
                                dialog.showLoad("加载美颜工具");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    PopLoading.getInstance().hide(activity);
                }
        );

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

}
