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
 * 私密照片消息 (msg_type 4): a private photo, shown by its cover.
 */
public class LKCustomPrivatePhotoMessage extends Message {

    private static final String TAG = "LKCustomPrivatePhotoMessage";

    public LKCustomPrivatePhotoMessage(LKMessage msg) {
        message = msg;
    }

    /**
     * Private photo received from the server (data.id, data.filename, data.cover); stored at
     * once. A missing key leaves it unsaved.
     */
    public LKCustomPrivatePhotoMessage(JSONObject jsonObject) {
        message = new LKMessage();
        message.setMsg_type(LKMessageType.private_photo);
        try {
            readServerMessage(jsonObject);
            JSONObject data = jsonObject.getJSONObject("data");
            Photo photo = new Photo();
            photo.setFilename(data.getString("filename"));
            photo.setCover(data.optString("cover"));
            photo.setId(Integer.parseInt(data.getString("id")));
            message.setPhoto(photo);
            save();
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            Log.e(TAG, " LKCustomPrivatePhotoMessage JSONException error");
        }
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {
        clearView(viewHolder);
        ImageView imageView = new ImageView(context);
        int size = OtherUtils.dpToPx(120);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Photo photo = message.getPhoto();
        if (photo != null) {
            // The cover is the shareable preview; without one the photo itself is shown.
            String cover = photo.getCover();
            OtherUtils.displayImage(context, cover != null && !cover.isEmpty() ? cover : photo.getFilename(), imageView);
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
        return "[私密照片]";
    }

    @Override
    public void repeat(Context context) {

    }
}
