/* Stand-in for China Mobile quick-login SDK (not served): result callback. */
package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

public interface TokenListener {
    void onGetTokenComplete(int sdkRequestCode, JSONObject result);
}
