package com.pelvonor.chat.common.im.model;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvonor.chat.common.im.IInterface.LKMessageType;
import com.pelvonor.chat.db.ChatRepository;
import com.pelvonor.chat.model.Photo;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.common.log.Log;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片消息 (msg_type 18, data_type picture): a picture, sent for example by customer service.
 */
public class LKCustomStaffPhotoMessage extends Message {

    private static final String TAG = "LKCustomStaffPhotoMessage";

    public LKCustomStaffPhotoMessage(LKMessage msg) {
        message = msg;
    }

    /**
     * Picture message received from the server (data.filename); stored at once. A missing key
     * leaves it unsaved.
     */
    public LKCustomStaffPhotoMessage(JSONObject jsonObject) {
        message = new LKMessage();
        message.setMsg_type(LKMessageType.picture);
        try {
            readServerMessage(jsonObject);
            Photo photo = new Photo();
            photo.setFilename(jsonObject.getJSONObject("data").getString("filename"));
            message.setPhoto(photo);
            save();
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            Log.e(TAG, " LKCustomStaffPhotoMessage JSONException error");
        }
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {
        clearView(viewHolder);
        ImageView imageView = new ImageView(context);
        int size = OtherUtils.dpToPx(120);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (message.getPhoto() != null) {
            OtherUtils.displayImage(context, message.getPhoto().getFilename(), imageView);
        }
        getBubbleView(viewHolder).addView(imageView);
        showStatus(viewHolder);
        showPayStatus(viewHolder);
    }

    @Override
    public void save() {
        ChatRepository.getInstance().insertMessages(message);
    }

    @Override
    public String getSummary() {
        return "[图片]";
    }

    @Override
    public void repeat(Context context) {

    }
}
