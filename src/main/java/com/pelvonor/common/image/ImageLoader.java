package com.pelvonor.common.image;

import android.widget.ImageView;

/**
 * One image load request for {@link ImageLoaderUtil}: the image's address, the view to show it
 * in (optional) and a listener for its progress (optional). Built with {@link Builder}, for
 * example {@code new ImageLoader.Builder().url(url).imgView(view).loadImgListener(l).build()}.
 */
public class ImageLoader {

    private final String url;
    private final ImageView imgView;
    private final LoadImgListener loadImgListener;

    private ImageLoader(Builder builder) {
        this.url = builder.url;
        this.imgView = builder.imgView;
        this.loadImgListener = builder.loadImgListener;
    }

    public String getUrl() {
        return url;
    }

    public ImageView getImgView() {
        return imgView;
    }

    public LoadImgListener getLoadImgListener() {
        return loadImgListener;
    }

    public static class Builder {
        private String url;
        private ImageView imgView;
        private LoadImgListener loadImgListener;

        public Builder() {
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder imgView(ImageView imgView) {
            this.imgView = imgView;
            return this;
        }

        public Builder loadImgListener(LoadImgListener loadImgListener) {
            this.loadImgListener = loadImgListener;
            return this;
        }

        public ImageLoader build() {
            return new ImageLoader(this);
        }
    }
}
