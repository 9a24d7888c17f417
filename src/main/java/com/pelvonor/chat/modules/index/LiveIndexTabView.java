/*
 * Draws one tab of a live index bar: a label with a left icon loaded from a URL, plus a mask view.
 * Selecting the tab switches to the selected text color, makes the label bold, scales it up over
 * 100 ms and hides the mask. Deselecting reverses this and shows the mask once the shrink
 * finishes. setData and setSelect redraw only when their value actually changes.
 */
package com.pelvonor.chat.modules.index;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelvonor.chat.R;
import com.pelvonor.chat.model.MenuConfigModel;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.common.image.LoadImgListener;

public class LiveIndexTabView extends ConstraintLayout {

    private TextView nameView;
    private View maskView;
    private MenuConfigModel.Children data;
    private boolean selected;
    private Context context;
    /**
     * Icon edge in pixels (24dp), used to scale every loaded bitmap.
     */
    private int iconSize;

    public LiveIndexTabView(Context context) {
        this(context, null);
    }

    public LiveIndexTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveIndexTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Minimum height is 32dp converted with the screen density. For example, at density 3 it
        // is 96px.
        setMinimumHeight((int) (32 * getResources().getDisplayMetrics().density));
        this.context = context;
        iconSize = OtherUtils.dpToPx(24);
        LayoutInflater.from(context).inflate(R.layout.live_index_tab_view, this, true);
        nameView = findViewById(R.id.name);
        maskView = findViewById(R.id.mask);
        this.setFocusable(true);
        this.setClickable(true);
    }

    private void updateUI() {
        if (data != null) {
            nameView.setText(data.getLabel());
            loadIcon(data.getPic());
            // Uses the overridden isSelected, which reports the selected field set by setSelect
            // rather than the View's own selected state.
            if (isSelected()) {
                nameView.setTextColor(Color.parseColor(data.getText_selected_color()));
                maskView.setVisibility(View.GONE);
                nameView.getPaint().setFakeBoldText(true);
                // Cancelling first stops a running scale, so a fast selection change starts from
                // the current scale.
                nameView.animate().cancel();
                nameView.animate().scaleY(1.167f).scaleX(1.167f).setListener(null).setInterpolator(new LinearInterpolator()).setDuration(100).start();
            } else {
                nameView.setTextColor(Color.parseColor(data.getText_normal_color()));
                nameView.getPaint().setFakeBoldText(false);
                nameView.animate().cancel();
                nameView.animate().scaleY(1f).scaleX(1f).setInterpolator(new LinearInterpolator()).setDuration(100).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // This check keeps the mask hidden if the tab was selected again before
                        // this listener ran.
                        if (!isSelected()) {
                            maskView.setVisibility(View.VISIBLE);
                        }
                    }
                }).start();
            }
        }
    }

    private void loadIcon(String url) {
        OtherUtils.loadImage(context, url, null, new LoadImgListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // The bitmap is forced to an iconSize square, so a non-square image is stretched.
                // The bounds then take the scaled bitmap's size.
                bitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);
                Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                nameView.setCompoundDrawables(drawable, null, null, null);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setData(MenuConfigModel.Children data) {
        // Uses equals, so passing equal data skips the text update and the icon reload.
        if (this.data == null || !this.data.equals(data)) {
            this.data = data;
            updateUI();
        }
    }

    public void setSelect(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            updateUI();
        }
    }
}
