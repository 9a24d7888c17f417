/* Stand-in for Tencent Captcha SDK (not served): verification result listener. */
package com.tencent.captchasdk;

import org.json.JSONObject;

public interface TCaptchaVerifyListener {
    void onVerifyCallback(JSONObject result);
}
