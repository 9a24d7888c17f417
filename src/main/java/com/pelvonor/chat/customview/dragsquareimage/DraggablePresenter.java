package com.pelvonor.chat.customview.dragsquareimage;

import android.content.Intent;
import android.util.SparseArray;

import com.pelvonor.chat.model.Photo;

import java.util.List;

/**
 * What a screen holding a {@link DraggableSquareView} asks of it: fill it, read its photos in the
 * order shown, and hand on the results of the photo picker it opened.
 */
public interface DraggablePresenter {

    /**
     * Puts the photos into the free squares, in order, after the ones already shown. Photos
     * beyond the last free square are left out.
     */
    void setImages(List<Photo> photos);

    /**
     * The photos shown, keyed by their square: 0 for the first up to size() - 1, with no gaps.
     */
    SparseArray<Photo> getPhotos();

    /**
     * To be called from the activity's onActivityResult with every result; the ones that are not
     * the presenter's are ignored.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
