/*
 * Deletes a comment on a dynamic post through the server API and shows the shared loading popup
 * while the request runs. The post id and comment id go into the query string. The optional
 * callback fires only on the success path, after the success toast.
 */
package com.pelvonor.chat.utils;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.http.MySingleton;

import org.json.JSONObject;

public class DeleteDynamicCommentUtil {
    private DeleteDynamicCommentUtil() {}

    public static void deleteComment(Context context,Object id, Object commentId,DeleteSuccessCallback callback) {
        // Both the response listener and the error listener hide this popup, so every completed
        // request dismisses it.
        PopLoading.getInstance().setText("处理中").show(context);

        JsonObjectRequest mJsonArrayRequest = new JsonObjectRequest(ApiUtils.getApiDynamicDeleteComment("&id=" + id + "&comment_id=" + commentId),null, (JSONObject response) -> {
            // The success toast and callback run only when showErrorCode returns false; a true
            // result skips both.
            if (!MySingleton.showErrorCode(context, response)) {
                ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.delete_success));
                // The callback may be null when the caller needs no notification.
                if(callback != null){
                    callback.onSuccess();
                }
            }
            PopLoading.getInstance().hide(context);
        }, (e) -> {
            MySingleton.showVolleyError(context, e);
            PopLoading.getInstance().hide(context);
        });
        // Same retry policy as the other requests: a 5 s initial timeout and up to 3 retries.
        mJsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                3,
                1f));
        MySingleton.getInstance().getRequestQueue().add(mJsonArrayRequest);
    }

    /**
     * Called from the response listener after a successful delete.
     */
    public interface DeleteSuccessCallback {
        void onSuccess();
    }
}
