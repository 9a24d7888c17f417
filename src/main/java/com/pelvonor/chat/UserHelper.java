/*
 * Runs the account lifecycle: four login flows build a query of credentials, optional captcha
 * values and a guest flag, send it on the shared Volley queue with device-identity headers, and on
 * status "ok" pass the parsed User to saveLoginInfo. That stores the session in PreferenceManager,
 * opens a per-user Realm database when the uid changes, then calls getUserInfo and getQueryID,
 * which, like refreshUserInfo and sys_config, copy server fields into PreferenceManager, HttpDns
 * and Constants. A token error seen by sys_config sets the static isLogout flag and leads through
 * handleLoginExpired's dialog to logout, which clears the session and reopens LoginActivity.
 */
package com.pelvonor.chat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.content.PermissionChecker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.base.ActivityList;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.modules.push.PushRegisterHelper;
import com.torvalia.qingshu.widgets.RoomFloatingWindow;
import com.torvalia.roomlibrary.RoomApiManager;
import com.torvalia.trtclibrary.TRTCTestInfo;
import com.pelvonor.chat.common.BroadCastAction;
import com.pelvonor.chat.config.Constants;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.db.ChatRepository;
import com.pelvonor.chat.db.MigrateDBFromSqlite;
import com.pelvonor.chat.db.Migration;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.http.NormalPostRequest;
import com.pelvonor.chat.model.DisplayConfig;
import com.pelvonor.chat.model.OpenQQInfo;
import com.pelvonor.chat.model.SysConfig;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.model.User_setting;
import com.pelvonor.chat.modules.LoginActivity;
import com.pelvonor.chat.modules.chatroom.helper.ResourceHelper;
import com.pelvonor.chat.modules.index.IndexHelper;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.widgets.AlertDialog;
import com.pelvonor.chat.thridparty.LMQ.MqttReceiver;
import com.pelvonor.chat.thridparty.ilive.OnLoginListener;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.BuriedPointHelper;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.db.RealmManager;
import com.pelvonor.common.http.HttpDns;
import com.reyun.tracking.sdk.Tracking;
import com.tencent.beacon.event.UserAction;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserHelper {
    public static final String TAG = UserHelper.class.getSimpleName();

    /**
     * Created on the first getInstance call; the static sys_config reaches handleLoginExpired
     * through it, so static and instance paths share this one object.
     */
    private static UserHelper _instance;
    /**
     * Static profile cache, starting as an empty User. getUserInfo and refreshUserInfo replace the
     * whole object on each successful response; the login callbacks parse into a local variable of
     * the same name and leave this cache alone.
     */
    private static User user = new User();

    /**
     * Created on the first login whose uid differs from the stored one and reused afterwards;
     * saveLoginInfo replaces its listener on each such login before calling migrateDB.
     */
    private MigrateDBFromSqlite migrateDBFromSqlite;
    /**
     * Reset to false at the start of every login call and set from is_new > 0 before
     * saveLoginInfo, which passes it to onComplete.
     */
    private boolean isNewUser;
    /**
     * Captcha values set from outside this class. Each login appends them only when all three are
     * non-empty: with c_appid "a", c_ticket "t" and c_randstr "" nothing is added. Nothing here
     * clears them after use.
     */
    public String c_appid = "";
    public String c_ticket = "";
    public String c_randstr = "";
    /**
     * Simple class name of the activity currently showing the expiry dialog, or "" when none is
     * shown; handleLoginExpired compares it with the top activity to avoid stacking a second
     * dialog there.
     */
    private String alertShowClass = "";

    /**
     * Static. Set by a uid_or_token_err response and cleared by the next successful login; until
     * then every sys_config call skips its callback.
     */
    private static boolean isLogout = false;

    /**
     * Holds one listener, replaced on each call; saveLoginInfo calls its onComplete and the
     * phone-ticket login calls its onFailed through loginFailed.
     */
    public void setOnLoginListener(OnLoginListener onLoginListener) {
        this.onLoginListener = onLoginListener;
    }

    private OnLoginListener onLoginListener;

    /**
     * Does nothing when no listener is set. The phone-ticket login is the only flow here that
     * calls it, on server rejection, on a parse exception and on a network error.
     */
    private void loginFailed() {
        if (onLoginListener != null) {
            onLoginListener.onFailed();
        }
    }

    /**
     * Lazily creates the instance on the first call and returns that same object afterwards.
     */
    public static UserHelper getInstance() {
        if (_instance == null)
            _instance = new UserHelper();
        return _instance;
    }

    /**
     * Returns the static cache, which is the initial empty User until getUserInfo or
     * refreshUserInfo succeeds. Each success swaps in a new object, so a caller holding an older
     * reference does not see later updates.
     */
    public User getUser() {
        return user;
    }


    /**
     * Logs in with OpenQQInfo credentials: the openid goes into the URL as ext_token with type=qq,
     * while udata and access_token travel in the POST body of a NormalPostRequest. The app id is
     * read from Constants._TENCENT_APP_ID_ at call time, which sys_config may have overwritten.
     */
    public void login(final Context activity, OpenQQInfo info, String udata, boolean is_shuaiguo) {
        isNewUser = false;
        // The loading popup is hidden at the start of the success callback and in the error
        // callback, so it closes whichever way the request ends.
        PopLoading.getInstance().setText("正在登录").show(activity);
        Map<String, String> params = new HashMap<>();
        params.put("udata", udata);
        params.put("access_token", info.getAccess_token());
        // Gender is appended even when it is 0. Example: openid "abc" and gender 2 give
        // "&type=qq&ext_token=abc&appid=<id>&gender=2".
        String urlLogin = "&type=qq&ext_token=" + info.getOpenid() + "&appid=" + Constants._TENCENT_APP_ID_ + "&gender=" + PreferenceManager.getInstance().getUserGender();
        if (!TextUtils.isEmpty(c_appid) && !TextUtils.isEmpty(c_ticket) && !TextUtils.isEmpty(c_randstr)) {
            urlLogin += "&c_id=" + c_appid + "&c_ticket=" + c_ticket + "&c_rand=" + c_randstr + "&c_route=/user/login";
        }
        // The guest flag goes last, after any captcha parameters; ApiUtils turns the finished
        // query into the login endpoint URL.
        String url = ApiUtils.getApiUserLogin((PreferenceManager.getInstance().isGuest() ? urlLogin + "&is_guest=1" : urlLogin));
        NormalPostRequest jsonArrayRequest = new NormalPostRequest(url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    PopLoading.getInstance().hide(activity);
                    // The status is matched case-insensitively; a response without "status" makes
                    // getString throw, which is caught below and only printed, after the popup was
                    // already hidden.
                    if (response.getString("status").equalsIgnoreCase("ok")) {
                        // This local user shadows the static field, so the cached profile is not
                        // replaced here; getUserInfo, started from saveLoginInfo, refreshes it
                        // later.
                        User user = JSON.parseObject(response.toString(), User.class);
                        isNewUser = user.getIs_new() > 0;
                        // saveLoginInfo already fires onComplete and the login broadcast before
                        // the buried points and tracking calls below run.
                        saveLoginInfo(user);

                        // A new account records point "110", and a new account with gender 2
                        // records "120" as well.
                        if (user.getIs_new() > 0) {
                            BuriedPointHelper.doBuriedPoint("110");
                            if (user.getGender() == 2) {
                                BuriedPointHelper.doBuriedPoint("120");
                            }
                        }

                        if (isNewUser) {
                            //注册行为
                            Tracking.setRegisterWithAccountID(String.valueOf(user.getUid()));
                        }
                        //登陆行为
                        Tracking.setLoginSuccessBusiness(String.valueOf(user.getUid()));
                    } else {
                        // The server's err_msg is shown when present; otherwise the generic retry
                        // text is used.
                        if (response.has("err_msg")) {
                            ToastUtils.getInstance().showToast(activity, response.getString("err_msg"));
                        } else {
                            ToastUtils.getInstance().showToast(activity, "登录失败，请重试");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                PopLoading.getInstance().hide(activity);
                // Both the helper's error display and the generic retry toast are shown for a
                // network failure.
                MySingleton.showVolleyError(activity, error);
                ToastUtils.getInstance().showToast(activity, "登录失败，请重试");
            }
        }, params) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Whole seconds since the epoch: 1234567 ms becomes "1234".
                long currTime = System.currentTimeMillis() / 1000;
                String requestTime = String.valueOf(currTime);
                headers.put("X-Request-Time", requestTime);
                headers.put("X-Request-Device", MyApplication.getDeviceId_2());
                headers.put("X-Request-Device-Id", MyApplication.getSimSerialNumber());
                headers.put("X-Request-Agent", OtherUtils.md5_code("devic!e_e"
                        + requestTime + MyApplication.getDeviceId_2()));
                // Device details are packed as one JSON string in x-device-info. With org.json,
                // putting a null value removes the key, so a getter returning null leaves that
                // field out rather than failing.
                JSONObject deviceMessage = new JSONObject();
                try {
                    deviceMessage.put("device_id", MyApplication.getIMEI());
                    deviceMessage.put("android_id", Settings.Secure.getString(MyApplication.contentResolver, Settings.Secure.ANDROID_ID));
                    deviceMessage.put("oaid", MyApplication.OAID);
                    deviceMessage.put("device_name", Build.BRAND + " " + Build.MODEL);
                    deviceMessage.put("imei", MyApplication.getIMEI());

                } catch (Exception e) {
                    //ignore
                }
                headers.put("x-device-info", deviceMessage.toString());

                return headers;
            }

        };
        // Volley's DefaultRetryPolicy adds timeout × multiplier after each failed try, so with
        // 5000 ms, 3 retries and 1.0 the four attempts wait 5 s, 10 s, 20 s and 40 s. The same
        // policy is used by every request in this class.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jsonArrayRequest);
    }

    /**
     * Logs in with a ticket as type=wx. JsonObjectRequest with a null body is sent as GET, so the
     * ticket travels in the URL; the app id comes from Constants._WE_CHAT_APP_ID_ at call time.
     */
    public void login(final Context activity, String ticket, boolean is_shuaiguo) {
        isNewUser = false;
        PopLoading.getInstance().setText("正在登录").show(activity);
        // As in the other third-party login, gender is always appended, including 0.
        String urlLogin = "&type=wx&ext_token=" + ticket + "&appid=" + Constants._WE_CHAT_APP_ID_ + "&gender=" + PreferenceManager.getInstance().getUserGender();
        if (!TextUtils.isEmpty(c_appid) && !TextUtils.isEmpty(c_ticket) && !TextUtils.isEmpty(c_randstr)) {
            urlLogin += "&c_id=" + c_appid + "&c_ticket=" + c_ticket + "&c_rand=" + c_randstr + "&c_route=/user/login";
        }
        String url = ApiUtils.getApiUserLogin((PreferenceManager.getInstance().isGuest() ? urlLogin + "&is_guest=1" : urlLogin));
        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    PopLoading.getInstance().hide(activity);
                    // Success handling matches the first login: save the session, then buried
                    // points and tracking.
                    if (response.getString("status").equalsIgnoreCase("ok")) {
                        User user = JSON.parseObject(response.toString(), User.class);
                        isNewUser = user.getIs_new() > 0;
                        saveLoginInfo(user);
                        if (user.getIs_new() > 0) {
                            BuriedPointHelper.doBuriedPoint("110");
                            if (user.getGender() == 2) {
                                BuriedPointHelper.doBuriedPoint("120");
                            }
                        }
                        if (isNewUser) {
                            //注册行为
                            Tracking.setRegisterWithAccountID(String.valueOf(user.getUid()));
                        }
                        //登陆行为
                        Tracking.setLoginSuccessBusiness(String.valueOf(user.getUid()));
                    } else {
                        if (response.has("err_msg")) {
                            ToastUtils.getInstance().showToast(activity, response.getString("err_msg"));
                        } else {
                            ToastUtils.getInstance().showToast(activity, "登录失败，请重试");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                PopLoading.getInstance().hide(activity);
                MySingleton.showVolleyError(activity, error);
                ToastUtils.getInstance().showToast(activity, "登录失败，请重试");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                long currTime = System.currentTimeMillis() / 1000;
                String requestTime = String.valueOf(currTime);
                headers.put("X-Request-Time", requestTime);
                headers.put("X-Request-Device", MyApplication.getDeviceId_2());
                headers.put("X-Request-Device-Id", MyApplication.getSimSerialNumber());
                headers.put("X-Request-Agent", OtherUtils.md5_code("devic!e_e"
                        + requestTime + MyApplication.getDeviceId_2()));
                JSONObject deviceMessage = new JSONObject();
                try {
                    deviceMessage.put("device_id", MyApplication.getIMEI());
                    deviceMessage.put("android_id", Settings.Secure.getString(MyApplication.contentResolver, Settings.Secure.ANDROID_ID));
                    deviceMessage.put("oaid", MyApplication.OAID);
                    deviceMessage.put("device_name", Build.BRAND + " " + Build.MODEL);
                    deviceMessage.put("imei", MyApplication.getIMEI());

                } catch (Exception e) {
                    //ignore
                }
                headers.put("x-device-info", deviceMessage.toString());
                return headers;
            }
        };
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jsonArrayRequest);
    }

    /**
     * Logs in with a phone ticket and number as type=phone. This flow reports every failure to the
     * listener through loginFailed and runs tracking before saveLoginInfo.
     */
    public void login(final Context activity, String ticket, String phoneNumber) {
        isNewUser = false;
        PopLoading.getInstance().setText("正在登录").show(activity);
        String urlLogin = "&type=phone&ext_token=" + ticket + "&phone=" + phoneNumber;
        int gender = PreferenceManager.getInstance().getUserGender();
        // Gender is added only when non-zero: 0 adds nothing, 1 adds "&gender=1".
        if (gender != 0) {
            urlLogin += "&gender=" + gender;
        }

        if (!TextUtils.isEmpty(c_appid) && !TextUtils.isEmpty(c_ticket) && !TextUtils.isEmpty(c_randstr)) {
            urlLogin += "&c_id=" + c_appid + "&c_ticket=" + c_ticket + "&c_rand=" + c_randstr + "&c_route=/user/login";
        }

        String url = ApiUtils.getApiUserLogin((PreferenceManager.getInstance().isGuest() ? urlLogin + "&is_guest=1" : urlLogin));

        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    PopLoading.getInstance().hide(activity);
                    if (response.getString("status").equalsIgnoreCase("ok")) {
                        User user = JSON.parseObject(response.toString(), User.class);
                        // Tracking runs before saveLoginInfo here, so the register and login
                        // events are recorded even if saving the session throws.
                        isNewUser = user.getIs_new() > 0 ? true : false;
                        if (isNewUser) {
                            //注册行为
                            Tracking.setRegisterWithAccountID(String.valueOf(user.getUid()));
                        }
                        //登陆行为
                        Tracking.setLoginSuccessBusiness(String.valueOf(user.getUid()));
                        // Any exception thrown inside saveLoginInfo is caught below and also
                        // reported through loginFailed, possibly after onComplete has already run.
                        saveLoginInfo(user);
                    } else {
                        if (response.has("err_msg")) {
                            ToastUtils.getInstance().showToast(activity, response.getString("err_msg"));
                        } else {
                            ToastUtils.getInstance().showToast(activity, "登录失败，请重试");
                        }
                        // The listener is told of the failure after the toast, so it can reset its
                        // own UI.
                        loginFailed();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    loginFailed();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                PopLoading.getInstance().hide(activity);
                MySingleton.showVolleyError(activity, error);
                ToastUtils.getInstance().showToast(activity, "登录失败，请重试");
                // Network failures also reach the listener, after the popup is hidden and the
                // error is shown.
                loginFailed();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                long currTime = System.currentTimeMillis() / 1000;
                String requestTime = String.valueOf(currTime);
                headers.put("X-Request-Time", requestTime);
                headers.put("X-Request-Device", MyApplication.getDeviceId_2());
                headers.put("X-Request-Device-Id", MyApplication.getSimSerialNumber());
                headers.put("X-Request-Agent", OtherUtils.md5_code("devic!e_e"
                        + requestTime + MyApplication.getDeviceId_2()));
                JSONObject deviceMessage = new JSONObject();
                try {
                    deviceMessage.put("device_id", MyApplication.getIMEI());
                    deviceMessage.put("android_id", Settings.Secure.getString(MyApplication.contentResolver, Settings.Secure.ANDROID_ID));
                    deviceMessage.put("oaid", MyApplication.OAID);
                    deviceMessage.put("device_name", Build.BRAND + " " + Build.MODEL);
                    deviceMessage.put("imei", MyApplication.getIMEI());

                } catch (Exception e) {
                    //ignore
                }
                headers.put("x-device-info", deviceMessage.toString());
                return headers;
            }
        };
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jsonArrayRequest);
    }


    /**
     * Passes a null code, so the quick-login query carries no auth_code.
     */
    public void quicklogin(Context context, String type, String yd_token) {
        quicklogin(context, type, yd_token, null);
    }

    /**
     * Logs in with a phone token from a provider named by type, sent to a separate phone-token
     * endpoint. Example: type "x", token "t", null code, gender 0 give "&company=x&phone_token=t".
     * Failures here are shown as toasts but not passed to the listener.
     */
    public void quicklogin(final Context activity, String type, String yd_token, String code) {
        isNewUser = false;
        PopLoading.getInstance().setText("正在登录").show(activity);
        String urlLogin = "&company=" + type + "&phone_token=" + yd_token;
        // auth_code is appended only for a non-empty code; both null and "" skip it.
        if (!TextUtils.isEmpty(code)) {
            urlLogin = urlLogin + "&auth_code=" + code;
        }
        int gender = PreferenceManager.getInstance().getUserGender();
        if (gender != 0) {
            urlLogin += "&gender=" + gender;
        }

        if (!TextUtils.isEmpty(c_appid) && !TextUtils.isEmpty(c_ticket) && !TextUtils.isEmpty(c_randstr)) {
            urlLogin += "&c_id=" + c_appid + "&c_ticket=" + c_ticket + "&c_rand=" + c_randstr + "&c_route=/user/login";
        }

        // Uses getApiUserLoginPhoneToken, unlike the other three flows, with the guest flag added
        // the same way.
        String url = ApiUtils.getApiUserLoginPhoneToken((PreferenceManager.getInstance().isGuest() ? urlLogin + "&is_guest=1" : urlLogin));

        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    PopLoading.getInstance().hide(activity);
                    if (response.getString("status").equalsIgnoreCase("ok")) {
                        User user = JSON.parseObject(response.toString(), User.class);
                        // As in the phone login, tracking is recorded before the session is saved.
                        isNewUser = user.getIs_new() > 0 ? true : false;
                        if (isNewUser) {
                            //注册行为
                            Tracking.setRegisterWithAccountID(String.valueOf(user.getUid()));
                        }
                        //登陆行为
                        Tracking.setLoginSuccessBusiness(String.valueOf(user.getUid()));
                        saveLoginInfo(user);
                    } else {
                        if (response.has("err_msg")) {
                            ToastUtils.getInstance().showToast(activity, response.getString("err_msg"));
                        } else {
                            ToastUtils.getInstance().showToast(activity, "登录失败，请重试");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                PopLoading.getInstance().hide(activity);
                MySingleton.showVolleyError(activity, error);
                ToastUtils.getInstance().showToast(activity, "登录失败，请重试");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                long currTime = System.currentTimeMillis() / 1000;
                String requestTime = String.valueOf(currTime);
                headers.put("X-Request-Time", requestTime);
                headers.put("X-Request-Device", MyApplication.getDeviceId_2());
                headers.put("X-Request-Device-Id", MyApplication.getSimSerialNumber());
                headers.put("X-Request-Agent", OtherUtils.md5_code("devic!e_e"
                        + requestTime + MyApplication.getDeviceId_2()));
                JSONObject deviceMessage = new JSONObject();
                try {
                    deviceMessage.put("device_id", MyApplication.getIMEI());
                    deviceMessage.put("android_id", Settings.Secure.getString(MyApplication.contentResolver, Settings.Secure.ANDROID_ID));
                    deviceMessage.put("oaid", MyApplication.OAID);
                    deviceMessage.put("device_name", Build.BRAND + " " + Build.MODEL);
                    deviceMessage.put("imei", MyApplication.getIMEI());

                } catch (Exception e) {
                    //ignore
                }
                headers.put("x-device-info", deviceMessage.toString());
                return headers;
            }
        };
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jsonArrayRequest);

    }

    /**
     * Stores the session from a successful login and starts the follow-up requests. Clearing
     * isLogout first lets later sys_config callbacks fire again.
     */
    private void saveLoginInfo(final User user) {
        isLogout = false;
        // The first-install flag is turned off on the first successful login and stays off
        // afterwards.
        if (PreferenceManager.getInstance().getFirstInstall()) {
            PreferenceManager.getInstance().setFirstInstall(false);
        }
        // Token, signature, avatar, gender and city are written on every login, whether or not the
        // account changed.
        PreferenceManager.getInstance().setUserToken(user.getToken());
        PreferenceManager.getInstance().setUserTlsSign(user.getTls_sign());
        PreferenceManager.getInstance().setUserAvatar(user.getAvatar());
        PreferenceManager.getInstance().setUserGender(user.getGender());
        PreferenceManager.getInstance().setCity(user.getCity());
        // Taken on the first login, after logout (which stores 0) and on an account switch. The
        // uid is saved first because the Realm file name below reads it back: uid 42 opens
        // "chat_42.realm".
        if (user.getUid() != PreferenceManager.getInstance().getUserId()) {
            PreferenceManager.getInstance().setUserId(user.getUid());
            // Push registration and request parameters are renewed only when the account changes;
            // a repeated login of the same uid keeps the ones already set.
            PushRegisterHelper.INSTANCE.register(MyApplication.getInstance(), user.getUid() + "");
            RequestUtil.Companion.getInstance().refreshParams();
            RealmManager.init(MyApplication.applicationContext, "chat_" + PreferenceManager.getInstance().getUserId() + ".realm", AppHelper.getDatabaseCachePathDir(), new Migration());
            // getUserInfo and getQueryID wait for the database migration to report onFinished, so
            // they run against the new user's database.
            if (migrateDBFromSqlite == null) {
                migrateDBFromSqlite = new MigrateDBFromSqlite();
            }
            migrateDBFromSqlite.setMigrateListener(new MigrateDBFromSqlite.MigrateListener() {
                @Override
                public void onFinished() {
                    getUserInfo();
                    getQueryID();
                }
            });
            migrateDBFromSqlite.migrateDB();
        } else {
            // Same account as before: the open database is kept and the follow-up requests start
            // at once.
            getUserInfo();
            getQueryID();
        }

        // onComplete runs before getUserInfo's response arrives, since Volley delivers it later on
        // the main thread, so the listener cannot rely on getUser being refreshed yet. The
        // heartbeat is started only when a listener is set.
        if (onLoginListener != null) {
            onLoginListener.onComplete(isNewUser);
            MyApplication.getInstance().launcherHeartBeat();
        }

        // Tells local receivers a login finished; the action string must match what they register
        // for.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(new Intent("com.yixin.qingshu.action.userLogin"));
    }

    /**
     * Fetches the full profile and copies it into the static cache, HttpDns, PreferenceManager and
     * RoomApiManager. All steps share one try, so an exception stops every later step, and a
     * network failure leaves all stored values as they were.
     */
    public void getUserInfo() {
        // Requests the listed fields as one pipe-separated list; compared with refreshUserInfo
        // this one adds staff_uid, sys_config, splash_ad, zego_data, the live_* fields and
        // club_pick.
        String url = ApiUtils.getApiUserInfo("uid|tls_sign|rmb_rate|vip_data|introduction|sign|age|last_active_time|gender|avatar|coins|money|nickname|wealth_level|wealth_next_level|wealth_next_level_progress|wealth_next_level_need_coins|room_notice|roomid|avatar_list|photo_list|video_list|room_cover|room_enter_cover|live_level|ann|token|auth|staff_uid|domain|file_domain|imgthumb_domain|display_config|dating_time_display|room_chat_server|sys_config|chat_server|user_setting|white_domain|splash_ad|zego_data|live_audio_suffix|live_play_prefix|live_play_suffix|club_pick");
        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    user = JSON.parseObject(response.toString(), User.class);
                    // HttpDns statics hold the domains for the running process while the
                    // preferences keep them for later launches.
                    HttpDns.DOMAIN = user.getDomain();
                    HttpDns.FILE_DOMAIN = user.getFile_domain();
                    PreferenceManager.getInstance().setDomain(user.getDomain());
                    PreferenceManager.getInstance().setFileDomain(user.getFile_domain());
                    PreferenceManager.getInstance().setStaffUid(user.getStaff_uid());

                    PreferenceManager.getInstance().setUserTlsSign(user.getTls_sign());
                    PreferenceManager.getInstance().setUserNickName(user.getNickname());
                    PreferenceManager.getInstance().setUserAvatar(user.getAvatar());
                    PreferenceManager.getInstance().setUserGender(user.getGender());
                    PreferenceManager.getInstance().setUserMarkerLevel(user.getMatchmaker_level());
                    PreferenceManager.getInstance().setDatingTimeDisplay(user.getDating_time_display());
                    PreferenceManager.getInstance().setFansClubPick(user.getClub_pick());
                    // The analytics user id is set only for a stored uid other than 0.
                    if (PreferenceManager.getInstance().getUserId() != 0) {
                        UserAction.setUserID(String.valueOf(PreferenceManager.getInstance().getUserId()));
                    }
                    // Zego settings are written only when the block is present; otherwise the
                    // stored ones stay.
                    if (user.getZego_data() != null) {
                        PreferenceManager.getInstance().setZegoDataDomain(user.getZego_data().getDomain());
                        PreferenceManager.getInstance().setZegoDataEnable(user.getZego_data().getEnable());
                        PreferenceManager.getInstance().setZegoDataEnablePrefix(user.getZego_data().getEnable_prefix());
                    }
                    // RoomApiManager is initialised again on every successful response with the
                    // current live_audio_suffix.
                    RoomApiManager.initTCApiManager(MyApplication.applicationContext, MyApplication.wtEnabled, user.getLive_audio_suffix());

                    if (user.getWhite_domain() != null)
                        PreferenceManager.getInstance().setWhiteDomain(user.getWhite_domain());

                    if (user.getSplash_ad() != null) {
                        // The raw splash_ad JSON text from the response is stored, not the parsed
                        // model; if splash_ad is not an object, getJSONObject throws and the rest
                        // of the handler is skipped.
                        PreferenceManager.getInstance().setSplashAd(response.getJSONObject("splash_ad").toString());
                    }

                    SysConfig sysConfig = user.getSys_config();
                    if (sysConfig != null) {
                        PreferenceManager.getInstance().setFirstMenu(sysConfig.getFirst_menu());
                        PreferenceManager.getInstance().setShowDatingPrice(sysConfig.getShow_dating_price());
                        PreferenceManager.getInstance().setShowGirlIncome(sysConfig.getShow_girl_income());
                        PreferenceManager.getInstance().setNeedLocatePermit(sysConfig.getNeed_locate_permit());

                        // Copies the config's copy_text to the clipboard on each response where it
                        // is non-empty.
                        if (!TextUtils.isEmpty(sysConfig.getCopy_text()))
                            OtherUtils.copyToClipboard(MyApplication.applicationContext, sysConfig.getCopy_text());

                        PreferenceManager.getInstance().setEndTalkCdn(sysConfig.getEnd_talk_cdn());
                    }

                    DisplayConfig displayConfig = user.getDisplay_config();
                    if (displayConfig != null) {
                        if (displayConfig.getIndex() != null && displayConfig.getIndex().getDating() != null) {
                            // The parsed model only decides whether dating exists; the stored
                            // value is the raw JSON text read from the response.
                            PreferenceManager.getInstance().setIndexDating(response.getJSONObject("display_config").getJSONObject("index").get("dating").toString());
                        }

                        if (displayConfig.getRoom() != null && displayConfig.getRoom().getEnter_cover() != null) {
                            PreferenceManager.getInstance().setRoomEnterCover(displayConfig.getRoom().getEnter_cover());
                        }
                    }

                    User_setting user_setting = user.getUser_setting();
                    if (user_setting != null) {
                        // Any value above 0 counts as on; 0 and negatives store false.
                        PreferenceManager.getInstance().setSettingVoideNotice(user_setting.getVoice_notice() > 0);
                        PreferenceManager.getInstance().setSettingVibrationNotice(user_setting.getVibration_notice() > 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jsonArrayRequest);
    }

    /**
     * Lighter refresh of profile, domains, white domain and display config; it leaves sys_config,
     * zego data, RoomApiManager, staff uid and the splash ad untouched.
     */
    public void refreshUserInfo() {
        String url = ApiUtils.getApiUserInfo("uid|tls_sign|rmb_rate|vip_data|introduction|sign|age|last_active_time|gender|avatar|coins|money|nickname|wealth_level|wealth_next_level|wealth_next_level_progress|wealth_next_level_need_coins|room_notice|roomid|avatar_list|photo_list|video_list|room_cover|room_enter_cover|live_level|ann|token|auth|domain|file_domain|imgthumb_domain|display_config|dating_more_card|dating_time_display|dating_loading_display|room_chat_server|chat_server|user_setting|white_domain|matchmaker_level");
        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Replaces the static cache with the refreshed profile; fields not in this
                    // request's list come back unset in the new object.
                    user = JSON.parseObject(response.toString(), User.class);

                    PreferenceManager.getInstance().setUserTlsSign(user.getTls_sign());
                    PreferenceManager.getInstance().setUserNickName(user.getNickname());
                    PreferenceManager.getInstance().setUserAvatar(user.getAvatar());
                    PreferenceManager.getInstance().setUserGender(user.getGender());
                    PreferenceManager.getInstance().setUserMarkerLevel(user.getMatchmaker_level());
                    HttpDns.DOMAIN = user.getDomain();
                    HttpDns.FILE_DOMAIN = user.getFile_domain();
                    PreferenceManager.getInstance().setDomain(user.getDomain());
                    PreferenceManager.getInstance().setFileDomain(user.getFile_domain());

                    if (user.getWhite_domain() != null)
                        PreferenceManager.getInstance().setWhiteDomain(user.getWhite_domain());

                    if (user.getDisplay_config() != null) {
                        if (user.getDisplay_config().getIndex() != null && user.getDisplay_config().getIndex().getDating() != null) {
                            PreferenceManager.getInstance().setIndexDating(response.getJSONObject("display_config").getJSONObject("index").get("dating").toString());
                        }

                        if (user.getDisplay_config().getRoom() != null && user.getDisplay_config().getRoom().getEnter_cover() != null) {
                            PreferenceManager.getInstance().setRoomEnterCover(user.getDisplay_config().getRoom().getEnter_cover());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jsonArrayRequest);
    }

    /**
     * Static fetch of only user_setting, parsed into a throwaway User so the cached profile is not
     * replaced.
     */
    public static void initSettingInfo() {
        String url = ApiUtils.getApiUserInfo("user_setting");
        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    User temp_user = JSON.parseObject(response.toString(), User.class);

                    if (temp_user.getUser_setting() != null) {
                        // Same mapping as in getUserInfo: values above 0 become true.
                        PreferenceManager.getInstance().setSettingVoideNotice(temp_user.getUser_setting().getVoice_notice() > 0);
                        PreferenceManager.getInstance().setSettingVibrationNotice(temp_user.getUser_setting().getVibration_notice() > 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jsonArrayRequest);
    }

    /**
     * Runs the config fetch without download_data and without a callback.
     */
    public static void sys_config() {
        sys_config(false, null);
    }

    /**
     * Fetches system config and domains, optionally with download_data. Example: hasDownloadData
     * true requests "sys_config|domain|file_domain|display_config|white_domain|download_data".
     */
    public static void sys_config(boolean hasDownloadData, final ResponseCallBack callBack) {
        String url = ApiUtils.getApiUserInfo("sys_config|domain|file_domain|display_config|white_domain" + (hasDownloadData ? "|download_data" : ""));
        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Checked before parsing: a token error marks the session as logged out and
                    // shows the expiry dialog. The finally block still runs after this return, but
                    // isLogout is now true, so the callback is skipped.
                    if ("uid_or_token_err".equalsIgnoreCase(response.optString("err_code"))) {
                        isLogout = true;
                        UserHelper.getInstance().handleLoginExpired();
                        return;
                    }

                    User config_user = JSON.parseObject(response.toString(), User.class);
                    // Domains are updated before the sys_config check, so they change even when
                    // the response has no sys_config.
                    HttpDns.DOMAIN = config_user.getDomain();
                    HttpDns.FILE_DOMAIN = config_user.getFile_domain();
                    PreferenceManager.getInstance().setDomain(config_user.getDomain());
                    PreferenceManager.getInstance().setFileDomain(config_user.getFile_domain());
                    final SysConfig sysConfig = config_user.getSys_config();
                    if (sysConfig != null) {
                        // These statics are read when login URLs and other requests are built, so
                        // a login started before this response uses whatever ids they held then.
                        TRTCTestInfo.sdkAppId = sysConfig.getTrtc_sdk_id();
                        TRTCTestInfo.appid = sysConfig.getTrtc_id();
                        TRTCTestInfo.bizid = sysConfig.getTrtc_biz_id();
                        Constants._TENCENT_APP_ID_ = sysConfig.getQq_id();
                        Constants._WE_CHAT_APP_ID_ = sysConfig.getWx_id();
                        Constants.OSS_BUCKT = sysConfig.getOss_buckt();
                        PreferenceManager.getInstance().setFirstMenu(sysConfig.getFirst_menu());
                        PreferenceManager.getInstance().setShowDatingPrice(sysConfig.getShow_dating_price());
                        PreferenceManager.getInstance().setShowGirlIncome(sysConfig.getShow_girl_income());
                        PreferenceManager.getInstance().setNeedLocatePermit(sysConfig.getNeed_locate_permit());

                        if (!TextUtils.isEmpty(sysConfig.getCopy_text()))
                            OtherUtils.copyToClipboard(MyApplication.applicationContext, sysConfig.getCopy_text());

                        PreferenceManager.getInstance().setEndTalkCdn(sysConfig.getEnd_talk_cdn());
                    } else {
                        // the callback is invoked in finally
                        return;
                    }
                    // Reached only when sys_config was present; a response without it skips the
                    // white domain, download data and display config steps.
                    if (config_user.getWhite_domain() != null)
                        PreferenceManager.getInstance().setWhiteDomain(config_user.getWhite_domain());

                    if (hasDownloadData && response.has("download_data")) {
                        // Read before the overwrite below: true only when no gift file info was
                        // stored yet, so files are downloaded once, when the info first arrives.
                        boolean isNeedUpdate = PreferenceManager.getInstance().getGiftFileInfo().trim().isEmpty();

                        PreferenceManager.getInstance().setGiftFileInfo(response.getString("download_data"));

                        // Without write-storage permission the info is still saved but nothing is
                        // downloaded, and later responses will not retry because the stored info
                        // is no longer blank.
                        if (isNeedUpdate && PermissionChecker.checkSelfPermission(MyApplication.applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED) {
                            ResourceHelper.getInstance().DownloadAllResourceFile();
                        }
                    }

                    if (config_user.getDisplay_config() != null) {
                        if (config_user.getDisplay_config().getRoom() != null && config_user.getDisplay_config().getRoom().getEnter_cover() != null) {
                            PreferenceManager.getInstance().setRoomEnterCover(config_user.getDisplay_config().getRoom().getEnter_cover());
                        }

                        if (config_user.getDisplay_config().getIndex() != null && config_user.getDisplay_config().getIndex().getDating() != null) {
                            PreferenceManager.getInstance().setIndexDating(response.getJSONObject("display_config").getJSONObject("index").get("dating").toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after success, after a caught exception and after the
                    // missing-sys_config return, but never for a network error, which goes to the
                    // error listener only. A static isLogout set by any earlier token error
                    // suppresses it until the next successful login.
                    if (callBack != null && !isLogout) {
                        callBack.onResponse();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jsonArrayRequest);
    }

    /**
     * Sends the sm_id value derived from the stored uid to the user-setting endpoint; the response
     * is only passed to showErrorCode.
     */
    public void getQueryID() {
        String param = "&key=sm_id&value=" + ApiUtils.getSMID(String.valueOf(PreferenceManager.getInstance().getUserId()));
        String URL = ApiUtils.getApiUserSet(param);
        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(URL, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    MySingleton.showErrorCode(MyApplication.applicationContext, response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }

        });

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Sends captcha values to the server for checking; the c_* arguments are not stored in this
     * instance's captcha fields.
     */
    public void needCaptcha(final Context context, String c_id, String c_route, String c_key, String c_ticket, String c_rand) {
        String params = "&c_id=" + c_id + "&c_route=" + c_route + "&c_key=" + c_key + "&c_ticket=" + c_ticket + "&c_rand=" + c_rand;
        String url = ApiUtils.getApiUserIsTrueCaptcha(params);
        PopLoading.getInstance().setText("验证中").show(context);
        JsonObjectRequest jsonArrayRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    PopLoading.getInstance().hide(context);
                    // When showErrorCode returns false, a non-blank "msg" from the response is
                    // shown as a short toast; a missing or blank msg shows nothing.
                    if (!MySingleton.showErrorCode(context, response)) {
                        String error = "";
                        if (response.has("msg")) {
                            error = response.getString("msg");
                        }

                        if (error != null && !error.trim().isEmpty()) {
                            ToastUtils.getInstance().showToast(context, error, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                PopLoading.getInstance().hide(context);
                error.printStackTrace();

            }

        });

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    /**
     * The cached user's coins change only when uid is the stored user id, but the broadcast goes
     * out for any uid so listeners can filter by the uid extra.
     */
    public void sendRefreshCoinsMsgReceive(long uid, long coins) {
        if (user != null && uid == PreferenceManager.getInstance().getUserId()) {
            user.setCoins(coins);
        }

        Intent intent = new Intent();
        intent.setAction(BroadCastAction.ACTION_REFRESH_COINS);
        long currentUserId = uid;
        intent.putExtra("uid", currentUserId);
        intent.putExtra("coins", coins);
        LocalBroadcastManager.getInstance(MyApplication.applicationContext).sendBroadcast(intent);

    }

    /**
     * Does not touch the cached user; it sends the coins refresh action carrying a "money" extra
     * instead of "coins".
     */
    public void sendRefreshMoneyMsgReceive(long uid, long money) {

        Intent intent = new Intent();
        intent.setAction(BroadCastAction.ACTION_REFRESH_COINS);
        long currentUserId = uid;
        intent.putExtra("uid", currentUserId);
        intent.putExtra("money", money);
        LocalBroadcastManager.getInstance(MyApplication.applicationContext).sendBroadcast(intent);
    }

    /**
     * The pid is sent under the "filename" extra so receivers can match the upload.
     */
    public void sendFileUploadSuccessReceive(String pid) {
        Intent intent = new Intent();
        intent.setAction(BroadCastAction.ACTION_REFRESH_FILE_UPLOAD_SUCCESS);
        intent.putExtra("filename", pid);
        LocalBroadcastManager.getInstance(MyApplication.applicationContext).sendBroadcast(intent);
    }

    /**
     * Carries the uploaded and total byte counts so receivers can compute progress, e.g. 512 of
     * 2048 for a quarter.
     */
    public void sendFileUploadProgressReceive(String pid, long currentSize, long totalSize) {
        Intent intent = new Intent();
        intent.setAction(BroadCastAction.ACTION_REFRESH_FILE_UPLOAD_PROGRESS);
        intent.putExtra("filename", pid);
        intent.putExtra("currentSize", currentSize);
        intent.putExtra("totalSize", totalSize);
        LocalBroadcastManager.getInstance(MyApplication.applicationContext).sendBroadcast(intent);
    }

    /**
     * Carries no extras; receivers reload the menu config themselves.
     */
    public static void sendReloadMenuConfigReceive() {
        Intent intent = new Intent();
        intent.setAction(BroadCastAction.ACTION_RELOAD_MENU_CONFIG);
        LocalBroadcastManager.getInstance(MyApplication.applicationContext).sendBroadcast(intent);
    }

    /**
     * No-argument callback run from sys_config's finally block.
     */
    public static interface ResponseCallBack {
        public void onResponse();
    }

    /**
     * Tears down the session in order: floating room first, then push, heartbeat and stored
     * credentials, then connections, then the login screen. The static user cache and captcha
     * fields are left as they are.
     */
    public void logout() {
        // Only a room kept floating needs leaving and closing before the session data is cleared.
        if (RoomController.getInstance().isNeedFloat()) {
            RoomController.getInstance().logoutBeforeRoom();
            RoomController.getInstance().setClose(true);
            RoomController.getInstance().setNeedFloat(false);
            RoomFloatingWindow.INSTANCE.hideFloatingWindow();
        }
        // Unregisters with the uid still stored, so it must run before setUserId(0) below.
        PushRegisterHelper.INSTANCE.unRegister(MyApplication.getInstance(), PreferenceManager.getInstance().getUserId() + "");
        ChatRepository.getInstance().setLoadingData(false);
        MyApplication.getInstance().removeHeartBeat();
        PreferenceManager2.getInstance().setFirstPayClose(false);
        PreferenceManager.getInstance().setUserToken("");
        PreferenceManager.getInstance().setUserTlsSign("");
        // A stored uid of 0 makes the next saveLoginInfo take the account-changed branch and
        // reopen the database.
        PreferenceManager.getInstance().setUserId(0);
        PreferenceManager.getInstance().setUserGender(0);
        PreferenceManager.getInstance().setNoticeUnreadCount(0);
        PreferenceManager.getInstance().setShowNewGift(0);
        PreferenceManager.getInstance().setGuest(false);
        PreferenceManager.getInstance().setGuestTlsUid(0);
        PreferenceManager.getInstance().setGuestTlsSign("");
        IndexHelper.getInstance().clearMenuConfig();
        MqttReceiver.getInstance().close();
        RoomApiManager.unInit();
        // Runs after the preferences are cleared, so any parameters it rebuilds from them see the
        // logged-out state.
        RequestUtil.Companion.getInstance().refreshParams();
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(new Intent("com.yixin.qingshu.action.userLogout"));
        Intent intent = new Intent(MyApplication.getInstance(), LoginActivity.class);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getInstance().startActivity(intent);
        // Closing the tracked activities comes after the login screen has been started.
        ActivityList.INSTANCE.finishAllActivities();
    }

    /**
     * Stops the heartbeat and MQTT at once, then shows a non-cancellable dialog whose confirm
     * button calls logout. Any exception, such as a null top activity, is caught and only printed.
     */
    public void handleLoginExpired() {
        try {
            MyApplication.getInstance().removeHeartBeat();
            MqttReceiver.getInstance().close();
            // Skips a second dialog when one is already showing on an activity of the same class;
            // heartbeat and MQTT are stopped regardless.
            if (alertShowClass.equals(MyApplication.getInstance().getTopActivityStance().getClass().getSimpleName())) {
                return;
            }

            // In the background no dialog is shown and alertShowClass stays empty, so a later
            // token error can try again.
            if (!OtherUtils.isAppOnForeground()){
                return;
            }
            AlertDialog alertDialog = AlertDialog.Builder(MyApplication.getInstance().getTopActivityStance())
                    .setTitle("下线通知")
                    .setMessage("你的账号在另一台设备登录了2131689586")
                    .setOnSelectedListener(b -> {
                        logout();
                    })
                    .build();

            // Clearing the marker on dismiss allows a later expiry to show a new dialog.
            alertDialog.setOnDismissListener(d -> {
                alertShowClass = "";
            });

            // Returning true for BACK consumes it, so the dialog cannot be closed with the back
            // key; other keys pass through.
            alertDialog.setOnKeyListener((d, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            // Set after show so the check above can match this activity's class on the next token
            // error.
            alertShowClass = MyApplication.getInstance().getTopActivityStance().getClass().getSimpleName();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }
}
