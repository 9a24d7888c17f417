/*
 * Shows a MotionPickerView in a full-screen, bottom-anchored androidx dialog and fills its grid
 * with a motion list fetched over HTTP. onCreateDialog links the view back to this fragment, shows
 * it and calls initData. initData either replays the cached list into the new view or requests the
 * list; the response callback stores it, sets the flag and fills the grid. show adds the fragment
 * only when it is not already added, so repeated taps do not stack dialogs.
 */
package com.pelvonor.chat.modules.chatroom.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.R;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.MotionList;
import com.pelvonor.chat.modules.session.motion.MotionPickerView;
import com.pelvonor.chat.utils.ApiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MotionDialogFragment extends DialogFragment {
    private MotionPickerView motionPickerView;
    public long length;
    public long motionTime;

    // 添加标志来避免重复请求
    private boolean isDataInitialized = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.room_dialog_fragment_motion);
        // Touching outside the window dismisses the dialog, which removes the fragment, so the
        // next show recreates it through onCreateDialog.
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.width=WindowManager.LayoutParams.MATCH_PARENT;
            params.height=WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.getAttributes().windowAnimations = R.style.beautyDialogAnim;
        }
        motionPickerView = dialog.findViewById(R.id.motion_picker_view);
        motionPickerView.measure(0, 0);
        motionPickerView.setMotionDialogFragment(this);

        motionPickerView.show();
        // This runs on every dialog creation. A new picker view is created each time, so the
        // cached list must be pushed into it again, which initData's early branch does.
        initData();
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String message) {
        if (!isAdded()) {
            super.show(manager, message);
        }
    }
    private List<MotionList.MotionItem> motionItemList = new ArrayList<>();

    private void initData() {
        // Once a response has parsed, no request is made. A non-empty cached list is drawn into
        // the current grid, and an empty one leaves the grid as it is.
        if(isDataInitialized){
            if (motionItemList != null && motionItemList.size() > 0) {
                if (motionPickerView.getMotionView() != null)
                    motionPickerView.getMotionView().showMotionGridView(motionItemList);
            }
            return;
        }

        String url = ApiUtils.getApiUserInfo(MotionList.REQUEST_CODE);
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    MotionList motionList = JSON.parseObject(response.toString(), MotionList.class);
                    motionItemList = motionList.getMotion_list();
                    // The flag is set only after parsing succeeds, so a failed parse or network
                    // error leads to a new request on the next creation.
                    isDataInitialized = true;
                    if (motionItemList != null && motionItemList.size() > 0) {
                        if (motionPickerView.getMotionView() != null)
                            motionPickerView.getMotionView().showMotionGridView(motionItemList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are reported through the application context, which does not depend on
                // this fragment still being attached.
                MySingleton.showVolleyError(MyApplication.applicationContext, error);
            }
        });

        // The timeout doubles after each retry, giving attempts of 5, 10, 20 and 40 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * Returns the current list reference, which is empty before the first response and null if the
     * response had no motion_list.
     */
    public List<MotionList.MotionItem> getMotionItemList() {
        return motionItemList;
    }
}
