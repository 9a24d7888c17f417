/* Stand-in for Transferee (not served): what the full-screen image viewer shows and how. */
package com.hitomi.tilibrary.transfer;

import androidx.recyclerview.widget.RecyclerView;

import com.hitomi.tilibrary.style.index.NumberIndexIndicator;
import com.hitomi.tilibrary.style.progress.ProgressPieIndicator;

import java.util.ArrayList;
import java.util.List;

public class TransferConfig {

    List<String> sourceImageList = new ArrayList<>();
    int missPlaceHolder;
    int errorPlaceHolder;
    ProgressPieIndicator progressIndicator;
    NumberIndexIndicator indexIndicator;
    boolean justLoadHitImage;
    int offscreenPageLimit = 1;
    RecyclerView recyclerView;
    int imageId;
    Transferee.OnTransfereeLongClickListener longClickListener;
    int nowThumbnailIndex;

    public static Builder build() {
        return new Builder();
    }

    /** Index of the image the viewer opens at. */
    public void setNowThumbnailIndex(int index) {
        nowThumbnailIndex = index;
    }

    public int getNowThumbnailIndex() {
        return nowThumbnailIndex;
    }

    public static class Builder {
        private final TransferConfig config = new TransferConfig();

        public Builder setSourceImageList(List<String> list) {
            config.sourceImageList = list == null ? new ArrayList<String>() : list;
            return this;
        }

        /** Drawable shown while an image loads. */
        public Builder setMissPlaceHolder(int resId) {
            config.missPlaceHolder = resId;
            return this;
        }

        /** Drawable shown when an image fails to load. */
        public Builder setErrorPlaceHolder(int resId) {
            config.errorPlaceHolder = resId;
            return this;
        }

        public Builder setProgressIndicator(ProgressPieIndicator indicator) {
            config.progressIndicator = indicator;
            return this;
        }

        public Builder setIndexIndicator(NumberIndexIndicator indicator) {
            config.indexIndicator = indicator;
            return this;
        }

        /** true loads a page's image only once that page is shown, not while it waits off-screen. */
        public Builder setJustLoadHitImage(boolean justLoadHitImage) {
            config.justLoadHitImage = justLoadHitImage;
            return this;
        }

        public Builder setOffscreenPageLimit(int limit) {
            config.offscreenPageLimit = limit;
            return this;
        }

        /** The list holding the thumbnails; the viewer uses their drawables as placeholders. */
        public Builder setRecyclerView(RecyclerView recyclerView) {
            config.recyclerView = recyclerView;
            return this;
        }

        /** Id of the thumbnail ImageView inside each row of the RecyclerView. */
        public Builder setImageId(int imageId) {
            config.imageId = imageId;
            return this;
        }

        public Builder setOnLongClcikListener(Transferee.OnTransfereeLongClickListener listener) {
            config.longClickListener = listener;
            return this;
        }

        public TransferConfig create() {
            return config;
        }
    }
}
