package com.pelvonor.chat.customview.dragsquareimage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.PopConfirmView;
import com.pelvonor.chat.customview.PopMenuView;
import com.pelvonor.chat.model.Photo;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of {@value #MAX_COUNT} square photo slots, {@value #COLUMNS} a row. The shown photos fill
 * the first slots in order; the slots after them show a "+" that asks for a photo.
 * <p>
 * A long press on a photo picks it up; it follows the finger and, let go over another photo's
 * slot, moves to that place (the photos in between shift by one). A tap on a photo offers to
 * replace or delete it; a tap on a free slot asks for a new photo. Asking for a photo goes to the
 * {@link OnPickImageListener} (the {@link DraggablePresenterImpl}); deletions and the photos
 * added or replaced through {@link #addPhoto} / {@link #replacePhoto} are reported to the
 * {@link ImageChangesListener}.
 */
public class DraggableSquareView extends ViewGroup {

    public interface ImageChangesListener {
        void onImageAdded(Photo photo, int position);

        void onImageDeleted(Photo photo, int position);

        void onImageEdited(Photo photo, int position);
    }

    /** Asked for a photo for the slot at position (a shown photo's slot means "replace it"). */
    public interface OnPickImageListener {
        void onPickImage(int position);
    }

    public static final int MAX_COUNT = 6;
    public static final int COLUMNS = 3;

    private final List<Photo> photos = new ArrayList<>();
    private final Slot[] slots = new Slot[MAX_COUNT];
    private final int gap;

    private ImageChangesListener imageChangesListener;
    private OnPickImageListener onPickImageListener;

    private int dragIndex = -1;
    private float downX;
    private float downY;

    public DraggableSquareView(Context context) {
        this(context, null);
    }

    public DraggableSquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics());
        for (int i = 0; i < MAX_COUNT; i++) {
            Slot slot = new Slot(context);
            final int position = i;
            slot.setOnClickListener(v -> onSlotClicked(position));
            slot.setOnLongClickListener(v -> startDrag(position));
            slots[i] = slot;
            addView(slot);
        }
        bindSlots();
    }

    public void setImageChangesListener(ImageChangesListener listener) {
        this.imageChangesListener = listener;
    }

    public void setOnPickImageListener(OnPickImageListener listener) {
        this.onPickImageListener = listener;
    }

    /**
     * A copy of the shown photos in the order shown.
     */
    public List<Photo> getPhotoList() {
        return new ArrayList<>(photos);
    }

    public boolean isFull() {
        return photos.size() >= MAX_COUNT;
    }

    /**
     * Shows the photo in the first free slot; notify reports it as added. Nothing happens when
     * all slots are taken.
     */
    public void addPhoto(Photo photo, boolean notify) {
        if (photo == null || isFull()) {
            return;
        }
        photos.add(photo);
        int position = photos.size() - 1;
        bindSlots();
        if (notify && imageChangesListener != null) {
            imageChangesListener.onImageAdded(photo, position);
        }
    }

    /**
     * Shows the photo instead of the one at position and reports it as edited.
     */
    public void replacePhoto(int position, Photo photo) {
        if (photo == null || position < 0 || position >= photos.size()) {
            return;
        }
        photos.set(position, photo);
        bindSlots();
        if (imageChangesListener != null) {
            imageChangesListener.onImageEdited(photo, position);
        }
    }

    /**
     * Takes the photo at position out (the later ones move up) and reports it as deleted.
     */
    public void deletePhoto(int position) {
        if (position < 0 || position >= photos.size()) {
            return;
        }
        Photo photo = photos.remove(position);
        bindSlots();
        if (imageChangesListener != null) {
            imageChangesListener.onImageDeleted(photo, position);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        int cell = cellSize(width);
        int rows = (MAX_COUNT + COLUMNS - 1) / COLUMNS;
        int childSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childSpec, childSpec);
        }
        int height = getPaddingTop() + getPaddingBottom() + rows * cell + (rows - 1) * gap;
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = cellSize(r - l);
        for (int i = 0; i < MAX_COUNT; i++) {
            int left = getPaddingLeft() + (i % COLUMNS) * (cell + gap);
            int top = getPaddingTop() + (i / COLUMNS) * (cell + gap);
            slots[i].layout(left, top, left + cell, top + cell);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        // An intercepted event itself never reaches onTouchEvent, so a lift right after the
        // long press ends the drag here.
        if (dragIndex >= 0 && ev.getActionMasked() == MotionEvent.ACTION_UP) {
            dropAt(ev.getX(), ev.getY());
            return true;
        }
        if (dragIndex >= 0 && ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dropAt(-1f, -1f);
            return true;
        }
        // Once a long press picked a photo up, the rest of the gesture moves it.
        return dragIndex >= 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragIndex < 0) {
            return super.onTouchEvent(event);
        }
        Slot dragged = slots[dragIndex];
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragged.setTranslationX(event.getX() - downX);
                dragged.setTranslationY(event.getY() - downY);
                return true;
            case MotionEvent.ACTION_UP:
                dropAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_CANCEL:
                dropAt(-1f, -1f);
                return true;
            default:
                return true;
        }
    }

    private int cellSize(int width) {
        int inner = width - getPaddingLeft() - getPaddingRight() - (COLUMNS - 1) * gap;
        return Math.max(0, inner / COLUMNS);
    }

    private boolean startDrag(int position) {
        if (position >= photos.size() || photos.size() < 2) {
            return false;
        }
        dragIndex = position;
        Slot slot = slots[position];
        // Drawn above its neighbours while it moves.
        slot.setTranslationZ(gap);
        slot.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start();
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    /**
     * Ends a drag: the photo moves to the shown photo's slot under (x, y), or back to its own.
     */
    private void dropAt(float x, float y) {
        int from = dragIndex;
        dragIndex = -1;
        Slot slot = slots[from];
        slot.animate().cancel();
        slot.setScaleX(1f);
        slot.setScaleY(1f);
        slot.setTranslationX(0f);
        slot.setTranslationY(0f);
        slot.setTranslationZ(0f);
        int to = slotAt(x, y);
        if (to >= 0 && to < photos.size() && to != from) {
            Photo photo = photos.remove(from);
            photos.add(to, photo);
        }
        bindSlots();
    }

    private int slotAt(float x, float y) {
        for (int i = 0; i < MAX_COUNT; i++) {
            Slot slot = slots[i];
            if (x >= slot.getLeft() && x < slot.getRight() && y >= slot.getTop() && y < slot.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    private void onSlotClicked(final int position) {
        if (dragIndex >= 0) {
            return;
        }
        if (position >= photos.size()) {
            pickImage(photos.size());
            return;
        }
        PopMenuView.getInstance()
                .addMenu(getResources().getString(R.string.widgets_extra_photo_replace), v -> pickImage(position))
                .addMenu(getResources().getString(R.string.widgets_extra_photo_delete), v -> confirmDelete(position))
                .addMenu(getResources().getString(R.string.cancel), null)
                .show(getContext());
    }

    private void confirmDelete(final int position) {
        if (position >= photos.size()) {
            return;
        }
        final Photo photo = photos.get(position);
        PopConfirmView.getInstance()
                .setText(getResources().getString(R.string.widgets_extra_photo_delete_confirm))
                .setYesClickListener(v -> {
                    // The photos may have moved meanwhile: delete this photo wherever it is now.
                    int index = photos.indexOf(photo);
                    if (index >= 0) {
                        deletePhoto(index);
                    }
                })
                .show(getContext());
    }

    private void pickImage(int position) {
        if (onPickImageListener != null) {
            onPickImageListener.onPickImage(position);
        }
    }

    private void bindSlots() {
        for (int i = 0; i < MAX_COUNT; i++) {
            slots[i].bind(i < photos.size() ? photos.get(i) : null);
        }
    }

    /** One square: the photo, or a "+" when free. */
    private static final class Slot extends FrameLayout {
        private final SimpleDraweeView imageView;
        private final TextView plusView;
        private String filename;

        Slot(Context context) {
            super(context);
            GradientDrawable background = new GradientDrawable();
            background.setColor(getResources().getColor(R.color.widgets_extra_slot_background));
            background.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f,
                    getResources().getDisplayMetrics()));
            setBackground(background);
            setClipToOutline(true);

            imageView = new SimpleDraweeView(context);
            addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            plusView = new TextView(context);
            plusView.setText("+");
            plusView.setTextColor(Color.GRAY);
            plusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32f);
            plusView.setGravity(Gravity.CENTER);
            addView(plusView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        void bind(Photo photo) {
            String newFilename = photo == null ? null : photo.getFilename();
            if (newFilename == null ? filename != null : !newFilename.equals(filename)) {
                imageView.setImageURI(newFilename == null ? (String) null : OtherUtils.getFileUrl(newFilename));
            }
            filename = newFilename;
            imageView.setVisibility(photo == null ? View.INVISIBLE : View.VISIBLE);
            plusView.setVisibility(photo == null ? View.VISIBLE : View.GONE);
        }
    }
}
