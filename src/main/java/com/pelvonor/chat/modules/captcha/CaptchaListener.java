package com.pelvonor.chat.modules.captcha;

/**
 * Told when the captcha dialog was passed.
 */
public interface CaptchaListener {

    /**
     * The captcha was verified.
     *
     * @param appId   the captcha app id
     * @param ticket  the ticket of the verification
     * @param randStr the random string of the verification
     */
    void onSuccess(String appId, String ticket, String randStr);
}
