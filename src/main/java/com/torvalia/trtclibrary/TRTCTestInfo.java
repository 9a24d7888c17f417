package com.torvalia.trtclibrary;

/**
 * The TRTC account settings TRTCApiManager uses. The ids come from the server's sys_config
 * (UserHelper sets them when the config arrives) and stay 0 until then.
 * <p>
 * userIdList and userTokenList hold test accounts, one slot for each position that
 * TRTCApiManager.setTCUser chooses (0 unless set). A non-empty slot replaces the user id or the
 * user signature given to enterRoom, so a tester can enter a room as a fixed TRTC user; an empty
 * slot keeps the logged-in user's own. Both lists need an entry for the chosen position.
 */
public class TRTCTestInfo {

    /** The TRTC application id a room is entered with (sys_config trtc_sdk_id). */
    public static int sdkAppId = 0;

    /** The live streaming app id CDN publishing uses (sys_config trtc_id). */
    public static int appid = 0;

    /** The live streaming biz id CDN publishing uses (sys_config trtc_biz_id). */
    public static int bizid = 0;

    /** Test user ids by position; empty: use the logged-in user's id. */
    public static String[] userIdList = {""};

    /** Test user signatures by position; empty: use the logged-in user's signature. */
    public static String[] userTokenList = {""};

    private TRTCTestInfo() {
    }
}
