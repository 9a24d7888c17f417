/* Stand-in for the in-house copy of AndroidImagePicker (not served): picks a video, or an image it crops to a
   square bitmap, through the system picker that ImagesGridActivity opens, and reports to the caller's listener. */
package com.pizidea.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.pelvonor.chat.model.Photo;
import com.pizidea.imagepicker.bean.ImageItem;
import com.pizidea.imagepicker.ui.activity.ImagesGridActivity;

import java.util.ArrayList;
import java.util.List;

public class AndroidImagePicker {

    public interface OnImagePickCompleteListener {
        /** selectedPhotos: server photos chosen along with the files; empty for the system picker. */
        void onImagePickComplete(List<ImageItem> items, List<Photo> selectedPhotos);
    }

    public interface OnImageCropCompleteListener {
        /** ratio: width / height of the cropped bitmap (1 for the square crop). */
        void onImageCropComplete(Bitmap bmp, float ratio);
    }

    private static AndroidImagePicker instance;

    private OnImagePickCompleteListener pickListener;
    private OnImageCropCompleteListener cropListener;

    public static synchronized AndroidImagePicker getInstance() {
        if (instance == null) {
            instance = new AndroidImagePicker();
        }
        return instance;
    }

    public void pickSingleVideo(Activity activity, OnImagePickCompleteListener listener) {
        pickListener = listener;
        cropListener = null;
        start(activity, ImagesGridActivity.MODE_VIDEO, false, 0);
    }

    /** Picks one image (or a camera shot when showCamera) and crops its centre to a cropSize x cropSize square. */
    public void pickAndCrop(Context context, boolean showCamera, int cropSize, OnImageCropCompleteListener listener) {
        cropListener = listener;
        pickListener = null;
        start(context, ImagesGridActivity.MODE_CROP, showCamera, cropSize);
    }

    private static void start(Context context, int mode, boolean showCamera, int cropSize) {
        Intent intent = new Intent(context, ImagesGridActivity.class);
        intent.putExtra(ImagesGridActivity.EXTRA_MODE, mode);
        intent.putExtra(ImagesGridActivity.EXTRA_SHOW_CAMERA, showCamera);
        intent.putExtra(ImagesGridActivity.EXTRA_CROP_SIZE, cropSize);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Called by ImagesGridActivity on the main thread; the listener is used once. */
    public void notifyPicked(List<ImageItem> items) {
        OnImagePickCompleteListener listener = pickListener;
        pickListener = null;
        if (listener != null) {
            listener.onImagePickComplete(items, new ArrayList<Photo>());
        }
    }

    /** Called by ImagesGridActivity on the main thread; the listener is used once. */
    public void notifyCropped(Bitmap bitmap, float ratio) {
        OnImageCropCompleteListener listener = cropListener;
        cropListener = null;
        if (listener != null) {
            listener.onImageCropComplete(bitmap, ratio);
        }
    }
}
