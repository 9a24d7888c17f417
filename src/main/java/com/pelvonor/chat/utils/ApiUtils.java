package com.pelvonor.chat.utils;

import android.content.Context;
import android.net.Uri;

import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.common.http.HttpDns;
import com.pelvonor.common.log.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * URLs of the server API for the Java layer (Volley requests, web pages), and the asset host.
 *
 * Every getApiXxx(args) gives {@code getHost() + route + getApiCommon() + args}: the route
 * ("user/info", "room/want-talk", ...), then the common query (it starts with "?"), then the
 * caller's own parameters, which callers pass as "&key=value" pieces. For example
 * getApiRoomWantTalk("&id=5&uid=7") gives
 * "http://127.0.0.1:18080/room/want-talk?p=android&...&_sign=...&id=5&uid=7".
 *
 * The hosts are settings that point the app at its server: the string resources api_host and
 * asset_host (res/values/config.xml).
 */
public class ApiUtils {

    private static final String TAG = "ApiUtils";

    /** Key mixed into _sign; the same key and formula as the Kotlin layer's RequestUtil. */
    private static final String SIGN_KEY = "YOUR_SIGN_KEY";

    /** How long one availability probe waits for the API host to accept a connection. */
    private static final int PROBE_TIMEOUT_MILLIS = 2000;
    /** Least time between the start of two availability probes. */
    private static final long PROBE_INTERVAL_MILLIS = 1000;

    private static volatile boolean apiHostAvailable;
    private static volatile long lastProbeStart;
    private static final AtomicBoolean probing = new AtomicBoolean();

    private ApiUtils() {
    }

    // ---------------------------------------------------------------------------------------
    // Hosts
    // ---------------------------------------------------------------------------------------

    /** The API host, ending with "/" (setting api_host), e.g. "http://127.0.0.1:18080/". */
    public static String getHost() {
        return withTrailingSlash(setting(R.string.api_host));
    }

    /** The host of images and other assets, ending with "/" (setting asset_host). */
    public static String getAssetHost() {
        return withTrailingSlash(setting(R.string.asset_host));
    }

    /** The host of audio and video files, ending with "/": the asset host (setting asset_host). */
    public static String getFileDomain() {
        return getAssetHost();
    }

    /**
     * Whether the app talks to the online server rather than a test one: the stored choice of
     * the login screen's environment switch (true until it is set otherwise).
     */
    public static boolean isOnline() {
        return PreferenceManager.getInstance().getOnline();
    }

    /**
     * Whether the API host has answered: true once a connection to its port succeeded. Never
     * blocks: while no answer has been seen it starts a probe on a background thread (at most
     * one at a time and one a second) and returns false, so callers poll it.
     */
    public static boolean checkOnlineApiHostAvailable() {
        if (apiHostAvailable) {
            return true;
        }
        long now = System.currentTimeMillis();
        if (now - lastProbeStart >= PROBE_INTERVAL_MILLIS && probing.compareAndSet(false, true)) {
            lastProbeStart = now;
            final String host = getHost();
            Thread probe = new Thread(() -> {
                try {
                    apiHostAvailable = answers(host);
                } finally {
                    probing.set(false);
                }
            }, "api-host-probe");
            probe.setDaemon(true);
            probe.start();
        }
        return false;
    }

    private static boolean answers(String hostUrl) {
        Uri uri = Uri.parse(hostUrl);
        String host = uri.getHost();
        if (host == null) {
            Log.w(TAG, "api_host has no host: " + hostUrl);
            return false;
        }
        int port = uri.getPort();
        if (port == -1) {
            port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        }
        try {
            for (InetAddress address : HttpDns.getInstance().lookup(host)) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(address, port), PROBE_TIMEOUT_MILLIS);
                    return true;
                } catch (IOException e) {
                    Log.w(TAG, "api host " + address + ":" + port + " does not answer: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "api host " + host + " not resolved: " + e.getMessage());
        }
        return false;
    }

    /**
     * The Shuzilm device id ("sm_id") of the device for the given user id. The Shuzilm SDK is a
     * stand-in here (cn.shuzilm.core.Main offers only initService) and hands out no id, so this
     * is "": requests carry an empty sm_id, and RequestUtil asks again while it is empty.
     */
    public static String getSMID(String uid) {
        return "";
    }

    // ---------------------------------------------------------------------------------------
    // Common query
    // ---------------------------------------------------------------------------------------

    /**
     * The query every API request carries, starting with "?": platform p, version code v,
     * channel c, version name vs, app name n, the signed-in user (_uid, token), sm_id, the time
     * _mtime and _sign = md5(_uid + _mtime + key + token) - the same parameters the Kotlin
     * layer's RequestUtil adds to its requests.
     */
    public static String getApiCommon() {
        return commonQuery(true);
    }

    /**
     * The common query for a pay URL that the server gave (pay_type_list url); the caller appends
     * "&rmb=...". Same as getApiCommon.
     */
    public static String getApiPayCommon() {
        return commonQuery(true);
    }

    private static String commonQuery(boolean withUser) {
        Context context = context();
        String packageName = context.getPackageName();
        StringBuilder sb = new StringBuilder("?p=android");
        sb.append("&v=").append(MyApplication.VERSION_CODE);
        sb.append("&c=").append(encode(MyApplication.CHANNEL_NAME));
        sb.append("&vs=").append(encode(MyApplication.VERSION_NAME));
        sb.append("&n=").append(encode(packageName.substring(packageName.lastIndexOf('.') + 1)));
        String uid = "";
        if (withUser) {
            PreferenceManager preferences = PreferenceManager.getInstance();
            uid = String.valueOf(preferences.getUserId());
            String token = nullToEmpty(preferences.getUserToken());
            String time = String.valueOf(System.currentTimeMillis());
            sb.append("&_uid=").append(uid);
            sb.append("&token=").append(encode(token));
            sb.append("&_mtime=").append(time);
            sb.append("&_sign=").append(OtherUtils.md5_code(uid + time + SIGN_KEY + token));
        }
        sb.append("&sm_id=").append(encode(getSMID(uid)));
        return sb.toString();
    }

    /** host + route + common query (with the signed-in user) + the caller's "&k=v" pieces. */
    private static String api(String route, String args) {
        return getHost() + route + commonQuery(true) + nullToEmpty(args);
    }

    /** Like api, for calls made before signing in: the common query carries no user. */
    private static String apiBeforeLogin(String route, String args) {
        return getHost() + route + commonQuery(false) + nullToEmpty(args);
    }

    /**
     * A route the server handed over (a rank tab's name, a click_link), with the common query and
     * the caller's "&k=v" pieces. An absolute URL is kept as it is; a route already carrying a
     * query gets the common parameters after "&".
     */
    public static String getApiMiddle(String route, String extra) {
        String base = nullToEmpty(route).trim();
        if (!base.regionMatches(true, 0, "http", 0, 4)) {
            while (base.startsWith("/")) {
                base = base.substring(1);
            }
            base = getHost() + base;
        }
        String common = commonQuery(true);
        if (base.contains("?")) {
            common = "&" + common.substring(1);
        }
        return base + common + nullToEmpty(extra);
    }

    // ---------------------------------------------------------------------------------------
    // user
    // ---------------------------------------------------------------------------------------

    /** user/info: the fields named in infos ("a|b|c"), which may be followed by "&k=v" pieces. */
    public static String getApiUserInfo(String infos) {
        return api("user/info", "&infos=" + nullToEmpty(infos));
    }

    /** user/info before signing in (e.g. "show_captcha"). */
    public static String getApiUserInfoBeforeLogin(String infos) {
        return apiBeforeLogin("user/info", "&infos=" + nullToEmpty(infos));
    }

    public static String getApiUserLogin(String args) {
        return api("user/login", args);
    }

    public static String getApiUserLoginPhoneToken(String args) {
        return api("user/login-phone-token", args);
    }

    public static String getApiUserSet(String args) {
        return api("user/set", args);
    }

    public static String getApiUserSms(String args) {
        return api("user/sms", args);
    }

    public static String getApiUserSmsBeforeLogin(String args) {
        return apiBeforeLogin("user/sms", args);
    }

    public static String getApiUserIsTrueCaptcha(String args) {
        return api("user/is-true-captcha", args);
    }

    public static String getApiUserLocate(String args) {
        return api("user/locate", args);
    }

    public static String getApiUserClick(String args) {
        return api("user/click", args);
    }

    public static String getApiUserClose(String args) {
        return api("user/close", args);
    }

    public static String getApiUserSend(String args) {
        return api("user/send", args);
    }

    public static String getApiUserSendMsg(String args) {
        return api("user/send-msg", args);
    }

    /** The user agreement page (shown in a web view). */
    public static String getApiUserAgreement() {
        return api("user/agreement", "");
    }

    /** The privacy agreement page (shown in a web view). */
    public static String getApiUserPrivacyAgreement() {
        return api("user/privacy-agreement", "");
    }

    /** The pay agreement page (shown in a web view). */
    public static String getApiUserAgreementPay() {
        return api("user/agreement-pay", "");
    }

    public static String getApiUserFavCreate(String args) {
        return api("user-fav/create", args);
    }

    public static String getApiUserFavDelete(String args) {
        return api("user-fav/delete", args);
    }

    public static String getApiUserBlacklistCreate(String args) {
        return api("user-blacklist/create", args);
    }

    public static String getApiUserBlacklistDelete(String args) {
        return api("user-blacklist/delete", args);
    }

    public static String getApiUserSettingCreate(String args) {
        return api("user-setting/create", args);
    }

    public static String getApiUserBagUse(String args) {
        return api("user-bag/use", args);
    }

    public static String getApiAuthCreate(String args) {
        return api("auth/create", args);
    }

    public static String getApiAuthBankName(String args) {
        return api("auth/bank-name", args);
    }

    /** The help page of a type ("&type=qaa"), shown in a web view. */
    public static String getApiHelpIndex(String args) {
        return api("help/index", args);
    }

    public static String getApiAppLoginPageMedia() {
        return api("app/login-page-media", "");
    }

    public static String getApiFileSign() {
        return api("file/sign", "");
    }

    // ---------------------------------------------------------------------------------------
    // room
    // ---------------------------------------------------------------------------------------

    public static String getApiRoomIn(String args) {
        return api("room/in", args);
    }

    public static String getApiRoomOut(String args) {
        return api("room/out", args);
    }

    public static String getApiRoomNext(String args) {
        return api("room/next", args);
    }

    public static String getApiRoomShared(String args) {
        return api("room/shared", args);
    }

    public static String getApiRoomCheckIn(String args) {
        return api("room/check-in", args);
    }

    public static String getApiRoomVoiceCheckPwd(String args) {
        return api("room/voice-check-pwd", args);
    }

    public static String getApiRoomSetPassword(String args) {
        return api("room/set-password", args);
    }

    public static String getApiRoomRemovePassword(String args) {
        return api("room/remove-password", args);
    }

    public static String getApiRoomSetTags(String args) {
        return api("room/set-tags", args);
    }

    public static String getApiRoomSetAdmin(String args) {
        return api("room/set-admin", args);
    }

    public static String getApiRoomKick(String args) {
        return api("room/kick", args);
    }

    public static String getApiRoomShutUp(String args) {
        return api("room/shut-up", args);
    }

    public static String getApiRoomUserList(String args) {
        return api("room/user-list", args);
    }

    public static String getApiRoomTalkUserList(String args) {
        return api("room/talk-user-list", args);
    }

    public static String getApiRoomSend(String args) {
        return api("room/send", args);
    }

    public static String getApiRoomSendBullet(String args) {
        return api("room/send-bullet", args);
    }

    public static String getApiRoomSendSpeaker(String args) {
        return api("room/send-speaker", args);
    }

    public static String getApiRoomWantTalk(String args) {
        return api("room/want-talk", args);
    }

    public static String getApiRoomEndWantTalk(String args) {
        return api("room/end-want-talk", args);
    }

    public static String getApiRoomInviteTalk(String args) {
        return api("room/invite-talk", args);
    }

    public static String getApiRoomStartTalk(String args) {
        return api("room/start-talk", args);
    }

    public static String getApiRoomEndTalk(String args) {
        return api("room/end-talk", args);
    }

    public static String getApiRoomOnTalk(String args) {
        return api("room/on-talk", args);
    }

    public static String getApiRoomOffTalk(String args) {
        return api("room/off-talk", args);
    }

    public static String getApiRoomOpenQueue(String args) {
        return api("room/open-queue", args);
    }

    public static String getApiRoomCloseQueue(String args) {
        return api("room/close-queue", args);
    }

    public static String getApiRoomStartVideo(String args) {
        return api("room/start-video", args);
    }

    public static String getApiRoomEndVideo(String args) {
        return api("room/end-video", args);
    }

    public static String getApiRoomStartLive(String args) {
        return api("room/start-live", args);
    }

    public static String getApiRoomEndLive(String args) {
        return api("room/end-live", args);
    }

    public static String getApiRoomStartDating() {
        return api("room/start-dating", "");
    }

    public static String getApiRoomEndDating() {
        return api("room/end-dating", "");
    }

    public static String getApiRoomJoinDating() {
        return api("room/join-dating", "");
    }

    public static String getApiRoomRefuseDating(String args) {
        return api("room/refuse-dating", args);
    }

    // ---------------------------------------------------------------------------------------
    // live PK
    // ---------------------------------------------------------------------------------------

    public static String getApiLivePKAssist(String args) {
        return api("live-pk/assist", args);
    }

    public static String getApiLivePKQuit() {
        return api("live-pk/quit", "");
    }

    public static String getApiLivePKCancel() {
        return api("live-pk/cancel", "");
    }

    public static String getApiLivePKPlayOptions() {
        return api("live-pk/play-options", "");
    }

    public static String getApiLivePKFansRank() {
        return api("live-pk/fans-rank", "");
    }

    public static String getApiFansClubCardList(String args) {
        return api("fans-club/card-list", args);
    }

    // ---------------------------------------------------------------------------------------
    // gifts, coins, pay
    // ---------------------------------------------------------------------------------------

    public static String getApiGiftLogCreate(String args) {
        return api("gift-log/create", args);
    }

    public static String getApiGiftLogGroup(String args) {
        return api("gift-log/group", args);
    }

    public static String getApiLimoCreate(String args) {
        return api("limo/create", args);
    }

    public static String getApiCoinGroup(String args) {
        return api("coin/group", args);
    }

    public static String getApiCoinText(String args) {
        return api("coin/text", args);
    }

    public static String getApiPayStart(String args) {
        return api("pay/start", args);
    }

    public static String getApiPayExchange(String args) {
        return api("pay/exchange", args);
    }

    public static String getApiWithdrawCreate() {
        return api("withdraw/create", "");
    }

    // ---------------------------------------------------------------------------------------
    // chat
    // ---------------------------------------------------------------------------------------

    public static String getApiChatText(String args) {
        return api("chat/text", args);
    }

    public static String getApiChatRead(String args) {
        return api("chat/read", args);
    }

    public static String getApiChatDelAllText(String args) {
        return api("chat/del-all-text", args);
    }

    public static String getApiStaffRead(String args) {
        return api("staff/read", args);
    }

    // ---------------------------------------------------------------------------------------
    // rank
    // ---------------------------------------------------------------------------------------

    public static String getApiRank(String args) {
        return api("rank/index", args);
    }

    public static String getApiRankLast(String args) {
        return api("rank/last", args);
    }

    public static String getApiRankInviteWinner(String args) {
        return api("rank/invite-winner", args);
    }

    public static String getApiRankGetInviteWinner(String args) {
        return api("rank/get-invite-winner", args);
    }

    public static String getApiRankGetInviteWinnerPrize(String args) {
        return api("rank/get-invite-winner-prize", args);
    }

    public static String getApiRankInviteWinnerHistory(String args) {
        return api("rank/invite-winner-history", args);
    }

    // ---------------------------------------------------------------------------------------
    // dynamics (moments), comments
    // ---------------------------------------------------------------------------------------

    public static String getApiDynamicView(String args) {
        return api("dynamic/view", args);
    }

    public static String getApiDynamicLike(String args) {
        return api("dynamic/like", args);
    }

    public static String getApiDynamicDelete(String args) {
        return api("dynamic/delete", args);
    }

    public static String getApiDynamicDeleteComment(String args) {
        return api("dynamic/delete-comment", args);
    }

    public static String getApiCommentCreate(String args) {
        return api("comment/create", args);
    }

    // ---------------------------------------------------------------------------------------
    // photos, videos
    // ---------------------------------------------------------------------------------------

    public static String getApiPhotoCreate() {
        return api("photo/create", "");
    }

    public static String getApiPhotoView(String args) {
        return api("photo/view", args);
    }

    public static String getApiPhotoPay(String args) {
        return api("photo/pay", args);
    }

    public static String getApiPhotoDelete(String args) {
        return api("photo/delete", args);
    }

    /** Makes a photo ("&photo_id=") the head image; a photo action like photo/set-sort. */
    public static String getApiSetHeadImage(String args) {
        return api("photo/set-head-image", args);
    }

    public static String getApiVideoView(String args) {
        return api("video/view", args);
    }

    public static String getApiVideoPay(String args) {
        return api("video/pay", args);
    }

    public static String getApiVideoDelete(String args) {
        return api("video/delete", args);
    }

    public static String getApiVideoLike(String args) {
        return api("video/like", args);
    }

    public static String getApiVideoDislike(String args) {
        return api("video/dislike", args);
    }

    // ---------------------------------------------------------------------------------------
    // helpers
    // ---------------------------------------------------------------------------------------

    private static Context context() {
        Context context = MyApplication.applicationContext;
        if (context == null) {
            throw new IllegalStateException("MyApplication has not been created yet");
        }
        return context;
    }

    private static String setting(int resId) {
        return context().getString(resId).trim();
    }

    private static String withTrailingSlash(String host) {
        return host.endsWith("/") ? host : host + "/";
    }

    private static String encode(String value) {
        return Uri.encode(nullToEmpty(value));
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
