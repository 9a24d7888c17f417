/*
 * Shows one RoomDriveCar item with its image, name, coins and days, and lets the user buy it. The
 * constructor inflates the layout and loads a bundled font. onCreate binds the views, applies the
 * font to the coins and days, routes the close icon, the root view and the confirm button to
 * onClick, and fills the fields. Confirm sends a purchase request. On a response that passes
 * MySingleton's error check, the dialog shows a toast, dismisses itself and sends a local "buyCar"
 * broadcast.
 */
package com.pelvonor.chat.modules.me.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.R;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.RoomDriveCar;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import org.json.JSONObject;

public class SeatDriveDialog extends Dialog implements View.OnClickListener {

    private View mRoot;
    private ImageView mClose;
    private SimpleDraweeView mSeatDriveImage;
    private TextView mSeatDriveName;
    private TextView mSeatDriveCoins;
    private TextView mSeatDriveDays;
    private TextView mSeatDriveConfirm;
    private Context mContext;
    private RoomDriveCar mSeatBean;
    private Typeface typeface;


    public SeatDriveDialog(@NonNull Context context, RoomDriveCar seatBean) {
        super(context, R.style.dialog);
        // The content view is set in the constructor, so it is already in place when onCreate
        // looks up the views.
        setContentView(getLayoutInflater().inflate(R.layout.dialog_seat_drive, null));
        mContext = context;
        // The typeface is loaded from the app's assets on every construction and is used only for
        // the coins and days fields.
        typeface = Typeface.createFromAsset(context.getAssets(), "DINCondensedBold.woff.ttf");
        mSeatBean = seatBean;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRoot = findViewById(R.id.dialog_seat_drive_root);
        mClose = findViewById(R.id.dialog_seat_drive_close);
        mSeatDriveImage = findViewById(R.id.dialog_seat_drive_image);
        mSeatDriveName = findViewById(R.id.dialog_seat_drive_name);
        mSeatDriveCoins = findViewById(R.id.dialog_seat_drive_coins);
        mSeatDriveCoins.setTypeface(typeface);
        mSeatDriveDays = findViewById(R.id.dialog_seat_drive_days);
        mSeatDriveDays.setTypeface(typeface);
        mSeatDriveConfirm = findViewById(R.id.dialog_seat_drive_confirm);

        mClose.setOnClickListener(this);
        mSeatDriveConfirm.setOnClickListener(this);
        mRoot.setOnClickListener(this);
        init();

    }

    private void init() {
        // With no bean, the views keep their layout defaults. buySeatDrive makes the same check,
        // so confirm then does nothing.
        if (null == mSeatBean) {
            return;
        }
        mSeatDriveImage.setImageURI(OtherUtils.getFileUrl(mSeatBean.getImage()));
        mSeatDriveName.setText(mSeatBean.getName());
        mSeatDriveCoins.setText(mSeatBean.getCoins());
        mSeatDriveDays.setText(mSeatBean.getDays());

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Root and close both dismiss the dialog, so a tap on the root area outside the
            // clickable children closes it.
            case R.id.dialog_seat_drive_root:
            case R.id.dialog_seat_drive_close:
                dismiss();
                break;
            case R.id.dialog_seat_drive_confirm:
                buySeatDrive();
                break;
        }
    }

    public void buySeatDrive() {

        if (null == mSeatBean) {
            return;
        }
        // The request URL is built from the item ID, and the null body makes Volley send it as
        // GET.
        final String formBody = "&id=" + mSeatBean.getId();
        String url = ApiUtils.getApiLimoCreate(formBody);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (MySingleton.showErrorCode(mContext, response, CreateInType.LIMO.getValue()))
                        return;
                    ToastUtils.getInstance().showToast(mContext, mContext.getResources().getString(R.string.seat_drive_confirm_toast));
                    dismiss();
                    // The "buyCar" broadcast goes through LocalBroadcastManager, so only receivers
                    // registered with it in this app process get it.
                    final Intent intent = new Intent("buyCar");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
        // The timeout is 5000 ms with up to 3 retries, so one tap can send the purchase request as
        // many as four times. A failure after that leaves the dialog open with nothing shown.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);

    }


}
