/*
 * Shows a user's photos as square cells, each a third of the screen width. The showLayer flag
 * chooses between the cover image with a lock marker and the raw file with no marker. A check
 * background shows for photos that are not yet public. The list lives in a public field and is
 * changed through clear, addAll and removePhoto, and each of these rebinds every cell.
 */
package com.pelvonor.chat.modules.me.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.model.Photo;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;

public class PhotoListAdapter extends RecyclerView.Adapter<PhotoListAdapter.PhotoViewHolder> {
    /**
     * Read only at bind time, so a change shows after the next notify.
     */
    private boolean showLayer = true;
    private Context context;
    public ArrayList<Photo> data = new ArrayList();

    public PhotoListAdapter(Context context) {
        this.context = context;
    }

    public void showLayer(boolean showLayer) {
        this.showLayer = showLayer;
    }

    public void clear() {
        if (this.data != null) {
            this.data.clear();
        }
        notifyDataSetChanged();
    }

    public void addAll(ArrayList<Photo> photos) {
        this.data.addAll(photos);
        notifyDataSetChanged();
    }

    /**
     * Returns the removed photo's id, or 0 when the position is at or past the end. For a list of
     * 3, position 3 returns 0 and leaves the list unchanged.
     */
    public long removePhoto(int position) {
        if (this.data == null) {
            return 0L;
        }
        if(this.data.size() <= position)return 0L;
        long photoId = this.data.get(position).getId();
        this.data.remove(position);
        notifyDataSetChanged();
        return photoId;
    }

    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return new PhotoViewHolder(View.inflate(this.context, R.layout.me_photos_list_item, null));
    }

    public long getItemId(int position) {
        return super.getItemId(position);
    }

    public Photo getItem(int position) {
        if (this.data == null) {
            return null;
        }
        return this.data.get(position);
    }

    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        Photo photo = getItem(position);
        View view = holder.check_bg;
        // A public_at above 0 hides the check background (8 is View.GONE, 0 is View.VISIBLE).
        int i = photo.getPublic_at() > 0 ? 8 : 0;
        view.setVisibility(i);
        // Layer mode shows the cover and shows the lock icon only when pay is 0. The early return
        // skips the raw-file branch.
        if (this.showLayer) {
            holder.img.setImageURI(OtherUtils.getFileUrl(photo.getCover()));
            ImageView imageView = holder.check_lock_image;
            if (photo.getPay() != 0) {
                i = 8;
            } else {
                i = 0;
            }
            imageView.setVisibility(i);
            return;
        }
        holder.img.setImageURI(OtherUtils.getFileUrl(photo.getFilename()));
        holder.check_lock_image.setVisibility(8);
    }

    public int getItemCount() {
        return this.data.size();
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView img;
        /**
         * A field initializer, so it is computed before the constructor body reads it. It takes
         * the screen width minus two 2dp gaps and divides by three: at 1080px wide with 6px per
         * 2dp, (1080 - 12) / 3 = 356.
         */
        int imgSize = ((OtherUtils.getScreenWidth(PhotoListAdapter.this.context) - (ScreenUtil.dip2px(2.0f) * 2)) / 3);
        ImageView check_lock_image;
        View check_bg;

        PhotoViewHolder(View itemView) {
            super(itemView);
            this.img = itemView.findViewById(R.id.img);
            // The cast requires the image's parent in the item layout to be a ConstraintLayout.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) this.img.getLayoutParams();
            layoutParams.width = this.imgSize;
            layoutParams.height = this.imgSize;
            this.img.setLayoutParams(layoutParams);
            this.check_bg = itemView.findViewById(R.id.check_bg);
            this.check_lock_image = itemView.findViewById(R.id.check_lock_image);
            itemView.setTag(this);
        }
    }
}
