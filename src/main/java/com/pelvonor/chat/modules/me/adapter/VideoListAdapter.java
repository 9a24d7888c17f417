package com.pelvonor.chat.modules.me.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.model.Video;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;

/**
 * Video grid with three columns: each cell shows the cover and the length, a "checking" mark
 * while the video is not yet public, and, when showLayer is true (someone else's videos), a lock
 * on the videos not yet paid for.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {

    private final Context context;
    private boolean showLayer = true;
    public ArrayList<Video> data = new ArrayList<>();

    public VideoListAdapter(Context context) {
        this.context = context;
    }

    /**
     * This does not rebind, so set it before the data arrives or notify afterwards.
     */
    public void showLayer(boolean showLayer) {
        this.showLayer = showLayer;
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    public Video getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoViewHolder(LayoutInflater.from(context).inflate(R.layout.me_video_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        Video video = getItem(position);
        String cover = !TextUtils.isEmpty(video.getCover()) ? video.getCover() : video.getCover_filename();
        holder.img.setImageURI(OtherUtils.getFileUrl(cover));
        holder.checkBg.setVisibility(video.getPublic_at() > 0 ? View.GONE : View.VISIBLE);
        holder.lockImage.setVisibility(showLayer && video.getPay() == 0 ? View.VISIBLE : View.GONE);
        holder.time.setText(video.getLength() > 0 ? OtherUtils.getTimeStr2(video.getLength() / 1000) : "00:00");
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {
        /**
         * Three equal squares across the screen after two 2dp gaps.
         */
        final int imgSize = (OtherUtils.getScreenWidth(context) - ScreenUtil.dip2px(2.0f) * 2) / 3;
        final SimpleDraweeView img;
        final View checkBg;
        final ImageView lockImage;
        final TextView time;

        VideoViewHolder(View itemView) {
            super(itemView);
            img = itemView.findViewById(R.id.img);
            ViewGroup.LayoutParams layoutParams = img.getLayoutParams();
            layoutParams.width = imgSize;
            layoutParams.height = imgSize;
            img.setLayoutParams(layoutParams);
            checkBg = itemView.findViewById(R.id.check_bg);
            lockImage = itemView.findViewById(R.id.check_lock_image);
            time = itemView.findViewById(R.id.video_time);
        }
    }
}
