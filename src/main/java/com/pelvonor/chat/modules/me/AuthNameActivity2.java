/*
 * Collects a user's real-name verification details (name, ID number, bank card, bank-reserved
 * phone and SMS code), prefills them from the server and submits them for verification. initData
 * loads the stored auth record and the remaining attempt count. When the bank card field loses
 * focus, getBankOwn looks up the issuing bank name and shows it in ownBankView. onTextChanged
 * enables the commit button, and if the bank card field still has focus with more than 13
 * characters, commitAfterBankOwn defers commit until that lookup succeeds. getCode requests an SMS
 * code and starts a 60-second countdown driven by countDownHandler, which onDestroy clears.
 */
package com.pelvonor.chat.modules.me;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.PreferenceManager2;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.customview.webview.MyWebView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.Auth;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.BuriedPointHelper;
import com.pelvonor.chat.utils.IdcardValidator;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.SimpleTextChangedListener;
import com.pelvonor.chat.utils.ToastUtils;

/**
 * 实名认证 实名认证银行
 */

public class AuthNameActivity2 extends BaseActivity implements TextWatcher {
    /**
     * Neutral view that takes focus at startup and before submitting, so no input field keeps
     * focus.
     */
    private View reuestFocusView;
    private EditText nameEdit;
    private EditText cardIdEdit;
    private EditText bankCardEdit;
    private EditText phoneNumberEdit;
    private EditText codeEdit;
    private TextView getCodeButton;
    private View commitButton;
    //所属银行
    private TextView ownBankView;

    /**
     * Seconds left before another SMS code may be requested, where 0 means no countdown is
     * running. getCode sets it to 60 and each handler tick lowers it by one.
     */
    private int countDown = 0;
    /**
     * Set when commit is tapped while the bank card field is focused. The getBankOwn response then
     * calls commit and clears the flag, and a failed lookup clears it too.
     */
    private boolean commitAfterBankOwn = false;

    //剩余次数
    private TextView tv_auth_rest_times;
    //支持的银行图片
    private ImageView iv_supportive_bank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_name2);
        ((TextView) findViewById(R.id.title)).setText("实名认证");
        findViewById(R.id.backBtn).setOnClickListener(view -> supportFinishAfterTransition());
        findViewById(R.id.topBarRightBtn).setVisibility(View.GONE);
        initView();
        initData();

    }

    private void initView() {
        reuestFocusView = findViewById(R.id.requestFocus);
        // Giving focus to this view means no edit field starts focused.
        reuestFocusView.requestFocus();
        nameEdit = findViewById(R.id.nameEdit);
        cardIdEdit = findViewById(R.id.cardIdEdit);
        bankCardEdit = findViewById(R.id.bankCardEdit);
        ownBankView = findViewById(R.id.ownBank);
        phoneNumberEdit = findViewById(R.id.phoneNumberEdit);
        codeEdit = findViewById(R.id.code);
        getCodeButton = findViewById(R.id.getCode);
        commitButton = findViewById(R.id.commitButton);
        // Every field reports to this activity's onTextChanged, which rechecks after each edit
        // whether commit may be enabled.
        nameEdit.addTextChangedListener(this);
        cardIdEdit.addTextChangedListener(this);
        bankCardEdit.addTextChangedListener(this);
        phoneNumberEdit.addTextChangedListener(this);
        codeEdit.addTextChangedListener(this);
        // Leaving the bank card field is what triggers the bank-name lookup. getBankOwn itself
        // ignores numbers of 13 characters or fewer.
        bankCardEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                getBankOwn();
            }
        });

        phoneNumberEdit.addTextChangedListener(new SimpleTextChangedListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The code button works only for an 11-character phone number with no countdown
                // running. For example, typing a full number while countDown is 42 keeps it
                // disabled.
                getCodeButton.setEnabled(s.length() == 11 && countDown == 0);
            }
        });
        getCodeButton.setOnClickListener(v -> getCode());
        commitButton.setOnClickListener(v -> {
            // Clearing focus below fires the bank card focus listener and thus getBankOwn. The
            // flag makes that lookup call commit afterwards, so the request carries a fresh bank
            // name. With 13 or fewer characters no lookup runs, so commit is called directly.
            boolean bankFocused = getCurrentFocus() == bankCardEdit && bankCardEdit.getText().toString().length() > 13;
            commitAfterBankOwn = bankFocused;
            try {
                // getCurrentFocus may return null when nothing has focus, and the catch swallows
                // the resulting exception so the click still goes on.
                getCurrentFocus().clearFocus();
            } catch (Exception ignored) {

            }
            // When bankFocused is true, commit is left to the getBankOwn response, because calling
            // it here as well would submit twice.
            if (!bankFocused) {
                commit();
            }
        });

        tv_auth_rest_times = findViewById(R.id.tv_auth_rest_times);
        iv_supportive_bank = findViewById(R.id.iv_supportive_bank);
        TextView userAgreement = findViewById(R.id.userAgreement);
        userAgreement.setHighlightColor(Color.TRANSPARENT);
        // The two clickable spans cover end-exclusive character ranges 12–20 and 21–29 of the
        // agreement string. These offsets must match the text of R.string.auth_user_agreement, or
        // the wrong words become links.
        SpannableString spannableString = new SpannableString(userAgreement.getResources().getString(R.string.auth_user_agreement));
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                MyWebView.getInstance().setTitle("协议").setUrl(ApiUtils.getApiUserAgreement()).show(AuthNameActivity2.this);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setFakeBoldText(true);
                ds.setColor(0xFFFF4D81);
                ds.setUnderlineText(true);
            }
        }, 12, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                MyWebView.getInstance().setTitle("协议").setUrl(ApiUtils.getApiUserPrivacyAgreement()).show(AuthNameActivity2.this);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setFakeBoldText(true);
                ds.setColor(0xFFFF4D81);
                ds.setUnderlineText(true);
            }
        }, 21, 29, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod lets the ClickableSpans receive taps, and the transparent highlight
        // colour set above hides the tap highlight.
        userAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        userAgreement.setText(spannableString);

    }

    private void initData() {
        PopLoading.getInstance().setText("加载中").show(this);
        // Pipe-separated list of the user fields this screen requests.
        String url = ApiUtils.getApiUserInfo("auth|auth_bank_list|need_full_auth|is_auth|auth_rest_times|banks_picture");

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(url, null, response -> {
                    PopLoading.getInstance().hide(AuthNameActivity2.this);
                    // An already verified account (is_auth 1) gets its name and ID fields locked
                    // while the bank fields stay editable. This check runs before the error-code
                    // check.
                    if (response.optInt("is_auth", 0) == 1) {
                        disableViews();
                    }
                    if (!MySingleton.showErrorCode(this, response)) {
                        User user = JSONUtil.fromJSON(response, User.class);
                        if (user != null) {
                            Auth auth = user.getAuth();
                            if (auth != null) {
                                nameEdit.setText(auth.getCard_name());
                                cardIdEdit.setText(auth.getCard_id());
                                bankCardEdit.setText(auth.getBank_id());
                                phoneNumberEdit.setText(auth.getBank_phone());
                                // Setting the bank card text in code does not move focus, so the
                                // bank name is fetched explicitly here.
                                getBankOwn();
                            }
                            String auth_rest_times = user.getAuth_rest_times();
                            tv_auth_rest_times.setText("剩余提交次数：" + auth_rest_times);
                            tv_auth_rest_times.setVisibility(View.VISIBLE);
                            OtherUtils.displayImage(this, user.getBanks_picture(), iv_supportive_bank);
                        }
                    }

                }, error -> {
                    MySingleton.showVolleyError(this, error);
                    PopLoading.getInstance().hide(AuthNameActivity2.this);
                });
        // 5-second timeout with up to 3 retries for this read-only load.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().addToRequestQueue(jsonObjectRequest);
    }


    private void disableViews() {
        nameEdit.setEnabled(false);
        cardIdEdit.setEnabled(false);
    }

    private void commit() {
        // Only the ID number is validated here, since the other fields are gated by lengths in
        // onTextChanged. On failure, focus moves to the ID field with the cursor at its end.
        if (!IdcardValidator.isValidatedAllIdcard(cardIdEdit.getText().toString())) {
            ToastUtils.getInstance().showToast(this, "请输入正确的身份证号码");
            cardIdEdit.requestFocus();
            cardIdEdit.setSelection(cardIdEdit.getText().length());
            return;
        }
        reuestFocusView.requestFocus();
        PopLoading.getInstance().setText("提交中").show(this);


        // Each value is URI-encoded and appended as a query parameter. bank_name is whatever text
        // the last successful getBankOwn lookup left in ownBankView, or empty if none has run.
        String url = ApiUtils.getApiAuthCreate("&card_name=" + Uri.encode(nameEdit.getText().toString()) + "&card_id=" + Uri.encode(cardIdEdit.getText().toString()) + "&bank_name=" + Uri.encode(ownBankView.getText().toString()) + "&bank_id=" + Uri.encode(bankCardEdit.getText().toString()) + "&bank_phone=" + Uri.encode(phoneNumberEdit.getText().toString()) + "&code=" + Uri.encode(codeEdit.getText().toString()));

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, response -> {
            PopLoading.getInstance().hide(AuthNameActivity2.this);
            if (!MySingleton.showErrorCode(this, response)) {
                // Preferences change only when the returned gender is 1 or 2 and differs from the
                // stored one. In that case some stored flags are reset and a menu reload is
                // broadcast.
                if (response.has("gender")) {
                    int gender = response.optInt("gender", 0);
                    if ((gender == 1 || gender == 2) && gender != PreferenceManager.getInstance().getUserGender()) {
                        PreferenceManager.getInstance().setUserGender(gender);
                        PreferenceManager2.getInstance().setFirstPayClose(false);

                        PreferenceManager2.getInstance().setAvchatMask(false);
                        PreferenceManager2.getInstance().setAvchatMaskTips(true);
                        UserHelper.sendReloadMenuConfigReceive();
                    }
                }

                UserHelper.getInstance().refreshUserInfo();
                ToastUtils.getInstance().showToast(this, "提交成功");
                supportFinishAfterTransition();
                BuriedPointHelper.doBuriedPoint("210");
            }
            // This runs after both success and a server-reported error, so the remaining-attempts
            // label is refreshed either way. Only network errors skip it.
            getAuthRestTimes();
        }, error -> {
            MySingleton.showVolleyError(this, error);
            PopLoading.getInstance().hide(AuthNameActivity2.this);
        });
        // Zero retries, so a timed-out submission is not sent again automatically.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().addToRequestQueue(jsonObjectRequest);
        // The event is logged once per submit attempt, when the request is queued, whatever the
        // outcome.
        BuriedPointHelper.doBuriedPoint("200");
    }

    //获取认证剩余次数
    private void getAuthRestTimes() {
        // Requests only the remaining-attempts count.
        String url = ApiUtils.getApiUserInfo("auth_rest_times");

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, response -> {
            if (!MySingleton.showErrorCode(this, response)) {
                User user = JSONUtil.fromJSON(response, User.class);
                if (user != null) {
                    String auth_rest_times = user.getAuth_rest_times();
                    tv_auth_rest_times.setText("剩余提交次数：" + auth_rest_times);
                    tv_auth_rest_times.setVisibility(View.VISIBLE);
                }
            }

        }, error -> {
            MySingleton.showVolleyError(this, error);
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void getBankOwn() {
        // Numbers of 13 characters or fewer send no request, and ownBankView keeps its previous
        // text.
        if (bankCardEdit.getText().toString().length() > 13) {
            String url = ApiUtils.getApiAuthBankName("&bank_id=" + Uri.encode(bankCardEdit.getText().toString()));
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, response -> {
                if (!MySingleton.showErrorCode(AuthNameActivity2.this, response)) {
                    ownBankView.setText(response.optString("data", ""));
                    if (commitAfterBankOwn) {
                        commitAfterBankOwn = false;
                        commit();
                    }
                } else {
                    // A server-reported error cancels any deferred commit and clears both the bank
                    // name and the card number. Clearing the card also reruns onTextChanged.
                    commitAfterBankOwn = false;
                    ownBankView.setText("");
                    bankCardEdit.setText("");
                }

            }, error -> {
                // A network failure cancels a deferred commit but leaves the bank name unchanged.
                commitAfterBankOwn = false;
                MySingleton.showVolleyError(AuthNameActivity2.this, error);
            });
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance().addToRequestQueue(jsonObjectRequest);
        }


    }


    private void getCode() {
        String phone = phoneNumberEdit.getText().toString().trim();
        // Request time in Unix seconds. The key is an MD5 of a fixed prefix, the trimmed phone and
        // this same time, all of which are sent in the URL.
        long time = System.currentTimeMillis() / 1000;
        String url = ApiUtils.getApiUserSms("&type=auth&phone=" + Uri.encode(phone) + "&time=" + time + "&key=" + OtherUtils.md5_code("SMS_SALT_PLACEHOLDER" + phone + time));

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(url, null, response -> {

                    if (!MySingleton.showErrorCode(this, response)) {
                        ToastUtils.getInstance().showToast(getString(R.string.verification_code_has_been_sent));
                        // The countdown starts only after the server confirms the code was sent.
                        // Pending ticks are removed first so two tick chains never run at once.
                        countDown = 60;
                        countDownHandler.removeMessages(200);
                        countDownHandler.sendEmptyMessageDelayed(200, 1000);
                        getCodeButton.setEnabled(false);
                        codeEdit.requestFocus();
                    }

                }, error -> MySingleton.showVolleyError(this, error));
        // No retries, so a timed-out request does not send a second SMS automatically.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Commit needs a non-blank name, an ID of exactly 15 or 18 characters and a code of
        // exactly 6. The phone must have 11 characters only when the bank card is longer than 13,
        // so a 10-character card with an empty phone still passes.
        boolean b = nameEdit.getText().toString().trim().length() != 0;
        if (cardIdEdit.getText().toString().length() == 15 || cardIdEdit.getText().toString().length() == 18) {

        } else {
            b = false;
        }
        if (bankCardEdit.getText().toString().length() > 13 && phoneNumberEdit.getText().toString().length() != 11)
            b = false;
        if (codeEdit.getText().toString().length() != 6)
            b = false;
        commitButton.setEnabled(b);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    protected void onDestroy() {
        // Drops pending ticks so the handler never touches views after the activity is destroyed.
        countDownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Each tick lowers countDown by one. At zero the button shows the re-get text and is enabled
     * only for an 11-character phone. Otherwise it shows the seconds left and schedules the next
     * tick, so a start of 60 shows "59s" after one second and reaches zero after 60 ticks.
     */
    private Handler countDownHandler = new Handler(msg -> {
        countDown--;
        if (countDown == 0) {
            getCodeButton.setText(R.string.reget_code);
            getCodeButton.setEnabled(phoneNumberEdit.getText().toString().trim().length() == 11 ? true : false);
        } else {
            getCodeButton.setText(countDown + "s");
            // The message target is this same handler, so the chain keeps going until countDown
            // reaches zero.
            msg.getTarget().sendEmptyMessageDelayed(200, 1000);
        }
        return true;
    });

}
