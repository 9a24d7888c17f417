/*
 * Lists gifts fetched from the server in a grid and, when the user taps one, saves that choice as
 * a user setting on the server and closes with a result. onCreate inflates the layout, initView
 * binds the grid, and initData wires the title bar, attaches the adapter to giftAllList and then
 * calls requireData, so the adapter exists before any response can reach it. The "gift" intent
 * extra is both the created_from filter for the list request and the key for the save request.
 * Without that extra no list is requested. Both requests go through the shared Volley queue with
 * the same retry policy.
 */
package com.pelvonor.chat.modules.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.GiftSendList;
import com.pelvonor.chat.modules.me.adapter.EditInformationGiftAdapter;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 *
 * 送礼
 *
 */
public class SendGiftActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = SendGiftActivity.class.getSimpleName();

    // 跳转到 该界面的频道名称
    public static final String SEND_GIFT_CHANNEL_GIFT = "gift";
    /**
     * When the "gift" extra equals this value, the result intent is built for
     * EditInformationPhoneActivity and carries the picked gift's name and id.
     */
    public static final String SEND_GIFT_CHANNEL_PHONE = "phone_gift";
    /**
     * Key of the int extra that holds the picked gift's id in that result.
     */
    public static final String SEND_GIFT_CHANNEL_GIFT_ID = "gift_id";

    private GridView mGiftGridView;
    private EditInformationGiftAdapter mGiftAdapter;

    /**
     * Starts empty and is handed to the adapter. A successful response replaces this reference
     * with the parsed list. The click handler reads positions from this field, so it must hold the
     * list last given to the adapter.
     */
    private List<GiftSendList.GiftItem> giftAllList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_gift);
        initView();
        initData();
    }

    private void initView() {

        mGiftGridView = findViewById(R.id.edit_information_gift_gridview);
    }

    private void initData() {

        TextView textView = findViewById(R.id.title);
        textView.setText(getResources().getString(R.string.edit_information_send_gift));

        findViewById(R.id.backBtn).setOnClickListener(this);

        findViewById(R.id.top_left_back_txt).setVisibility(View.GONE);
        findViewById(R.id.topBarRightBtn).setVisibility(View.GONE);

        mGiftAdapter = new EditInformationGiftAdapter(this, giftAllList);
        mGiftGridView.setAdapter(mGiftAdapter);

        mGiftGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes giftAllList directly, so this field and the adapter's data must
                // stay in step.
                updateUserSelectGift(giftAllList.get(position));
            }
        });


        requireData();
    }

    /**
     * 请求 礼物 数据
     */
    private void requireData() {

        // With no "gift" extra, nothing is requested and the grid stays empty, so no item can be
        // clicked and updateUserSelectGift never runs.
        if(getIntent() == null || getIntent().getStringExtra(SEND_GIFT_CHANNEL_GIFT) == null) {
            return ;
        }

        // The extra is appended as a filter; for example, an extra of "phone_gift" adds
        // "&created_from=phone_gift" after REQUEST_GIFT_CODE.
        String url = ApiUtils.getApiUserInfo(GiftSendList.REQUEST_GIFT_CODE + "&created_from=" + getIntent().getStringExtra(SEND_GIFT_CHANNEL_GIFT));

        final JsonObjectRequest postRequest = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        try {
                            GiftSendList sendList = JSON.parseObject(jsonObject.toString(), GiftSendList.class);

                            giftAllList.clear();
                            giftAllList = sendList.getGift_list();
                            // If the server returns no list or an empty one, the method returns
                            // before the adapter is told about new data.
                            if(giftAllList == null || giftAllList.size() == 0) {
                                return ;
                            }

                            mGiftAdapter.updateGiftListData(giftAllList);
                            mGiftAdapter.notifyDataSetChanged();

                        } catch (Exception e) {
                            // Parse failures are only printed; the grid keeps whatever it showed
                            // before.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e(TAG, "---------requireData-----volleyError:" + volleyError);
                    }
                }
        );
        // Volley starts with a 5000 ms timeout and retries up to 3 times. With multiplier 1 each
        // retry doubles the timeout, so the attempts wait 5000, 10000, 20000 and 40000 ms.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));

        MySingleton.getInstance().getRequestQueue().add(postRequest);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.backBtn :
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * 更新 用户 选择的礼物
     */
    private void updateUserSelectGift(final GiftSendList.GiftItem gift) {

        // A null gift is logged and ignored, so no request is sent.
        if (gift == null) {
            Log.e(TAG, "------updateUserSelectGift-----gift == null");
            return;
        }

        // The key is the same "gift" extra used to load the list, and the value is the gift id.
        // For example, extra "phone_gift" and gift id 7 give "&key=phone_gift&value=7" after the
        // stored user id.
        String url = ApiUtils.getApiUserSet("&uid="
                + PreferenceManager.getInstance().getUserId() + "&key="
                + getIntent().getStringExtra(SEND_GIFT_CHANNEL_GIFT) + "&value=" + gift.getId());

        final JsonObjectRequest postRequest = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        try {
                            // When this reports a server-side error, the activity stays open with
                            // no result set, so the user can pick again.
                            if (MySingleton.showErrorCode(SendGiftActivity.this, jsonObject)) {
                                return;
                            }

                            ToastUtils.getInstance().showToast(SendGiftActivity.this, getString(R.string.set_success));

                            // Stays null unless the channel is "phone_gift"; RESULT_OK is still
                            // returned, just without extras.
                            Intent intent = null;
                            // The extra cannot be null here, because items only load, and so can
                            // only be clicked, when it is present.
                            if (getIntent().getStringExtra(SEND_GIFT_CHANNEL_GIFT).equals(SEND_GIFT_CHANNEL_PHONE)) {
                                intent = new Intent(SendGiftActivity.this, EditInformationPhoneActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString(SEND_GIFT_CHANNEL_GIFT, gift.getName());
                                bundle.putInt(SEND_GIFT_CHANNEL_GIFT_ID, gift.getId());
                                intent.putExtras(bundle);
                            }

                            setResult(RESULT_OK, intent);

                            finish();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network failure is only logged, and the activity stays open.
                        Log.e(TAG, "---------requireData-----volleyError:" + volleyError);
                    }
                }
        );
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));

        MySingleton.getInstance().getRequestQueue().add(postRequest);

    }

}
