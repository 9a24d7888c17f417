/* Stand-in for China Telecom account SDK (not served): result callback with a JSON string. */
package cn.com.chinatelecom.account.sdk;

public interface ResultListener {
    void onResult(String result);
}
