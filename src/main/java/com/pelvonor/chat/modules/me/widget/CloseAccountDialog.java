/*
 * Runs the account-closing flow for the logged-in user in a centred dialog. The confirm button
 * calls confirm, which checks that the typed ID matches the stored user ID. closeAccount then asks
 * for a second confirmation in a popup, and its yes button calls closeAccountFromServer to send
 * the request. On a response that passes the error check, the dialog shows a toast, dismisses
 * itself and logs the user out through UserHelper. Answering no on the popup dismisses this dialog
 * too.
 */
package com.pelvonor.chat.modules.me.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.customview.PopConfirmView;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import org.json.JSONObject;

public class CloseAccountDialog extends AppCompatDialog {


    private Activity activity;
    private TextView tv_nickname;
    private EditText et_uid;

    public CloseAccountDialog(Activity activity) {
        super(activity, 0);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowAttributes();
        setContentView(R.layout.dialog_close_account);
        tv_nickname = findViewById(R.id.tv_nickname);
        et_uid = findViewById(R.id.et_uid);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tv_nickname.setText("“" + PreferenceManager.getInstance().getUserNickName() + "”？");
    }

    /**
     * 窗口配置
     */
    private void setWindowAttributes() {
        Window window = getWindow();
        // The soft keyboard is asked to open with the dialog, and the window pans instead of
        // resizing, so the focused ID field stays in view.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        window.setBackgroundDrawable(new ColorDrawable(0));
        // The 40 dp side padding on the decor view, combined with the MATCH_PARENT width below,
        // leaves a margin between the dialog and each screen edge.
        int padding = OtherUtils.dpToPx(40);
        window.getDecorView().setPadding(padding, 0, padding, 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.UniversalDialogAnimationStyle);
        window.setDimAmount(0.4f);
    }

    private void confirm() {
        String uuid = et_uid.getText().toString().trim();
        if (TextUtils.isEmpty(uuid)) {
            ToastUtils.getInstance().showToast("ID不能为空，请先输入ID以确认");
            return;
        }
        // The comparison is by string after trimming, so the stored numeric ID must be typed
        // exactly. With ID 123, " 123 " passes but "0123" fails.
        if (!TextUtils.equals(String.valueOf(PreferenceManager.getInstance().getUserId()), uuid)) {
            ToastUtils.getInstance().showToast("输入有误，请输入当前登录的用户ID");
            return;
        }

        closeAccount(uuid);
    }

    private void closeAccount(String uid) {
        PopConfirmView.getInstance()
                .setTitle("确认注销以下账号？")
                .setText("昵称:“" + PreferenceManager.getInstance().getUserNickName() + "”\nID:“" + uid + "”")
                .setYesClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeAccountFromServer(uid);
                    }
                })
                .setOnNoClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                })
                .show(activity);
    }

    /**
     * A loading popup is shown first, then a JSON request is queued whose URL is built from the
     * uid. The request has a null body, so Volley sends it as GET. The loading popup is hidden on
     * both the success and error paths.
     */
    private void closeAccountFromServer(String uid) {
        PopLoading.getInstance().setText("操作中...").show(activity);
        String formBody = "&uid=" + uid;
        String url = ApiUtils.getApiUserClose(formBody);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    PopLoading.getInstance().hide(activity);
                    // When showErrorCode returns true, the flow stops here, with no toast, no
                    // dismiss and no logout.
                    if (MySingleton.showErrorCode(activity, response)) {
                        return;
                    }
                    ToastUtils.getInstance().showToast("操作成功");
                    dismiss();
                    logout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                PopLoading.getInstance().hide(activity);
                MySingleton.showVolleyError(activity, volleyError);
            }
        });
        // The timeout is 5000 ms with zero retries, so the close request is sent at most once.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    private void logout() {
        UserHelper.getInstance().logout();
    }
}
