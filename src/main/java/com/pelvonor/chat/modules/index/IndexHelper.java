/*
 * Caches the server's menu_config string in a lazily created singleton, so later calls are
 * answered from memory until clearMenuConfig empties the cache. getMenuConfig fetches only while
 * the cache is empty. The callback runs only on a successful response; on error a message is shown
 * and the cache stays empty.
 */
package com.pelvonor.chat.modules.index;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.utils.ApiUtils;

public class IndexHelper {

    private String menuConfig = "";

    public static IndexHelper getInstance() {
        return ProviderHolder.sInstance;
    }

    public void clearMenuConfig() {
        menuConfig = "";
    }

    public void getMenuConfig(Context context, IMenuConfigCallBack callBack) {
        // Calls made before the first response arrives each start their own request.
        if (TextUtils.isEmpty(menuConfig)) {
            getMenuConfigFromServer(context, callBack);
        } else {
            if (callBack != null) {
                callBack.onMenuConfig(menuConfig);
            }
        }
    }

    private void getMenuConfigFromServer(Context context, IMenuConfigCallBack callBack) {
        String url = ApiUtils.getApiUserInfo("menu_config");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, response -> {
            if (!MySingleton.showErrorCode(context, response)) {
                // optString returns an empty string for a missing key, which leaves the cache
                // empty so the next call fetches again.
                menuConfig = response.optString("menu_config");
                System.out.println(menuConfig);

                if (callBack != null) {
                    callBack.onMenuConfig(menuConfig);
                }
            }
        }, error -> {
            MySingleton.showVolleyError(context, error);
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    public interface IMenuConfigCallBack {

        void onMenuConfig(String menuConfig);
    }

    /**
     * Holder idiom: JVM class initialization creates the instance on the first getInstance call
     * and makes that creation thread-safe.
     */
    private static class ProviderHolder {
        private static final IndexHelper sInstance = new IndexHelper();
    }
}
