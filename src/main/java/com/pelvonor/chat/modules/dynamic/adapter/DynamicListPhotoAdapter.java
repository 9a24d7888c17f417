/*
 * Lays out a post's photos as thumbnails and opens a full-screen viewer when one is tapped. Each
 * bind first resets the thumbnail to the layout's default size. A single photo with known
 * dimensions is then scaled within fixed pixel limits, and four photos become 94dp squares. A tap
 * collects the URLs of every photo. It opens PhotoViewerActivity if any filename looks like a GIF,
 * and otherwise opens the Transferee viewer, which can save an image on long press.
 */
package com.pelvonor.chat.modules.dynamic.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.hitomi.tilibrary.style.index.NumberIndexIndicator;
import com.hitomi.tilibrary.style.progress.ProgressPieIndicator;
import com.hitomi.tilibrary.transfer.TransferConfig;
import com.hitomi.tilibrary.transfer.Transferee;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.PopMenuView;
import com.pelvonor.chat.model.Photo;
import com.pelvonor.chat.modules.me.PhotoViewerActivity;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import java.util.ArrayList;

public class DynamicListPhotoAdapter extends RecyclerView.Adapter {

    /**
     * Holds the list passed to setData itself, not a copy. It is null until setData is called,
     * which getItemCount reports as 0.
     */
    private ArrayList<Photo> data;
    private Context context;
    /**
     * Zero means the size is unknown. Only the single-photo layout reads these values.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * Pixel limits from dpToPx: 188dp is the largest side, and 140dp and 106dp are the smallest
     * width and height.
     */
    private int imageMaxSize = OtherUtils.dpToPx(188);
    private int imageMinWidth = OtherUtils.dpToPx(140);
    private int imageMinHeight = OtherUtils.dpToPx(106);
    private Transferee transferee;
    private RecyclerView recyclerView;
    /**
     * Keeps the viewer's "n/total" index below the status bar, with a 30 pixel gap.
     */
    private int topMargin;

    public DynamicListPhotoAdapter(Context con, RecyclerView rv) {
        this.context = con;
        recyclerView = rv;
        transferee = Transferee.getDefault(context);
        topMargin = OtherUtils.getStatusBarHeight(context) + 30;
    }

    /**
     * Leaves imageWidth and imageHeight as an earlier call set them.
     */
    public void setData(ArrayList<Photo> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setData(ArrayList<Photo> data, int width, int height) {
        this.data = data;
        this.imageWidth = width;
        this.imageHeight = height;
        notifyDataSetChanged();
    }

    public ArrayList<Photo> getData() {
        return data;
    }

    @Override
    public int getItemCount() {
        if (data == null || data.size() == 0) {
            return 0;
        }
        return data.size();
    }

    public Photo getItem(int position) {
        return data.get(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.dynamic_list_photo_item, null));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;
        // The click listener is created once per holder, so it reads this field to know which
        // photo is bound now.
        vh.setPosition(position);
        // Start from the layout's size, so a reused holder does not keep an earlier post's size.
        ViewGroup.LayoutParams defaultParams = vh.urlImg.getLayoutParams();
        defaultParams.width = vh.defaultWidth;
        defaultParams.height = vh.defaultHeight;
        vh.urlImg.setLayoutParams(defaultParams);
        // Only a single photo is resized from its own dimensions. Other counts keep the default
        // size, except 4.
        if (getItemCount() == 1) {
            // Only size a single image when its dimensions are known
            if (imageWidth > 0 && imageHeight > 0) {
                ViewGroup.LayoutParams layoutParams = vh.urlImg.getLayoutParams();
                // If both sides fit, the natural size is used, and a narrow image is widened with
                // its height clamped. For example, with one pixel per dp, 100x150 becomes width
                // 140, and its height of 210 is clamped to 188.
                if (imageWidth <= imageMaxSize && imageHeight <= imageMaxSize) {
                    layoutParams.width = imageWidth;
                    layoutParams.height = imageHeight;
                    if (layoutParams.width < imageMinWidth) {
                        layoutParams.width = imageMinWidth;
                        layoutParams.height = (int) (layoutParams.width * ((float) imageHeight / imageWidth));
                        if (layoutParams.height > imageMaxSize)
                            layoutParams.height = imageMaxSize;
                        if (layoutParams.height < imageMinHeight)
                            layoutParams.height = imageMinHeight;
                    }
                } else if (imageWidth > imageHeight) {
                    if (imageWidth <= imageMaxSize) {
                        layoutParams.width = imageWidth;
                    } else {
                        layoutParams.width = imageMaxSize;
                    }
                    layoutParams.height = (int) (layoutParams.width * ((float) imageHeight / imageWidth));

                    if (layoutParams.height < imageMinHeight)
                        layoutParams.height = imageMinHeight;

                } else {
                    // A tall or square image is capped at the maximum height and its width follows
                    // the ratio, floored at the minimum width. For example, 300x600 becomes 188
                    // high with a width of 94, raised to 140.
                    if (imageHeight <= imageMaxSize) {
                        layoutParams.height = imageHeight;
                    } else {
                        layoutParams.height = imageMaxSize;
                    }
                    layoutParams.width = (int) (layoutParams.height * ((float) imageWidth / imageHeight));

                    if (layoutParams.width < imageMinWidth)
                        layoutParams.width = imageMinWidth;
                }
                vh.urlImg.setLayoutParams(layoutParams);
            }
        } else if (getItemCount() == 4) {
            ViewGroup.LayoutParams layoutParams = vh.urlImg.getLayoutParams();
            layoutParams.width = OtherUtils.dpToPx(94);
            layoutParams.height = OtherUtils.dpToPx(94);
            vh.urlImg.setLayoutParams(layoutParams);
        }

        // The list shows a thumbnail URL, while the viewer gets full file URLs.
        vh.urlImg.setImageURI(OtherUtils.getThumbFilename(getItem(position).getFilename()));
    }


    @Override
    public long getItemId(int position) {
        // The id is just the row index, so it changes whenever the list changes.
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView urlImg;
        private int position;
        private int defaultWidth;
        private int defaultHeight;
        LinearLayout item_layout;

        public void setPosition(int position) {
            this.position = position;
        }

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            urlImg = itemView.findViewById(R.id.urlImg);
            // Records the layout's size once, so onBindViewHolder can undo the single-photo sizing
            // on reuse.
            defaultWidth = urlImg.getLayoutParams().width;
            defaultHeight = urlImg.getLayoutParams().height;
            item_layout = itemView.findViewById(R.id.item_layout);
            // Crops to fill the view, so any size set above is filled without letterboxing.
            urlImg.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isGif = false;
                    //获取所有图片集合传递给下个界面
                    ArrayList<String> imageList = new ArrayList<>();
                    for (int i = 0; i < data.size(); i++) {
                        imageList.add(OtherUtils.getFileUrl(data.get(i).getFilename()));
                        // One matching name sends the whole set to PhotoViewerActivity.
                        if (data.get(i).getFilename().contains(".gif") || data.get(i).getFilename().contains("gif_")) {
                            isGif = true;
                        }
                    }
                    if (isGif) {
                        //开启新的页面
                        Intent intent = new Intent(context, PhotoViewerActivity.class);
                        // Passes the tapped index as "id", the signed-in user's id, the
                        // "dynamiclist" flag and every photo URL.
                        intent.putExtra("id", position);
                        intent.putExtra("uid", PreferenceManager.getInstance().getUserId());
                        intent.putExtra("flag", "dynamiclist");
                        intent.putStringArrayListExtra("photo_list", imageList);
                        context.startActivity(intent);
                    } else {
                        // Points the viewer at this list and at the urlImg id of its thumbnails.
                        // Up to two pages on each side stay loaded.
                        TransferConfig config = TransferConfig.build().setSourceImageList(imageList)
                                .setProgressIndicator(new ProgressPieIndicator())
                                .setIndexIndicator(new NumberIndexIndicator().setTopMargin(topMargin))
                                .setJustLoadHitImage(false)
                                .setOffscreenPageLimit(2)
                                .setRecyclerView(recyclerView)
                                .setImageId(R.id.urlImg)
                                .setOnLongClcikListener(new Transferee.OnTransfereeLongClickListener() {
                                    @Override
                                    public void onLongClick(final ImageView imageView, int pos) {
                                        // The long-press menu offers "保存图片" (save image) and "取消"
                                        // (cancel).
                                        PopMenuView.getInstance().addMenu("保存图片", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Takes the bitmap from the shown drawable and
                                                // toasts whether saving to the gallery succeeded.
                                                if (OtherUtils.saveImageToGallery(context, ((BitmapDrawable) imageView.getDrawable()).getBitmap())) {
                                                    ToastUtils.getInstance().showToast(context, context.getString(R.string.save_succ));
                                                } else {
                                                    ToastUtils.getInstance().showToast(context, context.getString(R.string.save_fail));
                                                }
                                            }
                                        }).addMenu("取消", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        }).show(context);
                                    }
                                }).create();

                        // Opens the viewer at the tapped photo.
                        config.setNowThumbnailIndex(position);
                        transferee.apply(config).show();
                    }
                }
            });
        }
    }
}
