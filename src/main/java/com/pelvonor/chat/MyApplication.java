/*
 * Sets up the app process and runs a periodic heartbeat to the server. onCreate reads the version
 * and channel and starts analytics in every process. Only in the main process does it also set up
 * preferences, HTTP, image loading, crash reporting, network watching and the room floating
 * window; it then subscribes to pushed invite and update messages. The backgroundRunning Runnable
 * reposts itself on the handler every 10 s, or every 3 s while a room is open or kept alive, and
 * each tick sends one request whose reply can end the login or force the user out of a room. The
 * room activity callbacks change that period, and the OAID set from attachBaseContext backs the
 * device-id helpers.
 */
package com.pelvonor.chat;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import cn.shuzilm.core.Main;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.LoginDialogActivity;
import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.SplashActivity;
import com.torvalia.qingshu.base.ActivityList;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.model.InviteSeat;
import com.torvalia.qingshu.modules.room.BlindDateInviteDialog;
import com.torvalia.qingshu.mqtt.MqttConnector;
import com.torvalia.qingshu.util.ExemptionHiddenApiUtil;
import com.torvalia.qingshu.util.NewStateUtil;
import com.torvalia.qingshu.util.RoomOfflineChecker;
import com.torvalia.qingshu.util.ShareObjectInstaller;
import com.torvalia.qingshu.widgets.RoomFloatingWindow;
import com.torvalia.roomlibrary.RoomApiManager;
import com.torvalia.wtbeautylibrary.WTBeautyApiManager;
import com.torvalia.wtbeautylibrary.camera.WTCameraController;
import com.bun.miitmdid.core.JLibrary;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.listener.RequestLoggingListener;
import com.nostra13.universalimageloader.utils.L;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.config.Constants;
import com.pelvonor.chat.config.PackageNameEnum;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.TalkUserList;
import com.pelvonor.chat.modules.GenderSelectActivity;
import com.pelvonor.chat.modules.LoginActivity;
import com.pelvonor.chat.modules.PhoneLoginActivity;
import com.pelvonor.chat.modules.chatroom.model.RoomStateType;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;
import com.pelvonor.chat.modules.room.Helper.BaseRoomHelper;
import com.pelvonor.chat.modules.room.activities.BaseRoomActivity;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.thridparty.BaiduLoc.LocHelper;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.chat.utils.VersionUtil;
import com.pelvonor.common.http.HttpDns;
import com.pelvonor.common.image.ImageLoaderUtil;
import com.pelvonor.common.log.Log;
import com.sh.sdk.shareinstall.ShareInstall;
import com.tencent.beacon.event.UserAction;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.qcloud.timchat.utils.PushNoticeUtil;
import com.tencent.qcloud.timchat.utils.PushUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class MyApplication extends Application {

    public static int VERSION_CODE;
    public static String CHANNEL_NAME;
    /**
     * Empty until the identifier SDK callback started in attachBaseContext delivers a supported,
     * non-null value; getIMEI and getDeviceId_2 fall back to it.
     */
    public static String OAID = "";
    public static int flag = -1;
    /**
     * Set true whenever the heartbeat is scheduled or ticks; only removeHeartBeat and onTerminate
     * set it back to false.
     */
    public static boolean hasHeartBeat =false;  //是否启动心跳

    public static boolean isInitTracking = false;
    /**
     * Read once in onCreate and also folded into VERSION_NAME as its third character.
     */
    public static boolean wtEnabled;

    public static String VERSION_NAME;

    /**
     * Assigned only on the main-process path of onCreate; the static device-id helpers below
     * dereference it.
     */
    public static TelephonyManager telMgr;
    public static ContentResolver contentResolver;

    public static LocHelper locHelper;

    public static int SpeedDatingState;

    /**
     * True between onBaseRoomActivityCreated and onBaseRoomActivityDestroyed; the heartbeat uses
     * it to pick the 3 s period.
     */
    public static boolean existRoom = false;

    /**
     * Lets the network callback skip its first onAvailable, which reports the network already up
     * at startup rather than a change.
     */
    private boolean isFirstNetworkChange = true;

    private PackageNameEnum packageNameEnum;

    private static final int MESSAGE_HEART_BEAT_INTERVAL = 10 * 1000; //心跳间隔10s
    private static final int MESSAGE_HEART_BEAT_ROOM_INTERVAL = 3 * 1000; //进房间心跳间隔3s
    /**
     * Created with no looper argument, so it posts to the thread that builds the Application, the
     * main thread; every heartbeat tick and response handler therefore runs there.
     */
    Handler handler = new Handler();

    // 周期心跳：在房间内3s一次，否则10s一次
    Runnable backgroundRunning = new Runnable() {
        @Override
        public void run() {
            // The chain continues only while some activity is tracked; once the list is empty
            // nothing is reposted and the loop stays stopped until launcherHeartBeat,
            // postHeartBeat or a room callback posts it again.
            if (!ActivityList.INSTANCE.isEmpty()) {
                if (!existRoom && !RoomController.getInstance().isNeedFloat() && !RoomController.getInstance().isExistZegoRoom()) {
                    // The next tick is posted before the request is built, so a slow or failing
                    // request never delays or breaks the schedule.
                    handler.postDelayed(backgroundRunning, MESSAGE_HEART_BEAT_INTERVAL);
                } else {
                    handler.postDelayed(backgroundRunning, MESSAGE_HEART_BEAT_ROOM_INTERVAL);
                }
                hasHeartBeat = true;
                backgroundRunning();
            }
        }
    };

    /**
     * Set first thing in onCreate, so getInstance returns null before that point.
     */
    private static MyApplication _instance;
    public static MyApplication getInstance(){
        return _instance;
    }

    public static Context applicationContext;
    private static final String TAG = "MyApplication";

    @Override
    public void onCreate() {
        super.onCreate();

        _instance = this;

        // Assigned before anything else, so the static helpers that take applicationContext can be
        // used by the later setup steps.
        applicationContext = MyApplication.this;
        ActivityList.INSTANCE.init(this);
        VersionUtil.getAppVersionCode();
        Log.setDebug(false);
        boolean mainProcess = isMainProcess();
        Log.d(TAG, "初始化 Application begin" +(mainProcess?" isMainProcess":""));

        L.writeLogs(false);

        VERSION_CODE = OtherUtils.getVersionCode(this);
        VERSION_NAME = OtherUtils.getVersionName(this);
        wtEnabled = WTBeautyApiManager.wtEnabled(this);
        if(!TextUtils.isEmpty(VERSION_NAME)){
            try {
                // Replaces the third character with 2 or 1 depending on wtEnabled, e.g. "1.0.5"
                // becomes "1.2.5" when it is enabled; a name shorter than three characters makes
                // substring(3) throw, and the name is then kept unchanged.
                VERSION_NAME = VERSION_NAME.substring(0,2)+(wtEnabled?"2":"1")+VERSION_NAME.substring(3);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        String channel = OtherUtils.readChannel(MyApplication.this);
        if (channel == null) {
            channel = "share";
        }
        // A channel such as "store:12" gives CHANNEL_NAME "store" and code "12"; without a colon
        // the whole string is the name and the code stays "0"; parts after a second colon are
        // ignored.
        String[] channelParts = channel.split(":");
        String channelCode = "0";
        if (channelParts.length > 1) {
            CHANNEL_NAME = channelParts[0];
            channelCode = channelParts[1];
        } else {
            CHANNEL_NAME = channel;
        }

        // Analytics start in every process, before the main-process check, so helper processes are
        // counted under the same channel.
        UMConfigure.init(this, Constants._UM_APP_KEY_, CHANNEL_NAME, UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_PUSH_SECRET");
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);

        // Everything in this block runs only in the process named exactly after the package; other
        // processes get just version, channel, analytics and the message receiver.
        if (mainProcess) {
            PreferenceManager.init(this);

            PreferenceManager2.init(this);

            RequestUtil.Companion.getInstance().init(this);
            MqttConnector.Companion.getInstance().init(this);
            // listens for calls from the start, so a call that comes before any call screen is heard
            com.pelvonor.chat.modules.avchat.manager.AVChatController.getInstance();

            PushUtil.getInstance();
            PushNoticeUtil.getInstance();

            UserAction.setAppkey(Constants._BEACON_APP_KEY_);
            UserAction.initUserAction(this);

            UserAction.setChannelID(channelCode); // 当前渠道号 可选
            UserAction.setLogAble(false, false); // 设置SDK是否输出logcat日志

            HttpDns.getInstance().init(this, CHANNEL_NAME);

            telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            contentResolver = getContentResolver();

            ImageLoaderUtil.getInstance().init(this);
            // Fresco fetches images over an OkHttp client that resolves hosts through HttpDns, so
            // HttpDns must be initialized above before any image request.
            OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                    .dns(HttpDns.getInstance())
                    .build();
            Set<RequestListener> listeners = new HashSet<>();
            listeners.add(new RequestLoggingListener());
            // Downsampling is enabled, and the logging listener is attached to every image
            // request.
            Fresco.initialize(this, OkHttpImagePipelineConfigFactory.newBuilder(this, okHttpClient)
                    .setDownsampleEnabled(true)
                    .setRequestListeners(listeners)
                    .build());

            // A separate client for OkHttpUtils calls, also resolving through HttpDns, with 10 s
            // connect and read timeouts.
            OkHttpClient exeOkHttpClient = new OkHttpClient.Builder()
                    .dns(HttpDns.getInstance())
                    .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                    .readTimeout(10000L, TimeUnit.MILLISECONDS)
                    .build();
            OkHttpUtils.initClient(exeOkHttpClient);
            locHelper = new LocHelper();

            //bugly
            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(MyApplication.this);
            strategy.setAppChannel(CHANNEL_NAME);
            strategy.setAppVersion(VERSION_NAME);
            strategy.setAppPackageName(MyApplication.this.getPackageName());
            Bugly.init(this, Constants._BUGLY_APP_ID_, false, strategy);

            networkChange();

            Main.initService(this, "YOUR_SHUZILM_APP_KEY");

            ApiUtils.getSMID("");
            ShareInstall.getInstance().init(getApplicationContext());
            RoomApiManager.init();

            RoomFloatingWindow.INSTANCE.init(this);
            // Registers the screens the room floating window treats as ignored: the home, room,
            // splash, login and gender-selection activities.
            RoomFloatingWindow.INSTANCE.ignoreActivity(
                    MainActivity.class,
                    BaseRoomActivity.class,
                    SplashActivity.class,
                    LoginActivity.class,
                    PhoneLoginActivity.class,
                    GenderSelectActivity.class,
                    LoginDialogActivity.class
            );

        }

        // Runs in every process, outside the main-process block, because MqttConnector keeps the
        // receiver list itself.
        registerInviteReceiver();
        Log.d(TAG, "初始化 Application end" +(mainProcess?" isMainProcess":""));
    }

    public PackageNameEnum getPackageNameEnum() {
        // Lazily caches a single constant, so every call returns the same value.
        if (packageNameEnum != null) {
            return packageNameEnum;
        }

        packageNameEnum = PackageNameEnum.COM_TORVALIA_QINGSHU;

        return packageNameEnum;
    }

    private boolean isMainProcess() {
        /* 获取当前进程名 */
        ActivityManager am = ((ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE));
        // A process matches only when its pid is ours and its name equals the package name; a
        // secondary process named like "package:remote" does not match and returns false.
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
        String packageName = getPackageName();

        int pid = android.os.Process.myPid();

        for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
            if (processInfo.pid == pid && packageName.equals(processInfo.processName)) {
                return true;
            }
        }
        return false;
    }

    private void networkChange() {
        // The callback needs API 24 or later; on older systems no network-change refresh happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // An empty NetworkRequest matches any network, so onAvailable fires for each
                // network that comes up while the app lives.
                connectivityManager.requestNetwork(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);

                        NetworkInfo mobInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        // A missing NetworkInfo counts as connected, so a device without a mobile
                        // or wifi network still passes the check below.
                        boolean isMob = mobInfo == null || mobInfo.isConnected();
                        boolean isWifi = wifiInfo == null || wifiInfo.isConnected();
                        Log.i(TAG, "NetworkChange: onAvailable mob: " + isMob + " wifi: " + isWifi);

                        if (isFirstNetworkChange) {
                            isFirstNetworkChange = false;
                            return;
                        }

                        // After a real change, the cached API and asset addresses are requested
                        // again, but only once HttpDns has finished its own setup.
                        if ((isMob || isWifi) && HttpDns.getInstance().isInited()) {
                            HttpDns.getInstance().getApiIp(0);
                            HttpDns.getInstance().getAssetIp(0);
                        }
                    }
                });
            }
        }
    }

    public boolean getExistRoom() {
        // True while the flag is set or a BaseRoomActivity is still in the activity list, which
        // covers the window before the created callback or after the destroyed one.
        return existRoom || hasRoomActivity();
    }

    public void onBaseRoomActivityCreated() {
        existRoom = true;
        // Removing before posting keeps only one heartbeat chain alive; the immediate tick then
        // moves onto the 3 s period because existRoom is now true.
        handler.removeCallbacks(backgroundRunning);
        handler.postDelayed(backgroundRunning,0);
        hasHeartBeat =true;
    }

    public void onBaseRoomActivityDestroyed() {
        existRoom = false;
        // While the room is kept as a floating window or a room session still exists, the running
        // 3 s chain is left alone; otherwise it is restarted at 10 s.
        if (!RoomController.getInstance().isNeedFloat() && !RoomController.getInstance().isExistZegoRoom())
        {
            handler.removeCallbacks(backgroundRunning);
            handler.postDelayed(backgroundRunning,MESSAGE_HEART_BEAT_INTERVAL);
        }

        hasHeartBeat =true;
    }

    public Activity getTopActivityStance(){
        return ActivityList.INSTANCE.top();
    }

    public boolean hasRoomActivity() {
        return ActivityList.INSTANCE.find(BaseRoomActivity.class.getSimpleName()) != null;
    }

    public boolean hasActivity(String activityName) {
        return ActivityList.INSTANCE.find(activityName) != null;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ExemptionHiddenApiUtil.INSTANCE.exemptionAllHiddenApis();
        ShareObjectInstaller.INSTANCE.addNativeLibraryPath(base);
        // Secondary dex files must be installed here, before onCreate loads classes that may live
        // in them.
        MultiDex.install(this);

        JLibrary.InitEntry(base);
        // The result comes back asynchronously; until then OAID stays empty. The supplier is shut
        // down after one read, whether or not it was supported.
        MdidSdkHelper.InitSdk(base, true, (boolean isSupport, IdSupplier _supplier) -> {
            if (_supplier != null) {

                if (_supplier.isSupported() && _supplier.getOAID() != null) {

                    OAID = _supplier.getOAID();
                }
                _supplier.shutDown();

            }
        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Cancels the pending tick and marks the heartbeat off, then releases the beauty module
        // and location helper.
        handler.removeCallbacks(backgroundRunning);
        hasHeartBeat =false;
        WTBeautyApiManager.destroy();
        if (locHelper != null){
            locHelper.destroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Opens one stream per file under assets/certs. The caller owns the streams and must close
     * them. The method returns null when listing fails or yields null; if an open fails midway,
     * the array is returned with the remaining slots null.
     */
    private InputStream[] getAllCertification(Context context) {
        InputStream[] inputStreams = null;
        try {
            String[] files = context.getAssets().list("certs");
            if (files != null) {
                inputStreams = new InputStream[files.length];
                for (int i = 0; i < files.length; i++) {
                    inputStreams[i] = context.getAssets().open("certs/" + files[i]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStreams;
    }

    public static String getSimSerialNumber() {
        // Without READ_PHONE_STATE this returns "" instead of calling the telephony service; a
        // null serial also becomes "".
        if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        String simSerialNumber = telMgr.getSimSerialNumber();
        return simSerialNumber == null ? "" : simSerialNumber;
    }

    /**
     * Builds a stable-looking id from three hashes: ANDROID_ID as the high 64 bits, and the device
     * id hash shifted left 32 OR-ed with the widened SIM-serial hash as the low 64 bits.
     */
    public static String getDeviceId_2() {
        String deviceId;
        if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Without the phone-state permission only the OAID stands in for the device id.
            deviceId = OAID;
        } else {
            try {
                // getImei is looked up by reflection, so its absence on older systems lands in the
                // catch and falls through to getDeviceId.
                Method method = telMgr.getClass().getMethod("getImei");
                method.setAccessible(true);
                deviceId = (String) method.invoke(telMgr);
            } catch (Exception e) {
                deviceId = null;
            }
            if (deviceId == null) {
                deviceId = telMgr.getDeviceId();
            }
            if (deviceId == null) {
                deviceId = OAID;
            }
        }
        final String androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
        UUID deviceUuid = new UUID(androidId.hashCode(), (long) deviceId.hashCode() << 32 | getSimSerialNumber().hashCode());
        return deviceUuid.toString();
    }

    public static String getIMEI() {
        String deviceId;
        // Same lookup order as getDeviceId_2, getImei then getDeviceId then OAID, but the raw
        // value is returned instead of a UUID.
        if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            deviceId = OAID;
        } else {
            try {
                Method method = telMgr.getClass().getMethod("getImei");
                method.setAccessible(true);
                deviceId = (String) method.invoke(telMgr);
            } catch (Exception e) {
                deviceId = null;
            }
            if (deviceId == null) {
                deviceId = telMgr.getDeviceId();
            }
        }
        // Applies to both branches, so the result is never null once attachBaseContext has run.
        if (deviceId == null) {
            deviceId = OAID;
        }

        return deviceId;
    }


    public void launcherHeartBeat(){
        // Restarts the chain with an immediate tick; the Runnable then picks 3 s or 10 s from the
        // room state.
        handler.removeCallbacks(backgroundRunning);
        handler.postDelayed(backgroundRunning,0);
        hasHeartBeat =true;
    }

    public void postHeartBeat(){

        handler.removeCallbacks(backgroundRunning);
        // Delays the next tick by 3 s, replacing whatever tick was pending.
        handler.postDelayed(backgroundRunning,MESSAGE_HEART_BEAT_ROOM_INTERVAL);
        hasHeartBeat =true;
    }

    /**
     * 关闭心跳逻辑
     */
    public void removeHeartBeat() {
        handler.removeCallbacks(backgroundRunning);
        hasHeartBeat = false;
    }

    /**
     * 更新心跳时间
     */
    private void backgroundRunning() {
        // Guests send no heartbeat, but the Runnable still reposts, so the check repeats on every
        // tick.
        if (PreferenceManager.getInstance().isGuest()) {
            return;
        }

        // The fields asked of the server are joined with "|"; anchors also ask for task_income,
        // and an exception from the room controller simply leaves it out.
        String url = "heart_beat|is_police";

        try{

            if (RoomController.getInstance().isAnchor()) {
                url += "|task_income";
            }

        } catch (Exception e) {
            //忽略
        }

        String params = "";
        // Room details are sent only while in a room with a live session that is not closed. They
        // include the room id, state and volume, then network, memory and version figures, the
        // seat when above 0, video=1 while playing, and the face count for anchors or video.
        if (RoomController.getInstance().isRoomIn() && RoomController.getInstance().isExistZegoRoom() && !RoomController.getInstance().isClose()) {

            RoomManager mainResource = RoomController.getInstance().getRoomManager();
            if(mainResource != null){
                params +="&created_in="+CreateInType.ROOM.getValue()+"&created_in_id="+mainResource.getRoomId()+"&created_in_action="+mainResource.getRoomStateType().getValue()+"&volume="+mainResource.getVolumeQueue();
                NewStateUtil.State state = NewStateUtil.INSTANCE.getState();
                Log.d("NewStateUtil.State",state.toString());
                params += "&net_type=" + state.getNetworkType() + "&signal=" + state.getSignal() + "&speed=" + state.getSpeed() + "&total_mem=" + state.getTotalMemory() + "&free_mem=" + state.getFreeMemory() + "&sys_ver=" + state.getSysVerCode() + "&app_ver=" + state.getAppVerCode() + "&brand_mode=" + state.getBrandAndModel();
            }


            boolean isAnchor = RoomController.getInstance().isAnchor();
            boolean isVideoPlaying = false;

            BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
            if (baseRoomHelper != null) {
                int seat = baseRoomHelper.getSeat();
                if (seat > 0) {
                    params += "&seat=" + seat;
                }

                isVideoPlaying = baseRoomHelper.isVideoPlaying();
                if (isVideoPlaying) {
                    params += "&video=1";
                }

            }

            if (isAnchor || isVideoPlaying) {
                int faceCount = WTCameraController.getInstance().getFaceCount();
                params += "&face=" + faceCount;
            }
        }

        // 不在房间时使用当前页面的来源信息
        if(params.isEmpty()){
            Activity topActivity = ActivityList.INSTANCE.top();
            if(topActivity instanceof BaseActivity){
                BaseActivity baseActivity = (BaseActivity) topActivity;
                params += "&created_in=" + baseActivity.getCreateIn() + "&created_in_id=" + baseActivity.getCreateInID() + "&created_in_action=" + baseActivity.getCreateInAction();
            }
        }

        url = ApiUtils.getApiUserInfo(url + params);
        Log.i(TAG, "heart_url: url: " + url);
        // Built with a null body, so Volley sends a GET.
        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, response -> {

            try {
                Log.i(TAG, "heart_beat: onResponse: " + response.toString());
                // An expired uid or token hands off to the login-expired flow and skips the rest
                // of the reply.
                if ("uid_or_token_err".equalsIgnoreCase(response.optString("err_code"))) {
                    UserHelper.getInstance().handleLoginExpired();
                    return;
                }

                boolean isPoliceInRoom = false;
                try {
                    // In a private room a non-anchor checks the seat at index 1, or index 2 when
                    // gender is 2. The flag becomes true if that seat is empty or held by another
                    // user; any exception, such as a short seat list, leaves it false.
                    if (RoomController.getInstance().isRoomIn() && !RoomController.getInstance().isAnchor()
                            && RoomController.getInstance().getRoomManager().getRoomStateInfo().getIs_private() == 1) {
                        TalkUserList.SeatData.User user;
                        if (PreferenceManager.getInstance().getUserGender() != 2) {
                            user = RoomController.getInstance().getBaseRoomHelper().getMicList().getSeat_list_data().get(1).getUser();
                        } else {
                            user = RoomController.getInstance().getBaseRoomHelper().getMicList().getSeat_list_data().get(2).getUser();
                        }

                        isPoliceInRoom = user == null || user.getUid() != PreferenceManager.getInstance().getUserId();
                    }
                } catch (Exception e) {
                    //ignore
                }

                try {
                    JSONObject taskIncome = response.optJSONObject("task_income");
                    if (taskIncome != null && RoomController.getInstance().isAnchor()) { //匹配聊行为，只有主播有权限接收
                        // Only anchors get the task_income broadcast; is_income defaults to 0 and
                        // text to "" when missing.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.yixin.qingshu.action.taskIncomeStatusChanged")
                                .putExtra("isIncome", taskIncome.optInt("is_income"))
                                .putExtra("text", taskIncome.optString("text", "")));
                    }
                } catch (Exception e) {
                    //ignore
                }

                // Both the error path and the police-flag path need a status key; without one, the
                // reply goes straight to the MQTT and offline-check steps.
                if (response.has("status") && ("err".equalsIgnoreCase(response.optString("status", "")) || isPoliceInRoom)) {
                    String err_code = response.optString("err_code", "");
                    String err_msg = response.optString("err_msg", "");

                    if (!isPoliceInRoom) {
                        ToastUtils.getInstance().showToast(applicationContext, err_msg, Toast.LENGTH_LONG).show();
                    }

                    // Forces the user out on chat_stop or need_coin. When the police flag is set,
                    // it also does so if is_police is missing or 0.
                    if (err_code.equalsIgnoreCase("chat_stop") || err_code.equalsIgnoreCase("need_coin") || (isPoliceInRoom && response.optInt("is_police", 0) == 0)) {
                        boolean isExistZegoRoom = RoomController.getInstance().isExistZegoRoom();

                        //要退出

                        if ((hasActivity(BaseRoomActivity.class.getSimpleName()) || isExistZegoRoom) && !RoomController.getInstance().isClose()) {
                            // The floating window is hidden first. Then an anchor ends the live
                            // and any other user closes their own mic, the helper is closed, and
                            // its activity is finished and detached, so a later reply finds no
                            // activity to finish.
                            if(RoomController.getInstance().isNeedFloat()){
                                RoomController.getInstance().setNeedFloat(false);
                                RoomFloatingWindow.INSTANCE.hideFloatingWindow();
                            }

                            if (RoomController.getInstance().isAnchor()) {
                                RoomController.getInstance().getBaseRoomHelper().endLive(true);
                            } else {
                                RoomController.getInstance().getBaseRoomHelper().closeUserMic(PreferenceManager.getInstance().getUserId());
                            }
                            RoomController.getInstance().getBaseRoomHelper().onClose();

                            Activity activity = RoomController.getInstance().getBaseRoomHelper().getActivity();
                            if (activity != null) {
                                activity.finish();
                            }

                            RoomController.getInstance().getBaseRoomHelper().setActivity(null);
                        }
                    }
                }

                // A positive server timestamp of the last MQTT message is handed to the connector;
                // 0 or missing is ignored.
                long lastMsgAtMs = response.optLong("mqtt_last_msg_at_ms", 0L);
                if (lastMsgAtMs > 0) {
                    MqttConnector.Companion.getInstance().lastMsgAtMs(lastMsgAtMs);
                }

                // Reached on every reply that is not a token error, even when the user was just
                // forced out.
                RoomOfflineChecker.INSTANCE.uploadLastHeartBeatTime();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {
        });
        // Initial timeout 5000 ms with up to 3 retries; with backoff multiplier 1.0, Volley
        // doubles the timeout each retry, giving 5, 10, 20 and 40 s attempts.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);

    }

    private void registerInviteReceiver() {

        // Registered for the four message types listed at the end, so any other type falls into
        // the invite branch only if added there. Every path returns false.
        MqttConnector.Companion.getInstance().registerMsgReceiver((type, name, msg) -> {

            if (MsgTypeEnum.FORCE_UPDATE.getKey().equals(type)) {
                CheckUpdateVersionHelper.checkUpdateManual(ActivityList.INSTANCE.top());
            } else if (MsgTypeEnum.APPLY_SEAT_RESPONSE.getKey().equals(type)) {
                try {
                    // Seat replies are acted on only outside a room. Accept 1 with a non-empty
                    // room_id enters that room as a voice audience with the auto-mic flag. Accept
                    // 1 with an empty id does nothing, and any other value shows reject_text.
                    if (!RoomController.getInstance().isInRoom()) {
                        JSONObject responseObject = new JSONObject(msg).optJSONObject("data");
                        if (responseObject.optInt("accept", 0) == 1) {
                            String roomId = responseObject.optString("room_id", "");
                            if (!roomId.isEmpty()) {
                                RoomController.getInstance().setAutoMic(responseObject.optInt("is_auto_mic", 0) == 1);
                                RoomController.getInstance().startActivity(ActivityList.INSTANCE.top(), roomId, "voice", "audience", null);
                            }
                        } else {
                            ToastUtils.getInstance().showToast(ActivityList.INSTANCE.top(), responseObject.optString("reject_text", ""));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (ActivityList.INSTANCE.top() instanceof GenderSelectActivity ||
                    ActivityList.INSTANCE.top() instanceof SplashActivity ||
                    ActivityList.INSTANCE.top() instanceof LoginActivity ||
                    ActivityList.INSTANCE.top() instanceof PhoneLoginActivity) {
                return false;
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    InviteSeat inviteSeat = JSONUtil.fromJSON(jsonObject.optJSONObject("data"), InviteSeat.class);
                    // The dialog appears only for non-anchors not in ROOM_TALK and not in voice
                    // mode. If any check throws, for example with no room manager, the catch below
                    // shows it anyway.
                    if (!RoomController.getInstance().isAnchor() && RoomController.getInstance().getRoomManager().getRoomStateType() != RoomStateType.ROOM_TALK && !RoomController.getInstance().isVoice() ) {
                        BlindDateInviteDialog.Companion.show(inviteSeat);
                    }
                } catch (Exception e) {
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        InviteSeat inviteSeat = JSONUtil.fromJSON(jsonObject.optJSONObject("data"), InviteSeat.class);
                        BlindDateInviteDialog.Companion.show(inviteSeat);
                    } catch (Exception e1) {
                        //ignore
                    }
                }
            }
            return false;
        }, MsgTypeEnum.INVITE_SEAT.getKey(), MsgTypeEnum.INVITE_DATE.getKey(), MsgTypeEnum.FORCE_UPDATE.getKey(), MsgTypeEnum.APPLY_SEAT_RESPONSE.getKey());
    }

}
