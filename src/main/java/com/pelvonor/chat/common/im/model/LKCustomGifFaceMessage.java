package com.pelvonor.chat.common.im.model;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.common.im.IInterface.LKMessageType;
import com.pelvonor.chat.db.ChatRepository;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.common.log.Log;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 特权表情消息 (msg_type 16): an animated face, data.file_name on the file server.
 */
public class LKCustomGifFaceMessage extends Message {

    private static final String TAG = "LKCustomGifFaceMessage";

    public LKCustomGifFaceMessage(LKMessage msg) {
        message = msg;
    }

    /**
     * Face message received from the server (data_type gif_face); stored at once. A missing key
     * leaves it unsaved.
     */
    public LKCustomGifFaceMessage(JSONObject jsonObject) {
        message = new LKMessage();
        message.setMsg_type(LKMessageType.gif_face);
        try {
            readServerMessage(jsonObject);
            message.setGif_file_name(jsonObject.getJSONObject("data").getString("file_name"));
            save();
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            Log.e(TAG, " LKCustomGifFaceMessage JSONException error");
        }
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {
        clearView(viewHolder);
        SimpleDraweeView faceView = new SimpleDraweeView(context);
        int size = OtherUtils.dpToPx(100);
        faceView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        // The face is animated, so the controller plays it as soon as it is loaded.
        faceView.setController(Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse(OtherUtils.getFileUrl(message.getGif_file_name())))
                .setAutoPlayAnimations(true)
                .build());
        getBubbleView(viewHolder).addView(faceView);
        showStatus(viewHolder);
        showPayStatus(viewHolder);
    }

    @Override
    public void save() {
        ChatRepository.getInstance().insertMessages(message);
    }

    @Override
    public String getSummary() {
        return "[表情]";
    }

    @Override
    public void repeat(Context context) {

    }
}
