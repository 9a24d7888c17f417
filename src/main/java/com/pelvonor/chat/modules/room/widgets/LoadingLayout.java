package com.pelvonor.chat.modules.room.widgets;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvonor.chat.R;

/**
 * The loading cover of a live room, shown over the video until the stream renders. It wraps the
 * loading_layout view of the room layout: a dark panel (linearLayout_loading) with the looping
 * loading animation (imageView_loading, driven by animationDrawable_loading) and its text
 * (textView_loading). The room's widgets helper shows, hides and clears the parts through these
 * fields; the cover as a whole is shown and hidden with {@link #setVisibility(int)}.
 */
public class LoadingLayout {

    private final View rootView;

    public LinearLayout linearLayout_loading;
    public ImageView imageView_loading;
    public TextView textView_loading;
    /**
     * The animation of imageView_loading; null if its drawable is not an animation list.
     */
    public AnimationDrawable animationDrawable_loading;

    public LoadingLayout(Activity activity, View rootView) {
        this.rootView = rootView;
        linearLayout_loading = rootView.findViewById(R.id.linearLayout_loading);
        imageView_loading = rootView.findViewById(R.id.imageView_loading);
        textView_loading = rootView.findViewById(R.id.textView_loading);
        Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.loading_anim);
        imageView_loading.setImageDrawable(drawable);
        if (drawable instanceof AnimationDrawable) {
            animationDrawable_loading = (AnimationDrawable) drawable;
            // The cover is up when the room opens, so its animation runs from the start.
            if (rootView.getVisibility() == View.VISIBLE && imageView_loading.getVisibility() == View.VISIBLE) {
                animationDrawable_loading.start();
            }
        }
    }

    public void setVisibility(int visibility) {
        rootView.setVisibility(visibility);
    }

    public int getVisibility() {
        return rootView.getVisibility();
    }
}
