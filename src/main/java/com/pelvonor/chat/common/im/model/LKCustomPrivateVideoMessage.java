package com.pelvonor.chat.common.im.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvonor.chat.common.im.IInterface.LKMessageType;
import com.pelvonor.chat.db.ChatRepository;
import com.pelvonor.chat.model.Video;
import com.pelvonor.chat.modules.me.PrivateVideoPlayerActivity;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.common.log.Log;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私密视频消息 (msg_type 5): a private video, shown by its cover and length; a tap plays it.
 */
public class LKCustomPrivateVideoMessage extends Message {

    private static final String TAG = "LKCustomPrivateVideoMessage";

    public LKCustomPrivateVideoMessage(LKMessage msg) {
        message = msg;
    }

    /**
     * Private video received from the server (data.id, data.length, data.cover_filename,
     * data.cover, data.filename); stored at once. A missing key leaves it unsaved.
     */
    public LKCustomPrivateVideoMessage(JSONObject jsonObject) {
        message = new LKMessage();
        message.setMsg_type(LKMessageType.private_video);
        try {
            readServerMessage(jsonObject);
            JSONObject data = jsonObject.getJSONObject("data");
            Video video = new Video();
            video.setId(Integer.parseInt(data.getString("id")));
            video.setLength(Integer.parseInt(data.getString("length")));
            video.setCover_filename(data.optString("cover_filename"));
            video.setCover(data.optString("cover"));
            video.setFilename(data.getString("filename"));
            message.setVideo(video);
            save();
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            Log.e(TAG, " LKCustomPrivateVideoMessage JSONException error");
        }
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, final Context context) {
        clearView(viewHolder);
        final Video video = message.getVideo();
        FrameLayout layout = new FrameLayout(context);
        int width = OtherUtils.dpToPx(120);
        int height = OtherUtils.dpToPx(160);
        layout.setLayoutParams(new ViewGroup.LayoutParams(width, height));

        ImageView coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        layout.addView(coverView, new FrameLayout.LayoutParams(width, height));

        TextView lengthView = new TextView(context);
        lengthView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        lengthView.setTextColor(Color.WHITE);
        FrameLayout.LayoutParams lengthParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
        lengthParams.setMargins(0, 0, OtherUtils.dpToPx(6), OtherUtils.dpToPx(6));
        layout.addView(lengthView, lengthParams);

        if (video != null) {
            OtherUtils.displayImage(context, video.getCover_filename(), coverView);
            // The length is in milliseconds.
            lengthView.setText(video.getLength() > 0 ? OtherUtils.getTimeStr2(video.getLength() / 1000) : "00:00");
            getBubbleView(viewHolder).setOnClickListener(v -> {
                Intent intent = new Intent(context, PrivateVideoPlayerActivity.class);
                intent.putExtra("video", video);
                context.startActivity(intent);
            });
        }
        getBubbleView(viewHolder).addView(layout);
        showStatus(viewHolder);
        showPayStatus(viewHolder);
    }

    @Override
    public void save() {
        ChatRepository.getInstance().insertMessages(message);
    }

    @Override
    public String getSummary() {
        return "[私密视频]";
    }

    @Override
    public void repeat(Context context) {

    }
}
