package com.pelvonor.common.image;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Progress of an image load.
 */
public interface LoadImgListener {

    /**
     * The load started.
     *
     * @param imageUri the image's address
     * @param view     the view the image is loaded for, may be null
     */
    void onLoadingStarted(String imageUri, View view);

    /**
     * The load failed.
     *
     * @param imageUri the image's address
     * @param view     the view the image is loaded for, may be null
     */
    void onLoadingFailed(String imageUri, View view);

    /**
     * The image was loaded.
     *
     * @param imageUri    the image's address
     * @param view        the view the image is loaded for, may be null
     * @param loadedImage the loaded image
     */
    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    /**
     * The load was cancelled.
     *
     * @param imageUri the image's address
     * @param view     the view the image is loaded for, may be null
     */
    void onLoadingCancelled(String imageUri, View view);
}
