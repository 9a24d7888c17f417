/* Stand-in for China Unicom quick-login SDK (not served): result callback with a JSON string. */
package com.unicom.xiaowo.login;

public interface ResultListener {
    void onResult(String result);
}
