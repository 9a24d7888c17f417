package com.pelvonor.chat.common;

/**
 * Actions of the app's local broadcasts (LocalBroadcastManager).
 */
public class BroadCastAction {

    private BroadCastAction() {
    }

    /** The WeChat login answered (extras "errCode" and, on success, "code"). */
    public static final String ACTION_LOGIN_CODE = "com.pelvonor.chat.action.LOGIN_CODE";

    /** A user's coins or money changed (extras "uid" and "coins" or "money"). */
    public static final String ACTION_REFRESH_COINS = "com.pelvonor.chat.action.REFRESH_COINS";

    /** A file finished uploading (extra "filename"). */
    public static final String ACTION_REFRESH_FILE_UPLOAD_SUCCESS = "com.pelvonor.chat.action.REFRESH_FILE_UPLOAD_SUCCESS";

    /** Upload progress of a file (extras "filename", "currentSize", "totalSize"). */
    public static final String ACTION_REFRESH_FILE_UPLOAD_PROGRESS = "com.pelvonor.chat.action.REFRESH_FILE_UPLOAD_PROGRESS";

    /** The menu configuration has to be reloaded. */
    public static final String ACTION_RELOAD_MENU_CONFIG = "com.pelvonor.chat.action.RELOAD_MENU_CONFIG";

    /** All messages of the room message list have been read. */
    public static final String ACTION_READ_ALL_MESSAGE = "com.pelvonor.chat.action.READ_ALL_MESSAGE";
}
