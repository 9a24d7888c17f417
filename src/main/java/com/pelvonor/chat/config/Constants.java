package com.pelvonor.chat.config;

/**
 * App ids and keys of the third-party SDKs (login, pay, share, statistics, crash report).
 * <p>
 * No real values are available here, so every id/key is an empty placeholder that has to be
 * filled in for a real build. {@link #_TENCENT_APP_ID_}, {@link #_WE_CHAT_APP_ID_} and
 * {@link #OSS_BUCKT} are overwritten at runtime with the values of the server's sys config
 * (see UserHelper).
 */
public class Constants {

    private Constants() {
    }

    /** QQ open platform app id (QQ login, QQ share, QQ wallet pay). Updated from the sys config. */
    public static String _TENCENT_APP_ID_ = "";

    /** WeChat open platform app id (WeChat login, WeChat pay). Updated from the sys config. */
    public static String _WE_CHAT_APP_ID_ = "";

    /** OSS bucket name of the file storage. Updated from the sys config. */
    public static String OSS_BUCKT = "";

    /** China Mobile one-key login app id. */
    public static final String _CM_APP_ID_ = "";

    /** China Mobile one-key login app key. */
    public static final String _CM_APP_KEY_ = "";

    /** China Unicom one-key login app id. */
    public static final String _CU_APP_ID_ = "";

    /** China Unicom one-key login app secret. */
    public static final String _CU_APP_SECRET_ = "";

    /** China Telecom one-key login app id. */
    public static final String _CT_APP_ID_ = "";

    /** China Telecom one-key login app secret. */
    public static final String _CT_APP_SECRET_ = "";

    /** Umeng statistics app key. */
    public static final String _UM_APP_KEY_ = "";

    /** Beacon (Tencent statistics) app key. */
    public static final String _BEACON_APP_KEY_ = "";

    /** Bugly crash report app id. */
    public static final String _BUGLY_APP_ID_ = "";
}
