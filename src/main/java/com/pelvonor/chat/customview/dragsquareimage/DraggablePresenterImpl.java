package com.pelvonor.chat.customview.dragsquareimage;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.model.Photo;
import com.pelvonor.chat.modules.me.PhotoListActivity;
import com.pelvonor.chat.utils.ToastUtils;

import java.util.List;

/**
 * Links a {@link DraggableSquareView} to its activity. A tap on a free square, or "replace" on a
 * shown photo, opens the user's own album ({@link PhotoListActivity} in picker mode); the picked
 * photo comes back through {@link #onActivityResult} and fills that square. Only approved photos
 * can be picked there, and a photo already shown is not shown twice.
 */
public class DraggablePresenterImpl implements DraggablePresenter, DraggableSquareView.OnPickImageListener {

    /** The request code of the album picker; other results are not this presenter's. */
    public static final int REQUEST_CODE_PICK_PHOTO = 3409;

    private final Activity activity;
    private final DraggableSquareView squareView;
    /** The square the picker was opened for: a shown photo is replaced, a free square is filled. */
    private int pickPosition = -1;

    public DraggablePresenterImpl(Activity activity, DraggableSquareView squareView) {
        this.activity = activity;
        this.squareView = squareView;
        squareView.setOnPickImageListener(this);
    }

    @Override
    public void setImages(List<Photo> photos) {
        if (photos == null) {
            return;
        }
        for (Photo photo : photos) {
            if (photo == null) {
                continue;
            }
            if (squareView.isFull()) {
                break;
            }
            squareView.addPhoto(photo, false);
        }
    }

    @Override
    public SparseArray<Photo> getPhotos() {
        List<Photo> shown = squareView.getPhotoList();
        SparseArray<Photo> photos = new SparseArray<>(shown.size());
        for (int i = 0; i < shown.size(); i++) {
            photos.put(i, shown.get(i));
        }
        return photos;
    }

    @Override
    public void onPickImage(int position) {
        pickPosition = position;
        Intent intent = new Intent(activity, PhotoListActivity.class);
        intent.putExtra("type", "select");
        intent.putExtra("uid", PreferenceManager.getInstance().getUserId());
        activity.startActivityForResult(intent, REQUEST_CODE_PICK_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_PICK_PHOTO) {
            return;
        }
        int position = pickPosition;
        pickPosition = -1;
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        int[] ids = data.getIntArrayExtra("ids");
        String path = data.getStringExtra("path");
        if (ids == null || ids.length == 0 || ids[0] <= 0 || path == null) {
            return;
        }
        int id = ids[0];
        List<Photo> shown = squareView.getPhotoList();
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).getId() == id) {
                if (i != position) {
                    ToastUtils.getInstance().showToast(activity, activity.getString(R.string.widgets_extra_photo_already_shown));
                }
                return;
            }
        }
        Photo photo = new Photo();
        photo.setId(id);
        photo.setFilename(path);
        photo.setPublic_at(System.currentTimeMillis() / 1000);
        if (position >= 0 && position < shown.size()) {
            squareView.replacePhoto(position, photo);
        } else {
            squareView.addPhoto(photo, true);
        }
    }
}
