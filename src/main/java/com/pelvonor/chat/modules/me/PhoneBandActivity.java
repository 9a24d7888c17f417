package com.pelvonor.chat.modules.me;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

/**
 * Binds a phone number to the signed-in account (the phone check of the auth centre): the user
 * asks for an SMS code ("user/sms", type bind) and sends it with the number ("user/login", type
 * phone), as the bind-phone dialog does. On success the screen returns RESULT_OK; the auth centre
 * reloads its states when it resumes.
 */
public class PhoneBandActivity extends BaseActivity implements TextWatcher {

    private static final int PHONE_LENGTH = 11;

    private EditText phoneNumberEdit;
    private EditText codeEdit;
    private TextView getCodeButton;
    private TextView bindButton;
    private int countDown = 0;
    private boolean binding = false;

    /**
     * Each message 200 counts down one second of the wait before a new code may be asked for.
     */
    private final Handler countDownHandler = new Handler(msg -> {
        countDown--;
        if (countDown <= 0) {
            getCodeButton.setText(R.string.reget_code);
            updateButtons();
        } else {
            getCodeButton.setText(countDown + "s");
            msg.getTarget().sendEmptyMessageDelayed(200, 1000);
        }
        return true;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_band);

        ((TextView) findViewById(R.id.title)).setText(R.string.phone_band_title);
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());
        phoneNumberEdit = findViewById(R.id.phoneNumber);
        codeEdit = findViewById(R.id.code);
        getCodeButton = findViewById(R.id.getCode);
        bindButton = findViewById(R.id.bind);

        phoneNumberEdit.addTextChangedListener(this);
        codeEdit.addTextChangedListener(this);
        getCodeButton.setOnClickListener(v -> getCode());
        bindButton.setOnClickListener(v -> bindPhone());
        updateButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        countDownHandler.removeMessages(200);
    }

    private String phone() {
        return phoneNumberEdit.getText().toString().trim();
    }

    private void updateButtons() {
        getCodeButton.setEnabled(countDown <= 0 && phone().length() == PHONE_LENGTH);
        bindButton.setEnabled(!binding && phone().length() == PHONE_LENGTH && codeEdit.getText().toString().trim().length() > 0);
    }

    private void getCode() {
        String phone = phone();
        long time = System.currentTimeMillis() / 1000;
        String url = ApiUtils.getApiUserSms("&type=bind&phone=" + Uri.encode(phone) + "&time=" + time
                + "&key=" + OtherUtils.md5_code("sms!e_e" + phone + time));
        getCodeButton.setEnabled(false);
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            if (!MySingleton.showErrorCode(this, response)) {
                ToastUtils.getInstance().showToast(this, getString(R.string.verification_code_has_been_sent));
                countDown = 60;
                getCodeButton.setText(countDown + "s");
                countDownHandler.removeMessages(200);
                countDownHandler.sendEmptyMessageDelayed(200, 1000);
                codeEdit.requestFocus();
            }
            updateButtons();
        }, error -> {
            MySingleton.showVolleyError(this, error);
            updateButtons();
        });
        // No retry, so a timeout does not send a second SMS.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    private void bindPhone() {
        if (binding) return;
        binding = true;
        bindButton.setText(R.string.phone_band_binding);
        updateButtons();
        String url = ApiUtils.getApiUserLogin("&type=phone&phone=" + Uri.encode(phone())
                + "&ext_token=" + Uri.encode(codeEdit.getText().toString().trim()));
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            binding = false;
            bindButton.setText(R.string.phone_band_bind);
            if (!MySingleton.showErrorCode(this, response)) {
                ToastUtils.getInstance().showToast(this, getString(R.string.phone_band_success));
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                updateButtons();
            }
        }, error -> {
            binding = false;
            bindButton.setText(R.string.phone_band_bind);
            MySingleton.showVolleyError(this, error);
            updateButtons();
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateButtons();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
