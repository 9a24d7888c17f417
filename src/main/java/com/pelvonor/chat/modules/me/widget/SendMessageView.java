package com.pelvonor.chat.modules.me.widget;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.im.IInterface.LKMessageStatus;
import com.pelvonor.chat.common.im.model.LKCustomTextMessage;
import com.pelvonor.chat.common.im.model.LKMessage;
import com.pelvonor.chat.common.im.observer.LKChatMessageEvent;
import com.pelvonor.chat.common.im.other.LKMessageSave;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Writes one text message and sends it to several users at once (mass message). The server
 * answers with the uids it delivered to; for each of them the message is stored in the local chat
 * with that user, and the {@link SendMessageResultCallBack} is told.
 * <p>
 * Use: {@link #setSendMessageResultCallBack}, then {@link #show(String, List)} with the
 * recipients and {@link #showDialog()} (which sizes the shown window).
 */
public class SendMessageView extends Dialog {

    public interface SendMessageResultCallBack {
        void onSendMessageSuccess();
    }

    private final Context context;
    private final TextView titleView;
    private final EditText inputView;
    private final List<User> users = new ArrayList<>();
    private String uids = "";
    private SendMessageResultCallBack callBack;
    private boolean sending;

    public SendMessageView(Context context) {
        super(context, R.style.dialog);
        this.context = context;
        setContentView(R.layout.dialog_send_message);
        setCanceledOnTouchOutside(false);
        titleView = findViewById(R.id.send_message_title);
        inputView = findViewById(R.id.send_message_input);
        findViewById(R.id.send_message_cancel).setOnClickListener(v -> {
            OtherUtils.hideSoftInputFromWindow(inputView);
            dismiss();
        });
        findViewById(R.id.send_message_send).setOnClickListener(v -> send());
    }

    public void setSendMessageResultCallBack(SendMessageResultCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Shows the dialog for the given recipients.
     *
     * @param uids  their uids joined with ","
     * @param users the same users
     */
    public void show(String uids, List<User> users) {
        this.uids = uids == null ? "" : uids;
        this.users.clear();
        if (users != null) {
            this.users.addAll(users);
        }
        titleView.setText("发送给" + this.users.size() + "位用户");
        show();
    }

    /**
     * Lays the shown dialog out in the middle of the screen at 85% of its width.
     */
    public void showDialog() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void send() {
        final String text = inputView.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            ToastUtils.getInstance().showToast(context, "请输入要发送的内容");
            return;
        }
        if (TextUtils.isEmpty(uids)) {
            ToastUtils.getInstance().showToast(context, "请选择要发送的用户");
            return;
        }
        if (sending) {
            return;
        }
        sending = true;
        JSONObject content = new JSONObject();
        try {
            content.put("type", "text");
            content.put("content", text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PopLoading.getInstance().setText("正在发送").show(context);
        String url = ApiUtils.getApiCoinGroup("&to_uid=" + uids + "&content=" + Uri.encode(content.toString()));
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            sending = false;
            PopLoading.getInstance().hide(context);
            try {
                if (MySingleton.showErrorCode(context, response)) {
                    return;
                }
                if (!"ok".equals(response.optString("status"))) {
                    return;
                }
                List<String> sentTo = response.has("to_uid")
                        ? JSON.parseArray(response.getString("to_uid"), String.class) : null;
                if (sentTo != null) {
                    for (User user : users) {
                        if (sentTo.contains(String.valueOf(user.getUid()))) {
                            saveSentMessage(text, user);
                        }
                    }
                }
                ToastUtils.getInstance().showToast(context, "消息发送成功");
                OtherUtils.hideSoftInputFromWindow(inputView);
                dismiss();
                if (callBack != null) {
                    callBack.onSendMessageSuccess();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {
            sending = false;
            PopLoading.getInstance().hide(context);
            MySingleton.showVolleyError(context, error);
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    /**
     * Stores the delivered text in the chat with the user, as sent, and tells the conversation
     * list.
     */
    private void saveSentMessage(String text, User user) {
        LKCustomTextMessage textMessage = new LKCustomTextMessage(text, user.getUid(), user.getNickname(), user.getAvatar());
        LKMessage message = textMessage.getMessage();
        message.setState(LKMessageStatus.SendSucc);
        message.setTimestamp(System.currentTimeMillis());
        message.setServer_msg_id(UUID.randomUUID().toString());
        textMessage.save();
        LKChatMessageEvent.getInstance().onNewMessage(new LKMessageSave(message).getLKChatMessage());
    }
}
