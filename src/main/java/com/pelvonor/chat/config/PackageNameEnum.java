package com.pelvonor.chat.config;

/**
 * The packaged variants of the app, each with its own vendor push credentials.
 * <p>
 * No real credentials are available here, so the values are empty placeholders that have to be
 * filled in for a real build.
 */
public enum PackageNameEnum {

    COM_TORVALIA_QINGSHU("", "", "", "");

    /** Xiaomi push app id. */
    public final String miPushAppId;
    /** Xiaomi push app key. */
    public final String miPushAppKey;
    /** ColorOS (OPPO) push app key. */
    public final String colorOSPushAppKey;
    /** ColorOS (OPPO) push app secret. */
    public final String colorOSPushAppSecret;

    PackageNameEnum(String miPushAppId, String miPushAppKey, String colorOSPushAppKey, String colorOSPushAppSecret) {
        this.miPushAppId = miPushAppId;
        this.miPushAppKey = miPushAppKey;
        this.colorOSPushAppKey = colorOSPushAppKey;
        this.colorOSPushAppSecret = colorOSPushAppSecret;
    }
}
