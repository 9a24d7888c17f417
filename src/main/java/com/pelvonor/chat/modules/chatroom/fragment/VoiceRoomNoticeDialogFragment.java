/*
 * Lets the user edit the notice title and content of the room held by RoomController.
 * onCreateDialog builds a full-width dialog and wires its clicks. onResume calls initData, which
 * fetches both fields and stores them both in the views and in mNoticeTitle and mNoticeContent as
 * a baseline. The title is changed through a separate InputDialog, while the content is typed
 * directly. On save, each trimmed value is compared with its baseline and sent through submit, and
 * the dialog closes without waiting for the replies.
 */
package com.pelvonor.chat.modules.chatroom.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.R;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.http.NormalPostRequest;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.modules.widgets.InputDialog;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Edits the room notice title and content. Both values are fetched on resume until one fetch
 * succeeds, and each is saved by its own request only when it changed.
 */
public class VoiceRoomNoticeDialogFragment extends DialogFragment implements View.OnClickListener, View.OnTouchListener {

    private Dialog dialog;

    private EditText tv_notice_content;
    private TextView tv_notice_title;

    private View saveButton;
    private View cancelButton;

    private Window window;
    /**
     * Baselines for change detection. They stay "" until a fetch returns non-empty values, so
     * after a failed fetch any non-blank field counts as changed.
     */
    private String mNoticeTitle = "";
    private String mNoticeContent = "";
    /**
     * Set only after a successful parse, so a failed fetch is retried on the next resume.
     */
    private boolean mDataLoaded = false;

    /**
     * Field keys used twice: joined with "|" in the fetch query, and as the "key" value in each
     * save post.
     */
    private static final String EDIT_NOTICE = "room_notice";
    private static final String EDIT_NOTICE_CONTENT = "room_notice_content";
    private static final String EDIT_KEY = "key";
    private static final String EDIT_VALUE = "value";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(), R.style.Dialog_Not_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.room_dialog_fragment_notice);
        // A touch outside the dialog cancels it without saving.
        dialog.setCanceledOnTouchOutside(true);
        window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.CustomEditDialogAnim);
            // Removing the decor padding and forcing MATCH_PARENT width makes the dialog span the
            // full screen width.
            dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
            dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // rl_root is the layout root. Clicking it dismisses the dialog the same way cancel does.
        dialog.findViewById(R.id.rl_root).setOnClickListener(this);
        tv_notice_title = dialog.findViewById(R.id.tv_notice_title);
        tv_notice_content = dialog.findViewById(R.id.tv_notice_content);
        saveButton = dialog.findViewById(R.id.save);
        cancelButton = dialog.findViewById(R.id.cancel);
        // Lets long content scroll inside the field instead of growing the dialog.
        tv_notice_content.setMovementMethod(ScrollingMovementMethod.getInstance());

        // The title is a TextView, so a tap opens an InputDialog instead of placing a cursor.
        tv_notice_title.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume until the data has been loaded once, so later resumes keep edits.
        if (!mDataLoaded) {
            initData();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save:
                // Saving is blocked only when the title is blank and the content is not. With
                // title "" and content "x" a toast appears; with both blank, saving goes ahead.
                if (tv_notice_title.getText().toString().trim().isEmpty() && !tv_notice_content.getText().toString().trim().isEmpty()) {
                    ToastUtils.getInstance().showToast("请输入话题名称");
                } else {
                    // The two posts are independent, and either one is skipped when its field is
                    // unchanged.
                    submitNotice();
                    submitNoticeContent();
                    doDismiss();
                }
                break;
            case R.id.cancel:
            case R.id.rl_root:
                doDismiss();
                break;
            case R.id.tv_notice_title:
                setNoticeTitle();
                break;
        }
    }

    /**
     * Feeds a synthetic down and up pair at (x, y) straight into onTouchEvent, with the up event
     * stamped 1000 ms after the down. Both events are recycled after dispatch.
     */
    private void setSimulateClick(View view, float x, float y) {
        long downTime = SystemClock.uptimeMillis();
        final MotionEvent downEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
        downTime += 1000;
        final MotionEvent upEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_UP, x, y, 0);
        view.onTouchEvent(downEvent);
        view.onTouchEvent(upEvent);
        downEvent.recycle();
        upEvent.recycle();
    }

    /**
     * Returning false leaves the touch unconsumed, so normal handling continues.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    private void doDismiss() {
        // Nothing is done when the activity is gone or finishing, because dismiss would need a
        // live host.
        if (getActivity() == null || getActivity().isFinishing())
            return;
        // Hides the soft keyboard opened for editing before the dialog closes.
        OtherUtils.hideSoftInputFromWindow(tv_notice_title);
        dismiss();
    }

    private void initData() {
        RoomManager controller = RoomController.getInstance().getRoomManager();
        // With no active room nothing is fetched, and mDataLoaded stays false.
        if (controller == null) {
            return;
        }
        // Asks for both notice fields in one request, passing the room id as uid.
        String getUserInfoUrl = ApiUtils.getApiUserInfo(EDIT_NOTICE + "|" + EDIT_NOTICE_CONTENT + "&uid=" + controller.getRoomId());
        JsonObjectRequest jor = new JsonObjectRequest(getUserInfoUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!MySingleton.showErrorCode(getActivity(), response)) {
                        User user = JSON.parseObject(response.toString(), User.class);
                        // Set before the field checks, so even a reply with empty fields stops
                        // further fetches.
                        mDataLoaded = true;
                        String notice = user.getRoom_notice();
                        // A null or empty value leaves both the baseline and the view untouched.
                        if (notice != null && !notice.isEmpty()) {
                            mNoticeTitle = notice;
                            if (tv_notice_title != null) {
                                tv_notice_title.setText(notice);
                            }
                        }
                        String noticeContent = user.getRoom_notice_content();
                        if (noticeContent != null && !noticeContent.isEmpty()) {
                            mNoticeContent = noticeContent;
                            if (tv_notice_content != null) {
                                tv_notice_content.setText(noticeContent);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(getActivity(), error);
            }
        });
        // A 5 s timeout with 3 retries, doubling each time under Volley's backoff: 5, 10, 20 and
        // 40 s.
        jor.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1.0f));
        MySingleton.getInstance().addToRequestQueue(jor);
    }

    private void submitNotice() {
        RoomManager controller = RoomController.getInstance().getRoomManager();
        if (controller == null) {
            return;
        }
        // Trimmed before comparing. For example, a baseline "Hi" and a field "Hi " are equal after
        // trimming, so nothing is posted.
        String notice = tv_notice_title.getText().toString().trim();
        HashMap<String, String> editString = new HashMap<String, String>();
        if (!notice.equals(mNoticeTitle)) {
            editString.put(EDIT_KEY, EDIT_NOTICE);
            editString.put(EDIT_VALUE, notice);
            submit(controller.getRoomId(), editString);
        }
    }

    private void submitNoticeContent() {
        RoomManager controller = RoomController.getInstance().getRoomManager();
        if (controller == null) {
            return;
        }
        String noticeContent = tv_notice_content.getText().toString().trim();
        HashMap<String, String> editString = new HashMap<String, String>();
        if (!noticeContent.equals(mNoticeContent)) {
            editString.put(EDIT_KEY, EDIT_NOTICE_CONTENT);
            editString.put(EDIT_VALUE, noticeContent);
            submit(controller.getRoomId(), editString);
        }
    }

    private void submit(String id, HashMap<String, String> editString) {
        // The room id goes in the URL, and the map is sent as the post body, for example
        // key=room_notice and value=the new title.
        String editCoverUrl = ApiUtils.getApiUserSet("&id=" + id);
        NormalPostRequest normalPostRequest = new NormalPostRequest(editCoverUrl, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The reply is used only to show server errors. The baselines are not updated,
                    // and the dialog is usually already dismissed by this time.
                    MySingleton.showErrorCode(getActivity(), response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(getActivity(), error);
            }
        }, editString);
        normalPostRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(normalPostRequest);
    }

    private void setNoticeTitle() {
        // The input is limited to 12 characters and starts from the current title text.
        InputDialog.Builder(getContext())
                .setTitle("修改公告标题")
                .setInputHint("设置标题(最长12字)")
                .setMaxLength(12)
                .setText(tv_notice_title.getText())
                .setOnSelectedListener((index, text) -> {
                    // 确定事件回调
                    if (index == 1) {
                        // Blank input is ignored, so this dialog cannot clear the title. The text
                        // is stored untrimmed, and trimming happens only when saving.
                        if (!text.equals(tv_notice_title.getText()) && !text.trim().isEmpty()) {
                            tv_notice_title.setText(text);
                        }
                    }
                })
                .build().show();
    }

}
