package com.pelvonor.chat.modules.me;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.ToastUtils;

/**
 * Edits the phone number shown on one's profile ("detail_phone") and the gift others must send to
 * see it: the gift is picked in SendGiftActivity on the "phone_gift" channel, which saves it and
 * hands back its name ("gift") and id ("gift_id"). Save stores the number.
 */
public class EditInformationPhoneActivity extends BaseActivity {

    private static final int REQUEST_CODE_PHONE_GIFT = 301;

    private EditText phoneView;
    private TextView giftView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_information_phone);
        findViewById(R.id.edit_phone_back).setOnClickListener(v -> finish());
        phoneView = findViewById(R.id.edit_phone_number);
        giftView = findViewById(R.id.edit_phone_gift);
        findViewById(R.id.edit_phone_gift_layout).setOnClickListener(v -> {
            Intent intent = new Intent(this, SendGiftActivity.class);
            intent.putExtra(SendGiftActivity.SEND_GIFT_CHANNEL_GIFT, SendGiftActivity.SEND_GIFT_CHANNEL_PHONE);
            startActivityForResult(intent, REQUEST_CODE_PHONE_GIFT);
        });
        findViewById(R.id.edit_phone_save).setOnClickListener(v -> save());
        loadPhone();
    }

    private void loadPhone() {
        String url = ApiUtils.getApiUserInfo("detail_phone");
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            if (!MySingleton.showErrorCode(this, response)) {
                User info = JSON.parseObject(response.toString(), User.class);
                if (info != null && !TextUtils.isEmpty(info.getDetail_phone()) && TextUtils.isEmpty(phoneView.getText())) {
                    phoneView.setText(info.getDetail_phone());
                    phoneView.setSelection(phoneView.getText().length());
                }
            }
        }, error -> MySingleton.showVolleyError(this, error));
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    private void save() {
        String phone = phoneView.getText().toString().trim();
        if (phone.length() != 11 || !TextUtils.isDigitsOnly(phone)) {
            ToastUtils.getInstance().showToast(this, "请输入正确的手机号");
            return;
        }
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this);
        String url = ApiUtils.getApiUserSet("&uid=" + PreferenceManager.getInstance().getUserId()
                + "&key=detail_phone&value=" + Uri.encode(phone));
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            PopLoading.getInstance().hide(this);
            if (!MySingleton.showErrorCode(this, response)) {
                ToastUtils.getInstance().showToast(this, getString(R.string.set_success));
                setResult(RESULT_OK, new Intent().putExtra("phone", phone));
                finish();
            }
        }, error -> {
            PopLoading.getInstance().hide(this);
            MySingleton.showVolleyError(this, error);
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PHONE_GIFT && resultCode == RESULT_OK && data != null) {
            String giftName = data.getStringExtra(SendGiftActivity.SEND_GIFT_CHANNEL_GIFT);
            if (giftName != null) {
                giftView.setText(giftName);
            }
        }
    }
}
